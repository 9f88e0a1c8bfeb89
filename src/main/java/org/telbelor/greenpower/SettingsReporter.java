/*
 * Builds a plain-text report as a single string. It always contains device Build fields and
 * TelephonyManager values. When includeSettings is true, it adds every row of the Secure and
 * System settings tables, read through the content resolver. When includeApn is true, it adds only
 * the APN heading line.
 */
package org.telbelor.greenpower;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class SettingsReporter {
	private TelephonyManager telephonyManager;
	private Context context;
	private String tag = this.getClass().getSimpleName();

	public SettingsReporter(Context context){
		this.context = context;
		telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);	
	}
	
	
	/**
	 * Returns one "name = value" line per row, using cursor columns 1 and 2. A query failure is
	 * printed and swallowed, so the rows gathered so far, possibly none, are returned. The cursor
	 * is closed in the finally block either way.
	 */
	private String readSettingsTable(Uri uri){
		String result = "";
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] {"_id", "name", "value"}, null, null, null);
			if (c != null && c.moveToFirst()) {
				do {
		    		// For example, a row named screen_brightness with value 120 gives
		    		// "screen_brightness = 120\n"; a null value becomes the text null.
		    		result += c.getString(1) + " = " + c.getString(2) + "\n";
				} while(c.moveToNext());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
		    if (c != null)
		    	c.close();
		}				    	 
		return result;
	}

	
	public final String dumpAllSettings(boolean includeApn, boolean includeSettings) {
		Log.d(tag, "dumpAllSettings()");
		
		String res = "";
		res += "*** System settings report ***\n";
		res += "Device Build-----------------------\n";
		res += "BOARD="+android.os.Build.BOARD + "\n";
		res += "BRAND="+Build.BRAND + "\n";
		res += "DEVICE="+Build.DEVICE + "\n";
		res += "MANUFACTURER="+Build.MANUFACTURER + "\n";
		res += "MODEL="+Build.MODEL + "\n";
		res += "PRODUCT="+Build.PRODUCT + "\n";
		
		res += "VERSION.CODENAME="+Build.VERSION.CODENAME + "\n";
		res += "VERSION.RELEASE="+Build.VERSION.RELEASE + "\n";
		res += "VERSION.SDK_INT="+Build.VERSION.SDK_INT + "\n";
		
		res += "Telephony Settings -----------------------\n";
		
		res += "getNetworkCountryIso="+telephonyManager.getNetworkCountryIso() + "\n";
		res += "getNetworkOperator="+telephonyManager.getNetworkOperator() + "\n";
		res += "getNetworkOperatorName="+telephonyManager.getNetworkOperatorName() + "\n";
		res += "getNetworkType="+telephonyManager.getNetworkType() + "\n";
		res += "getPhoneType="+telephonyManager.getPhoneType() + "\n";
		res += "getSimCountryIso="+telephonyManager.getSimCountryIso() + "\n";
		res += "getSimOperator="+telephonyManager.getSimOperator() + "\n";
		res += "getSimOperatorName="+telephonyManager.getSimOperatorName() + "\n";
		
		if (includeSettings) {		
			res += "Secure settings -----------------------\n";
			res += readSettingsTable(Settings.Secure.CONTENT_URI) + "\n";
			
			// This repeats the outer condition, so the System table is included whenever the
			// Secure table is.
			if (includeSettings) {
				res += "System settings -----------------------\n";
				res += readSettingsTable(Settings.System.CONTENT_URI) + "\n";
			}
		}
		
		// Only the heading is appended; no APN rows are read here.
		if (includeApn) {
			res += "All APN -----------------------\n";
		}
		
		return res;
	}
}
