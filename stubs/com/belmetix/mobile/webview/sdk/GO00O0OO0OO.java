package com.belmetix.mobile.webview.sdk;

/**
 * Stand-in for the promotion (ad) SDK's service: e() tells whether the promotion was started,
 * i() starts it, which here only records the start. Nothing is shown or fetched.
 */
public final class GO00O0OO0OO {

	private boolean started;

	public boolean e() {
		return started;
	}

	public void i() {
		started = true;
	}
}
