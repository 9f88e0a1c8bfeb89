/*
 * Runs the main screen and starts the background service. onCreate keeps the activity in the
 * static instance, applies the locale, builds the layout and checks the variant's features. An
 * expired trial shows dialog 10 and returns before the service is started or bound. Otherwise the
 * service is started and then bound, and any dialog id carried by the launching intent is shown.
 * Notifications and the message rows both use 1000 plus the message key as a dialog id, and
 * onCreateDialog hands each id to DialogHelper.
 */
package org.telbelor.greenpower;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;

import org.telbelor.greenpower.dialogs.DialogContent;
import org.telbelor.greenpower.dialogs.DialogContentProvider;
import org.telbelor.greenpower.promo.PromoStarter;
import org.telbelor.greenpower4.R;

/**
 * The main screen: starts and binds the service, shows what it does and the active messages.
 */
public class GreenPowerActivity extends Activity {

	/** Extra of a notification's intent: the id of the dialog to show. */
	public static final String EXTRA_DIALOG_ID = "DIALOG_ID";

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this activity, so a
	 * late onDestroy of an older activity leaves a newer one in place.
	 */
	public static GreenPowerActivity instance;
	String logTag = this.getClass().getSimpleName();
	AppVariant appState;
	private AppSettings settings;
	private ServiceConnectionListener connection;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(logTag, "onCreate()");
		instance = this;
		appState = AppVariant.getInstance(this);
		settings = new AppSettings(this);
		LocaleManager.getInstance(this).applyLocale();
		recreateLayout();

		// This early return leaves connection null, so onDestroy skips unbindService for this run.
		if (appState.hasFeature(AppFeature.EXPIRES) && appState.isTrialExpired()) {
			// The trial is over: the dialog stops the service and closes the app.
			showDialog(10);
			return;
		}
		if (appState.hasFeature(AppFeature.CHECK_PRO_PRESENT) && appState.isV2Installed()) {
			showDialog(5);
		}
		if (appState.hasFeature(AppFeature.CHECK_FREE_PRESENT) && appState.isV1Installed()) {
			// The request is a single insert of an "action" value into the provider at
			// freeProviderUri.
			ContentValues values = new ContentValues();
			values.put("action", "ACTION_TERMINATE_FREE");
			getContentResolver().insert(Uri.parse(AppVariant.freeProviderUri), values);
		}
		if (appState.hasFeature(AppFeature.SHOW_RELEASE_LOG)) {
			// If the package lookup fails, versionCode stays 0, and the release log then shows
			// only if the stored code is below 0.
			int versionCode = 0;
			try {
				versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch (Exception e) {
				Log.e(logTag, "Exception: ", e);
			}
			// Example: stored code 3 and installed code 4 show dialog 7 and store 4, so the next
			// start skips the dialog.
			if (settings.getStoredVersionCode() < versionCode) {
				showDialog(7);
				settings.setStoredVersionCode(versionCode);
			}
		}
		new PromoStarter(this).showPromoIfNeeded();

		// The service is started before it is bound, so it keeps running after onDestroy unbinds
		// it; the binding alone would create it but tie it to this activity.
		Intent serviceIntent = new Intent(this, GreenPowerService.class);
		startService(serviceIntent);
		connection = new ServiceConnectionListener(this);
		bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
		// Shows the dialog named by a notification's intent when it launches the activity;
		// onNewIntent handles an activity that is already running.
		showDialogOf(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showDialogOf(intent);
	}

	private void showDialogOf(Intent intent) {
		// A missing extra gives -1 and shows nothing. A notification for key 105 carries 1105.
		int id = intent.getIntExtra(EXTRA_DIALOG_ID, -1);
		if (id >= 0) {
			showDialog(id);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateInformationScreen();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (connection != null) {
			unbindService(connection);
		}
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * Sets the screen up again, in the current language.
	 */
	final void recreateLayout() {
		// setContentView replaces every view, so the three button listeners are attached again
		// each time.
		setContentView(R.layout.main);
		findViewById(R.id.settings_button).setOnClickListener(new SettingsButtonListener(this));
		findViewById(R.id.apn_support_button).setOnClickListener(new ApnDialogClickListener(this));
		findViewById(R.id.premium_button).setOnClickListener(new PremiumClickListener(this));
		updateInformationScreen();
	}

	/**
	 * Shows the service state, the battery level, the wifi and mobile data management and the
	 * active messages, one row each.
	 */
	final void updateInformationScreen() {
		((TextView) findViewById(R.id.service_status)).setText(GreenPowerService.isPaused()
				? R.string.status_paused : R.string.status_running);
		((TextView) findViewById(R.id.battery_status)).setText(getString(R.string.status_battery,
				PowerStateMonitor.getInstance(this).getLevelText()));
		((TextView) findViewById(R.id.wifi_status)).setText(settings.isManageWifi()
				? R.string.status_wifi_managed : R.string.status_wifi_not_managed);
		((TextView) findViewById(R.id.mobile_data_status)).setText(settings.isManageApn()
				? R.string.status_mobile_data_managed : R.string.status_mobile_data_not_managed);

		// Rows are removed first, so repeated calls from onResume and recreateLayout never
		// duplicate messages.
		LinearLayout messages = findViewById(R.id.messages);
		messages.removeAllViews();
		for (Iterator i = DialogContentProvider.getInstance(this).getActive().iterator(); i.hasNext();) {
			DialogContent content = (DialogContent) i.next();
			TextView row = new TextView(this);
			// Uses the same 1000-plus-key id as the notifications' EXTRA_DIALOG_ID, e.g. key 101
			// gives 1101.
			row.setId(1000 + content.getKey());
			row.setText(content.getTitle());
			row.setOnClickListener(new DialogClickListener(this));
			messages.addView(row);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return new DialogHelper(this).createDialog(id);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each opening, so the pause item reads resume or pause by the
		// service's state right now.
		menu.clear();
		menu.add(R.string.menu_settings);
		if (appState.hasFeature(AppFeature.PAUSE)) {
			menu.add(GreenPowerService.isPaused() ? R.string.menu_resume_service : R.string.menu_pause_service);
		}
		if (appState.hasFeature(AppFeature.GET_PREMIUM)) {
			menu.add(R.string.menu_get_premium);
		}
		menu.add(R.string.menu_help);
		menu.add(R.string.menu_about);
		menu.add(R.string.menu_stop);
		menu.add(R.string.menu_home);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		new MenuController(this).handleMenuItem(item);
		return true;
	}
}
