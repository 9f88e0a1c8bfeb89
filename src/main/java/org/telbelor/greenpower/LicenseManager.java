/*
 * Keeps one shared licence state for the process and drives a LicenseValidator to fill it.
 * verifyLicense hands the validator a PermissionCallback bound to this manager; that callback
 * writes ALLOW or DONT_ALLOW into the package-visible state field, which isAllowed and isDenied
 * then read. Until a callback arrives the state is UNDEFINED, so both queries return false.
 */
package org.telbelor.greenpower;

import android.content.Context;
import android.util.Log;

import org.telbelor.greenpower.licensing.LicenseValidator;

public final class LicenseManager {

	private String logTag;
	private Context context;
	private LicenseValidator licenseChecker;
	private static LicenseManager instance;
	private PermissionCallback callback;
	PermissionState state;

	private LicenseManager(Context context) {
		this.logTag = this.getClass().getSimpleName();
		this.state = PermissionState.UNDEFINED;
		this.context = context;
		this.callback = new PermissionCallback(this);
		this.licenseChecker = new LicenseValidator(this.context,
				new MenuController(null),
				"LICENSE_PUBLIC_KEY_PLACEHOLDER");
	}

	/**
	 * The first caller's context is kept; later contexts are ignored.
	 */
	public static LicenseManager getInstance(Context context) {
		if (instance == null) {
			instance = new LicenseManager(context);
		}
		return instance;
	}

	public final void verifyLicense() {
		Log.d(this.logTag, "zvz");
		try {
			// Any exception from the validator is only logged, leaving the state as it was.
			this.licenseChecker.verify(this.callback);
		} catch (Exception e) {
			Log.d(this.logTag, "Exception: " + e.getMessage());
		}
	}

	public final boolean isAllowed() {
		return this.state == PermissionState.ALLOW ? true : false;
	}

	public final boolean isDenied() {
		return this.state == PermissionState.DONT_ALLOW ? true : false;
	}

	public final void destroy() {
		this.licenseChecker.release();
	}
}
