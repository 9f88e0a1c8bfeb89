/*
 * Home screen widget with a single image button that sends a toggle action to GreenPowerService
 * when tapped. onReceive rebuilds the layout on every broadcast: it sets the off or on image for
 * the pause and resume actions, binds the click, and pushes the views to every instance of this
 * provider. onUpdate binds the click for each widget id it is given and then sends the init action
 * to the service straight away.
 */
package org.telbelor.greenpower.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower4.R;

public class GPAppWidgetProvider extends AppWidgetProvider {

    /**
     * Action strings shared with the service; they are public static but not final.
     */
    public static String TOGGLE_ACTION = "org.telbelor.greenpower.widget.action.toggle.pause";

    public static String PAUSE_ACTION = "org.telbelor.greenpower.widget.action.pause";

    public static String RESUME_ACTION = "org.telbelor.greenpower.widget.action.resume";

    public static String INIT_ACTION = "org.telbelor.greenpower.widget.action.init";

    /**
     * Log tag used by this class
     */
    private String logTag;

    /**
     * creates app widget provider
     */
    public GPAppWidgetProvider() {
        super();

        logTag = getClass().getSimpleName();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(logTag, "onReceive: " + intent.getAction());

        // Called first so AppWidgetProvider can dispatch standard widget broadcasts, such as
        // running onUpdate, before the views are rebuilt below.
        super.onReceive(context, intent);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.greenpower_appwidget);

        // For any other action no image is set on this fresh RemoteViews, so the button shows
        // whatever the layout itself declares.
        if (PAUSE_ACTION.equals(intent.getAction())) {
            views.setImageViewResource(R.id.ImageButton01, R.drawable.widget_off);
        } else if (RESUME_ACTION.equals(intent.getAction())) {
            views.setImageViewResource(R.id.ImageButton01, R.drawable.widget_on);
        }

        // Uses the same request code, intent and flags as onUpdate, so both paths get an equal
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context,
                GreenPowerService.class).setAction(TOGGLE_ACTION), 0);

        Log.v(logTag, "setOnClickPendingIntent: pack: " + context.getPackageName() + ", layout: 2130903043");

        views.setOnClickPendingIntent(R.id.ImageButton01, pendingIntent);

        // Names the whole provider class, so every placed instance gets these views, whereas
        // onUpdate updates one id at a time.
        ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());

        Log.v(logTag, "updateAppWidget: class: " + getClass().getName());

        appWidgetManager.updateAppWidget(thisWidget, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // An empty id array skips the loop, but the init action below is still sent.
        final int N = appWidgetIds.length;

        Log.v(logTag, "onUpdate()");

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context,
                    GreenPowerService.class).setAction(TOGGLE_ACTION), 0);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.greenpower_appwidget);

            Log.v(logTag, "setOnClickPendingIntent: pack: " + context.getPackageName() + ", layout: 2130903043");

            views.setOnClickPendingIntent(R.id.ImageButton01, pendingIntent);
            // Each widget id gets its own new RemoteViews with the toggle click attached.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        // Differs from the toggle intent only in its action, which is enough for Android to keep
        // it as a separate PendingIntent even with request code 0.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context,
                GreenPowerService.class).setAction(INIT_ACTION), 0);
        try {
            // Sends the init action to the service at once; a CanceledException is only printed.
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

}
