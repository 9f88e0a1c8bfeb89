package org.telbelor.greenpower;

import android.text.TextUtils;

import com.android.vending.licensing.util.Base64;
import com.android.vending.licensing.util.Base64DecoderException;

import org.telbelor.greenpower.preference.ScheduleEntry;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Contains data related to a licensing request and methods to verify
 * and process the response.
 */
public final class LicenseChecker {
	
	/** The {@link PermissionCallback} to forward all responses to and
	 * errors to. */
	private final PermissionCallback resultHandler;

	/**
	 * Nonce sent with the licensing request.
	 */
	private final int nonce;

	private final String packageName;
	private final String versionCode;
	// The policy that records the result
	private final MenuController policy;
	
	public LicenseChecker(MenuController policy, PermissionCallback resultHandler,
			int nonce, String packageName, String versionCode) {
		this.policy = policy;
		this.resultHandler = resultHandler;
		this.nonce = nonce;
		this.packageName = packageName;
		this.versionCode = versionCode;
	}

	private void handleResponse(LicenseResponse response) {
		// Update policy
		this.policy.setMode(response);
		if (policy.isLicensed()) {
			this.resultHandler.allow();
		} else if (response == LicenseResponse.NOT_LICENSED) {
			this.resultHandler.disallow();
		}
	}

	/**
	 * Gets the nonce value associated with this LicenseChecker.
	 *
	 * @return nonce value.
	 */
	public final int getNonce() {
		return this.nonce;
	}

	// Verifies the signed response and reports the result.
	public final void verify(PublicKey key, int responseCode, String signedData, String signature) {
		// 0 = licensed, 1 = not licensed, 2 = licensed with old key
		if (responseCode == 0
				|| responseCode == 1
				|| responseCode == 2) {
			try {
				// Check that the response data signature matches
				Signature sigChecker = Signature.getInstance("SHA1withRSA");
				sigChecker.initVerify(key);
				sigChecker.update(signedData.getBytes());
				if (!sigChecker.verify(Base64.decode(signature))) {
					//signature verification failed, do not continue
					return;
				}
			} catch (NoSuchAlgorithmException e) {
				// Cannot verify response, Android does not support RSA.
				throw new RuntimeException(e);
			} catch (SignatureException e) {
				// Cannot verify response, improperly signed
				throw new RuntimeException(e);
			} catch (InvalidKeyException e) {
				// Cannot verify response, could not decode RSA key.
				return;
			} catch (Base64DecoderException e) {
				// Signature could not be decoded
				return;
			}

			// Now extract the result
			ScheduleEntry schedule;
			try {
				TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
				splitter.setString(signedData);
				Iterator<String> iterator = splitter.iterator();
				if (!iterator.hasNext()) {
					throw new IllegalArgumentException("Blank response.");
				}
				String mainData = iterator.next();
				String extra = iterator.hasNext() ? iterator.next() : "";
				String[] fields = TextUtils.split(mainData, Pattern.quote("|"));
				if (fields.length < 6) {
					throw new IllegalArgumentException("Wrong number of fields.");
				}
				schedule = new ScheduleEntry();
				schedule.note = extra;
				schedule.hour = Integer.parseInt(fields[0]);
				schedule.minute = Integer.parseInt(fields[1]);
				schedule.name = fields[2];
				schedule.time = fields[3];
				schedule.action = fields[4];
				schedule.timestamp = Long.parseLong(fields[5]);
			} catch (IllegalArgumentException e) {
				// Response data does not have the required fields.
				return;
			}

			// The response is verified, verify that all the data is good
			// (i.e. the nonce etc should match to what we provided).
			if (!verifyData(responseCode, schedule.hour, schedule.minute, schedule.name, schedule.time, schedule.action)) {
				//Response verification failed, do not continue.
				return;
			}
		}

		switch (responseCode) {
		case 0:
		case 2:
			handleResponse(LicenseResponse.LICENSED);
			break;
		case 1:
			handleResponse(LicenseResponse.NOT_LICENSED);
			break;
		// server failure, over quota, error contacting server
		case 4:
		case 5:
		case 257:
			handleResponse(LicenseResponse.RETRY);
			break;
		}
	}

	/**
	 * Verifies that the data from the response matches the request.
	 * @param expectedResponseCode response code the data has to carry.
	 * @return true if the data is valid
	 */
	private boolean verifyData(int expectedResponseCode, int responseCode, int nonce, String packageName, String versionCode, String pricingPolicy) {
		// Everything the license server replies with has to match up with what was sent in the request
		return responseCode == expectedResponseCode && this.nonce == nonce &&
				packageName.equals(this.packageName) && versionCode.equals(this.versionCode) &&
				!TextUtils.isEmpty(pricingPolicy);		

	}

	/**
	 * Gets the package name this license checker is associated with.
	 * @return Package name.
	 */
	public final String getPackageName() {
		return packageName;
	}
}
