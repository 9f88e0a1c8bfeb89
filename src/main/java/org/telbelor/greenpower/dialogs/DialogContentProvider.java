package org.telbelor.greenpower.dialogs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

import org.telbelor.greenpower.AppSettings;
import org.telbelor.greenpower.GreenPowerActivity;
import org.telbelor.greenpower4.R;

/**
 * Builds the messages the service raises, keeps the active ones and shows them in the status
 * bar while the "display notification" setting holds. Each notification has its key as id.
 */
public final class DialogContentProvider {

	private static DialogContentProvider instance;
	private String logTag;
	private Context context;
	private AppSettings settings;
	private NotificationManager notificationManager;
	/** The active messages by key. */
	private TreeMap active;

	private DialogContentProvider(Context context) {
		this.logTag = this.getClass().getSimpleName();
		this.context = context.getApplicationContext();
		this.settings = new AppSettings(this.context);
		this.notificationManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		this.active = new TreeMap();
	}

	/**
	 * Not synchronized. The application context of the first caller is kept.
	 */
	public static DialogContentProvider getInstance(Context context) {
		if (instance == null) {
			instance = new DialogContentProvider(context);
		}
		return instance;
	}

	/**
	 * The message for a key, in the current language. A key without texts gives empty texts.
	 */
	public final DialogContent buildNotification(int key) {
		int title, text;
		switch (key) {
		case 100: title = R.string.message_100_title; text = R.string.message_100_text; break;
		case 101: title = R.string.message_101_title; text = R.string.message_101_text; break;
		case 102: title = R.string.message_102_title; text = R.string.message_102_text; break;
		case 105: title = R.string.message_105_title; text = R.string.message_105_text; break;
		case 106: title = R.string.message_106_title; text = R.string.message_106_text; break;
		case 107: title = R.string.message_107_title; text = R.string.message_107_text; break;
		case 110: title = R.string.message_110_title; text = R.string.message_110_text; break;
		default:
			return new DialogContent(key, "", "");
		}
		return new DialogContent(key, context.getString(title), context.getString(text));
	}

	/**
	 * Makes the message active, and posts it when notifications are displayed.
	 */
	public final void showNotification(DialogContent content) {
		Log.d(logTag, "showNotification(" + content.getKey() + ")");
		active.put(Integer.valueOf(content.getKey()), content);
		post(content);
	}

	public final void cancelNotification(DialogContent content) {
		active.remove(Integer.valueOf(content.getKey()));
		notificationManager.cancel(content.getKey());
	}

	/**
	 * Posts or hides every active message by the "display notification" setting.
	 */
	public final void updateAll() {
		for (Iterator i = active.values().iterator(); i.hasNext();) {
			post((DialogContent) i.next());
		}
	}

	public final void clearAll() {
		active.clear();
		notificationManager.cancelAll();
	}

	/**
	 * Builds the texts of the active messages again, after a change of language.
	 */
	public final void refresh() {
		for (Iterator i = active.keySet().iterator(); i.hasNext();) {
			Integer key = (Integer) i.next();
			active.put(key, buildNotification(key.intValue()));
		}
		updateAll();
	}

	/**
	 * The active messages, by key.
	 */
	public final Collection getActive() {
		return active.values();
	}

	private void post(DialogContent content) {
		if (!settings.isDisplayNotification()) {
			notificationManager.cancel(content.getKey());
			return;
		}
		Intent intent = new Intent(context, GreenPowerActivity.class)
				.putExtra(GreenPowerActivity.EXTRA_DIALOG_ID, 1000 + content.getKey())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.widget_on)
				.setContentTitle(content.getTitle())
				.setContentText(content.getMessage())
				.setContentIntent(PendingIntent.getActivity(context, content.getKey(), intent, 0))
				.build();
		notificationManager.notify(content.getKey(), notification);
	}
}
