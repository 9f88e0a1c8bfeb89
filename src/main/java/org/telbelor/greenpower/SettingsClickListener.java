/*
 * Click handler that starts GreenPowerPreferenceActivity from GreenPowerActivity with request code
 * 0, so the result returns to that activity's onActivityResult.
 */
package org.telbelor.greenpower;

import android.content.Intent;
import android.view.View;

final class SettingsClickListener implements View.OnClickListener {
	
	private GreenPowerActivity activity;
	
	SettingsClickListener(GreenPowerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		//Opens the preferences screen
		Intent launch = new Intent(activity, GreenPowerPreferenceActivity.class);
		activity.startActivityForResult(launch, 0);
	}
}
