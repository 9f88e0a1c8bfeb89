/*
 * Switches mobile data through ITelephony's enableDataConnectivity and disableDataConnectivity,
 * obtained once from TelephonyLocator, and judges state from the mobile NetworkInfo. Construction
 * also strips APN suffixes via ApnManager.cleanupApn. Unlike the reflective adapter, disabling
 * does not mark the adapter suppressed.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.Context;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

public final class TelephonyMobileDataAdapter extends MobileDataAdapterBase implements MobileDataController {
	
	private static MobileDataController instance = null;
	private ITelephony telephony;
	private TelephonyManager telephonyManager;
	private String logTag = this.getClass().getSimpleName();

	/**
	 * Construct Adapter
	 */
	private TelephonyMobileDataAdapter(Context activity) {
		super(activity);
		Log.i(logTag, "MobileDataAdapterInternalAPI");
		context = activity;
		telephonyManager =  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// May be null when the reflective lookup fails; isManageable reports that.
		telephony = (new TelephonyLocator()).getTelephony(context);
		ApnManager.getInstance(activity).cleanupApn();
	}
	
	/** 
	 * Singleton accessor.
	 */
	protected static MobileDataController getInstance(Context activity) {
		// The first context wins; later calls return the existing adapter even when given another
		// context.
		if (instance == null) {
			instance = new TelephonyMobileDataAdapter(activity);
		}
		return instance;
	}
	
	public final boolean isConnecting() {
		return getNetworkState() == NetworkInfo.State.CONNECTING;
	}
	
	public final boolean isEnabledOrEnabling() {
		return isConnected() || isConnecting();
	}

	public final void enableMobileData() {
	    Log.i(logTag, "enableMobileData()");

	    // Only called when not CONNECTED; any exception from the call is logged and not rethrown.
	    if (!isConnected()) {
	    	try { 
		        Log.v(logTag, "enableDataConnectivity()");
	            telephony.enableDataConnectivity(context.getPackageName());
	        } catch (Exception e) {
	        	Log.e(logTag, "Exception in enableMobileData: ", e);
	            e.printStackTrace();
	        }
	    }
	}

	public final void disableMobileData() {
	    Log.i(logTag, "disableMobileData()");

	    // Acts while CONNECTED or CONNECTING; DISCONNECTED, DISCONNECTING and UNKNOWN leave data
	    // untouched.
	    if (isEnabledOrEnabling()) {
	    	try {
	    		Log.v(logTag, "disableDataConnectivity()");
	    		telephony.disableDataConnectivity(context.getPackageName());
	    	} catch (Exception e) {
	    		Log.e(logTag, "Exception in disableMobileData: ", e);
	    		e.printStackTrace();
	    	}
	    }
	}

	/**
	 * @see org.telbelor.greenpower.mobiledata.MobileDataController#isManageable()
	 */
	public final boolean isManageable() {
		// False only when TelephonyLocator returned null at construction; the lookup is not
		// retried.
		return (telephony != null);
	}


	public final String toString() {
		return "state = " + getNetworkState();
	}

}
