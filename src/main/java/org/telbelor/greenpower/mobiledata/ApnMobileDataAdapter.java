/*
 * Implements MobileDataController by rewriting APN entries: disabling appends the suffix to each
 * active APN through ApnManager, enabling strips it, and the enabled state is read from the
 * entries rather than from the network. The single instance shares the ApnManager singleton and
 * its fixed active list.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.Context;
import android.util.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public final class ApnMobileDataAdapter extends MobileDataAdapterBase implements MobileDataController {
	
	private static MobileDataController instance = null;
	private ApnManager apnManager;
	private String logTag = this.getClass().getSimpleName();

	
	/**
	 * Private Constructor : Enforce singleton design pattern.
	 */
	private ApnMobileDataAdapter(Context activity) {
		super(activity);
		Log.i(logTag, "MobileDataAdapterAPN");
		apnManager = ApnManager.getInstance(activity);
	}
	
	/** 
	 * Singleton accessor.
	 */
	protected static MobileDataController getInstance(Context activity) {
		if (instance == null) {
			instance = new ApnMobileDataAdapter(activity);
		}
		return instance;
	}
	
	// TODO evaluate this ...
	public final boolean isConnecting() {
		// Always false; this adapter reports no connecting phase.
		return false;
	}
	
	public final boolean isEnabledOrEnabling() {
		Vector activeApns = apnManager.getActiveApns();
		boolean result = true;
		// Uses & so every entry is checked; with two entries of which one is suffixed, the result
		// is false, and an empty list gives true.
		for (Iterator i = activeApns.iterator(); i.hasNext();) {
			result = ApnManager.isExternalApn((Apn) i.next()) & result;
		}
		Log.i(logTag, "isMobileDataEnabledOrEnabling(): " + result + ", state=" + getNetworkState());
		return result;
	}

	public final void enableMobileData() {
	    Log.i(logTag, "enableMobileData()");
  		// An empty active list means no APN was found to edit, so both enable and disable do
  		// nothing.
  		if (!isManageable()) {
	        Log.i(logTag, "APN not manageable");
	    }
  		else {
	        try {
	        	apnManager.removeSuffixFromApns(apnManager.getActiveApns());
	        } catch (Exception e) {
	            Log.e(logTag, "Exception in enableActiveAPN: ", e);
	        }
	    }
	}

	public final void disableMobileData() {
	    Log.i(logTag, "disableMobileData()");
   		if (!isManageable()) {
	           Log.i(logTag, "APN not manageable");
	    }
  		else {
	        try {
	        	apnManager.addSuffixToApns(apnManager.getActiveApns());
	        } catch (Exception e) {
	            Log.e(logTag, "Exception in disableActiveAPN: ", e);
	        }
	    }
	}


	public final boolean isManageable() {
		return apnManager.getActiveApns() != null && !apnManager.getActiveApns().isEmpty();
	}

	public final String toString() {
		Collection activeApns = apnManager.getActiveApns();
		String result;
		if (activeApns ==  null || activeApns.isEmpty()) {
			result = "APNs: empty";
		}
		else {
			result = "APNs: ";
			for (Iterator i = apnManager.getActiveApns().iterator(); i.hasNext();) {	
				result += "[" + i.next() + "]";
			}
		}
		// Apn.toString ends each entry with a newline; replacing newlines keeps the summary on one
		// line.
		return result.replaceAll("\n", " ");
	}

}
