/*
 * Singleton holding the last battery level and plug state copied from an intent carrying
 * BatteryManager extras. The screen state is queried live from PowerManager. Until
 * updateFromIntent runs, the level stays -1, so getLevelText returns an empty string.
 */
package org.telbelor.greenpower;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;

public final class PowerStateMonitor {
	private Context context;
	private PowerManager powerManager;
	private int level = -1;
	private boolean plugged;	
	private static PowerStateMonitor instance = null;

	private PowerStateMonitor(Context context){ 
		this.context = context;
		this.powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
	}

	public static PowerStateMonitor getInstance(Context context){
		if (instance == null)
			instance = new PowerStateMonitor(context);
		return instance; 
	}		
	
	public final int getLevel() { return level; }
	
	public final void updateFromIntent(Intent intent) {
		//Reads plug state and battery level from the intent's extras
		plugged = intent.getExtras().getInt(BatteryManager.EXTRA_PLUGGED) != 0;
		// An intent without a level extra sets the level to 0, not -1.
		level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);	
	}

	public final boolean isScreenOn(){
		return powerManager.isScreenOn();
	}

	public final boolean isPlugged() { return plugged; }
	public final String getLevelText(){
		// For example, a level of 57 gives "57%".
		return level >= 0 ? level + "%" : "";
	}
	
}
