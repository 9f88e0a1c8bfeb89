/*
 * Tests the service's Bluetooth rules through Robolectric's shadow adapter and devices. manage
 * writes the policy and management flag, enables the adapter, starts the service and reports the
 * adapter's state. Each test then sends the broadcasts or fires the alarms the system would, and
 * checks whether the adapter ended enabled.
 */
package org.telbelor.greenpower;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;

/** Bluetooth management, with KEY_MANAGE_BLUETOOTH set as the settings of other variants set it. */
public class BluetoothTest extends AppTestBase {

	private static BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	private void manage(String policy) {
		// The preferences are written before startService, so the service finds them when it is
		// created.
		prefs.edit().putBoolean("KEY_MANAGE_BLUETOOTH", true).putString("KEY_BT_DEVICES_TOGGLE_POLICY", policy).commit();
		shadowOf(adapter()).setEnabled(true);
		startService();
		// The service hears of the adapter only through this broadcast, so it is sent after each
		// switch the test expects.
		stateReported();
	}

	/** The system tells of the adapter's state, as it does after each switch. */
	private void stateReported() {
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				adapter().isEnabled() ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
	}

	private static BluetoothDevice device(int bondState) {
		// Always the same address, so the connect and disconnect broadcasts name one device.
		BluetoothDevice device = adapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setBondState(bondState);
		return device;
	}

	/** The check alarm starts a discovery, which finds one device with this bond state and ends. */
	private void discoveryFinds(int bondState) {
		// The discovery must be started by the check alarm; the three broadcasts after the
		// assertion play its start, one found device and its end.
		fireAlarm("ACTION_BLUETOOTH_CHECK");
		assertTrue("discovers", adapter().isDiscovering());
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(bondState)));
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}

	@Test
	public void turningManagementOnRestartsBluetoothAndSchedulesTheCheck() {
		shadowOf(adapter()).setEnabled(true);
		startService();
		prefs.edit().putBoolean("KEY_MANAGE_BLUETOOTH", true).commit();
		// The changed key arrives as the intent's action. The assertions expect a restart: the
		// adapter goes off at once and comes back on only after the off state is reported.
		service.onStart(new Intent("KEY_MANAGE_BLUETOOTH"), 0);
		assertFalse(adapter().isEnabled());
		stateReported();
		assertTrue(adapter().isEnabled());
		assertNotNull(alarm("ACTION_BLUETOOTH_CHECK"));
	}

	@Test
	public void theConnectedPolicyKeepsBluetoothWhileADeviceIsConnected() {
		manage("CONNECTED");
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device(BluetoothDevice.BOND_BONDED)));
		fireAlarm("ACTION_BLUETOOTH_CHECK");
		assertTrue(adapter().isEnabled());

		broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device(BluetoothDevice.BOND_BONDED)));
		// The disconnect turns the adapter off straight away, with no check alarm fired.
		assertFalse(adapter().isEnabled());
	}

	@Test
	public void aDiscoveryWithoutAMatchingDeviceTurnsBluetoothOff() throws Exception {
		// Each case holds a policy and whether the adapter should stay on after an unbonded device
		// is found: PAIRED turns it off, ANY keeps it on.
		String[][] cases = { { "PAIRED", "false" }, { "ANY", "true" } };
		for (String[] c : cases) {
			// Destroys the previous case's service and clears the singletons, so each case starts
			// fresh.
			restartProcess();
			manage(c[0]);
			discoveryFinds(BluetoothDevice.BOND_NONE);
			assertTrue(c[0], Boolean.valueOf(c[1]) == adapter().isEnabled());
		}
	}

	@Test
	public void theAnyPolicyCountsAPairedDeviceFound() {
		manage("ANY");
		discoveryFinds(BluetoothDevice.BOND_BONDED);
		assertTrue(adapter().isEnabled());
	}

	@Test
	public void theChargerTurnsBluetoothOnAndUnpluggingOff() {
		prefs.edit().putBoolean("KEY_BT_INSTANT_OFF_WHEN_POWER_OFF", true).commit();
		manage("CONNECTED");
		// Disabled by hand, so the charger's effect can be seen.
		shadowOf(adapter()).setEnabled(false);
		battery(true);
		assertTrue(adapter().isEnabled());
		battery(false);
		assertFalse(adapter().isEnabled());
	}

	@Test
	public void ringingAndTheScreenPolicyTurnBluetoothOn() {
		prefs.edit().putBoolean("KEY_BT_ON_IF_CALL", true).putString("KEY_BT_SCREEN_TOGGLE_POLICY", "ON").commit();
		manage("CONNECTED");
		shadowOf(adapter()).setEnabled(false);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING);
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		assertTrue("ringing", adapter().isEnabled());

		shadowOf(adapter()).setEnabled(false);
		screen(true);
		assertTrue("screen on", adapter().isEnabled());

		// The policy changes only in the preferences, with no intent to the service, so the unlock
		// assertion needs the service to read the policy when the unlock arrives.
		prefs.edit().putString("KEY_BT_SCREEN_TOGGLE_POLICY", "UNLOCK").commit();
		shadowOf(adapter()).setEnabled(false);
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertTrue("unlock", adapter().isEnabled());
	}
}
