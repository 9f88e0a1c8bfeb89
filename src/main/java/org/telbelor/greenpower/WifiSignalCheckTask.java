package org.telbelor.greenpower;

import android.os.AsyncTask;
import android.util.Log;

//This task will check the signal strength, and may disconnect the network 
//if the signal isn't strong enough.
final class WifiSignalCheckTask extends AsyncTask {
	private GreenPowerService service;
	
	WifiSignalCheckTask(GreenPowerService service) { 
		this.service = service;
	}
	
	//When this task runs, we need to get the phone's current connectivity state
	private WifiConnectionState checkWifiSignal() {
		Log.v(service.logTag, "AsyncTaskWifiConnectionCheckSignal doInBackground");

		//In case it all goes wrong...
		WifiConnectionState state = WifiConnectionState.NOT_CONNECTED;

		try {
			//If the connection state is currently not CONNECTED, there's no point 
			//setting a metric - we don't have a signal. ;-)
			if (service.wifiController.isWifiConnected()) {
				state = service.wifiController.getSignalPercent() < service.settings.getWifiSignalThreshold() 
						? WifiConnectionState.CONNECTED_LOW_SIGNAL 
						: WifiConnectionState.CONNECTED_HIGH_SIGNAL;			
			}
		} catch (Exception e) {
			Log.e(service.logTag, "Exception in doInBackground: ", e);			
		}
		return state;
	}
 
	@Override
	protected final Object doInBackground(Object[] v) {
		return checkWifiSignal();
	}	
 
	@Override
	protected final void onPostExecute(Object s) {
		Log.v(service.logTag, "AsyncTaskWifiConnectionCheckSignal onPostExecute");
		try {
			switch((WifiConnectionState) s) {
			case CONNECTED_LOW_SIGNAL:
				//signal too low, so wifi gets turned off
				service.wifiController.disableWifi();
				service.cancelWifiTimeoutAlarm();
				break;
			case CONNECTED_HIGH_SIGNAL:
				service.cancelWifiTimeoutAlarm();
				break;
			case NOT_CONNECTED:
				//Intentionally empty
			}
		} catch (Exception e) {
			Log.e(service.logTag, "Exception in onPostExecute: ", e);
		}
	}
}
