package org.telbelor.greenpower;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

/**
 * Helper class to change system settings and read them.
 * 
 */
public final class SystemSettingsHelper {

	private String logTag;
	private Context context;

	public SystemSettingsHelper(Context context) {
		this.logTag = this.getClass().getSimpleName();
		this.context = context;
	}

	/**
	 * Queries the Settings database to retrieve a setting.
	 * 
	 * @param uri
	 *            the settings table to query.
	 * @param key
	 *            the setting identifier.
	 * @return the value of the specified setting, or an empty string.
	 */
	private String queryStringSetting(Uri uri, String key) {
		// Returns "" when the row is missing or the query throws.
		String retval = "";
		Cursor c = null;
		try {
			c = this.context.getContentResolver().query(uri,
					new String[] { "_id", "name", "value" },
					"name=?", new String[] { key }, null);
			if (c != null && c.moveToFirst()) {
				// Index 2 is value, following the projection order _id, name, value.
				retval = c.getString(2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return retval;
	}

	/**
	 * Turns airplane mode on or off.
	 * 
	 * @param on
	 *            true to switch airplane mode on.
	 */
	public final void setAirplaneMode(boolean on) {
		try {
			// Any exception is printed and ignored, so the caller cannot tell whether the write
			// took effect.
			Settings.System.putInt(this.context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, on ? 1 : 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final boolean isAirplaneModeOn() {
		String result = queryStringSetting(Settings.System.CONTENT_URI,
				Settings.System.AIRPLANE_MODE_ON);
		// Only the exact string "1" counts as on. A missing or unreadable setting reads as off.
		return "1".equals(result);
	}

	/**
	 * Sets Wi-Fi sleep policy. This decides, how and when Wi-Fi is turned off
	 * when screen is turned off. Possible values: 0: always keep Wi-Fi on
	 * during sleep; 1: keep Wi-Fi on during sleep only when plugged in; 2:
	 * never keep Wi-Fi on during sleep.
	 */
	public final void setWifiSleepPolicy() {
		// This is an update only, so nothing is written if no row with this name exists.
		int setting = Settings.System.WIFI_SLEEP_POLICY_NEVER;
		ContentValues values = new ContentValues();
		values.put("value", Integer.valueOf(setting));
		try {
			this.context.getContentResolver().update(Settings.System.CONTENT_URI,
					values, "name=\""
							+ Settings.System.WIFI_SLEEP_POLICY + "\"", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is logged even when the update threw or matched no row.
		Log.d(this.logTag, "setWifiSleepPolicySetting is set to " + setting);
	}

	/**
	 * Mobile data is the same as cellular data, i.e. over the 3G network.
	 * 
	 * @return the state of the mobile data setting.
	 */
	public final MobileDataState getMobileDataSetting() {
		MobileDataState mobileData = MobileDataState.UNDEFINED;
		Cursor c = null;
		try {
			// Either key name is accepted. If both rows exist, the first row returned decides.
			c = this.context.getContentResolver().query(
					android.provider.Settings.Secure.CONTENT_URI,
					new String[] { "_id", "name", "value" },
					"name=\"mobiledata_on\" or name=\"mobile_data\"", null, null);
			if (c != null && c.moveToFirst()) {
				String result = c.getString(2);
				// Values other than "1" or "0" give UNDEFINED.
				if ("1".equals(result)) {
					mobileData = MobileDataState.ON;
				} else if ("0".equals(result)) {
					mobileData = MobileDataState.OFF;
				} else {
					mobileData = MobileDataState.UNDEFINED;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		Log.d(this.logTag, "getMobileDataSetting() returns " + mobileData);
		return mobileData;
	}
}
