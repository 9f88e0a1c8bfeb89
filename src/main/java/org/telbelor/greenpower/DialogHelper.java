/*
 * Builds the app's dialogs from an integer id and keeps the activity they belong to. Fixed-text
 * dialogs load an HTML raw resource through readStream into a TextView. The 11xx ids go through
 * createAlertDialog, which takes its title and message from DialogContentProvider. Button
 * listeners get this helper and read its package-visible activity field to act on the activity.
 */
package org.telbelor.greenpower;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.telbelor.greenpower.dialogs.DialogContent;
import org.telbelor.greenpower.dialogs.DialogContentProvider;
import org.telbelor.greenpower4.R;

/**
 * DialogHelper
 * 
 */
public final class DialogHelper {

    private String logTag;
    /**
     * Left package-visible so the click listeners in this package can reach the activity through
     * the helper.
     */
    Activity activity;

    public DialogHelper(final Activity activity) {
        logTag = getClass().getSimpleName();
        this.activity = activity;
    }

    /**
     * Reads the whole stream as UTF-8 and ends each line with a newline. The stream is closed in
     * every case. A read or close error is appended to the text as the exception's string rather
     * than thrown, so the caller always gets a string back.
     */
    private static String readStream(final InputStream in) {
        final StringBuilder sb = new StringBuilder();
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String str = null;
            while ((str = reader.readLine()) != null) {
                sb.append(str).append("\n");
            }
        } catch (final Exception e) {
            sb.append(e);
        } finally {
            try {
                in.close();
            } catch (final IOException e) {
                sb.append(e);
            }
        }
        return sb.toString();
    }

    /**
     * The key selects the notification text. The alert is already showing when it is returned,
     * unlike the plain dialogs built in createDialog.
     */
    private Dialog createAlertDialog(final int key) {
        final DialogContent content = DialogContentProvider.getInstance(activity).buildNotification(key);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(content.getTitle());
        builder.setMessage(content.getMessage());

        final AlertDialog dialog = builder.create();

        dialog.show();
        return dialog;
    }

    /**
     * Ids with no case, for example 4, 8 or 1104, return null. Cases 0, 1, 6 and 7 return a plain
     * Dialog that has not been shown yet. Every AlertDialog case calls show() before returning.
     */
    public final Dialog createDialog(final int id) {
        Log.d(logTag, "createDialog()");
        final Dialog dialog;
        switch (id) {
        case 0:
            dialog = new Dialog(activity);
            dialog.setContentView(R.layout.help);
            dialog.setTitle(R.string.dialog_help_title);
            final TextView text = dialog.findViewById(R.id.help_text);
            // Html.fromHtml turns the raw resource's markup into styled text, so the file's tags
            // are rendered rather than shown as text.
            text.setText(Html.fromHtml(readStream(activity.getResources().openRawResource(R.raw.help))));
            break;
        case 1:
            dialog = new Dialog(activity);
            dialog.setContentView(R.layout.about);
            dialog.setTitle(R.string.dialog_about_title);
            final TextView aboutText = dialog.findViewById(R.id.about_text);
            aboutText.setText(Html.fromHtml(readStream(activity.getResources().openRawResource(R.raw.about))));
            break;
        case 2:
            // Stop confirmation: the positive button goes to StopServiceClickListener and the
            // negative button to CancelClickListener, which does nothing.
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.dialog_stop_text);
            builder.setPositiveButton(R.string.dialog_stop_ok, new StopServiceClickListener(this));
            builder.setNegativeButton(R.string.dialog_stop_cancel, new CancelClickListener(this));
            dialog = builder.create();
            dialog.show();
            break;
        case 3:
            Log.d(logTag, "createDialogAPNSupport()");
            final AlertDialog.Builder apnB = new AlertDialog.Builder(activity);
            apnB.setTitle(activity.getString(R.string.dialog_apn_support_title));
            apnB.setMessage(activity.getString(R.string.dialog_apn_support_text));
            apnB.setPositiveButton(R.string.dialog_apn_support_ok, new ApnSupportClickListener(this));
            // A null listener still lets the button close the dialog, so cancelling sends no
            // report.
            apnB.setNegativeButton(R.string.dialog_apn_support_cancel, null);
            dialog = apnB.create();
            dialog.show();
            break;
        // Case 5 has only a positive button, so the dialog offers no in-dialog cancel.
        case 5:
            final AlertDialog.Builder proPresentBuilder = new AlertDialog.Builder(activity);
            proPresentBuilder.setMessage(R.string.dialog_free_check_pro_text);
            proPresentBuilder.setPositiveButton(R.string.dialog_free_check_pro_ok, new StopServiceDialogListener(this));
            dialog = proPresentBuilder.create();
            dialog.show();
            break;
        case 10:
            final AlertDialog.Builder builderBeta = new AlertDialog.Builder(activity);
            builderBeta.setMessage(R.string.dialog_beta_expired_text);
            builderBeta.setPositiveButton(R.string.dialog_free_check_pro_ok, new StopServiceListener(this));
            dialog = builderBeta.create();
            dialog.show();
            break;
        case 6:
            dialog = new Dialog(activity);
            dialog.setContentView(R.layout.get_premium);
            dialog.setTitle(R.string.dialog_get_premium_title);
            final TextView ptext = dialog.findViewById(R.id.get_premium_text);
            ptext.setText(Html.fromHtml(readStream(activity.getResources().openRawResource(R.raw.get_premium))));
            // This is the only layout dialog that adds a click handler to one of its own views.
            // The others show static text only.
            dialog.findViewById(R.id.get_premium_image).setOnClickListener(new GetPremiumImageClickListener(this));

            break;
        case 7:
            dialog = new Dialog(activity);
            dialog.setContentView(R.layout.release_notes);
            dialog.setTitle(R.string.dialog_release_notes_title);
            final TextView rtext = dialog.findViewById(R.id.release_notes_text);
            rtext.setText(Html.fromHtml(readStream(activity.getResources().openRawResource(R.raw.release_notes))));
            break;
        // Ids 1100 to 1110 map to notification keys by subtracting 1000, so 1105 gives key 105.
        // 1104 has no case and falls through to default.
        case 1100:
            dialog = createAlertDialog(100);
            break;
        case 1101:
            dialog = createAlertDialog(101);
            break;
        case 1102:
            dialog = createAlertDialog(102);
            break;
        case 1103:
            dialog = createAlertDialog(103);
            break;
        case 1105:
            dialog = createAlertDialog(105);
            break;
        case 1106:
            dialog = createAlertDialog(106);
            break;
        case 1107:
            dialog = createAlertDialog(107);
            break;
        case 1108:
            dialog = createAlertDialog(108);
            break;
        case 1109:
            dialog = createAlertDialog(109);
            break;
        case 1110:
            dialog = createAlertDialog(110);
            break;
        default:
            dialog = null;
            break;
        }
        return dialog;
    }
}
