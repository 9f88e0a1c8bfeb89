package org.telbelor.greenpower.licensing;

import android.content.Context;
import android.util.Log;

import com.android.vending.licensing.LicensingService;
import com.android.vending.licensing.util.Base64;

import org.telbelor.greenpower.LicenseChecker;
import org.telbelor.greenpower.MenuController;
import org.telbelor.greenpower.PermissionCallback;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

/**
 * Asks the store's licensing service whether this package is licensed, and hands the signed
 * answer to a {@link LicenseChecker}, which reports it to the {@link PermissionCallback}.
 */
public final class LicenseValidator {

	private String logTag;
	private Context context;
	private MenuController policy;
	/** Base64 encoded X.509 RSA public key of the store account. */
	private String encodedPublicKey;
	private LicensingService service;

	/**
	 * Keeps its arguments; the key is decoded only when a check is made.
	 */
	public LicenseValidator(Context context, MenuController policy, String encodedPublicKey) {
		this.logTag = this.getClass().getSimpleName();
		this.context = context;
		this.policy = policy;
		this.encodedPublicKey = encodedPublicKey;
	}

	/**
	 * Checks the licence. A key that cannot be decoded throws, and the callback hears nothing.
	 */
	public final void verify(final PermissionCallback callback) throws Exception {
		final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(this.encodedPublicKey)));
		final String packageName = this.context.getPackageName();
		final String versionCode = String.valueOf(this.context.getPackageManager()
				.getPackageInfo(packageName, 0).versionCode);
		final LicenseChecker checker = new LicenseChecker(this.policy, callback,
				new SecureRandom().nextInt(), packageName, versionCode);
		Log.i(this.logTag, "Checking licence of " + packageName);
		this.service = new LicensingService();
		this.service.checkLicense(checker.getNonce(), packageName,
				new LicensingService.ResultListener() {
					public void verifyLicense(int responseCode, String signedData, String signature) {
						checker.verify(key, responseCode, signedData, signature);
					}
				});
	}

	/**
	 * Ends the exchange with the licensing service.
	 */
	public final void release() {
		this.service = null;
	}
}
