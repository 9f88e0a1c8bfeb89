/*
 * Shows the settings screen built from the preferences resource. Categories for features the
 * variant lacks are removed first. A single SettingsPreferenceListener is then attached to every
 * leaf preference, and the night options are enabled or disabled to match the all-off checkbox.
 */
package org.telbelor.greenpower;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.util.Log;

import org.telbelor.greenpower4.R;

/**
 * The settings screen. Each change goes to the service through SettingsPreferenceListener.
 */
public class GreenPowerPreferenceActivity extends PreferenceActivity {

	/**
	 * Follows the same rule as the main screen's instance: onDestroy clears it only while it still
	 * points to this activity.
	 */
	public static GreenPowerPreferenceActivity instance;
	String logTag = this.getClass().getSimpleName();

	/** The night preferences that the all-off scheme overrides. */
	private static final String[] NIGHT_POLICY_KEYS = { "KEY_SCREEN_TOGGLE_POLICY_NIGHT",
			"KEY_WIRELESS_ON_IF_POWER_ON_NIGHT", "KEY_WIRELESS_OFF_DURATION_NIGHT",
			"KEY_WIRELESS_ON_DURATION_NIGHT" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(logTag, "onCreate()");
		instance = this;
		addPreferencesFromResource(R.xml.preferences);
		AppVariant appState = AppVariant.getInstance(this);
		// Removal comes before listenTo, so removed preferences never get the listener.
		if (!appState.hasFeature(AppFeature.NIGHT_MODE)) {
			getPreferenceScreen().removePreference(findPreference("CATEGORY_NIGHT"));
		}
		if (!appState.hasFeature(AppFeature.BLUETOOTH)) {
			getPreferenceScreen().removePreference(findPreference("CATEGORY_BLUETOOTH"));
		}
		listenTo(getPreferenceScreen(), new SettingsPreferenceListener(this));
		// Null when the night category was removed, since findPreference no longer reaches it.
		CheckBoxPreference allOff = (CheckBoxPreference) findPreference("KEY_NIGHT_ALL_OFF");
		if (allOff != null) {
			onNightAllOffChanged(Boolean.valueOf(allOff.isChecked()));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * Descends into categories and nested screens; only leaf preferences get the listener, since
	 * groups hold no value.
	 */
	private void listenTo(PreferenceGroup group, SettingsPreferenceListener listener) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			if (preference instanceof PreferenceGroup) {
				listenTo((PreferenceGroup) preference, listener);
			} else {
				preference.setOnPreferenceChangeListener(listener);
			}
		}
	}

	/**
	 * With all off at night, airplane mode may be used at night, and the night policies do not
	 * apply.
	 */
	final void onNightAllOffChanged(Boolean allOff) {
		// Airplane mode at night is enabled only with all off, and each night policy key only
		// without it; e.g. checked gives airplane enabled and all four policies disabled.
		findPreference("KEY_NIGHT_AIRPLANE").setEnabled(allOff.booleanValue());
		for (int i = 0; i < NIGHT_POLICY_KEYS.length; i++) {
			findPreference(NIGHT_POLICY_KEYS[i]).setEnabled(!allOff.booleanValue());
		}
	}
}
