/*
 * Maps options-menu selections on an activity to actions and holds the last licence response for a
 * licence check. handleMenuItem identifies an item by comparing its title with string resources
 * and then finishes the activity, shows a numbered dialog, opens the preferences screen or sends a
 * pause-toggle intent to the service. setMode records a LicenseResponse that isLicensed later
 * compares with LICENSED.
 */
package org.telbelor.greenpower;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;

import org.telbelor.greenpower4.R;

public final class MenuController {

	private String logTag;
	private Activity activity;
	private LicenseResponse mode;

	public MenuController(Activity activity) {
		this.logTag = this.getClass().getSimpleName();
		// Starts as RETRY, so isLicensed compares RETRY until setMode is called.
		this.mode = LicenseResponse.RETRY;
		this.activity = activity;
		if (this.activity != null) {
			// The result code 1 is set at construction, before any menu action runs; with a null
			// activity this step is skipped.
			this.activity.setResult(1);
		}
	}
	
	/**
	 * 
	 * @param item
	 */
	public final void handleMenuItem(MenuItem item) {
		// Requires a non-null activity. Items are matched by their displayed title, so a title
		// that does not equal one of these strings falls through with no action.
		if (this.activity.getString(R.string.menu_home).equals(item.getTitle())) {
			Log.d(this.logTag, "finish !!!");
			this.activity.finish();
		} else if (this.activity.getString(R.string.menu_stop).equals(
				item.getTitle())) {
			this.activity.showDialog(2);
		} else if (this.activity.getString(R.string.menu_settings).equals(
				item.getTitle())) {
			Intent intentSettings = new Intent(this.activity,
					GreenPowerPreferenceActivity.class);
			this.activity.startActivityForResult(intentSettings, 0);
		} else if (this.activity.getString(R.string.menu_help).equals(
				item.getTitle())) {
			this.activity.showDialog(0);
		} else if (this.activity.getString(R.string.menu_about).equals(
				item.getTitle())) {
			this.activity.showDialog(1);
		} else if (this.activity.getString(R.string.menu_pause_service).equals(
				item.getTitle())
				|| this.activity.getString(R.string.menu_resume_service)
						.equals(item.getTitle())) {
			// Pause and resume share one action; the service receives ACTION_MENU_TOGGLE_PAUSE
			// either way.
			Intent intent = new Intent(this.activity, GreenPowerService.class)
					.setAction("ACTION_MENU_TOGGLE_PAUSE");
			this.activity.startService(intent);
		} else if (this.activity.getString(R.string.menu_get_premium).equals(
				item.getTitle())) {
			this.activity.showDialog(6);
		}
	}

	public final void setMode(LicenseResponse mode) {
		this.mode = mode;
	}

	/**
	 * Passes the current mode and LICENSED as strings to an EmailSender and returns whatever its
	 * check reports.
	 */
	public final boolean isLicensed() {
		EmailSender sender = new EmailSender(this.activity);
		sender.setActual(this.mode.toString());
		sender.setExpected(LicenseResponse.LICENSED.toString());
		return sender.check();
	}
}
