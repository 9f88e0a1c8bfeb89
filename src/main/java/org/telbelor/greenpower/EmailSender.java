package org.telbelor.greenpower;

import android.app.Activity;
import android.content.Intent;

/**
 * Sends an e-mail through the mail app the user picks, and compares two texts.
 */
public final class EmailSender {

	private Activity activity;
	private String actual;
	private String expected;

	public EmailSender(Activity activity) {
		this.activity = activity;
	}

	public final void send(String address, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		this.activity.startActivity(Intent.createChooser(intent, subject));
	}

	public final void setActual(String actual) {
		this.actual = actual;
	}

	public final void setExpected(String expected) {
		this.expected = expected;
	}

	/**
	 * True only when the actual text is set and equals the expected one.
	 */
	public final boolean check() {
		return this.actual != null && this.actual.equals(this.expected);
	}
}
