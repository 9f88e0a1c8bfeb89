/*
 * Maps WifiManager wifi-state constants to their constant names as strings. Any other code is
 * returned as its decimal text.
 */
package org.telbelor.greenpower;

import android.net.wifi.WifiManager;

public final class WifiStateNames {
	
	public static String getStateName(int stateCode){
		String result = "";

		switch(stateCode){
		case WifiManager.WIFI_STATE_DISABLED:
			result = "WIFI_STATE_DISABLED";
			break;
		case WifiManager.WIFI_STATE_DISABLING:
			result = "WIFI_STATE_DISABLING";
			break;
		case WifiManager.WIFI_STATE_ENABLED:
			result = "WIFI_STATE_ENABLED";
			break;
		case WifiManager.WIFI_STATE_ENABLING:
			result = "WIFI_STATE_ENABLING";
			break;
		case WifiManager.WIFI_STATE_UNKNOWN:
			result = "WIFI_STATE_UNKNOWN";
			break;						
		default:
			// Appending to the empty string gives the number as text, so 42 becomes "42".
			result += stateCode; //unknown state code!
		}
		
		return result;
	}
}
