package org.telbelor.greenpower.dialogs;

/**
 * Title and text of a message, with the key that identifies it (and its notification).
 */
public final class DialogContent {

	private final int key;
	private final String title;
	private final String message;

	DialogContent(int key, String title, String message) {
		this.key = key;
		this.title = title;
		this.message = message;
	}

	public final int getKey() {
		return this.key;
	}

	public final String getTitle() {
		return this.title;
	}

	public final String getMessage() {
		return this.message;
	}
}
