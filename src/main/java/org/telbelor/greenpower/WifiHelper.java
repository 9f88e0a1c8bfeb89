/*
 * Wraps the WifiManager obtained from the given context. enableWifi and disableWifi record whether
 * this helper changed the wifi state, and those flags stay set until clearEnabledFlag or
 * clearDisabledFlag is called. A connection counts only when the supplicant reports COMPLETED.
 * Signal strength is reported as a percentage, and hotspot state is read through reflection.
 */
package org.telbelor.greenpower;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

public final class WifiHelper {
	private WifiManager wifiManager;
	private boolean disabledByApp = false, enabledByApp = false;
	private String tag = this.getClass().getSimpleName();
	/**
	 * Indexed by the reduced state from getWifiApState, so index 3 is ENABLED.
	 */
	private final String[] stateNames = {"DISABLING", "DISABLED", "ENABLING", "ENABLED", "FAILED"} ;
	private Context context;

	public WifiHelper(Context context){
		this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		this.context = context;
	}

	
	//Uses reflection to call the hidden WifiManager.getWifiApState() method
	//Newer platforms number the states 10 (DISABLING) to 14 (FAILED); % 10 maps them onto 0-4
	private int getWifiApState(){
		int result = -1;
		try {
			Method method = wifiManager.getClass().getMethod("getWifiApState");
			// For example, 13 % 10 gives 3. If reflection fails, the result stays -1 and is logged
			// as UNKNOWN.
			result = (Integer)method.invoke(wifiManager) % 10;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.d(tag, "getWifiAPState.state " + ((result < 0 || result >= stateNames.length) ? "UNKNOWN" : stateNames[result]));
		return result;
	}

	public final boolean isWifiConnected() {
		boolean result = false; 

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null) {
			SupplicantState connState = wifiInfo.getSupplicantState();
			// Associating, scanning and other in-progress states all count as not connected.
			result = connState == SupplicantState.COMPLETED ;
			Log.v(tag, "isWifiConnected SupplicantState: "+ wifiInfo.getSupplicantState()); 
		}
		return result;
	}

	public final boolean enableWifi() {
		Log.i(tag, "enableWifi()");

		boolean res = true;  	  
		// enabledByApp is set only when wifi was off; calling this while wifi is already on
		// returns true and leaves the flag unchanged.
		if (!wifiManager.isWifiEnabled()) { 
   	  		enabledByApp = true;
   	  		res = wifiManager.setWifiEnabled(true);
   	  	}   	  	 	  	
		return res;
	}

	//Turns wifi off and remembers that the app did it
	public final boolean disableWifi() {
		Log.i(tag, "disableWifi()");
		// The flag is set before the call and regardless of its outcome, even if wifi was already
		// off.
		disabledByApp = true;		   
		return wifiManager.setWifiEnabled(false);
	}

	//Wrapper for wifi manager method
	public final boolean isWifiEnabled(){ return wifiManager.isWifiEnabled(); }

	//Whether this helper turned wifi on
	public final boolean wasEnabledByApp(){ return enabledByApp; }

	//Whether this helper turned wifi off
	public final boolean wasDisabledByApp(){ return disabledByApp; }

	public final void clearEnabledFlag(){ enabledByApp = false; }

	public final void clearDisabledFlag(){ disabledByApp = false; }

	public final int getSignalPercent(){
		int res = 100;
		try {
			//Stays at 100% if anything goes wrong
			WifiInfo wifiInfo = wifiManager.getConnectionInfo(); 
			// calculateSignalLevel with 20 levels yields 0 to 19, so res ranges from 5 to 100;
			// level 9, for example, gives 50.
			int strength = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 20);
			res = 5 * (strength + 1);
			Log.d(tag, "getSignalPercent(): rssi:" + wifiInfo.getRssi() + ", percent:" + res );
		}catch (Exception ex){Log.e(tag, "getSignalPercent exception: " + ex.getMessage()) ;}
		return res; 
	}

	public final boolean isHotSpotActive(){
		boolean res = false;
		// States 3 (ENABLED) and 2 (ENABLING) both count as active; each call to getWifiApState
		// runs and logs the reflection separately.
		if ( (getWifiApState() == 3) || (getWifiApState() == 2) ) res = true;
		Log.d(tag, "isHotSpotActive:" + res);
		return res;
	}
	
}
