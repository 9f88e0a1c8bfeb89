package org.telbelor.greenpower;

import android.content.DialogInterface;
import android.content.Intent;

final class StopServiceDialogListener implements DialogInterface.OnClickListener {
	private DialogHelper dialogActivity;

	StopServiceDialogListener(DialogHelper dialogActivity){
		this.dialogActivity = dialogActivity; 
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		//Stops the service and closes the activity with result 2
		Intent gpService = new Intent(dialogActivity.activity, GreenPowerService.class);
		dialogActivity.activity.stopService(gpService);
		dialogActivity.activity.setResult(2);
		dialogActivity.activity.finish();
	}
}
