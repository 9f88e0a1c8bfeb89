package org.telbelor.greenpower.mobiledata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Shared state for the adapters: the mobile network state and a manual suppression flag.
 */
public abstract class MobileDataAdapterBase {
	
	private boolean suppressed = false;
	private String logTag = this.getClass().getSimpleName();
	protected ConnectivityManager connectivityManager;
	/**
	 * Not set by this constructor. ApnMobileDataAdapter leaves it null, and cleanupApn passes it
	 * on to ApnManager.getInstance.
	 */
	protected Context context;

	
	public MobileDataAdapterBase(Context activity) {
		this.connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	public final boolean isConnected() {
		Log.i(logTag, "isMobileDataEnabled() state:" + getNetworkState());
		return getNetworkState() == NetworkInfo.State.CONNECTED;
	}

	/**
	 * Test if connection state is disconnected.
	 * @return true if mobile data is either disconnected or disconnecting.
	 */
	public final boolean isDisconnected() {
		// DISCONNECTING counts as disconnected.
		return getNetworkState() == NetworkInfo.State.DISCONNECTED || getNetworkState() == NetworkInfo.State.DISCONNECTING;
	}

	protected final NetworkInfo.State getNetworkState() {
		// Queried anew on each call, so two reads in one expression may see different states. A
		// device without a mobile network has no info for it: UNKNOWN, neither on nor off.
		NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null ? info.getState() : NetworkInfo.State.UNKNOWN;
	}

	/**
	 * Manual disable.
	 */
	protected final void suppress() {
		// Set only by ReflectiveMobileDataAdapter's disable and cleared only by clearSuppressed.
		this.suppressed  = true;
	}
	
	/**
	 * true after mobile data has been marked as suppressed.
	 * @return true if manual override is in effect
	 */
	public final boolean isSuppressed() {
		return suppressed;
	}

	/**
	 * Clear the suppressed flag.
	 */
	public final void clearSuppressed() {
		this.suppressed = false;
	}
	
	public final void cleanupApn() {
		ApnManager.getInstance(context).cleanupApn();
	}

	
}
