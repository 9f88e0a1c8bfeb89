/*
 * Runs as an Android service that switches wifi, mobile data and bluetooth on and off according to
 * the user's settings and to screen, power, call, airplane, connectivity and day/night events.
 * onCreate builds the helpers, registers one broadcast receiver for the system actions and one
 * content observer for the mobile data settings, and then applies the current policies. After
 * that, system broadcasts and the service's own alarms drive the handle and apply methods. Each
 * alarm is a PendingIntent that restarts this service with an action string, and onStart hands it
 * to a receiver. The methods share the paused, stopped, manual-disable and keep-managed flags,
 * which decide whether a later step may switch a device back on. Pausing or a license denial
 * unregisters the receiver and observer and cancels the stored alarms, and resumeService
 * re-registers them only while not stopped.
 */
package org.telbelor.greenpower;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

import org.telbelor.greenpower.bluetooth.BluetoothController;
import org.telbelor.greenpower.bluetooth.BluetoothIntentUtils;
import org.telbelor.greenpower.mobiledata.MobileDataAdapterFactory;
import org.telbelor.greenpower.mobiledata.MobileDataController;
import org.telbelor.greenpower.dialogs.DialogContentProvider;
import org.telbelor.greenpower.widget.GPAppWidgetProvider;

/**
 * Manages wifi, mobile data and bluetooth based on user preferences.
 */
public class GreenPowerService extends Service {
	/**
	 * Set in onCreate and read by the static isPaused. While it is null, isPaused reports false.
	 */
	private static GreenPowerService instance;
	/**
	 * A plain Binder with no methods of its own, returned unchanged from onBind.
	 */
	private IBinder binder;

	/**
	 * Lets unregisterContentObservers reach the observers that registerContentObservers added.
	 * Each registration replaces this list, so a re-registration should follow an unregister.
	 */
	private Collection contentObservers;

	private AppVariant featureManager;

	/**
	 * Built once in onCreate and reused by resumeService, so a resumed service listens for the
	 * same actions. The bluetooth actions are included only if an adapter was present at creation.
	 */
	private IntentFilter intentFilter;

	String logTag = this.getClass().getSimpleName();
	PowerStateMonitor powerMonitor;

	/**
	 * Becomes true only on a license denial in checkLicenseState. resumeService and the pause
	 * branch of togglePauseState do nothing while it is set.
	 */
	boolean stopped;

	/**
	 * WIFI_STATE_UNKNOWN means no wifi broadcast has been seen since onCreate or resumeService.
	 * handleWifiStateChanged assigns this field only in that case, so afterwards it keeps the
	 * first state it recorded.
	 */
	int wifiState = WifiManager.WIFI_STATE_UNKNOWN;

	/**
	 * Set when a user's wifi disable under the DISABLE_MANAGE policy turned wifi management off. A
	 * later ENABLED broadcast that the app did not cause turns management back on and clears the
	 * flag.
	 */
	boolean manualWifiDisabled = false;
	private boolean manualMobileDisabled = false;
	AppSettings settings;
	/**
	 * True while togglePauseState has withdrawn the receiver, observer and alarms. Only
	 * resumeService clears it.
	 */
	boolean paused = false;
	/**
	 * Guards the single resume in checkLicenseState once the license is allowed, so later allowed
	 * checks do not resume or cancel again.
	 */
	private boolean licenseWarningShown = false;
	private LicenseManager licenseChecker;
	/**
	 * Set when the user turns wifi off under the KEEP_MANAGE policy. While it is true,
	 * restoreWirelessIfAllowed and startWirelessOnPeriod leave wifi off. It is cleared on screen
	 * off, on a wifi ENABLED broadcast, and when a screen or power policy turns wifi on.
	 */
	boolean wifiKeepManaged = false;
	/**
	 * Mobile data counterpart of wifiKeepManaged. It is set and cleared in handleMobileDataState,
	 * applyApnPolicy and handleScreenOff.
	 */
	boolean mobileKeepManaged = false;

	/**
	 * Limits the UNLOCK screen policy to one wireless restore per screen-on period. onScreenOn
	 * sets it and handleScreenOff clears it.
	 */
	boolean unlockHandled = false;
	/*
	 * Alarm intent references
	 */
	PendingIntent wirelessAlarmIntent;
	/**
	 * The screen unlock alarm intent.
	 */
	PendingIntent screenUnlockAlarmIntent;
	/**
	 * Each alarm field keeps the last PendingIntent created for its purpose so the matching cancel
	 * method can hand it to AlarmManager.cancel. A null field skips the cancel.
	 * wirelessAlarmIntent is shared by four schedulers with different actions, so it holds
	 * whichever of them ran last.
	 */
	private PendingIntent wifiTimeoutAlarmIntent;
	private PendingIntent dayNightAlarmIntent;
	private PendingIntent bluetoothAlarmIntent;
	/**
	 * Counts consecutive traffic checks that were put off because wifi or mobile data was still
	 * coming up. tryTurnOffWireless allows two such waits and resets the count to zero when it
	 * goes ahead.
	 */
	private int trafficWaitCount = 0;

	// /***************************************************************************************
	// Static access
	// ***************************************************************************************\

	final void updateActivity() {
		// Refreshes the on-screen information only when the main activity exists and has window
		// focus. Any exception from the refresh is logged and dropped, so the calling event
		// handler carries on.
		try {
			if ((GreenPowerActivity.instance != null)
					&& GreenPowerActivity.instance.hasWindowFocus())
				GreenPowerActivity.instance.updateInformationScreen();
		} catch (Exception e) {
			Log.e(logTag, "Exception: ", e);
		}
	}

	/**
	 * Informs the widgets whether the service is actively managing wireless
	 * devices or not.
	 * 
	 * @param isPaused
	 *            whether the service is paused
	 */
	private void updateWidget(boolean isPaused) {
		Log.v(logTag, "updateWidget()");
		// An implicit broadcast carrying the widget provider's pause or resume action. Nothing
		// else is put in it.
		Intent intent = new Intent();
		if (isPaused) {
			intent.setAction(GPAppWidgetProvider.PAUSE_ACTION);
		} else {
			intent.setAction(GPAppWidgetProvider.RESUME_ACTION);
		}

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per action, which is
		// sent at once. A CanceledException is only printed, so a failed widget update never stops
		// the caller.
		PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(),
				0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			pi.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Identifies whether the service is in idle state or managing wireless
	 * resources.
	 * 
	 * @return true, if the service is paused
	 */
	public static boolean isPaused() {
		// Reads the paused flag of the running instance. With no instance it returns false, so a
		// service that was never created counts as not paused.
		return (instance != null ? instance.paused : false);
	}

	/**
	 * Verifies that the user is correctly licensed to run the app. If the
	 * license is revoked, shuts the application routines.
	 */
	final void checkLicenseState() {
		// Does nothing unless the app variant has the license check feature.
		if (this.featureManager.hasFeature(AppFeature.LICENSE_CHECK)) {
			// A verification is started only while the license is not yet allowed. The result is
			// read right after, so a verification that has not finished yet leaves both branches
			// below untaken.
			if (!this.licenseChecker.isAllowed()) {
				this.licenseChecker.verifyLicense();
			}
			// Denial is final for this instance: stopped is only ever set to true in this class,
			// and resumeService refuses to run while it is set.
			if (this.licenseChecker.isDenied()) {
				// On a denial, the notification and the activity refresh repeat on every call,
				// while the stop steps below run only once because stopped guards them.
				notifier.showNotification(notifier
						.buildNotification(107));
				updateActivity();
				if (!stopped) {
					Log.i(logTag, "stopService()");
					// Stopping withdraws the receiver, observer and alarms in the same way as
					// pausing, but it sets stopped instead of paused, so resumeService will not
					// undo it.
					stopped = true;

					// NOLICENSE!
					unregisterReceiver(stateReceiver);
					unregisterContentObservers();
					cancelAllAlarms();
				}
			} else if ((licenseChecker.isAllowed()) && !licenseWarningShown) {
				// Once allowed, this cancels the denial notification and calls resumeService. That
				// call only has an effect if the service is paused and not stopped.
				licenseWarningShown = true;
				notifier.cancelNotification(notifier
						.buildNotification(107));
				updateActivity();
				resumeService();
			}
		}
	}

	/**
	 * Sets the airplane mode state. Broadcasts the appropriate intent to get
	 * other apps or services notified about the change.
	 * 
	 * @param on
	 *            whether airplane mode should be set on
	 */
	final void setAirplaneMode(boolean on) {
		// Reads the current mode first, so the setting is written and the broadcast sent only on a
		// real change.
		final boolean isAirplaneOn = systemSettings.isAirplaneModeOn();

		Log.v(logTag, "setAirplaneMode() from" + isAirplaneOn + " to " + on);
		if (isAirplaneOn != on) {

			Log.v(logTag, "setAirplaneMode trying to change it to" + on);
			systemSettings.setAirplaneMode(on);

			final Intent intent = new Intent(
					Intent.ACTION_AIRPLANE_MODE_CHANGED);
			// The Boolean "state" extra goes with ACTION_AIRPLANE_MODE_CHANGED. While registered,
			// this service's own receiver also gets this broadcast, because the filter includes
			// that action.
			intent.putExtra("state", on ? Boolean.TRUE : Boolean.FALSE);
			sendBroadcast(intent);
		}
	}

	/**
	 * Resumes auto control of wireless devices.
	 */
	final void resumeService() {
		// Only a paused, not-stopped service resumes. A call on an active or license-stopped
		// service does nothing.
		if (paused && !stopped) {
			Log.i(logTag, "resumeService()");
			paused = false;
			// Resetting to unknown makes handleWifiStateChanged treat the next wifi state
			// broadcast after re-registration as the initial reading, not as a user change.
			wifiState = WifiManager.WIFI_STATE_UNKNOWN;

			registerReceiver(stateReceiver, this.intentFilter);
			registerContentObservers();
		}
	}

	/**
	 * Cancels the regular wireless alarm, the screen unlock alarm, the day
	 * night change alarm, the wifi timeout alarm and the bluetooth check alarm.
	 */
	final void cancelAllAlarms() {
		Log.v(getClass().getSimpleName(), "All alarms stopped");
		cancelRegularAlarm();
		cancelScreenUnlockAlarm();
		Log.v(getClass().getSimpleName(), "canceAlarmDayNightChange()");
		// The day/night alarm is cancelled here directly because it has no cancel method of its
		// own. The other four go through their methods.
		if ((alarmManager != null) && (dayNightAlarmIntent != null)) {
			alarmManager.cancel(dayNightAlarmIntent);
		}
		cancelWifiTimeoutAlarm();
		cancelBluetoothCheckAlarm();

	}

	/**
	 * Cancels the regular, wireless alarm.
	 */
	final void cancelRegularAlarm() {
		Log.v(getClass().getSimpleName(), "canceAlarmRegular()");
		// Cancels only the PendingIntent currently held. That is whichever of the turn-on,
		// turn-off, traffic-check or screen-off-delay alarms was scheduled last; each uses request
		// code 0 with its own action, so they are distinct PendingIntents.
		if ((alarmManager != null) && (wirelessAlarmIntent != null))
			alarmManager.cancel(wirelessAlarmIntent);

	}

	/**
	 * Cancels bluetooth check alarm
	 */
	final void cancelBluetoothCheckAlarm() {
		Log.v(getClass().getSimpleName(), "cancelAlarmBluetoothCheck()");
		// A bluetooth check that was never scheduled leaves the field null and the cancel is
		// skipped.
		if (alarmManager != null && bluetoothAlarmIntent != null) {
			alarmManager.cancel(bluetoothAlarmIntent);
		}

	}

	/**
	 * Cancels the Wifi connection check timeout alarm.
	 */
	final void cancelWifiTimeoutAlarm() {
		Log.v(getClass().getSimpleName(), "canceAlarmWifiConnectionCheckTimeout()");
		// Called from disableWifiAndResetTimeoutAlarm and from cancelAllAlarms.
		if ((alarmManager != null) && (wifiTimeoutAlarmIntent != null)) {
			alarmManager.cancel(wifiTimeoutAlarmIntent);
		}
	}

	/**
	 * Cancels the alarm for turning the wireless on after device unlock.
	 */
	final void cancelScreenUnlockAlarm() {
		Log.v(getClass().getSimpleName(), "canceAlarmScreenUnlock()");
		// onScreenOn cancels this 10-second alarm when the screen-on actions run, and
		// handleScreenOff cancels it on screen off.
		if ((alarmManager != null) && (screenUnlockAlarmIntent != null))
			alarmManager.cancel(screenUnlockAlarmIntent);
	}

	// /***************************************************************************************
	// Handlers for device state changes
	// ***************************************************************************************\
	private void registerContentObservers() {
		// A fresh list is made on every registration, including each resume. Any observers still
		// on the old list are no longer reachable through this field.
		this.contentObservers = new Vector();
		// A single observer instance watches both mobile data settings.
		MobileDataObserver mld = new MobileDataObserver(this);
		// Each URI is registered in its own try block, so a failure on one setting name still lets
		// the other register. In both cases the observer is added to the list afterwards.
		try {
			getContentResolver().registerContentObserver(
					Uri.withAppendedPath(Settings.Secure.CONTENT_URI, "mobiledata_on"), false, mld);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			getContentResolver().registerContentObserver(
					Uri.withAppendedPath(Settings.Secure.CONTENT_URI, "mobile_data"), false, mld);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Listed once although it watches two URIs. ContentResolver.unregisterContentObserver
		// removes an observer from every URI it was registered for, so one entry is enough.
		this.contentObservers.add(mld);
	}

	/**
	 * Removes the registered content observer listeners from the list. This way
	 * the listeners do not get un-handled notifications when the service has
	 * been stopped or paused.
	 */
	final void unregisterContentObservers() {
		// Walks the list without emptying it. The same observers stay listed until
		// registerContentObservers replaces the list.
		Iterator iter = this.contentObservers.iterator();
		while (iter.hasNext()) {
			getContentResolver().unregisterContentObserver((ContentObserver) iter.next());
		}
	}

	/**
	 * Handles the state change of the "mobiledata_on" system setting. Could be
	 * a change in the APN state: enforce the policy on when not manually
	 * dropped, or clear a pending drop.
	 */
	final void handleMobileDataState() {
		// The setting is read once per branch. A value that is neither OFF nor ON leaves every
		// flag and notification as it is.
		if (systemSettings.getMobileDataSetting() == MobileDataState.OFF) {

			// If should be managed, and no other management pending
			if (settings.isManageApn() && !this.mobileDataController.isSuppressed()) {
				// The manual policy chooses the response to a user switch-off. DISABLE_MANAGE
				// hands control back with notification 110. KEEP_MANAGE keeps management but
				// blocks the restore steps through mobileKeepManaged. ENFORCE turns data straight
				// back on unless airplane mode is on.
				ManagePolicy manualPolicy = settings.getMobileDataManualPolicy();
				Log.v(logTag, "Mobile data. No pending action. Manual policy=" + manualPolicy);
				if (manualPolicy == ManagePolicy.DISABLE_MANAGE) {
					notifier.showNotification(notifier
							.buildNotification(110));
					settings.setManageApn(false);
					manualMobileDisabled = true;
				} else if (manualPolicy == ManagePolicy.KEEP_MANAGE) {
					mobileKeepManaged = true;
				} else if (manualPolicy == ManagePolicy.ENFORCE) {
					if (!systemSettings.isAirplaneModeOn()) {
						Log.v(logTag, "Enforce mobile data back on");
						this.mobileDataController.enableMobileData();
					}
				}
			}
		} else if (systemSettings.getMobileDataSetting() == MobileDataState.ON) {
			// Manual state change received - cancel pending policy
			mobileKeepManaged = false;
			// Management is given back only if a DISABLE_MANAGE switch-off took it away. In that
			// case notifications 110 and 101 are cleared and management is turned on again.
			if (manualMobileDisabled) {
				notifier.cancelNotification(notifier
						.buildNotification(110));
				notifier.cancelNotification(notifier
						.buildNotification(101));
				settings.setManageApn(true);
			}
			manualMobileDisabled = false;
			// Suppression is cleared whenever data is seen on, so the next OFF reading is judged
			// against the manual policy again.
			this.mobileDataController.clearSuppressed();

		}
	}

	/**
	 * Turns mobile data on when the screen or power policy requires it,
	 * otherwise schedules a traffic check to turn it off. Updates the
	 * "not managed" notification.
	 */
	final void applyApnPolicy() {
		// Example: data is managed and disconnected, the screen policy is ON and the screen is on,
		// so data is enabled unless airplane mode is on. With the screen off and no charger rule,
		// the second branch applies only if data is enabled or enabling, and it schedules a
		// traffic check that may later turn data off.
		if (this.settings.isManageApn() && this.mobileDataController.isDisconnected()) {
			// Turn "mobile data" on if
			// a. screen is on and the screen policy enables data, or
			// b. power is on and "enable data on power on" is set
			if ((settings.getScreenTogglePolicyDayNight() != ScreenTogglePolicy.NONE && powerMonitor.isScreenOn())
					|| (settings.isWirelessOnIfPowerOn() && powerMonitor.isPlugged())) {
				Log.d(logTag, "APN managed but not enabled: Turn it on");
				mobileKeepManaged = false;
				if (!systemSettings.isAirplaneModeOn()) {
					this.mobileDataController.enableMobileData();
				}
			}
		} else if (settings.isManageApn()
				&& this.mobileDataController.isEnabledOrEnabling()
				&& (settings.getScreenTogglePolicyDayNight() == ScreenTogglePolicy.NONE || !powerMonitor.isScreenOn())
				&& (!settings.isWirelessOnIfPowerOn() || !powerMonitor.isPlugged())) {
			// The traffic check does not turn data off directly. It re-samples and defers the
			// decision to tryTurnOffWireless.
			scheduleTrafficCheck();
		}

		// Show the APN not managed notification in case APN drop is not managed
		if (!settings.isManageApn() && this.mobileDataController.isManageable()
				&& settings.isNotifApnMgmt())
			this.notifier.showNotification(this.notifier
					.buildNotification(101));
		else
			this.notifier.cancelNotification(this.notifier
					.buildNotification(101));
	}

	/**
	 * Turns wifi on when the screen or power policy requires it, otherwise
	 * schedules a traffic check to turn it off. Updates the "not managed"
	 * notification.
	 */
	final void applyWifiPolicy() {
		// Only the managed case switches wifi. The notification update below runs whatever the
		// management setting.
		if (settings.isManageWifi()) {
			if (!wifiController.isWifiEnabled()) {
				if ((settings.getScreenTogglePolicyDayNight() != ScreenTogglePolicy.NONE && powerMonitor.isScreenOn())
						|| (settings.isWirelessOnIfPowerOn() && powerMonitor.isPlugged())) {
					Log.d(logTag, "Wifi managed but not enabled: Turn it on");
					wifiKeepManaged = false;
					// Wifi is turned on during airplane mode only when the setting allows wifi in
					// airplane mode.
					if (!systemSettings.isAirplaneModeOn() || settings.isWifiAllowAirplane())
						enableWifiAndSetAlarm();
				}
			} else if (wifiController.isWifiEnabled()
					&& (settings.getScreenTogglePolicyDayNight() == ScreenTogglePolicy.NONE || !powerMonitor.isScreenOn())
					&& (!settings.isWirelessOnIfPowerOn() || !powerMonitor.isPlugged())) {
				scheduleTrafficCheck();
			}
		}

		// Notification 102 is shown only when wifi is unmanaged and that notification is enabled.
		// In every other case both 102 and 100 are cleared.
		if (!settings.isManageWifi() && settings.isNotifWifiMgmt())
			notifier.showNotification(notifier
					.buildNotification(102));
		else {
			notifier.cancelNotification(notifier
					.buildNotification(102));
			notifier.cancelNotification(notifier
					.buildNotification(100));

		}
	}

	/**
	 * Enables Wifi, and sets up alarm for the connection check timeout.
	 */
	final void enableWifiAndSetAlarm() {
		Log.d(logTag, "enableWifiAndSetAlarm() ");
		wifiController.enableWifi();
		// The timeout alarm is set only when one of the connection checks is on. Otherwise
		// enabling wifi schedules nothing.
		if (settings.isWifiConnectionCheckTimeout() || settings.isWifiConnectionCheckSignal()) {
			Intent serviceIntent = new Intent(this, GreenPowerService.class);
			serviceIntent.setAction("ACTION_WIFI_CONNECTION_CHECK_TIMEOUT");
			// Request code 0 and a fixed action give the same PendingIntent each time, so
			// AlarmManager.set replaces any earlier timeout alarm. Example: with a 20000 ms
			// timeout, enabling at time T sets the alarm for T + 20 s.
			wifiTimeoutAlarmIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
			long alarmTime = System.currentTimeMillis() + settings.getWifiConnectionTimeoutMilli();
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, wifiTimeoutAlarmIntent);
			Log.i(logTag, "setAlarmWifiConnectionCheckTimeout(): " + formatTime(alarmTime));
		}
	}

	/**
	 * Disables Wifi, and cancels the alarm for the connection check timeout.
	 */
	final void disableWifiAndResetTimeoutAlarm() {
		Log.d(logTag, "disableWifiAndResetTimeoutCheckAlarm() ");
		// Disable and cancel are paired so that no connection timeout check fires after the app
		// has turned wifi off.
		wifiController.disableWifi();
		cancelWifiTimeoutAlarm();
	}

	/**
	 * Handles the airplane mode state: updates the airplane notification,
	 * clears the pending wifi and mobile data flags when airplane mode is on,
	 * then performs the screen on actions.
	 */
	final void handleAirplaneState() {
		// While airplane mode is on, the airplane notification is shown unless it is explained by
		// the night all-off airplane setting or wifi is allowed in airplane mode.
		if (systemSettings.isAirplaneModeOn()) {
			if (!(settings.isEnableNight()
					&& settings.isNightAllOff() && settings.isNightAirplane())
					&& !settings.isWifiAllowAirplane()) {
				notifier.showNotification(notifier
						.buildNotification(105));
			}
			// Clears the app's wifi enable and disable markers and the mobile data suppression, so
			// later wifi and data broadcasts are judged afresh.
			wifiController.clearDisabledFlag();
			wifiController.clearEnabledFlag();
			this.mobileDataController.clearSuppressed();
		} else {
			notifier.cancelNotification(notifier
					.buildNotification(105));
		}
		// Always ends with the screen-on actions, whether airplane mode went on or off and
		// whatever the screen state.
		onScreenOn();
	}

	/**
	 * Performs actions on screen on: Cancels the unlock alarm, updates the
	 * notifications, and restores wireless devices based on the unlock
	 * policies.
	 */
	final void onScreenOn() {
		cancelScreenUnlockAlarm();
		// Notification 106 is the one showMessageNotification shows, and it is cleared each time
		// these actions run.
		notifier.cancelNotification(notifier.buildNotification(106));
		notifier.updateAll();

		// Under the UNLOCK policy, wireless is restored at most once until handleScreenOff clears
		// unlockHandled.
		if (!this.unlockHandled
				&& settings.getScreenTogglePolicyDayNight() == ScreenTogglePolicy.UNLOCK) {
			restoreWirelessIfAllowed();
			this.unlockHandled = true;
		}
		// The bluetooth UNLOCK policy has no such once-only guard. It enables bluetooth on every
		// call while bluetooth is off.
		if (settings.isManageBluetooth()
				&& settings.getBtScreenTogglePolicy().equals(ScreenTogglePolicy.UNLOCK)
				&& !bluetoothController.isBluetoothEnabled()) {
			bluetoothController.enableBluetooth();
		}
		Log.v(logTag, getStatusSummary());
	}

	/**
	 * Restores wifi, mobile data devices based on the user preferences, and
	 * unless user preferences allow for keeping data while on call.
	 */
	final void restoreWirelessIfAllowed() {
		// Nothing is restored during a ringing or active call unless the user keeps data on calls.
		if (settings.isKeepDataOnCall()
				|| (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {
			// Wifi is also re-enabled when it reports on but is still marked as being disabled by
			// the app, which catches a switch-off that is still under way.
			if (settings.isManageWifi() && (!wifiController.isWifiEnabled()
			|| wifiController.wasDisabledByApp())
					&& (!systemSettings.isAirplaneModeOn() || settings.isWifiAllowAirplane())) {
				if (!wifiKeepManaged) {
					enableWifiAndSetAlarm();
				}
			}
			if (settings.isManageApn() && !this.mobileDataController.isEnabledOrEnabling()) {
				if (!this.mobileKeepManaged) {
					this.mobileDataController.enableMobileData();
				}

			}
			// Cancelling the regular alarm stops a pending turn-off, traffic-check or
			// screen-off-delay step, if it was the last one scheduled through wirelessAlarmIntent,
			// from undoing the restore.
			cancelRegularAlarm();
		}
	}

	/**
	 * Turns off wifi, mobile data devices based on the user preferences, and
	 * unless user preferences allow for keeping data while on call, and as long
	 * as no traffic is detected.
	 */
	final void tryTurnOffWireless() {
		// The checks run in order: real traffic (when traffic checking is on), then wifi still
		// coming up, then mobile data still connecting. Each wait re-schedules the traffic check.
		// Example: with wifi still marked as enabled by the app, count 0 waits, count 1 waits, and
		// count 2 falls through and resets to 0.
		if (trafficMonitor.hasTraffic() && settings.isCheckTraffic()) {
			Log.v(logTag,
					"Wait: There is traffic. Cannot turn off wireless." + getStatusSummary());
			scheduleTrafficCheck();
		} else if (wifiController.wasEnabledByApp() && trafficWaitCount < 2) {
			Log.v(logTag,
					"Wait: Wifi is still being enabled.." + getStatusSummary());
			trafficWaitCount++;
			scheduleTrafficCheck();
		} else if (this.mobileDataController.isConnecting() && trafficWaitCount < 2) {
			Log.v(logTag,
					"Wait: APN is still being enabled.." + getStatusSummary());
			trafficWaitCount++;
			scheduleTrafficCheck();
		} else {
			trafficWaitCount = 0;
			Log.v(logTag, "No traffic or traffic check disabled. Can turn off wireless."
					+ getStatusSummary());

			// If not kept on by power, and either on call without keeping data
			// or off call with the screen off or no screen policy
			if ((!settings.isWirelessOnIfPowerOn() || !powerMonitor.isPlugged())
					&& (((telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
							&& !settings.isKeepDataOnCall())
					|| ((telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) && (!powerMonitor
							.isScreenOn() || (settings.getScreenTogglePolicyDayNight() == ScreenTogglePolicy.NONE))))) {

				Log.v(logTag, "Call state and screen checked");

				// With the hotspot check on and a hotspot active, neither wifi nor mobile data is
				// turned off, but the turn-on alarm below is still set.
				if (!settings.isWifiHotspotCheck() || !wifiController.isHotSpotActive()) {
					Log.v(logTag, "Now try to disable wireless");
					if (settings.isManageWifi()
							&& (wifiController.isWifiEnabled())) {
						disableWifiAndResetTimeoutAlarm();
					}
					if (settings.isManageApn() && this.mobileDataController.isEnabledOrEnabling()) {
						this.mobileDataController.disableMobileData();
					}
				}
			}
			// Schedule an alarm to enable wireless
			Intent serviceIntent = new Intent(this, GreenPowerService.class);
			// In this branch the turn-on alarm is scheduled whether or not anything was turned
			// off.
			serviceIntent.setAction("ACTION_ALARM_TO_TURN_ON_WIFI");

			wirelessAlarmIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
			// Set the alarm to start at this later time, round time to minute.
			Date curTime = new Date(System.currentTimeMillis());
			// setSeconds(0) rounds down to the current minute, leaving the milliseconds untouched.
			// Example: at 10:15:42 with a 30-minute off duration, the alarm is set for about
			// 10:45:00.
			curTime.setSeconds(0);
			long alarmTime = curTime.getTime() + settings.getWirelessOffDurationMilli();
			Log.i(logTag, "setAlarmWirelessOffDurationExpired(): " + formatTime(alarmTime));
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, wirelessAlarmIntent);
		}
	}

	/**
	 * Applies the same call-state and keep-managed rules as restoreWirelessIfAllowed, but enables
	 * wifi only when it is off. It always schedules the ACTION_ALARM_TO_TURN_OFF_WIFI alarm, even
	 * if nothing was enabled.
	 */
	final void startWirelessOnPeriod() {
		if (settings.isKeepDataOnCall()
				|| (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {
			if (settings.isManageWifi() && !wifiController.isWifiEnabled()
					&& (!systemSettings.isAirplaneModeOn() || settings.isWifiAllowAirplane())) {
				if (!wifiKeepManaged) {
					enableWifiAndSetAlarm();
				}
			}
			if (settings.isManageApn() && !this.mobileDataController.isEnabledOrEnabling()) {
				if (!this.mobileKeepManaged)
					this.mobileDataController.enableMobileData();
			}
		}

		Intent serviceIntent = new Intent(this, GreenPowerService.class);
		serviceIntent.setAction("ACTION_ALARM_TO_TURN_OFF_WIFI");
		// This takes the shared wirelessAlarmIntent slot, replacing whatever regular alarm
		// reference it held before.
		wirelessAlarmIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
		// Set the alarm to start at this period, round time to minute.
		Date curTime = new Date(System.currentTimeMillis());
		// Rounds down to the minute in the same way. Example: at 08:00:30 with a 5-minute on
		// duration, the alarm is set for about 08:05:00.
		curTime.setSeconds(0);
		long alarmTime = curTime.getTime() + settings.getWirelessOnDurationMilli();
		Log.i(logTag, "setAlarmWirelessOnDurationExpired(): " + formatTime(alarmTime));
		alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, wirelessAlarmIntent);
		Log.v(logTag, getStatusSummary());

	}

	/**
	 * Acts only when bluetooth is managed and on, is not held on by the charger rule, and has no
	 * connected device. PAIRED and ANY start a discovery that handleBluetoothDiscoveryFinished
	 * judges. CONNECTED turns bluetooth off at once. Any other policy only re-schedules the check.
	 */
	final void applyBluetoothPairingPolicy() {
		Log.d(logTag, bluetoothController.toString());
		if (settings.isManageBluetooth() && bluetoothController.isBluetoothEnabled()
				&& (!settings.isBtOnIfPowerOn() || !powerMonitor.isPlugged())
				&& !bluetoothController.hasConnectedDevices()) {
			// Not plugged, not any devices connected

			if (settings.getBtDevicesTogglePolicy().equals(BluetoothDevicesTogglePolicy.PAIRED)
					|| settings.getBtDevicesTogglePolicy().equals(BluetoothDevicesTogglePolicy.ANY)) {
				bluetoothController.startDiscovery();
			} else if (settings.getBtDevicesTogglePolicy()
					.equals(BluetoothDevicesTogglePolicy.CONNECTED)) {
				bluetoothController.disableBluetooth();
			}
			// Check again later
			scheduleBluetoothCheck();
		}
	}

	final void enableBluetoothIfNeeded() {
		Log.d(logTag, bluetoothController.toString());
		// While bluetooth is managed, a check is scheduled every time. Bluetooth is enabled here
		// only by the charger rule.
		if (settings.isManageBluetooth()) {
			scheduleBluetoothCheck();

			if (settings.isBtOnIfPowerOn() && powerMonitor.isPlugged()
					&& !bluetoothController.isBluetoothEnabled()) {
				bluetoothController.enableBluetooth();
			}
		}
	}

	final void scheduleTrafficCheck() {
		// A traffic sample is taken at scheduling time, before the alarm is set.
		trafficMonitor.sample();
		Intent serviceIntent = new Intent(this, GreenPowerService.class);
		serviceIntent.setAction("ACTION_CHECK_TRAFFIC");
		// The same action and request code mean that AlarmManager.set replaces an earlier traffic
		// check rather than adding another. Example: with a 60000 ms duration, repeated waits keep
		// only the latest check, one minute out.
		wirelessAlarmIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
		// Set the alarm
		long alarmTime = System.currentTimeMillis() + settings.getTrafficDurationMilli();
		alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, wirelessAlarmIntent);
		Log.i(logTag, "setAlarmCheckTrafficToTurnOffWireless(): " + formatTime(alarmTime));
	}

	final void scheduleDayNightChange() {
		Intent serviceIntent = new Intent(this, GreenPowerService.class);
		serviceIntent.setAction("ACTION_DAY_NIGHT_CHANGE");
		dayNightAlarmIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
		// Set the alarm
		long alarmTime = settings.getNextNightMillis();
		alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, dayNightAlarmIntent);
		Log.i(logTag, "setAlarmChangeDayNight(): " + formatTime(alarmTime));
	}

	// Fired by intent to check the bluetooth devices
	final void scheduleBluetoothCheck() {
		// The same action and request code each time mean that a new call replaces the pending
		// bluetooth check, so at most one is outstanding.
		Intent serviceIntent = new Intent(this, GreenPowerService.class);
		serviceIntent.setAction("ACTION_BLUETOOTH_CHECK");
		bluetoothAlarmIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
		// Set the alarm
		long alarmTime = System.currentTimeMillis()
				+ settings.getBtCheckPeriodMilli();
		alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, bluetoothAlarmIntent);
		Log.i(logTag, "setAlarmBluetoothCheck(): " + formatTime(alarmTime));
	}

	final String getStatusSummary() {
		String summary = "";
		try {
			// If reading any state throws, the assignment never happens and the empty string is
			// returned, so logging callers never fail.
			summary = "isDay=" + settings.isDay() + ", ScreenOn=" + powerMonitor.isScreenOn()
					+ ", PowerOn=" + powerMonitor.isPlugged() + ", mngWifi=" + settings.isManageWifi()
					+ ", mngAPN=" + settings.isManageApn() + "\nWIFI: Enbd=" + wifiController.isWifiEnabled()
					+ ", ManDisbd=" + manualWifiDisabled + ", DisPend="
					+ wifiController.wasDisabledByApp() + ", EnbdPend=" + wifiController.wasEnabledByApp()
					+ "\nMOBILE: " + this.mobileDataController;
		} catch (Exception e) {
			Log.e(logTag, "Exception: ", e);
		}

		return summary;
	}

	/**
	 * Handles power connected and disconnected events and battery level
	 * changes. On a power change, applies the mobile data, wifi and bluetooth
	 * policies.
	 * 
	 * @param intent
	 *            the power related intent
	 */
	public final void handleBatteryEvent(Intent intent) {
		try {
			// The previous level and plug state are captured before updateFromIntent so that
			// changes can be detected by comparison afterwards.
			int prevLevel = powerMonitor.getLevel();
			boolean prevPlugged = powerMonitor.isPlugged();
			powerMonitor.updateFromIntent(intent);

			// Process plugged in / unplugged
			if (powerMonitor.isPlugged() != prevPlugged) {
				if (powerMonitor.isPlugged()) {
					Log.d(logTag, "Power connected");
					applyApnPolicy();
					applyWifiPolicy();
					// On power connect, bluetooth is turned on only when it is managed, the
					// charger rule is set and bluetooth is off.
					if (settings.isManageBluetooth() && settings.isBtOnIfPowerOn()
							&& !bluetoothController.isBluetoothEnabled()) {
						bluetoothController.enableBluetooth();
					}

					notifier.updateAll();
				} else { // Unplugged Power or shutdown
					Log.d(logTag, "Power disconnected");
					applyApnPolicy();

					applyWifiPolicy();
					if (settings.isManageBluetooth()
							&& bluetoothController.isBluetoothEnabled()) {
						// On power disconnect, an enabled managed bluetooth is either turned off
						// at once or left to the pairing policy.
						if (settings.isBtInstantOffWhenPowerOff()) {
							bluetoothController.disableBluetooth();
						} else {
							applyBluetoothPairingPolicy();
						}
					}
					notifier.updateAll();
				}
			}

			// Battery level handling comes after power connect/disconnect
			// handling
			if (powerMonitor.getLevel() != prevLevel) {
				Log.v(logTag, "New battery level: " + powerMonitor.getLevel());
				Log.i(logTag, "handleEventBatteryLevelChanged");

				// A level change refreshes the notifications and the activity only while the
				// screen is on.
				if (powerMonitor.isScreenOn()) {
					notifier.updateAll();
					updateActivity();
				}
			}
		} catch (Exception e) {
			// Any exception in battery handling is printed and dropped, so the broadcast that
			// delivered the intent is not disturbed.
			e.printStackTrace();
		}
	}

	// /***************************************************************************************
	// Handlers for broadcasts and alarms
	// ***************************************************************************************\
	final void handleBluetoothDiscoveryFinished() {
		Log.d(logTag, bluetoothController.toString());
		// Acts only while the controller reports a discovery in progress. The discovery is
		// cancelled first, then its findings are judged.
		if (settings.isManageBluetooth() && bluetoothController.isDiscovering()) {
			bluetoothController.cancelDiscovery();
			if (settings.getBtDevicesTogglePolicy().equals(BluetoothDevicesTogglePolicy.PAIRED)) {
				// Example: policy PAIRED, no paired device found and the device unplugged (or the
				// charger rule off) means bluetooth is turned off. A paired device found keeps it
				// on.
				if (!bluetoothController.hasFoundPairedDevices()
						&& (!settings.isBtOnIfPowerOn() || !powerMonitor.isPlugged())) {
					bluetoothController.disableBluetooth();
				}
			} else if (settings.getBtDevicesTogglePolicy().equals(BluetoothDevicesTogglePolicy.ANY)
					&& !bluetoothController.hasFoundAnyDevices()
					&& (!settings.isBtOnIfPowerOn() || !powerMonitor.isPlugged())) {
				bluetoothController.disableBluetooth();
			}
			scheduleBluetoothCheck();
		}
	}

	final void handleBluetoothPreferenceChanged() {
		Log.d(logTag, bluetoothController.toString());
		// A managed bluetooth that is on is restarted by turning it off with a pending restart.
		// handleBluetoothStateChanged turns it back on when STATE_OFF arrives.
		if (settings.isManageBluetooth()) {
			scheduleBluetoothCheck();
			// Restart bluetooth
			if (bluetoothController.isBluetoothEnabled()) {
				bluetoothController.disableBluetooth();
				bluetoothController.setRestartPending(true);
			}
		} else {
			cancelBluetoothCheckAlarm();
		}
	}

	final void reloadMobileDataController() {
		// The current adapter's cleanupApn runs before the factory supplies a replacement.
		mobileDataController.cleanupApn();
		mobileDataController = MobileDataAdapterFactory.getAdapter(this);
	}

	final void updateAirplaneNotification() {
		// Allowing wifi in airplane mode always clears the airplane notification. Otherwise it is
		// shown only while airplane mode is on and is never cleared here.
		if (settings.isWifiAllowAirplane()) {
			notifier.cancelNotification(notifier.buildNotification(105));
		} else if (systemSettings.isAirplaneModeOn()) {
			notifier.showNotification(notifier.buildNotification(105));
		}
	}

	final void handleWifiStateChanged(Intent intent) {
		// Reads "wifi_state" from the intent extras, which the code expects to be present.
		int newState = intent.getExtras().getInt("wifi_state");
		Log.d(logTag, "Wifi state: " + WifiStateNames.getStateName(wifiState) + " > "
				+ WifiStateNames.getStateName(newState));
		// The first wifi broadcast after onCreate or resumeService only records the state.
		// Registering for this sticky action delivers the current state at once, so that event is
		// not a user change.
		if (wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
			wifiState = newState;
			if (newState == WifiManager.WIFI_STATE_DISABLED && settings.isManageWifi()
					&& !wifiController.isWifiEnabled()) {
				notifier.cancelNotification(notifier.buildNotification(100));
				notifier.cancelNotification(notifier.buildNotification(102));
				settings.setManageWifi(true);
			}
		} else if (newState == WifiManager.WIFI_STATE_DISABLING) {
			if (settings.isManageWifi() && !wifiController.isWifiEnabled()
					&& !wifiController.wasDisabledByApp()) {
				ManagePolicy manualPolicy = settings.getWifiManualPolicy();
				Log.v(logTag, "Wifi. No pending action. Manual policy=" + manualPolicy);
				if (manualPolicy == ManagePolicy.DISABLE_MANAGE) {
					notifier.showNotification(notifier.buildNotification(100));
					settings.setManageWifi(false);
					manualWifiDisabled = true;
				} else if (manualPolicy == ManagePolicy.KEEP_MANAGE) {
					wifiKeepManaged = true;
				} else if (manualPolicy == ManagePolicy.ENFORCE
						&& (!systemSettings.isAirplaneModeOn() || settings.isWifiAllowAirplane())) {
					Log.v(logTag, "Enforce WIFI back on");
					enableWifiAndSetAlarm();
				}
			}
		} else if (newState == WifiManager.WIFI_STATE_DISABLED) {
			// Reaching DISABLED ends any disable the app started, so its marker is cleared.
			wifiController.clearDisabledFlag();
		} else if (newState == WifiManager.WIFI_STATE_ENABLING) {
			if (settings.isManageWifi() && !wifiController.isWifiEnabled()
					&& !wifiController.wasEnabledByApp()) {
				ManagePolicy manualPolicy = settings.getWifiManualPolicy();
				Log.v(logTag, "Wifi. No pending action. Manual policy=" + manualPolicy);
				if (manualPolicy == ManagePolicy.ENFORCE) {
					disableWifiAndResetTimeoutAlarm();
				}
			}
		} else if (newState == WifiManager.WIFI_STATE_ENABLED) {
			// Any ENABLED broadcast ends the keep-managed hold. Management returns only if a user
			// enable followed a DISABLE_MANAGE switch-off.
			wifiKeepManaged = false;
			if (!wifiController.wasEnabledByApp() && manualWifiDisabled) {
				notifier.cancelNotification(notifier.buildNotification(100));
				notifier.cancelNotification(notifier.buildNotification(102));
				settings.setManageWifi(true);
			}
			manualWifiDisabled = false;
			wifiController.clearEnabledFlag();
		}
		Log.v(logTag, getStatusSummary());
	}

	final void handleConnectivityChanged(Intent intent) {
		// Reads the NetworkInfo from the "networkInfo" extra and uses it without a null check.
		NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
		Log.d(logTag, "NetworkInfo = " + networkInfo);
		if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
			boolean isFailover;
			// Mobile connections are recognised by a type name that contains "mobile" in any
			// letter case.
			if (networkInfo.getTypeName().toLowerCase().contains("mobile")) {
				mobileDataController.clearSuppressed();
				isFailover = intent.getBooleanExtra("isFailover", false);
				Log.i(logTag, "Mobile connection turned on by failover");
				// A failover mobile connection is dropped unless the charger rule holds it. With
				// an active screen policy and the screen on, it is dropped only during a call when
				// data is not kept on calls.
				if (settings.isManageApn() && isFailover
						&& (!settings.isWirelessOnIfPowerOn() || !powerMonitor.isPlugged())) {
					if (settings.getScreenTogglePolicyDayNight() != ScreenTogglePolicy.NONE
							&& powerMonitor.isScreenOn()) {
						if (!settings.isKeepDataOnCall()
								&& telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
							mobileDataController.disableMobileData();
						}
					} else {
						mobileDataController.disableMobileData();
					}
				}
			} else {
				isFailover = false;
			}
			// A forced sync runs at most once a minute, and never for a failover mobile
			// connection. lastAutoSyncTime starts at 0, so the first connection always qualifies.
			// A connection 40 s after the last sync is skipped.
			if (settings.isForceSync() && !isFailover
					&& System.currentTimeMillis() - lastAutoSyncTime > DateUtils.MINUTE_IN_MILLIS) {
				Log.v(logTag, "Autosync");
				// Toggle the master sync setting to restart syncing
				ContentResolver.setMasterSyncAutomatically(false);
				ContentResolver.setMasterSyncAutomatically(true);
				lastAutoSyncTime = System.currentTimeMillis();
			}
		} else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED
				&& networkInfo.getTypeName().toLowerCase().contains("mobile")) {
			mobileDataController.clearSuppressed();
		}
	}

	final void handleBluetoothStateChanged(Intent intent) {
		Log.d(logTag, bluetoothController.toString());
		if (settings.isManageBluetooth()) {
			// On STATE_OFF, a pending restart turns bluetooth back on and clears the flag. Without
			// one, the periodic check is stopped because there is nothing left to manage.
			if (BluetoothIntentUtils.getBluetoothState(intent) == BluetoothAdapter.STATE_OFF) {
				bluetoothController.cancelDiscovery();
				if (bluetoothController.isRestartPending()) {
					bluetoothController.enableBluetooth();
					bluetoothController.setRestartPending(false);
				} else {
					cancelBluetoothCheckAlarm();
				}
			}
			if (BluetoothIntentUtils.getBluetoothState(intent) == BluetoothAdapter.STATE_ON) {
				scheduleBluetoothCheck();
			}
			// Every managed bluetooth state broadcast, not only on and off, empties the found and
			// connected device lists.
			bluetoothController.clearFoundPairedDevices();
			bluetoothController.clearFoundAnyDevices();
			bluetoothController.clearConnectedDevices();
		}
	}

	final void handleWifiSupplicantStateChanged() {
		Log.d(logTag, "handleEventWifiSupplicantStateChanged() ");
		if (settings.isManageWifi() && settings.isWifiConnectionCheckSignal()) {
			try {
				// An AsyncTask can be executed only once, so a new task is made for each event. A
				// task still running is cancelled with interruption first.
				if (signalCheckTask != null && signalCheckTask.getStatus() == AsyncTask.Status.RUNNING) {
					Log.w(logTag, "Was: RUNNING => canceling running task check signal");
					signalCheckTask.cancel(true);
				}
				signalCheckTask = new WifiSignalCheckTask(this);
				Log.v(logTag, "Calling execute");
				signalCheckTask.execute(new Void[0]);
			} catch (Exception e) {
				Log.e(logTag, "Exception: ", e);
			}
		}
	}

	final void handleBluetoothDeviceFound(Intent intent) {
		Log.d(logTag, bluetoothController.toString());
		if (settings.isManageBluetooth()) {
			BluetoothDevice device = BluetoothIntentUtils.getBluetoothDevice(intent);
			// A bonded device is recorded as paired. Every found device, bonded or not, also goes
			// into the any-device list.
			if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				bluetoothController.addFoundPairedDevice(device);
			}
			bluetoothController.addFoundAnyDevice(device);
		}
	}

	final void handleScreenOnBroadcast() {
		// The ON policy restores wireless immediately. UNLOCK waits for onScreenOn or the unlock
		// delay alarm instead.
		if (settings.getScreenTogglePolicyDayNight() == ScreenTogglePolicy.ON) {
			restoreWirelessIfAllowed();
			Log.v(logTag, getStatusSummary());
		}
		if (settings.getScreenTogglePolicyDayNight() == ScreenTogglePolicy.UNLOCK && settings.isDetectUnlockScreen()) {
			Intent serviceIntent = new Intent(this, GreenPowerService.class);
			serviceIntent.setAction("ACTION_SCREEN_UNLOCK_DELAY_EXPIRED");
			screenUnlockAlarmIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
			// The unlock alarm fires 10000 ms, that is 10 seconds, after screen on. onScreenOn and
			// handleScreenOff cancel it.
			long alarmTime = System.currentTimeMillis() + 10000L;
			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, screenUnlockAlarmIntent);
			Log.i(logTag, "setAlarmScreenUnlockExpired(): " + formatTime(alarmTime));
		}
		if (settings.isManageBluetooth()
				&& settings.getBtScreenTogglePolicy().equals(ScreenTogglePolicy.ON)
				&& !bluetoothController.isBluetoothEnabled()) {
			bluetoothController.enableBluetooth();
		}
	}

	final void handleBluetoothAclConnected(Intent intent) {
		Log.d(logTag, bluetoothController.toString());
		BluetoothDevice device = BluetoothIntentUtils.getBluetoothDevice(intent);
		bluetoothController.addConnectedDevice(device);
	}

	final void handleScreenOff() {
		// The pending unlock and regular alarms and the hold flags are cleared before the
		// screen-off delay alarm takes the wirelessAlarmIntent slot.
		cancelScreenUnlockAlarm();
		cancelRegularAlarm();
		notifier.cancelNotification(notifier.buildNotification(106));
		wifiKeepManaged = false;
		mobileKeepManaged = false;
		unlockHandled = false;
		if (settings.isManageWifi() && settings.isManageWifiSleepPolicy()) {
			systemSettings.setWifiSleepPolicy();
		}
		// Traffic monitoring is reset when the screen goes off, before the screen-off delay alarm
		// is scheduled.
		trafficMonitor.reset();
		Intent serviceIntent = new Intent(this, GreenPowerService.class);
		serviceIntent.setAction("ACTION_SCREEN_OFF_DELAY_EXPIRED");
		wirelessAlarmIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
		long alarmTime = System.currentTimeMillis() + settings.getScreenOffWirelessDelayMilli();
		alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, wirelessAlarmIntent);
		Log.i(logTag, "setAlarmScreenOffWirelessDelayExpired(): " + formatTime(alarmTime));
		Log.v(logTag, getStatusSummary());
	}

	final void handleBluetoothAclDisconnected(Intent intent) {
		Log.d(logTag, bluetoothController.toString());
		BluetoothDevice device = BluetoothIntentUtils.getBluetoothDevice(intent);
		// The device is removed before the policy runs, so a last disconnect under CONNECTED
		// leaves no connected devices and bluetooth is turned off.
		bluetoothController.removeConnectedDevice(device);
		if (settings.isManageBluetooth()
				&& settings.getBtDevicesTogglePolicy().equals(BluetoothDevicesTogglePolicy.CONNECTED)) {
			applyBluetoothPairingPolicy();
		}
	}

	final void handleWirelessOffAlarm() {
		// A wireless-off alarm does nothing while the screen is on.
		if (!powerMonitor.isScreenOn()) {
			tryTurnOffWireless();
		}
	}

	final void handleDayNightChange() {
		applyApnPolicy();
		applyWifiPolicy();
		// Example: night enabled with all-off and the airplane setting. At day, airplane mode is
		// turned off and an on period starts. At night, airplane mode is turned on. The next
		// change is re-scheduled only while night mode stays enabled.
		if (settings.isEnableNight()) {
			if (settings.isNightAllOff()) {
				if (settings.isDay()) {
					if (settings.isNightAirplane()) {
						setAirplaneMode(false);
					}
					startWirelessOnPeriod();
				} else if (settings.isNightAirplane()) {
					setAirplaneMode(true);
				}
			}
			scheduleDayNightChange();
		}
	}

	final void handlePreferencesChanged() {
		refreshWirelessPolicies();
		// Disabling night mode here schedules nothing new. It does not cancel an alarm that was
		// already set.
		if (settings.isEnableNight()) {
			scheduleDayNightChange();
		}
	}

	final void refreshWirelessPolicies() {
		// Notification 106 is cleared unless the screen policy is UNLOCK, where onScreenOn clears
		// it.
		if (settings.getScreenTogglePolicyDayNight() != ScreenTogglePolicy.UNLOCK) {
			notifier.cancelNotification(notifier.buildNotification(106));
		}
		applyWifiPolicy();
		applyApnPolicy();
	}

	final void updateManagementNotifications() {
		// Notifications are updated only for unmanaged devices. Those of managed devices are left
		// as they are.
		if (!settings.isManageWifi()) {
			if (settings.isNotifWifiMgmt()) {
				notifier.showNotification(notifier.buildNotification(102));
			} else {
				notifier.cancelNotification(notifier.buildNotification(102));
			}
		}
		if (!settings.isManageApn()) {
			if (settings.isNotifApnMgmt()) {
				notifier.showNotification(notifier.buildNotification(101));
			} else {
				notifier.cancelNotification(notifier.buildNotification(101));
			}
		}
		notifier.updateAll();
	}

	final void showMessageNotification() {
		notifier.showNotification(notifier.buildNotification(106));
	}

	final void handleWifiConnectionCheckTimeout() {
		Log.d(logTag, "handleEventWifiConnectionCheckTimeout() ");
		// Runs only when wifi is managed and the timeout check is on, using the same
		// replace-the-running-task pattern as the signal check.
		if (settings.isManageWifi() && settings.isWifiConnectionCheckTimeout()) {
			try {
				if (wifiTimeoutCheckTask != null
						&& wifiTimeoutCheckTask.getStatus() == AsyncTask.Status.RUNNING) {
					Log.w(logTag, "Was: RUNNING => canceling running task timeout check ");
					wifiTimeoutCheckTask.cancel(true);
				}
				wifiTimeoutCheckTask = new WifiTimeoutCheckTask(this);
				Log.v(logTag, "Calling execute");
				wifiTimeoutCheckTask.execute(new Void[0]);
			} catch (Exception e) {
				Log.e(logTag, "Exception: ", e);
			}
		}
	}

	final void togglePauseState() {
		// isPaused reads instance, which is this service once onCreate has run. The inner check
		// re-tests paused and also stopped.
		if (!isPaused()) {
			updateWidget(true);
			if (!paused && !stopped) {
				Log.i(logTag, "pauseService()");
				paused = true;
				unregisterReceiver(stateReceiver);
				unregisterContentObservers();
				cancelAllAlarms();
			}
		} else {
			// After resuming, every state is re-evaluated, since broadcasts were missed while
			// paused. This also runs if resumeService did nothing because the service was stopped.
			updateWidget(false);
			resumeService();
			handleMobileDataState();
			handleAirplaneState();
			applyWifiPolicy();
			applyApnPolicy();
			enableBluetoothIfNeeded();
		}
		notifier.updateAll();
		updateActivity();
	}

	final void refreshWidget() {
		updateWidget(isPaused());
	}

	final void handlePhoneStateChanged() {
		// Only IDLE, RINGING and OFFHOOK are handled. Any other call state does nothing.
		switch (telephonyManager.getCallState()) {
		case TelephonyManager.CALL_STATE_IDLE:
			Log.v(logTag, "IDLE");
			if (!settings.isKeepDataOnCall()) {
				restoreWirelessIfAllowed();
			}
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			Log.v(logTag, "RINGING");
			if (settings.isManageBluetooth() && settings.isBtOnIfCall()
					&& !bluetoothController.isBluetoothEnabled()) {
				bluetoothController.enableBluetooth();
			}
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			Log.v(logTag, "OFFHOOK");
			if (!settings.isKeepDataOnCall()) {
				// During a call, unless data is kept on calls, a traffic check is scheduled so
				// tryTurnOffWireless can later turn wireless off.
				scheduleTrafficCheck();
			}
			break;
		default:
			break;
		}
	}

	final void refreshActivity() {
		try {
			// The main layout is recreated only when applyLocale reports a change. Any exception,
			// such as one from a null static activity reference, is logged, and the rest of the
			// method is skipped.
			if (LocaleManager.getInstance(this).applyLocale()) {
				GreenPowerActivity.instance.recreateLayout();
			}
			GreenPowerPreferenceActivity.instance.finish();
		} catch (Exception e) {
			Log.e(logTag, "Exception in refreshActivity: ", e);
		}
	}

	final void handleBluetoothDiscoveryStarted() {
		Log.d(logTag, bluetoothController.toString());
		if (settings.isManageBluetooth()) {
			// The found lists are emptied at the start of each discovery so its end result
			// reflects only that discovery.
			bluetoothController.clearFoundPairedDevices();
			bluetoothController.clearFoundAnyDevices();
			scheduleBluetoothCheck();
		}
	}

	// /***************************************************************************************
	// Service lifecycle handlers.
	// ***************************************************************************************\
	BroadcastReceiver stateReceiver;
	/**
	 * These helpers are created in onCreate. Every handler uses them without null checks, so none
	 * should run before onCreate.
	 */
	SystemSettingsHelper systemSettings;
	AlarmManager alarmManager;
	WifiHelper wifiController;
	MobileDataController mobileDataController;
	TelephonyManager telephonyManager;
	DialogContentProvider notifier;
	TrafficMonitor trafficMonitor;
	BluetoothController bluetoothController;
	WifiSignalCheckTask signalCheckTask;
	WifiTimeoutCheckTask wifiTimeoutCheckTask;
	/**
	 * Starts at 0, so the first qualifying connection always forces a sync.
	 */
	long lastAutoSyncTime;

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(logTag, "onBind()");
		return this.binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(logTag, "onCreate()");
		// Published first, so isPaused sees this service while the rest of onCreate runs.
		instance = this;
		binder = new Binder();

		featureManager = AppVariant.getInstance(this);

		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// The helpers are built before the receiver is registered and before the initial policy
		// calls below, all of which use them.
		mobileDataController = MobileDataAdapterFactory.getAdapter(this);
		wifiController = new WifiHelper(this);
		settings = new AppSettings(this);
		notifier = DialogContentProvider.getInstance(this);
		trafficMonitor = new TrafficMonitor(settings);
		systemSettings = new SystemSettingsHelper(this);
		bluetoothController = BluetoothController.getInstance();
		licenseChecker = LicenseManager.getInstance(this);
		powerMonitor = PowerStateMonitor.getInstance(this);

		// Setup service event intents
		intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		// Widgetlocker support
		intentFilter.addAction("com.teslacoilsw.widgetlocker.intent.UNLOCKED");
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

		// The bluetooth actions are added only when an adapter exists, and resumeService reuses
		// this filter later.
		if (bluetoothController.hasAdapter()) {
			intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		}
		stateReceiver = new ServiceBroadcastReceiver(this);
		this.registerReceiver(this.stateReceiver, intentFilter);

		registerContentObservers();

		// Initialize states
		handleMobileDataState();
		// Initial states are evaluated after registration, using the same calls as a resume from
		// pause.
		handleAirplaneState();
		applyWifiPolicy();
		applyApnPolicy();

		if (settings.isEnableNight()) {
			scheduleDayNightChange();
		}

		// A managed bluetooth that is already on is restarted through the pending-restart path
		// when the service starts.
		if (settings.isManageBluetooth()) {
			scheduleBluetoothCheck();
			// Restart bluetooth
			if (bluetoothController.isBluetoothEnabled()) {

				bluetoothController.disableBluetooth();
				bluetoothController.setRestartPending(true);
			}
		}

		// Mobile data not manageable - turn off
		if (!mobileDataController.isManageable()) {
			settings.setManageApn(false);
		}

		// The license check runs last, so a denial withdraws the receiver and observer just
		// registered and cancels the alarms just scheduled.
		checkLicenseState();
		Log.d(logTag, settings.toString());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(logTag, "onDestroy()");

		// The cleanup steps share one try block. The first exception is logged at info level, and
		// the steps after it are skipped.
		try {
			this.notifier.clearAll();
			cancelAllAlarms();
			// Pausing and a licence denial already unregistered the receiver.
			if (!paused && !stopped) {
				this.unregisterReceiver(stateReceiver);
			}
			// cleanupApn is called on the controller before the observers are unregistered and the
			// license checker is destroyed.
			mobileDataController.cleanupApn();
			unregisterContentObservers();
			this.licenseChecker.destroy();
		} catch (Exception e) {
			Log.i(logTag, "Quit:" + e);
		}
	}

	/**
	 * Passes the start intent to the service broadcast receiver.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i(logTag, "onStart() intent action=" + (intent != null ? intent.getAction() : "null"));

		// A fresh receiver handles each start intent, alarm actions included. The intent, which
		// may be null as the log allows, is passed on as it is.
		new ServiceBroadcastReceiver(this).onReceive(this, intent);
	}

	// /***************************************************************************************
	// Utility functions.
	// ***************************************************************************************\
	private static String formatTime(long millis) {
		// Formats in the default time zone as day/month followed by 24-hour time with seconds,
		// with no year. It is used only for log lines.
		GregorianCalendar date = new GregorianCalendar();
		date.setTime(new Date(millis));
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm:ss");
		return sdf.format(date.getTime());
	}
}
