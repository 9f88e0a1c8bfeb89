package org.telbelor.greenpower.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

/**
 * Read Bluetooth parameters from intents
 * 
 */
public final class BluetoothIntentUtils {

    /**
     * get current state of Bluetooth from intent
     * 
     * @param intent
     *            broadcast intent
     * @return the current Bluetooth state
     */
    public static int getBluetoothState(Intent intent) {
        return intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
    }

    /**
     * get the Bluetooth device from intent
     * 
     * @param intent
     *            broadcast intent
     * @return Bluetooth device
     */
    public static BluetoothDevice getBluetoothDevice(Intent intent) {
        return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    }

}
