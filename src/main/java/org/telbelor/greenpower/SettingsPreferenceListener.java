/*
 * Forwards each preference change to GreenPowerService by starting it with an intent whose action
 * is the preference key, after first telling the activity about changes to KEY_NIGHT_ALL_OFF.
 */
package org.telbelor.greenpower;

import android.content.Intent;
import android.preference.Preference;
import android.util.Log;

/**
 * Handles {@link Preference} change events.
 */
final class SettingsPreferenceListener implements
		Preference.OnPreferenceChangeListener {

	private GreenPowerPreferenceActivity activity;

	/**
	 * 
	 * @param activity
	 *            GreenPowerPreferenceActivity
	 */
	SettingsPreferenceListener(GreenPowerPreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference,
			Object newValue) {
		Log.i(this.activity.logTag, "onPreferenceChange()");
		// Key match ignores case.
		if ("KEY_NIGHT_ALL_OFF".equalsIgnoreCase(preference.getKey())) {
			// The new value for this key must be a Boolean; any other type throws
			// ClassCastException before the service is told.
			this.activity.onNightAllOffChanged((Boolean) newValue);
		}
		Intent serviceIntent = new Intent(this.activity,
				GreenPowerService.class).setAction(preference.getKey());
		this.activity.startService(serviceIntent);
		// Returning true accepts the change, so the preference stores the new value.
		return true;
	}
}
