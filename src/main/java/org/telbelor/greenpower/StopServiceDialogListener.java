/*
 * Dialog button handler that ignores which dialog and button fired it. It stops GreenPowerService
 * using DialogHelper's activity as the context, then sets result code 2 on that activity and
 * finishes it.
 */
package org.telbelor.greenpower;

import android.content.DialogInterface;
import android.content.Intent;

final class StopServiceDialogListener implements DialogInterface.OnClickListener {
	private DialogHelper dialogHelper;

	StopServiceDialogListener(DialogHelper dialogHelper){
		this.dialogHelper = dialogHelper; 
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		//Stops the service and closes the activity with result 2
		Intent gpService = new Intent(dialogHelper.activity, GreenPowerService.class);
		dialogHelper.activity.stopService(gpService);
		dialogHelper.activity.setResult(2);
		dialogHelper.activity.finish();
	}
}
