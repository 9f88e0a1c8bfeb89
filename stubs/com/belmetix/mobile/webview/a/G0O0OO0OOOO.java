package com.belmetix.mobile.webview.a;

import android.content.Context;

/**
 * Stand-in for the promotion (ad) SDK's resource data holder: it keeps the context and the name
 * of its data file, and reads nothing.
 */
public class G0O0OO0OOOO {

	protected final Context context;
	protected final String filename;

	public G0O0OO0OOOO(Context context, String filename) {
		this.context = context;
		this.filename = filename;
	}
}
