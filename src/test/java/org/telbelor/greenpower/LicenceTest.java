package org.telbelor.greenpower;

import static org.junit.Assert.assertFalse;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.Test;
import org.telbelor.greenpower.licensing.LicenseValidator;

/** The licence check stays in force: nothing here makes the app allowed. */
public class LicenceTest extends AppTestBase {

	@Test
	public void thePlaceholderKeyLeavesTheAppNeitherAllowedNorDenied() {
		startService();
		LicenseManager licence = LicenseManager.getInstance(app);
		licence.verifyLicense();
		assertFalse(licence.isAllowed());
		assertFalse(licence.isDenied());
	}

	@Test
	public void neitherTheStoreStandInNorAnUnsignedRetryAllows() throws Exception {
		LicenseManager licence = LicenseManager.getInstance(app);
		PermissionCallback callback = new PermissionCallback(licence);
		KeyPair store = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		new LicenseValidator(app, new MenuController(null),
				Base64.getEncoder().encodeToString(store.getPublic().getEncoded())).verify(callback);
		assertFalse(licence.isAllowed());

		// A retry answer skips the signature check and reaches the policy, which must not allow it.
		new LicenseChecker(new MenuController(null), callback, 1, app.getPackageName(), "4")
				.verify(store.getPublic(), 4, "", "");
		assertFalse(licence.isAllowed());
	}
}
