/*
 * Negative-button listener for the stop-service dialog. The button closes the dialog and nothing
 * else happens.
 */
package org.telbelor.greenpower;

import android.content.DialogInterface;

/**
 * CancelClickListener
 * 
 */
final class CancelClickListener implements DialogInterface.OnClickListener {

    private DialogHelper owner;

    CancelClickListener(final DialogHelper anOwner) {
        owner = anOwner;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        // Do nothing
    }

}
