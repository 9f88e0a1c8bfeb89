/*
 * Service-binding callback for GreenPowerActivity that logs the connection and refreshes the
 * activity's information screen. Disconnection does nothing, so the screen is not refreshed when
 * the service goes away.
 */
package org.telbelor.greenpower;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class ServiceConnectionListener implements ServiceConnection {

	private GreenPowerActivity activity;

	ServiceConnectionListener(GreenPowerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder boundService) {
		Log.i(activity.logTag, "onServiceConnected()"); 
		activity.updateInformationScreen();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
	}    
}
