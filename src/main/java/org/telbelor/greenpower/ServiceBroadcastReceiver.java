/*
 * Dispatches broadcast intents to GreenPowerService by action string. For any action other than
 * ACTION_BATTERY_CHANGED it first has the service recheck its licence state and logs the status
 * summary, then walks one if-else chain of system actions, app-defined alarm actions and
 * preference keys. Only the first matching branch runs, so where an action string appears in more
 * than one branch, the earlier branch handles it. Unknown actions are ignored, and a null intent
 * is only logged.
 */
package org.telbelor.greenpower;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.telbelor.greenpower.widget.GPAppWidgetProvider;

/**
 * Receives relevant intents sent by the Android system or other actions.
 * 
 */
final class ServiceBroadcastReceiver extends BroadcastReceiver {

	private GreenPowerService service;

	/**
	 * Create a new broadcast receiver for the given
	 * {@link GreenPowerService}.
	 * 
	 * @param service
	 *            The {@link GreenPowerService}.
	 */
	ServiceBroadcastReceiver(GreenPowerService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Battery broadcasts skip the licence recheck and status log; every other action,
			// including unknown ones, triggers both.
			if (!Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				Log.i(this.service.logTag, "onReceive() action: " + action);
				this.service.checkLicenseState();
				Log.d(this.service.logTag, this.service.getStatusSummary());
			}
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				service.handleWifiStateChanged(intent);
			} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION
					.equals(action)) {
				service.handleWifiSupplicantStateChanged();
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				service.handleConnectivityChanged(intent);
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				service.handleScreenOnBroadcast();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				service.handleScreenOff();
			} else if ("ACTION_SCREEN_OFF_DELAY_EXPIRED".equals(action)) {
				service.handleWirelessOffAlarm();
			} else if ("ACTION_ALARM_TO_TURN_OFF_WIFI".equals(action)) {
				this.service.handleWirelessOffAlarm();
			} else if ("ACTION_CHECK_TRAFFIC".equals(action)) {
				this.service.tryTurnOffWireless();
			} else if ("ACTION_ALARM_TO_TURN_ON_WIFI".equals(action)) {
				this.service.startWirelessOnPeriod();
			} else if ("KEY_MANAGE_APN".equals(action)) {
				this.service.applyApnPolicy();
			} else if ("KEY_MANAGE_WIFI".equals(action)) {
				this.service.applyWifiPolicy();
			} else if ("ACTION_DAY_NIGHT_CHANGE".equals(action)) {
				this.service.handleDayNightChange();
			} else if ("KEY_NIGHT_START_TIME".equals(action)
					|| "KEY_NIGHT_END_TIME".equals(action)
					|| "KEY_ENABLE_NIGHT".equals(action)) {
				// Night schedule keys are matched here, before the longer key list below.
				this.service.handlePreferencesChanged();
			} else if ("KEY_WIRELESS_ON_IF_POWER_ON".equals(action)
					|| "KEY_SCREEN_TOGGLE_POLICY_DAY".equals(action)
					|| "KEY_WIRELESS_ON_IF_POWER_ON_NIGHT".equals(action)
					|| "KEY_SCREEN_TOGGLE_POLICY_NIGHT".equals(action)
					|| "KEY_NIGHT_START_TIME".equals(action)
					|| "KEY_NIGHT_END_TIME".equals(action)
					|| "KEY_ENABLE_NIGHT".equals(action)
					|| "KEY_NIGHT_ALL_OFF".equals(action)) {
				// Any of these wireless policy keys not claimed by an earlier branch triggers a
				// refresh of the wireless policies.
				this.service.refreshWirelessPolicies();
			} else if ("KEY_DISPLAY_NOTIFICATION".equals(action)
					|| "KEY_NOTIF_WIFI_MGMT".equals(action)
					|| "KEY_NOTIF_APN_MGMT".equals(action)) {
				this.service.updateManagementNotifications();
			} else if ("ACTION_MOBILE_DATA_SETTING_CHANGED".equals(action)) {
				// Action matches the one MobileDataObserver puts on its intent.
				this.service.handleMobileDataState();
			} else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
				// Here we handle changes to the airplane setting
				this.service.handleAirplaneState();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)
					|| "com.teslacoilsw.widgetlocker.intent.UNLOCKED".equals(action)
					|| "com.teslacoilsw.widgetlocker.intent.HIDDEN".equals(action)) {
				// device/keyguard unlocked
				this.service.onScreenOn();
			} else if ("ACTION_SCREEN_UNLOCK_DELAY_EXPIRED".equals(action)) {
				// Unlock-delay alarm shows a message notification.
				this.service.showMessageNotification();
			} else if ("ACTION_WIFI_CONNECTION_CHECK_TIMEOUT".equals(action)) {
				this.service.handleWifiConnectionCheckTimeout();
			} else if ("ACTION_MENU_TOGGLE_PAUSE".equals(action)
					|| GPAppWidgetProvider.TOGGLE_ACTION.equals(action)) {
				// The menu pause item and the widget toggle share this handler, so both flip the
				// same pause state.
				this.service.togglePauseState();
			} else if (GPAppWidgetProvider.INIT_ACTION.equals(action)) {
				this.service.refreshWidget();
			} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
				this.service.handlePhoneStateChanged();
			} else if ("KEY_LANGUAGE".equals(action)) {
				this.service.refreshActivity();
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				this.service.handleBluetoothStateChanged(intent);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				this.service.handleBluetoothDiscoveryStarted();
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				this.service.handleBluetoothDiscoveryFinished();
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				this.service.handleBluetoothDeviceFound(intent);
			} else if ("ACTION_BLUETOOTH_CHECK".equals(action)) {
				this.service.applyBluetoothPairingPolicy();
			} else if ("KEY_MANAGE_BLUETOOTH".equals(action)) {
				// Runs the preference handler first, then enableBluetoothIfNeeded, so the enable
				// check sees the updated preference.
				this.service.handleBluetoothPreferenceChanged();
				this.service.enableBluetoothIfNeeded();
			} else if ("KEY_MANAGE_BLUETOOTH".equals(action)
					|| "KEY_BT_CHECK_PERIOD".equals(action)
					|| "KEY_BT_DEVICES_TOGGLE_POLICY".equals(action)
					|| "KEY_BT_SCREEN_TOGGLE_POLICY".equals(action)
					|| "KEY_BT_ON_IF_POWER_ON".equals(action)) {
				this.service.enableBluetoothIfNeeded();
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				this.service.handleBluetoothAclConnected(intent);
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				this.service.handleBluetoothAclDisconnected(intent);
			} else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// Reached only for battery broadcasts, which skipped the licence check at the top.
				this.service.handleBatteryEvent(intent);
			} else if ("KEY_MOBILE_DATA_TOGGLE_METHOD".equals(action)) {
				this.service.reloadMobileDataController();
			} else if ("KEY_MANAGE_APN".equals(action)) {
				this.service.applyApnPolicy();
			} else if ("KEY_WIFI_ALLOW_AIRPLANE".equals(action)) {
				this.service.updateAirplaneNotification();
			}
		} else {
			// A null intent does nothing beyond this log line.
			Log.i(this.service.logTag, "onReceive() null intent");
		}
	}
}
