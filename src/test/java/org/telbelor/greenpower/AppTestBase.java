package org.telbelor.greenpower;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the host's part for the tests: the phone's state (screen, battery, wifi, the settings and
 * carriers tables), the broadcasts and alarms the system delivers, and the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The app's process-wide singletons, cleared before each test as a new process would be. */
	private static final String[][] SINGLETONS = { { "org.telbelor.greenpower.AppVariant", "instance" },
			{ "org.telbelor.greenpower.PowerStateMonitor", "instance" },
			{ "org.telbelor.greenpower.LicenseManager", "instance" },
			{ "org.telbelor.greenpower.LocaleManager", "instance" },
			{ "org.telbelor.greenpower.GreenPowerService", "instance" },
			{ "org.telbelor.greenpower.bluetooth.BluetoothController", "instance" },
			{ "org.telbelor.greenpower.dialogs.DialogContentProvider", "instance" },
			{ "org.telbelor.greenpower.mobiledata.ApnManager", "instance" },
			{ "org.telbelor.greenpower.mobiledata.ApnMobileDataAdapter", "instance" },
			{ "org.telbelor.greenpower.mobiledata.ReflectiveMobileDataAdapter", "instance" },
			{ "org.telbelor.greenpower.promo.PromoStarter", "launched" },
			{ "com.belmetix.mobile.webview.sdk.G0O0O0OO0O0", "service" } };

	protected Application app;
	protected SharedPreferences prefs;
	protected ServiceController<GreenPowerService> controller;
	protected GreenPowerService service;

	@Before
	public void newProcess() throws Exception {
		for (String[] singleton : SINGLETONS) {
			Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
		}
		GreenPowerActivity.instance = null;
		GreenPowerPreferenceActivity.instance = null;
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// This machine's own traffic must not decide the tests that are not about traffic.
		prefs.edit().putBoolean("KEY_CHECK_TRAFFIC", false).commit();
		Robolectric.setupContentProvider(TableProvider.class, "settings");
		Robolectric.setupContentProvider(TableProvider.class, "telephony");
		battery(false);
		app.sendStickyBroadcast(wifiStateIntent(WifiManager.WIFI_STATE_ENABLED));
	}

	/** Ends the running service and starts over, as a new process would. */
	protected void restartProcess() throws Exception {
		if (controller != null) {
			controller.destroy();
		}
		newProcess();
	}

	protected GreenPowerService startService() {
		controller = Robolectric.buildService(GreenPowerService.class).create();
		service = controller.get();
		idle();
		return service;
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	protected void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	/** Hands the services that were started, in order, to the running service. */
	protected void deliverStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			service.onStart(intent, 0);
		}
		idle();
	}

	protected ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The pending alarm with this action, or null. */
	protected ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/** Delivers the pending alarm with this action to the service, as the alarm manager would. */
	protected void fireAlarm(String action) {
		ShadowAlarmManager.ScheduledAlarm alarm = alarm(action);
		if (alarm == null) {
			throw new AssertionError("No alarm " + action);
		}
		alarms().fireAlarm(alarm);
		deliverStartedServices();
	}

	protected void screen(boolean on) {
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
		broadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
	}

	/** Screen off, then the screen off delay. */
	protected void screenOffAndWait() {
		screen(false);
		fireAlarm("ACTION_SCREEN_OFF_DELAY_EXPIRED");
	}

	protected void battery(boolean plugged) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
		idle();
	}

	protected WifiManager wifi() {
		return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	protected static Intent wifiStateIntent(int state) {
		return new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra("wifi_state", state);
	}

	/** The user switches wifi, and the system tells of it; the switch completes unless the app took over. */
	protected void userSwitchesWifi(boolean on) {
		int switching = on ? WifiManager.WIFI_STATE_ENABLING : WifiManager.WIFI_STATE_DISABLING;
		shadowOf(wifi()).setWifiState(switching);
		app.sendStickyBroadcast(wifiStateIntent(switching));
		idle();
		if (wifi().getWifiState() == switching) {
			shadowOf(wifi()).setWifiState(on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
		}
		systemReportsWifi();
	}

	/** The system tells of the wifi state that the last switch reached. */
	protected void systemReportsWifi() {
		app.sendStickyBroadcast(wifiStateIntent(wifi().getWifiState()));
		idle();
	}

	/** Writes a row of the system's settings table, as the settings provider would. */
	protected void setting(Uri table, String name, String value) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		app.getContentResolver().insert(Uri.withAppendedPath(table, name), values);
	}

	protected void airplaneMode(boolean on) {
		setting(Settings.System.CONTENT_URI, Settings.System.AIRPLANE_MODE_ON, on ? "1" : "0");
		broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
	}

	protected NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	protected boolean notified(int key) {
		return shadowOf(notifications()).getNotification(key) != null;
	}
}
