package com.android.vending.licensing.util;

/**
 * Stand-in for the store licensing library's Base64 helper, which is not served here: decoding is
 * handed on to java.util.Base64.
 */
public final class Base64 {

	private Base64() {
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			return java.util.Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
