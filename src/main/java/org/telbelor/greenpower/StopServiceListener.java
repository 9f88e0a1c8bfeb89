/*
 * Behaves the same as StopServiceDialogListener: any button press stops GreenPowerService through
 * DialogHelper's activity, then sets result code 2 and finishes the activity.
 */
package org.telbelor.greenpower;

import android.content.DialogInterface;
import android.content.Intent;

final class StopServiceListener implements DialogInterface.OnClickListener {
	private DialogHelper dialogHelper;

	StopServiceListener(DialogHelper dialogHelper) {
		this.dialogHelper = dialogHelper; 
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		//Stops the service and closes the activity with result 2
		Intent gpService = new Intent(dialogHelper.activity, GreenPowerService.class);
		dialogHelper.activity.stopService(gpService);
		dialogHelper.activity.setResult(2);
		dialogHelper.activity.finish();
	}
}
