package org.telbelor.greenpower;

import android.view.View;

/**
 * ApnDialogClickListener
 * 
 */
final class ApnDialogClickListener implements View.OnClickListener {

    private GreenPowerActivity activity;

    ApnDialogClickListener(final GreenPowerActivity anActivity) {
        activity = anActivity;
    }

    @Override
    public final void onClick(final View v) {
        // Id 3 matches the APN support case in DialogHelper.createDialog.
        activity.showDialog(3);
    }

}
