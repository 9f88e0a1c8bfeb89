/*
 * Exercises the components the manifest registers besides the screens: the home-screen widget, the
 * boot receiver and the two version providers. The widget test swaps in HomeScreen as the shadow
 * of AppWidgetManager, so an update sent for the whole provider reaches the widget the test
 * created. It then clicks the widget twice and reads which drawable its image button shows. The
 * provider test queries both provider URIs, then sends ACTION_TERMINATE_FREE through an insert and
 * checks that boot start is off, the service is stopped and the open main screen finishes.
 */
package org.telbelor.greenpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ImageButton;
import android.widget.RemoteViews;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.telbelor.greenpower.widget.GPAppWidgetProvider;
import org.telbelor.greenpower4.R;

/** The widget, the start at boot and the content providers, as the manifest registers them. */
public class WidgetBootProvidersTest extends AppTestBase {

	private int widgetImage(int widget) {
		// The widget's root view is the ImageButton, and the resource id its drawable was created
		// from tells which image the last update set.
		ImageButton button = (ImageButton) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	/** The home screen: an update for the provider goes to each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Forwards an update meant for the provider to the per-id overload, for every widget
			// id that provider has.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Test
	@Config(shadows = HomeScreen.class)
	public void theWidgetPausesAndResumesTheService() {
		startService();
		// Creating the widget makes the provider start the service with INIT_ACTION, which is read
		// back as the next started service.
		int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(GPAppWidgetProvider.class,
				R.layout.greenpower_appwidget);
		assertEquals(GPAppWidgetProvider.INIT_ACTION, shadowOf(app).getNextStartedService().getAction());

		// The click sends a start command; it is delivered so the service has paused before the
		// checks.
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).performClick();
		deliverStartedServices();
		assertTrue(GreenPowerService.isPaused());
		assertEquals(R.drawable.widget_off, widgetImage(widget));
		screen(false);
		// While the service is paused, turning the screen off sets no screen-off delay alarm.
		assertNull("receiver unregistered", alarm("ACTION_SCREEN_OFF_DELAY_EXPIRED"));

		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).performClick();
		deliverStartedServices();
		assertFalse(GreenPowerService.isPaused());
		assertEquals(R.drawable.widget_on, widgetImage(widget));
		// After resuming, the service sets the traffic check alarm again.
		assertNotNull("policies applied again", alarm("ACTION_CHECK_TRAFFIC"));
	}

	@Test
	public void bootStartsTheServiceOnlyWhenStartAtBootIsSet() {
		// With KEY_BOOT_STARTUP not yet stored, the boot broadcast starts the service.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(GreenPowerService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		prefs.edit().putBoolean("KEY_BOOT_STARTUP", false).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The first check already read the earlier start, so null here means this boot started
		// nothing.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void theProvidersTellTheVersionAndTheFreeOneCanBeTerminated() {
		// Both the free and the pro provider answer with V4 in their version column.
		for (String uri : new String[] { AppVariant.freeProviderUri, "content://org.telbelor.greenpower.provider.pro" }) {
			// try-with-resources closes each cursor; moveToFirst places the cursor on the first
			// row before it is read.
			try (Cursor cursor = app.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
				cursor.moveToFirst();
				assertEquals("V4", cursor.getString(cursor.getColumnIndex("version")));
			}
		}

		// The main screen is opened first so the test can see the terminate action finish it.
		GreenPowerActivity activity = Robolectric.buildActivity(GreenPowerActivity.class).setup().get();
		ContentValues values = new ContentValues();
		values.put("action", "ACTION_TERMINATE_FREE");
		app.getContentResolver().insert(Uri.parse(AppVariant.freeProviderUri), values);
		assertFalse(new AppSettings(app).isBootStartup());
		assertEquals(GreenPowerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
