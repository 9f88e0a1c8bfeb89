package org.telbelor.greenpower.promo;

import android.app.Activity;
import android.app.Application;

import com.belmetix.mobile.webview.sdk.G0O0O0OO0O0;
import com.belmetix.mobile.webview.sdk.GO00O0OO0OO;

import org.telbelor.greenpower.AppVariant;

/**
 * starts the Belmetix promo once
 * 
 */
public final class PromoStarter {

    /**
     * started
     */
    private static boolean launched = false;

    /**
     * application activity
     */
    private Activity activity;

    /**
     * create promotion starter
     * 
     * @param activity
     *            application activity
     */
    public PromoStarter(Activity activity) {
        this.activity = activity;
    }

    /**
     * forget last launch
     */
    public static void resetLaunched() {
        launched = false;
    }

    /**
     * start promotion if needed
     */
    public void showPromoIfNeeded() {
        if (!launched && AppVariant.getInstance(activity).isPromoEnabled()) {
            launched = true; // set first so the promo is only launched once
            Application application = activity.getApplication();
            GO00O0OO0OO belmetixService = G0O0O0OO0O0.b(application);
            if (!belmetixService.e()) {
                belmetixService.i();
            }
        }

    }
}
