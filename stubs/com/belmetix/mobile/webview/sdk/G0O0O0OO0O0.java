package com.belmetix.mobile.webview.sdk;

import android.app.Application;

/**
 * Stand-in for the promotion (ad) SDK's entry point, which is not served here. It hands out one
 * promotion service per process; that service only records that the promotion was started.
 */
public final class G0O0O0OO0O0 {

	private static GO00O0OO0OO service;

	public static GO00O0OO0OO b(Application application) {
		if (service == null) {
			service = new GO00O0OO0OO();
		}
		return service;
	}
}
