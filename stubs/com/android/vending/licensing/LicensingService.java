package com.android.vending.licensing;

/**
 * Stand-in for the store's licensing service, which these machines lack. It refuses every check:
 * each request is answered NOT_LICENSED, and unsigned, as no store key exists here to sign it.
 */
public final class LicensingService {

	/** The response code of a refused check. */
	public static final int NOT_LICENSED = 1;

	/** Receives the answer to a check. */
	public interface ResultListener {
		void verifyLicense(int responseCode, String signedData, String signature);
	}

	public void checkLicense(long nonce, String packageName, ResultListener listener) {
		listener.verifyLicense(NOT_LICENSED, NOT_LICENSED + "|" + nonce + "|" + packageName, "");
	}
}
