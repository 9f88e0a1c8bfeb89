/*
 * Handles the confirm button of the APN support dialog. It shows a short toast, builds a settings
 * dump as the mail body and passes it to EmailSender with the address and subject read from string
 * resources, reaching the activity through the owning DialogHelper.
 */
package org.telbelor.greenpower;

import android.content.DialogInterface;
import android.widget.Toast;

import org.telbelor.greenpower4.R;

/**
 * ApnSupportClickListener
 * 
 */
final class ApnSupportClickListener implements DialogInterface.OnClickListener {

    private DialogHelper dialogHelper;

    ApnSupportClickListener(final DialogHelper dialogHelper) {
        this.dialogHelper = dialogHelper;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {

        // The toast is shown first, so the user sees feedback before the report is built and the
        // sender is started.
        Toast.makeText(dialogHelper.activity, R.string.dialog_apn_support_sending_report, Toast.LENGTH_SHORT).show();
        final String body = new SettingsReporter(dialogHelper.activity).dumpAllSettings(true, true);
        new EmailSender(dialogHelper.activity).send(dialogHelper.activity.getString(R.string.dialog_apn_support_email_adr), dialogHelper.activity
                .getString(R.string.dialog_apn_support_email_subject), body);

    }
}
