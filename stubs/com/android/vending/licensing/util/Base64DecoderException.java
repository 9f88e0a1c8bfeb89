package com.android.vending.licensing.util;

/**
 * Stand-in for the store licensing library's decoding error: thrown when a Base64 text is
 * malformed.
 */
public final class Base64DecoderException extends Exception {

	public Base64DecoderException(String message) {
		super(message);
	}
}
