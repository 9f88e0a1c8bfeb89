/*
 * Confirms stopping. It stops GreenPowerService, hands result code 2 back to the activity's
 * caller, finishes the activity and then calls PromoStarter.resetLaunched.
 */
package org.telbelor.greenpower;

import android.content.DialogInterface;
import android.content.Intent;

import org.telbelor.greenpower.promo.PromoStarter;

/**
 * StopServiceClickListener
 * 
 */
final class StopServiceClickListener implements DialogInterface.OnClickListener {

    private DialogHelper owner;

    StopServiceClickListener(final DialogHelper anOwner) {
        owner = anOwner;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int id) {
        final Intent intent = new Intent(owner.activity, GreenPowerService.class);
        owner.activity.stopService(intent);

        final int retcode = 2; // Activity returns ResultCode, send the 'exit' code
        owner.activity.setResult(retcode);
        owner.activity.finish();

        // Runs after finish() because finish does not end this method. It only schedules the
        // activity's close.
        PromoStarter.resetLaunched();
    }
}
