/*
 * Opens the preferences activity with request code 0 when the bound view is clicked, the same
 * launch MenuController performs for its settings item.
 */
package org.telbelor.greenpower;

import android.content.Intent;
import android.view.View;

/**
 * Launches settings activity when corresponding button is clicked.
 */
final class SettingsButtonListener implements View.OnClickListener {
	
	private GreenPowerActivity activity;

	SettingsButtonListener(GreenPowerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intentSettings = new Intent(this.activity,
				GreenPowerPreferenceActivity.class);
		this.activity.startActivityForResult(intentSettings, 0);
	}

}
