/*
 * Checks the status-bar messages the service raises, each known by a notification id such as 100,
 * 102, 105, 106 or 110, and asserts through notified(id) whether it is shown. Each test commits
 * its preferences before startService(), so the service starts with them. Later changes reach the
 * service through delivered start commands, broadcasts or direct onStart calls. The last two tests
 * also open the main screen, where message 102 keeps a row with id 1102 even after it leaves the
 * status bar.
 */
package org.telbelor.greenpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The messages the service raises, in the status bar and on the main screen. */
public class MessagesTest extends AppTestBase {

	@Test
	public void switchingOffByHandStopsManagingUntilSwitchedOnAgain() {
		// With DISABLE_MANAGE, switching a radio off by hand turns off management of that radio,
		// as the isManageWifi and isManageApn checks show.
		prefs.edit().putString("KEY_WIFI_MANUAL_POLICY", "DISABLE_MANAGE")
				.putString("KEY_MOBILE_DATA_MANUAL_POLICY", "DISABLE_MANAGE").commit();
		startService();
		AppSettings settings = new AppSettings(app);

		userSwitchesWifi(false);
		assertTrue(notified(100));
		assertFalse(settings.isManageWifi());
		userSwitchesWifi(true);
		assertFalse(notified(100));
		assertTrue(settings.isManageWifi());

		// Mobile data is switched by writing the secure setting, then deliverStartedServices()
		// lets the service act on the change before the checks.
		setting(Settings.Secure.CONTENT_URI, "mobile_data", "0");
		deliverStartedServices();
		assertTrue(notified(110));
		assertFalse(settings.isManageApn());
		setting(Settings.Secure.CONTENT_URI, "mobile_data", "1");
		deliverStartedServices();
		assertFalse(notified(110));
		assertTrue(settings.isManageApn());
	}

	@Test
	public void airplaneModeIsToldUnlessWifiIsAllowedInIt() {
		startService();
		airplaneMode(true);
		assertTrue(notified(105));
		airplaneMode(false);
		assertFalse(notified(105));

		// With KEY_WIFI_ALLOW_AIRPLANE set, turning airplane mode on again no longer raises 105.
		prefs.edit().putBoolean("KEY_WIFI_ALLOW_AIRPLANE", true).commit();
		airplaneMode(true);
		assertFalse(notified(105));
	}

	@Test
	public void noUnlockWithinTheDelayAsksToUnlock() {
		// UNLOCK with KEY_DETECT_UNLOCK_SCREEN makes the screen policy wait for an unlock; the
		// test fires the delay alarm itself instead of waiting for it.
		prefs.edit().putString("KEY_SCREEN_TOGGLE_POLICY_DAY", "UNLOCK")
				.putBoolean("KEY_DETECT_UNLOCK_SCREEN", true).commit();
		startService();
		screenOffAndWait();
		screen(true);
		fireAlarm("ACTION_SCREEN_UNLOCK_DELAY_EXPIRED");
		assertTrue(notified(106));

		// USER_PRESENT is the unlock; it clears 106 and, under the UNLOCK policy, switches Wifi
		// on.
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertFalse(notified(106));
		assertTrue(wifi().isWifiEnabled());
	}

	@Test
	public void messagesLeaveTheStatusBarButStayOnTheMainScreen() {
		prefs.edit().putBoolean("KEY_MANAGE_WIFI", false).commit();
		startService();
		assertTrue(notified(102));

		prefs.edit().putBoolean("KEY_DISPLAY_NOTIFICATION", false).commit();
		// onStart is called with the preference key as the action so the service reads the display
		// setting again.
		service.onStart(new Intent("KEY_DISPLAY_NOTIFICATION"), 0);
		assertFalse(notified(102));
		GreenPowerActivity activity = Robolectric.buildActivity(GreenPowerActivity.class).setup().get();
		// With the notification hidden, message 102 still has a row with id 1102 on the main
		// screen, and clicking that row opens the message's dialog.
		TextView row = (TextView) activity.findViewById(1102);
		assertEquals("Wifi not managed", row.getText().toString());
		row.performClick();
		assertEquals("Wifi not managed", title((AlertDialog) ShadowDialog.getLatestDialog()));

		prefs.edit().putBoolean("KEY_DISPLAY_NOTIFICATION", true).commit();
		service.onStart(new Intent("KEY_DISPLAY_NOTIFICATION"), 0);
		assertTrue(notified(102));
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void aNotificationOpensItsMessageAndStoppingTheServiceClearsAll() {
		prefs.edit().putBoolean("KEY_MANAGE_WIFI", false).commit();
		startService();
		// The notification's content intent is unwrapped to the intent it would start, and the
		// activity is launched with it, which opens that message's dialog.
		Intent open = shadowOf(shadowOf(notifications()).getNotification(102).contentIntent).getSavedIntent();
		Robolectric.buildActivity(GreenPowerActivity.class, open).setup();
		assertEquals("Wifi not managed", title((AlertDialog) ShadowDialog.getLatestDialog()));

		// Destroying the service removes every one of its notifications.
		controller.destroy();
		assertEquals(0, shadowOf(notifications()).size());
	}
}
