/*
 * Opens GreenPowerPreferenceActivity and changes preferences the way a user does, by clicking a
 * preference or picking an entry in a list's dialog. It then checks that the running service
 * reacts to the change. Most tests call deliverStartedServices() after the change so the service
 * has handled it before the asserts. The language test changes the JVM's default locale, so the
 * default is captured when the class loads and restored after every test.
 */
package org.telbelor.greenpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.telbelor.greenpower.preference.TimePickerPreference;
import org.telbelor.greenpower4.R;

/** The settings screen: each change reaches the service as it would on the phone. */
public class SettingsScreenTest extends AppTestBase {

	/**
	 * Captured once when the class loads, before any test can change the default locale.
	 */
	private static final Locale LOCALE = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(LOCALE);
	}

	private GreenPowerPreferenceActivity open() {
		return Robolectric.buildActivity(GreenPowerPreferenceActivity.class).setup().get();
	}

	private static void click(GreenPowerPreferenceActivity settings, String key) {
		// performClick needs the screen that holds the preference; a key that is not on this
		// screen gives a null preference and fails the test.
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		idle();
	}

	/** Opens a list and picks the entry with this value, as the user does in its dialog. */
	private static void choose(GreenPowerPreferenceActivity settings, String key, String value) {
		ListPreference list = (ListPreference) settings.findPreference(key);
		list.performClick(settings.getPreferenceScreen());
		idle();
		// The item index comes from the list's own values; a value that is not in the list gives
		// -1, so no valid item is clicked.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(list.findIndexOfValue(value));
		idle();
	}

	@Test
	public void wifiManagementOffShowsItsMessageAndOnCancelsIt() {
		startService();
		GreenPowerPreferenceActivity settings = open();
		click(settings, "KEY_MANAGE_WIFI");
		// Clicking a checkbox preference toggles it, so KEY_MANAGE_WIFI, which was checked, is now
		// off.
		assertFalse(((CheckBoxPreference) settings.findPreference("KEY_MANAGE_WIFI")).isChecked());
		deliverStartedServices();
		assertTrue(notified(102));

		click(settings, "KEY_MANAGE_WIFI");
		deliverStartedServices();
		assertFalse(notified(102));
	}

	@Test
	public void theApnMethodSwitchesMobileDataThroughTheApnAdapter() {
		startService();
		choose(open(), "KEY_MOBILE_DATA_TOGGLE_METHOD", "APN");
		deliverStartedServices();
		// Choosing APN makes the service replace its mobileDataController; the class is compared
		// by its simple name.
		assertEquals("ApnMobileDataAdapter", service.mobileDataController.getClass().getSimpleName());
	}

	@Test
	public void aNewScreenPolicyAppliesAtOnce() {
		// NONE leaves Wifi off when the screen comes back, so Wifi turning on after the switch to
		// ON shows the new policy acting without another screen event.
		prefs.edit().putString("KEY_SCREEN_TOGGLE_POLICY_DAY", "NONE").commit();
		startService();
		screenOffAndWait();
		screen(true);
		assertFalse(wifi().isWifiEnabled());

		choose(open(), "KEY_SCREEN_TOGGLE_POLICY_DAY", "ON");
		deliverStartedServices();
		assertTrue(wifi().isWifiEnabled());
	}

	@Test
	public void aNewLanguageRebuildsTheMainScreenInItAndClosesTheSettings() {
		GreenPowerActivity main = Robolectric.buildActivity(GreenPowerActivity.class).setup().get();
		startService();
		GreenPowerPreferenceActivity settings = open();
		choose(settings, "KEY_LANGUAGE", "fr");
		deliverStartedServices();
		assertEquals("fr", Locale.getDefault().getLanguage());
		// The main screen, opened before the change, now shows its settings button in French, and
		// the settings screen has closed itself.
		assertEquals("Paramètres", ((TextView) main.findViewById(R.id.settings_button)).getText().toString());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void aNightTimeConfirmedWithoutMovingThePickerStoresTheTimeShown() {
		GreenPowerPreferenceActivity settings = open();
		// The night variants' screens hold this preference; this one has no stored or default time.
		TimePickerPreference start = new TimePickerPreference(settings, null);
		start.setKey("KEY_NIGHT_START_TIME");
		settings.getPreferenceScreen().addPreference(start);
		click(settings, "KEY_NIGHT_START_TIME");
		// The picker is read by reflection from the preference's private field named picker.
		TimePicker picker = ReflectionHelpers.getField(start, "picker");
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The expected text is the picker's own hour and minute, padded to two digits, so 7 hours
		// and 5 minutes is stored as 07:05.
		assertEquals(String.format("%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute()),
				prefs.getString("KEY_NIGHT_START_TIME", null));
	}

	@Test
	public void nightAndBluetoothSettingsAreNotOfferedInThisVariant() {
		GreenPowerPreferenceActivity settings = open();
		assertNull(settings.findPreference("KEY_NIGHT_ALL_OFF"));
		assertNull(settings.findPreference("KEY_NIGHT_START_TIME"));
		assertNull(settings.findPreference("KEY_MANAGE_BLUETOOTH"));
		Preference wifi = settings.findPreference("KEY_MANAGE_WIFI");
		// The preferences that remain are still connected to a SettingsPreferenceListener.
		assertTrue(wifi.getOnPreferenceChangeListener() instanceof SettingsPreferenceListener);
	}
}
