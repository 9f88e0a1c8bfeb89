/*
 * Receives the licence result and writes ALLOW or DONT_ALLOW directly into the owning
 * LicenseManager's state field, which that manager's isAllowed and isDenied read.
 */
package org.telbelor.greenpower;

import android.util.Log;

public final class PermissionCallback {

	private LicenseManager manager;
	private String logTag;

	public PermissionCallback(LicenseManager manager) {
		this.manager = manager;
		this.logTag = this.getClass().getSimpleName();
	}

	public final void allow() {
		Log.i(this.logTag, "cb_zvz1");
		this.manager.state = PermissionState.ALLOW;
	}

	public final void disallow() {
		Log.i(this.logTag, "cb_zvz0");
		this.manager.state = PermissionState.DONT_ALLOW;
	}

}
