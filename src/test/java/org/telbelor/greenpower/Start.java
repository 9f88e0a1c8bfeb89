/*
 * Runs the app once on its own. It launches the main screen, starts the service from the intent
 * the screen sent, and renders the screen into a 480 by 800 bitmap. A sticky battery broadcast
 * with level 80 and no charger is sent before the launch, so the screen has a battery state to
 * show. Visible texts are printed in view-tree order, and the image is saved as a PNG.
 */
package org.telbelor.greenpower;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the host does (mvn -q test -Dtest=Start): launches the main screen, creates
 * the service it started, prints the screen's texts and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// The host's part: the phone's battery state, which the system keeps as a sticky broadcast.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		GreenPowerActivity activity = Robolectric.buildActivity(GreenPowerActivity.class).setup().get();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The screen's start request is only recorded, so the test builds the service itself from
		// that intent and runs onCreate and onStartCommand with start id 1.
		Robolectric.buildService(GreenPowerService.class, started).create().startCommand(0, 1);
		// Runs work posted to the main looper, so the screen reads the service's state only after
		// that work is done.
		ShadowLooper.idleMainLooper();
		activity.updateInformationScreen();

		View screen = activity.getWindow().getDecorView();
		// Exact measure specs, followed by layout at the same size, give the views a 480 by 800
		// frame to draw into.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		print(screen);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// try-with-resources closes the file even if compression throws; PNG is lossless, so the
		// quality of 100 has no effect.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
	}

	/**
	 * Walks the tree depth first; visibility is checked only on text views, so text inside a
	 * hidden layout is still printed.
	 */
	private static void print(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
