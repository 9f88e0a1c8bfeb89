package org.telbelor.greenpower;

import android.view.View;

final class DialogClickListener implements View.OnClickListener {

	private GreenPowerActivity activity;

	DialogClickListener(GreenPowerActivity activity){
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		//Shows the dialog whose id matches the clicked view
		activity.showDialog(v.getId());		
	}
}
