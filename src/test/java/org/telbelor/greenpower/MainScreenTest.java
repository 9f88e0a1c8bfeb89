/*
 * Drives GreenPowerActivity through Robolectric as a user would. Each test builds the screen with
 * launch(), then clicks views or menu entries. It checks what the shadows of the application and
 * activity record: started or stopped services, started activities, the latest dialog and the
 * latest toast. The menu helpers build a fresh RoboMenu and let the activity fill it through
 * onPrepareOptionsMenu, so they see only the titles the activity offers at that moment. The
 * fixtures app, idle() and startService() are inherited from AppTestBase.
 */
package org.telbelor.greenpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.belmetix.mobile.webview.sdk.G0O0O0OO0O0;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telbelor.greenpower4.R;

/** The main screen, run as a user runs it. */
public class MainScreenTest extends AppTestBase {

	/**
	 * The screen is returned only after idle(), so a check made right after launch sees what the
	 * launch left behind; releaseNotesShowOnceAfterAnInstallOrUpdate reads the latest dialog at
	 * once and relies on this.
	 */
	private ActivityController<GreenPowerActivity> launch() {
		ActivityController<GreenPowerActivity> screen = Robolectric.buildActivity(GreenPowerActivity.class).setup();
		idle();
		return screen;
	}

	/**
	 * The view is cast to TextView, so a missing id or a view of another kind fails the test with
	 * an exception rather than an assertion.
	 */
	private static String text(GreenPowerActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void launchStartsAndBindsTheServiceAndShowsWhatItDoes() {
		GreenPowerActivity activity = launch().get();
		// getNextStartedService returns the oldest start request not yet read from the
		// application's shadow, so this is the first service the launch asked for.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GreenPowerService.class.getName(), started.getComponent().getClassName());
		// Exactly one binding shows that the launch both starts and binds the service.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

		// The status texts are read only after startService() and updateInformationScreen(),
		// because they report the state of the running service.
		startService();
		activity.updateInformationScreen();
		assertEquals("Green Power is running", text(activity, R.id.service_status));
		assertEquals("Battery: 50%", text(activity, R.id.battery_status));
		assertEquals("Wifi: managed", text(activity, R.id.wifi_status));
		assertEquals("Mobile data: managed", text(activity, R.id.mobile_data_status));
	}

	/**
	 * Returns the titles in menu order; a fresh RoboMenu on each call means no items carry over
	 * from an earlier call.
	 */
	private static List<String> menu(GreenPowerActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	/**
	 * Picks the first item whose title matches exactly, then idles so any dialog or activity the
	 * item starts exists before the caller checks it; an unknown title fails the test with that
	 * title.
	 */
	private static void choose(GreenPowerActivity activity, String title) {
		Menu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString())) {
				activity.onOptionsItemSelected(item);
				idle();
				return;
			}
		}
		throw new AssertionError("No menu item " + title);
	}

	@Test
	public void theMenuOpensSettingsHelpAboutAndStopsOrCloses() {
		GreenPowerActivity activity = launch().get();
		// contains matches whole titles only, so these checks show that this variant offers
		// neither entry.
		assertFalse("no pause in this variant", menu(activity).contains("Pause"));
		assertFalse("no premium in this variant", menu(activity).contains("Get premium"));

		choose(activity, "Settings");
		assertEquals(GreenPowerPreferenceActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		choose(activity, "Help");
		// getLatestDialog returns the newest dialog, so each text check must follow its own choose
		// call.
		assertTrue(text(ShadowDialog.getLatestDialog(), R.id.help_text).contains("saves battery"));
		choose(activity, "About");
		assertTrue(text(ShadowDialog.getLatestDialog(), R.id.about_text).contains("battery saver"));

		choose(activity, "Stop");
		AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
		// Before OK is pressed no service has been stopped, which shows that Stop asks for
		// confirmation first.
		assertNull("asks first", shadowOf(app).getNextStoppedService());
		stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(GreenPowerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// After stopping the service, the activity reports result code 2 to its caller and
		// finishes.
		assertEquals(2, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		// A second launch is needed because the first activity is already finishing.
		GreenPowerActivity again = launch().get();
		choose(again, "Home");
		assertTrue(again.isFinishing());
	}

	/**
	 * Dialog overload of text; findViewById returns null for an absent id, so the test then fails
	 * with a null pointer error.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void apnSupportSendsTheSettingsReportByMail() {
		GreenPowerActivity activity = launch().get();
		// The button opens a dialog, and the report is sent only after that dialog's OK is
		// clicked.
		activity.findViewById(R.id.apn_support_button).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// The expected toast is read from the app's own string resource, so the check holds in any
		// language.
		assertEquals(activity.getString(R.string.dialog_apn_support_sending_report), ShadowToast.getTextOfLatestToast());
		// The mail goes through a chooser, so the send intent is unwrapped from the chooser's
		// EXTRA_INTENT before its recipient, subject and body are checked.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@telbelor.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Green Power APN support report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Only the heading of the body is fixed; the rest of the report is not checked.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("*** System settings report ***"));
	}

	@Test
	public void thePremiumButtonOpensSettingsAndThePremiumImageOpensTheMarket() {
		GreenPowerActivity activity = launch().get();
		activity.findViewById(R.id.premium_button).performClick();
		assertEquals(GreenPowerPreferenceActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Dialog id 6 is the one that holds get_premium_image; showDialog opens it directly,
		// without going through the menu.
		activity.showDialog(6);
		ShadowDialog.getLatestDialog().findViewById(R.id.get_premium_image).performClick();
		assertEquals("market://details?id=org.telbelor.greenpower2",
				shadowOf(activity).getNextStartedActivity().getData().toString());
	}

	@Test
	public void releaseNotesShowOnceAfterAnInstallOrUpdate() {
		launch();
		Dialog notes = ShadowDialog.getLatestDialog();
		assertNotNull(notes.findViewById(R.id.release_notes_text));
		// Launching stores the version code 4, so the next launch finds the same version and skips
		// the notes.
		assertEquals(4, new AppSettings(app).getStoredVersionCode());

		// reset clears the recorded dialogs, so a null latest dialog after the second launch means
		// that launch showed none.
		ShadowDialog.reset();
		launch();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void thePromotionIsStartedThroughTheStandIn() {
		launch();
		assertTrue(G0O0O0OO0O0.b(app).e());
	}
}
