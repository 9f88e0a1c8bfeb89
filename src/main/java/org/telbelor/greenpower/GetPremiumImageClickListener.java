package org.telbelor.greenpower;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the market page of the premium version when its image is clicked.
 */
final class GetPremiumImageClickListener implements View.OnClickListener {

    private DialogHelper dialogHelper;

    GetPremiumImageClickListener(final DialogHelper dialogHelper) {
        this.dialogHelper = dialogHelper;
    }

    @Override
    public final void onClick(final View v) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.telbelor.greenpower2"));
        dialogHelper.activity.startActivity(intent);
    }
}
