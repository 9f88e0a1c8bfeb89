package org.telbelor.greenpower.provider;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.GreenPowerActivity;
import org.telbelor.greenpower.GreenPowerService;

/**
 * Green Power free content provider.
 * 
 */
public class GPContentProviderFree extends GPContentProvider {

    /** Log tag used by app */
    private String logTag;

    /**
     * default constructor
     */
    public GPContentProviderFree() {
        super();
        logTag = getClass().getSimpleName();
    }

    /**
     * called when content provider receives a message.
     * 
     * @param uri
     *            Uri of information
     * @param values
     *            data contained in message
     * @return Uri
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        String msgAction = (String) values.get("action");
        Log.v(this.logTag, "Received insert message with action = " + msgAction);
        if ("ACTION_TERMINATE_FREE".equals(msgAction)) {
            try {
                GreenPowerActivity activity = GreenPowerActivity.instance;
                AppSettings settings = new AppSettings(activity);
                settings.disableBootStartup(); // no autostart
                // stop service
                Intent intent = new Intent(activity, GreenPowerService.class);
                activity.stopService(intent);
                activity.finish();
            } catch (Exception e) {
                Log.v(this.logTag, "Exception = " + e.getMessage());
            }
        }
        return result;
    }

}
