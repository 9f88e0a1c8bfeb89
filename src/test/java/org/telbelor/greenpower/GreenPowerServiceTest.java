/*
 * Tests the service's wifi, mobile data and sync rules by playing the system through AppTestBase.
 * Each test writes preferences, starts the service, then sends the broadcasts, alarms and settings
 * changes the system would, asserting the wifi state, the carriers table or the sync flag after
 * each step. Mobile data is switched by the APN method, which the tests observe in a one-row
 * carriers table served by TableProvider.
 */
package org.telbelor.greenpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

/** The service's start and its wifi and mobile data rules, as the system drives it. */
public class GreenPowerServiceTest extends AppTestBase {

	@Test
	public void screenOffTurnsWifiOffAfterTheDelay() {
		startService();
		assertTrue(wifi().isWifiEnabled());

		screen(false);
		assertNotNull(alarm("ACTION_SCREEN_OFF_DELAY_EXPIRED"));
		assertTrue(wifi().isWifiEnabled());

		fireAlarm("ACTION_SCREEN_OFF_DELAY_EXPIRED");
		assertFalse(wifi().isWifiEnabled());
	}

	@Test
	public void trafficAboveTheThresholdKeepsWirelessOnAndTheCheckIsRetried() throws Exception {
		// AppTestBase turns traffic checks off, so this test turns them back on.
		prefs.edit().putBoolean("KEY_CHECK_TRAFFIC", true).commit();
		startService();
		// No sample is taken before the first check, so it counts as traffic.
		screenOffAndWait();
		assertTrue(wifi().isWifiEnabled());
		assertNotNull(alarm("ACTION_CHECK_TRAFFIC"));

		// A threshold of 10^12 bytes puts any real traffic below it, so the next check lets
		// wireless go off.
		prefs.edit().putString("KEY_TRAFFIC_THRESHOLD", "1000000000000").commit();
		// Lets real time pass between the two samples, so the check's interval is not zero.
		Thread.sleep(20);
		fireAlarm("ACTION_CHECK_TRAFFIC");
		assertFalse(wifi().isWifiEnabled());
	}

	@Test
	public void offDurationEndsInAnOnWindowAndWirelessGoesOffAgain() {
		// APN switching marks the row's type with ".GREENPOWER" while mobile data is off and
		// restores "default" when it comes back on.
		carriers("default", "internet");
		prefs.edit().putString("KEY_MOBILE_DATA_TOGGLE_METHOD", "APN").commit();
		startService();
		screenOffAndWait();
		assertFalse(wifi().isWifiEnabled());
		assertEquals("default.GREENPOWER", apnType());
		assertNotNull(alarm("ACTION_ALARM_TO_TURN_ON_WIFI"));

		fireAlarm("ACTION_ALARM_TO_TURN_ON_WIFI");
		assertTrue(wifi().isWifiEnabled());
		assertEquals("default", apnType());
		// Reports the enabled state the switch reached before the off alarm fires.
		systemReportsWifi();

		fireAlarm("ACTION_ALARM_TO_TURN_OFF_WIFI");
		assertFalse(wifi().isWifiEnabled());
		assertEquals("default.GREENPOWER", apnType());
		assertNotNull(alarm("ACTION_ALARM_TO_TURN_ON_WIFI"));
	}

	@Test
	public void anApnWithoutTypeIsSwitchedByItsAddress() {
		// With a null type, the suffix goes on the apn column instead.
		carriers(null, "internet");
		prefs.edit().putString("KEY_MOBILE_DATA_TOGGLE_METHOD", "APN").commit();
		startService();
		screenOffAndWait();
		assertEquals("internet.GREENPOWER", carrier("apn"));
		fireAlarm("ACTION_ALARM_TO_TURN_ON_WIFI");
		assertEquals("internet", carrier("apn"));
	}

	@Test
	public void screenOnOrUnlockRestoresWirelessByTheScreenPolicy() throws Exception {
		// Each case: screen policy, wifi after screen on, wifi after unlock. ON restores at screen
		// on, UNLOCK only at unlock, NONE at neither.
		String[][] cases = { { "ON", "true", "true" }, { "UNLOCK", "false", "true" }, { "NONE", "false", "false" } };
		for (String[] c : cases) {
			newProcessFor(c[0]);
			screenOffAndWait();
			screen(true);
			assertEquals(c[0] + " on screen on", Boolean.valueOf(c[1]), wifi().isWifiEnabled());
			broadcast(new Intent(Intent.ACTION_USER_PRESENT));
			assertEquals(c[0] + " on unlock", Boolean.valueOf(c[2]), wifi().isWifiEnabled());
		}
	}

	/**
	 * The screen is turned on before the service starts, so each case begins with the screen on
	 * and wifi enabled.
	 */
	private void newProcessFor(String screenPolicy) throws Exception {
		restartProcess();
		wifi().setWifiEnabled(true);
		prefs.edit().putString("KEY_SCREEN_TOGGLE_POLICY_DAY", screenPolicy).commit();
		screen(true);
		startService();
	}

	@Test
	public void chargerKeepsWirelessOnAndUnpluggingLetsItGoOff() {
		startService();
		screenOffAndWait();
		assertFalse(wifi().isWifiEnabled());

		// While charging, wifi comes on at once and the on and off window alarms leave it on.
		battery(true);
		assertTrue(wifi().isWifiEnabled());
		systemReportsWifi();
		fireAlarm("ACTION_ALARM_TO_TURN_ON_WIFI");
		fireAlarm("ACTION_ALARM_TO_TURN_OFF_WIFI");
		assertTrue(wifi().isWifiEnabled());

		battery(false);
		// After unplugging, wifi goes off at the next traffic check, not at the unplug itself.
		fireAlarm("ACTION_CHECK_TRAFFIC");
		assertFalse(wifi().isWifiEnabled());
	}

	@Test
	public void aCallDropsWirelessAfterATrafficCheckAndIdleRestoresIt() {
		startService();
		// Off-hook leaves wifi on until the traffic check alarm fires; idle turns it back on.
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(wifi().isWifiEnabled());
		fireAlarm("ACTION_CHECK_TRAFFIC");
		assertFalse(wifi().isWifiEnabled());

		call(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(wifi().isWifiEnabled());

		prefs.edit().putBoolean("KEY_KEEP_DATA_ON_CALL", true).commit();
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		// With data kept during calls, no traffic check is pending, so nothing will drop wireless.
		assertNull(alarm("ACTION_CHECK_TRAFFIC"));
	}

	private void call(int state) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
	}

	@Test
	public void manualWifiChangesFollowTheManualPolicy() {
		// ENFORCE undoes both manual switches: off while managed goes back on, and on after the
		// screen-off delay goes back off.
		prefs.edit().putString("KEY_WIFI_MANUAL_POLICY", "ENFORCE").commit();
		startService();
		userSwitchesWifi(false);
		assertTrue("enforced back on", wifi().isWifiEnabled());
		screenOffAndWait();
		systemReportsWifi();
		userSwitchesWifi(true);
		assertFalse("enforced back off", wifi().isWifiEnabled());

		// KEEP_MANAGE leaves the user's off in place at screen on, while wifi management stays
		// set.
		prefs.edit().putString("KEY_WIFI_MANUAL_POLICY", "KEEP_MANAGE").commit();
		screen(true);
		systemReportsWifi();
		userSwitchesWifi(false);
		screen(true);
		assertFalse("kept off by the user", wifi().isWifiEnabled());
		assertTrue(new AppSettings(app).isManageWifi());
	}

	@Test
	public void mobileDataSwitchedOffByHandIsEnforcedBackOn() {
		carriers("default", "internet");
		prefs.edit().putString("KEY_MOBILE_DATA_TOGGLE_METHOD", "APN")
				.putString("KEY_MOBILE_DATA_MANUAL_POLICY", "ENFORCE").commit();
		startService();
		screenOffAndWait();
		assertEquals("default.GREENPOWER", apnType());

		// Turning mobile data off by hand in the secure settings; the service hears of it only
		// through the starts that deliverStartedServices hands over.
		setting(Settings.Secure.CONTENT_URI, "mobile_data", "0");
		deliverStartedServices();
		assertEquals("default", apnType());
	}

	@Test
	public void wifiConnectionChecksTurnWifiOffUnlessAHotspotIsActive() throws Exception {
		prefs.edit().putBoolean("KEY_WIFI_CONNECTION_CHECK_TIMEOUT", true)
				.putBoolean("KEY_WIFI_CONNECTION_CHECK_SIGNAL", true).commit();
		startService();
		screenOffAndWait();
		fireAlarm("ACTION_ALARM_TO_TURN_ON_WIFI");
		assertTrue(wifi().isWifiEnabled());
		// The timeout check runs as a task; get waits for it and idle runs what it posted to the
		// main looper.
		fireAlarm("ACTION_WIFI_CONNECTION_CHECK_TIMEOUT");
		service.wifiTimeoutCheckTask.get();
		idle();
		assertFalse("not connected at the timeout", wifi().isWifiEnabled());

		wifi().setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi()).setConnectionInfo(info);
		// A signal of 10 percent counts as weak, so the supplicant's completed state makes the
		// signal check turn wifi off.
		ShadowWifiManager.setSignalLevelInPercent(0.1f);
		broadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		service.signalCheckTask.get();
		idle();
		assertFalse("weak signal", wifi().isWifiEnabled());
	}

	@Test
	@Config(shadows = HotspotWifiManager.class)
	public void anActiveHotspotKeepsWifiOn() throws Exception {
		// 3 is the older platforms' enabled hotspot state and WIFI_AP_STATE_ENABLED the newer one;
		// either must keep wifi on after the screen-off delay.
		for (int enabled : new int[] { 3, WifiManager.WIFI_AP_STATE_ENABLED }) {
			restartProcess();
			HotspotWifiManager.apState = enabled;
			startService();
			screenOffAndWait();
			assertTrue("hotspot state " + enabled, wifi().isWifiEnabled());
		}
	}

	/** The phone's wifi, with the hotspot state numbered as on the older (0-4) or newer (10-14) platforms. */
	@Implements(WifiManager.class)
	public static class HotspotWifiManager extends ShadowWifiManager {
		static int apState;

		@Implementation
		protected int getWifiApState() {
			return apState;
		}
	}

	@Test
	public void aNewConnectionRestartsSyncAtMostOnceAMinute() {
		prefs.edit().putBoolean("KEY_FORCE_SYNC", true).commit();
		startService();
		// Master sync is cleared before each connection, so only a restart by the service turns it
		// on again.
		ContentResolver.setMasterSyncAutomatically(false);
		broadcast(wifiConnected());
		assertTrue(ContentResolver.getMasterSyncAutomatically());

		ContentResolver.setMasterSyncAutomatically(false);
		broadcast(wifiConnected());
		assertFalse("within the minute", ContentResolver.getMasterSyncAutomatically());

		// Moving the last restart 61000 ms back puts it beyond the minute, so the next connection
		// restarts sync.
		service.lastAutoSyncTime -= 61000;
		broadcast(wifiConnected());
		assertTrue(ContentResolver.getMasterSyncAutomatically());
	}

	private static Intent wifiConnected() {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Gives the info the type name "WIFI", which newInstance's arguments do not set.
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", info);
	}

	@Test
	public void nightHoursNeverApplyInThisVariant() {
		// Night covers 00:00 to 23:59 with all off, yet this variant still treats it as day with
		// the ON screen policy.
		prefs.edit().putBoolean("KEY_ENABLE_NIGHT", true).putBoolean("KEY_NIGHT_ALL_OFF", true)
				.putString("KEY_NIGHT_START_TIME", "00:00").putString("KEY_NIGHT_END_TIME", "23:59").commit();
		AppSettings settings = new AppSettings(app);
		assertTrue(settings.isDay());
		assertEquals(ScreenTogglePolicy.ON, settings.getScreenTogglePolicyDayNight());
	}

	private void carriers(String type, String apn) {
		ContentValues row = new ContentValues();
		// Row id 1 is the one that apnType and carrier read back; a null type is stored as null.
		row.put("_id", 1);
		row.put("name", "Operator");
		row.put("type", type);
		row.put("numeric", "00101");
		row.put("apn", apn);
		app.getContentResolver().insert(Uri.parse("content://telephony/carriers"), row);
	}

	private String apnType() {
		return carrier("type");
	}

	private String carrier(String column) {
		// The cursor is closed by try-with-resources; moveToFirst expects the row inserted by
		// carriers.
		try (Cursor c = app.getContentResolver().query(Uri.parse("content://telephony/carriers"),
				new String[] { column }, "_id=1", null, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}
}
