/*
 * Returns the hidden ITelephony interface by reflectively invoking TelephonyManager's private
 * getITelephony method, or null if any step fails.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public final class TelephonyLocator {

	private TelephonyManager telephonyManager;
	
	/**
	 * Obtain the hidden ITelephony interface through reflection.
	 * @param context 
	 */
	@SuppressWarnings("unchecked")
	public final ITelephony getTelephony(Context context) {
		ITelephony instance = null;
		try {
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			Class c = Class.forName(telephonyManager.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			// setAccessible above lets the private method be invoked; the catch below turns every
			// failure, including a failed cast, into a null result.
			instance = (ITelephony) m.invoke(telephonyManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}
	
}
