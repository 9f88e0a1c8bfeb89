/*
 * Opens the get-premium dialog (id 6 in DialogHelper.createDialog) only when NIGHT_MODE is missing
 * and GET_PREMIUM is present. In every other case it starts the preferences screen with request
 * code 0.
 */
package org.telbelor.greenpower;

import android.content.Intent;
import android.view.View;

/**
 * PremiumClickListener
 * 
 */
final class PremiumClickListener implements View.OnClickListener {

    private GreenPowerActivity activity;

    PremiumClickListener(final GreenPowerActivity anActivity) {
        activity = anActivity;
    }

    @Override
    public final void onClick(final View v) {
        if (!activity.appState.hasFeature(AppFeature.NIGHT_MODE) && activity.appState.hasFeature(AppFeature.GET_PREMIUM)) {
            activity.showDialog(6);
        } else {
            final Intent intent = new Intent(activity, GreenPowerPreferenceActivity.class);
            activity.startActivityForResult(intent, 0);
        }
    }
}
