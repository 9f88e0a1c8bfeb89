package org.telbelor.greenpower;

import android.os.AsyncTask;
import android.util.Log;

//Checks once whether the phone is connected to a wifi network.
//If it's not connected, wifi gets disabled.
final class WifiTimeoutCheckTask extends AsyncTask {
	private GreenPowerService service;
	
	WifiTimeoutCheckTask(GreenPowerService service) {
		this.service = service;
	}

	private Boolean checkTimeout() {
		Log.v(service.logTag, "AsyncTaskWifiConnectionCheckTimeout doInBackground");

		//Assume connected if the check fails
		Boolean result = true;  

		try {
			result = service.wifiController.isWifiConnected();
		} catch (Exception e) {
			Log.e(service.logTag, "Exception in doInBackground: ", e);
		}
		return result;
	}

	@Override
	protected final Object doInBackground(Object[] doInBackgroundParams) {
		return checkTimeout();
	}

	@Override
	protected final void onPostExecute(Object isConnected) {
		Boolean connected = (Boolean) isConnected;
		Log.v(service.logTag, "AsyncTaskWifiConnectionCheckTimeout onPostExecute");
		try {
			if (!connected) {
				service.wifiController.disableWifi();	    	      
			}
		} catch (Exception ex) {
			Log.e(service.logTag, "Exception in onPostExecute: ", ex);
		}
	}

}
