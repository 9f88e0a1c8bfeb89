/*
 * AppSettings reads these with valueOf from stored strings, so names must match.
 */
package org.telbelor.greenpower;

public enum BluetoothDevicesTogglePolicy {
    ANY, PAIRED, CONNECTED
}
