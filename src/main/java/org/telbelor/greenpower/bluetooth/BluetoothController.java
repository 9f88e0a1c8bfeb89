/*
 * Keeps the app's Bluetooth state in one lazily created shared object: the device's default
 * adapter, three device lists (paired, found, connected) and two flags for a pending restart and a
 * running discovery. Other code feeds the lists through the add, clear and remove methods, which
 * catch and print any exception and then log the call. Adapter methods do nothing when the device
 * has no adapter. The has-methods and toString report whether each list is non-empty.
 */
package org.telbelor.greenpower.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.Collection;
import java.util.Vector;

/**
 * Holds Bluetooth status
 * 
 */
public final class BluetoothController {

    /**
     * Set to the simple class name and used as the tag for every log line written here.
     */
    private String logTag;

    /**
     * Stays null until the first getInstance call, which builds it; every later call returns the
     * same object.
     */
    private static BluetoothController instance;

    /**
     * Only stored and returned through its setter and getter; nothing in this class acts on it.
     */
    private boolean restartPending;

    /**
     * Records the last startDiscovery or cancelDiscovery call made through this object, not what
     * the adapter reports; it changes only when an adapter exists.
     */
    private boolean discovering;

    private BluetoothAdapter adapter;

    /**
     * Raw Vector built in the constructor; add does not check for duplicates, so adding the same
     * device twice lists it twice.
     */
    private Collection pairedDevices;

    private Collection anyDevices;

    private Collection connectedDevices;

    /**
     * private constructor to create single instance of Bluetooth controller
     */
    private BluetoothController() {
        logTag = getClass().getSimpleName();
        restartPending = false;
        discovering = false;
        // Null on hardware without Bluetooth, which is why every adapter method and hasAdapter
        // test it first.
        adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        pairedDevices = new Vector();
        anyDevices = new Vector();
        connectedDevices = new Vector();
    }

    /**
     * unique instance of object
     * 
     * @return BluetoothController instance
     */
    public static BluetoothController getInstance() {
        if (instance == null) {
            instance = new BluetoothController();
        }
        return instance;
    }

    /**
     * add new device to the list of Bluetooth paired devices
     * 
     * @param device
     *            Bluetooth device
     */
    public void addFoundPairedDevice(BluetoothDevice device) {
        try {
            pairedDevices.add(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The device must be non-null: a Vector accepts null, but this log line then throws
        // NullPointerException outside the try.
        Log.v(logTag,
                "addFoundPairedDevice(): " + device.getName() + ", bonded:" + device.getBondState());
    }

    /**
     * add new device to the list of Bluetooth found devices
     * 
     * @param device
     *            Bluetooth device
     */
    public void addFoundAnyDevice(BluetoothDevice device) {
        try {
            anyDevices.add(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.v(logTag, "addFoundAnyDevice(): " + device.getName() + ", bonded:" + device.getBondState());
    }

    /**
     * add new device to the list of Bluetooth connected devices
     * 
     * @param device
     *            Bluetooth device
     */
    public void addConnectedDevice(BluetoothDevice device) {
        try {
            connectedDevices.add(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The count is read after the add, so the first connected device logs nb connected=1.
        Log.v(logTag, "addConnectedDevice(): " + device.getName() + ", bonded:" + device.getBondState()
                + ", nb connected=" + connectedDevices.size());
    }

    /**
     * clear list of Bluetooth paired devices
     */
    public void clearFoundPairedDevices() {
        try {
            pairedDevices.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.v(logTag, "clearFoundPairedDevices()");
    }

    /**
     * clear list of Bluetooth found devices
     */
    public void clearFoundAnyDevices() {
        try {
            anyDevices.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.v(logTag, "clearFoundAnyDevices()");
    }

    /**
     * clear list of Bluetooth connected devices
     */
    public void clearConnectedDevices() {
        try {
            connectedDevices.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.v(logTag, "clearConnectedDevices()");
    }

    /**
     * remove device from list of connected devices
     * 
     * @param device
     *            bluetooth device
     */
    public void removeConnectedDevice(BluetoothDevice device) {
        try {
            // Removes only the first element equal to the device and leaves the list unchanged
            // when none matches.
            connectedDevices.remove(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.v(logTag, "removeConnectedDevice(): " + device.getName() + ", bonded:" + device.getBondState()
                + ", nb connected=" + connectedDevices.size());
    }

    public boolean isBluetoothEnabled() {
        // Stays false when there is no adapter or isEnabled throws, so callers cannot tell those
        // cases from a disabled adapter.
        boolean result = false;
        try {
            if (adapter != null) {
                result = adapter.isEnabled();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(logTag, "isEnabled bluetooth:" + result);
        return result;
    }

    public void enableBluetooth() {
        try {
            Log.i(logTag, "enableBluetooth");
            if (adapter != null) {
                // Only asks the adapter to turn on; its boolean result is ignored.
                adapter.enable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasAdapter() {
        return adapter != null;
    }

    public void setRestartPending(boolean pending) {
        this.restartPending = pending;
    }

    public boolean isRestartPending() {
        return restartPending;
    }

    public void startDiscovery() {
        try {
            if (adapter != null) {
                Log.d(logTag, "startDiscovery");
                // The flag is set before the call, so it stays true even if startDiscovery throws
                // or returns false.
                this.discovering = true;
                adapter.startDiscovery();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelDiscovery() {
        try {
            if (adapter != null) {
                Log.d(logTag, "cancelDiscovery");
                // Cleared before the call, for the same reason as in startDiscovery.
                this.discovering = false;
                adapter.cancelDiscovery();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableBluetooth() {
        try {
            Log.i(logTag, "disableBluetooth");
            if (adapter != null) {
                adapter.disable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasFoundPairedDevices() {
        // The lists are created in the constructor and never reassigned, so in practice this is an
        // emptiness test.
        return pairedDevices != null && !pairedDevices.isEmpty();
    }

    public boolean hasConnectedDevices() {
        return connectedDevices != null && !connectedDevices.isEmpty();
    }

    public boolean hasFoundAnyDevices() {
        return anyDevices != null && !anyDevices.isEmpty();
    }

    public boolean isDiscovering() {
        return discovering;
    }

    @Override
    public String toString() {
        // Calls isBluetoothEnabled, so each toString also writes a debug log line.
        return "Bluetooth enabled=" + isBluetoothEnabled() + ", any=" + hasFoundAnyDevices() + ", paired="
                + hasFoundPairedDevices() + ", connected=" + hasConnectedDevices();
    }

}
