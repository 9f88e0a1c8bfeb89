/*
 * Subclass of G0O0OO0OOOO that forwards a context and file name; the one-argument constructor
 * defaults the name to "PflxResourceData".
 */
package com.belmetix.mobile.webview.b;

import android.content.Context;

import com.belmetix.mobile.webview.a.G0O0OO0OOOO;

public final class G00O00000O0 extends G0O0OO0OOOO {

	public G00O00000O0(Context context, String filename) { super(context, filename); }
	public G00O00000O0(Context context) { this(context, "PflxResourceData"); }
	
}
