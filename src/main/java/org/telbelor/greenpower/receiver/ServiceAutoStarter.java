package org.telbelor.greenpower.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.GreenPowerService;

/**
 * Automatic start of service
 * 
 * 
 */
public class ServiceAutoStarter extends BroadcastReceiver {

    /**
     * log tag of this class
     */
    private String logTag;

    /**
     * Creates service auto starter having a tag
     */
    public ServiceAutoStarter() {
        super();

        logTag = getClass().getSimpleName();
    }

    /**
     * on broadcast intent reception
     * 
     * @param context
     *            execution context
     * @param intent
     *            broadcast intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(logTag, "onReceive()");
        AppSettings settings = new AppSettings(context);
        if (settings.isBootStartup()) {
            Log.v(logTag, "start service");
            context.startService(new Intent(context, GreenPowerService.class));
        }
    }

}
