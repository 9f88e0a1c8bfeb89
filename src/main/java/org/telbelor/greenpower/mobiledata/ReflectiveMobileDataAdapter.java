/*
 * Switches mobile data by calling ConnectivityManager's hidden getMobileDataEnabled and
 * setMobileDataEnabled methods through reflection, and reads state from the base class's mobile
 * NetworkInfo. Construction strips any suffix left on the active APN entries via
 * ApnManager.cleanupApn. enableMobileData acts only when not connected; disableMobileData first
 * marks the adapter suppressed and then acts only while connected or connecting. Reflection
 * failures inside setMobileData are printed and swallowed, so callers see no exception.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectiveMobileDataAdapter extends MobileDataAdapterBase implements MobileDataController {
	
	private static MobileDataController instance = null;
	private ConnectivityManager connManager;
	private TelephonyManager telephonyManager;
	private String logTag = this.getClass().getSimpleName();

	/**
	 * Construct Adapter
	 */
	private ReflectiveMobileDataAdapter(Context activity) {
		super(activity);
		Log.i(logTag, "MobileDataAdapterInternalAPI");
		context = activity;
		telephonyManager =  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		ApnManager.getInstance(activity).cleanupApn();
	}
	
	/** 
	 * Singleton accessor.
	 */
	protected static MobileDataController getInstance(Context activity) {
		if (instance == null) {
			instance = new ReflectiveMobileDataAdapter(activity);
		}
		return instance;
	}
	
	/**
     * Switches mobile data through the hidden getMobileDataEnabled / setMobileDataEnabled
     * methods of the ConnectivityManager, looked up by reflection.
     */
	@SuppressWarnings("unchecked")
	private void setMobileData(boolean enabled) {
        Object[] args = new Object[1];
         
        Class connManagerClass = null;
        Method getMobileDataEnabledMethod = null;
        boolean found = false;
         
        try {
			// Loads the runtime class of the manager, so getDeclaredMethod below searches the
			// concrete implementation's own declared methods.
			connManagerClass = Class.forName(connManager.getClass().getName());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
         
        try {
			getMobileDataEnabledMethod = connManagerClass.getDeclaredMethod("getMobileDataEnabled");
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
         
        if (getMobileDataEnabledMethod != null) {
        	getMobileDataEnabledMethod.setAccessible(true);
            try {
                Object retVal = getMobileDataEnabledMethod.invoke(connManager);
                if (retVal != null) {
                	// retVal is a boxed Boolean; the setter runs only when the current state is
                	// the opposite of the target, for example enabled=true while
                	// getMobileDataEnabled returns false.
                	if (retVal.equals(!enabled)) {
                        try {
                            // i counts the methods before the first whose name contains
                            // setMobileDataEnabled; once found is true it stops growing, so if
                            // that method sits at index 3, i ends at 3.
                            int i = 0;
                            Method[] methods = connManagerClass.getDeclaredMethods();
                            for (Method m : methods) {
                                String methodName = m.getName();
                                if (methodName.contains("setMobileDataEnabled")) {
                                    found = true;
                                }
                                if (!found) {
                                    i++;
                                }
                            }
                             
                            Method setMobileDataEnabledMethod = methods[i];
                            if (setMobileDataEnabledMethod != null) {
                            	setMobileDataEnabledMethod.setAccessible(true);
                            	// The boolean is autoboxed into the single-element argument array
                            	// passed to invoke.
                            	args[0] = enabled;
                                setMobileDataEnabledMethod.invoke(connManager, args);
                            }
                             
                        } catch (SecurityException e) {
                        	e.printStackTrace();
                        } catch (InvocationTargetException e) {
                        	e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
            	// Catches everything thrown above, including failures from the getter call, the
            	// index lookup and the setter call.
            	e.printStackTrace();
            }
        }
    }
	
	public final boolean isConnecting() {
		return getNetworkState() == NetworkInfo.State.CONNECTING;
	}
	
	public final boolean isEnabledOrEnabling() {
		return isConnected() || isConnecting();
	}

	public final void enableMobileData() {
	    Log.i(logTag, "enableMobileData()");

	    // Skipped only when already CONNECTED; a CONNECTING state still reaches setMobileData,
	    // which does nothing if the getter already reports data enabled.
	    if (!isConnected()) {
	    	try {
		        Log.v(logTag, "enableDataConnectivity()");
	            setMobileData(true);
	        } catch (Exception e) {
	        	Log.e(logTag, "Exception in enableMobileData: ", e);
	            e.printStackTrace();
	        }
	    }
	}

	public final void disableMobileData() {
	    Log.i(logTag, "disableMobileData()");
	    // Suppression is recorded before the state check, so it holds even when data was already
	    // off.
	    suppress();

	    if (isEnabledOrEnabling()) {
	    	try {
		        Log.v(logTag, "disableDataConnectivity()");
	            setMobileData(false);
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
		// Always true; whether the hidden methods exist only shows when setMobileData runs.
		return true;
	}


	public final String toString() {
		return "state = " + getNetworkState();
	}

}
