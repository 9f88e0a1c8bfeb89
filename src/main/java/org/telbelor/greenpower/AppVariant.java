/*
 * Holds the per-package configuration of the app: on first use it reads the running package name,
 * picks a version label and a set of AppFeature values for it, and answers feature, trial, locale
 * and installed-companion queries from that. One instance is kept in a static field and shared by
 * every caller of getInstance. Companion installs are detected by querying a content provider URI
 * and counting rows. Trial expiry is judged from the age of the installed apk file, not from any
 * stored date.
 */
package org.telbelor.greenpower;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.Vector;

/**
 * This class provides the implementation-specific API to program logic and all
 * its classes.
 */
public final class AppVariant {
	
	private String logTag;
	private Context context;
    
	private final String version;

	/**
	 * Content provider URIs probed by isV1Installed (free) and isV2Installed (pro), set once in
	 * the static block below.
	 */
	public static String freeProviderUri;
	private static String proProviderUri;
	public static String appId;
	/**
	 * Holds the AppFeature values chosen in the constructor; hasFeature does a linear contains
	 * over it.
	 */
	private Collection features;
	private String packageName;
	/**
	 * Created by the first getInstance call and then reused for the life of the process.
	 */
	private static AppVariant instance;

	static {
		AppVariant.freeProviderUri = "content://org.telbelor.greenpower.provider.free";
		AppVariant.proProviderUri = "content://org.telbelor.greenpower.provider.pro";
		AppVariant.appId = "ADMOB_PUBLISHER_ID_PLACEHOLDER";
	}

	/**
	 * Package names are compared ignoring case, so the matching branch alone decides both version
	 * and features; an unknown package gets version "ERR" and an empty feature set, so every
	 * hasFeature call returns false.
	 */
	private AppVariant(Context context) {
		this.logTag = this.getClass().getSimpleName();
		this.context = context;
		packageName = this.context.getApplicationInfo().packageName;
		Log.i(this.logTag, "Configuration pkg=" + packageName);
		features = new Vector();
		if ("org.telbelor.greenpower2".equalsIgnoreCase(packageName)) {
			version = "V2";
			features.add(AppFeature.NIGHT_MODE);
			features.add(AppFeature.BLUETOOTH);
			features.add(AppFeature.PAUSE);
			features.add(AppFeature.LICENSE_CHECK);
			features.add(AppFeature.CHECK_FREE_PRESENT);
			features.add(AppFeature.SHOW_RELEASE_LOG);
		} else if ("org.telbelor.greenpower".equalsIgnoreCase(packageName)) {
			version = "V1";
			features.add(AppFeature.ADMOB);
			features.add(AppFeature.GET_PREMIUM);
			features.add(AppFeature.REGISTRATION_SCREEN);
			features.add(AppFeature.CHECK_PRO_PRESENT);
			features.add(AppFeature.SHOW_RELEASE_LOG);
		} else if ("org.telbelor.greenpower4".equalsIgnoreCase(packageName)) {
			version = "V4";
			features.add(AppFeature.ADMOB);
			features.add(AppFeature.SHOW_RELEASE_LOG);
		} else if ("org.telbelor.greenpower5".equalsIgnoreCase(packageName)) {
			version = "V5";
			features.add(AppFeature.NIGHT_MODE);
			features.add(AppFeature.BLUETOOTH);
			features.add(AppFeature.PAUSE);
			features.add(AppFeature.SHOW_RELEASE_LOG);
		} else if ("org.telbelor.greenpower3".equalsIgnoreCase(packageName)) {
			version = "V3";
			features.add(AppFeature.NIGHT_MODE);
			features.add(AppFeature.BLUETOOTH);
			features.add(AppFeature.PAUSE);
			features.add(AppFeature.ADMOB);
			features.add(AppFeature.EXPIRES);
		} else {
			version = "ERR";
		}
	}

	/**
	 * Static flags read by isPremium and isTrial; they start as false.
	 */
	private static boolean debugFlag = false;
	private static boolean premiumFlag = false;
	private static boolean trialFlag = false;
	/**
	 * 432000000 ms is 5 × 86400000 ms, i.e. five days, matching the trial length in the
	 * isTrialExpired comment.
	 */
	private static long trialPeriodMillis = 432000000L;

	/**
	 * Only the context of the first call is kept; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static AppVariant getInstance(Context context) {
		if (instance == null) {
			instance = new AppVariant(context);
		}
		return instance;
	}

	/**
	 * Returns true only when the query yields a cursor with at least one row; a null cursor, an
	 * empty result or any exception (for example no such provider) gives false. The cursor is
	 * closed in finally on every path.
	 */
	private boolean isProviderInstalled(Uri uri) {
		Cursor cursor = null;
		boolean result = false;
		try {
			cursor = this.context.getContentResolver().query(uri,
					new String[] { "_id", "version" }, null,
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = true;
			}
		} catch (Exception e) {
			Log.i(this.logTag, "Could not find content provider " + uri);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public static boolean isPremium() {
		return premiumFlag;
	}

	public static boolean isTrial() {
		return trialFlag;
	}

	/**
	 * Checks date of the apk file. If more than 5 days since installation, then
	 * expired.
	 * 
	 */
	public final boolean isTrialExpired() {
		// Stays false if looking up the apk path throws.
		boolean isExpired = false;
		try {
			String apkpath = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), 0).sourceDir;
			File file = new File(apkpath);
			// Example: an apk last modified six days ago gives 518400000 ms, which is above
			// 432000000, so expired; four days gives 345600000, not expired. If the file cannot be
			// read, lastModified returns 0 and the difference is the whole current epoch time, so
			// the result is expired.
			long apkCreated = file.lastModified();
			long nowmillis = Calendar.getInstance().getTimeInMillis();
			isExpired = (nowmillis - apkCreated) > AppVariant.trialPeriodMillis;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isExpired;
	}

	public final boolean isPromoEnabled() {
		// Promotion is tied to the ADMOB feature, so only the V1, V3 and V4 packages report true.
		return hasFeature(AppFeature.ADMOB);
	}

	public final boolean hasFeature(AppFeature feature) {
		return this.features.contains(feature);
	}

	public final String getVersion() {
		return this.version;
	}

	public final boolean isV2Installed() {
		// The pro provider URI identifies the V2 install, while isV1Installed below probes the
		// free URI.
		Uri providerUri = Uri.parse(proProviderUri);
		final boolean result = isProviderInstalled(providerUri);
		Log.d(this.logTag, "Check if V2 version installed: " + result);
		return result;
	}

	public final boolean isV1Installed() {
		Uri providerUri = Uri.parse(freeProviderUri);
		final boolean result = isProviderInstalled(providerUri);
		Log.d(this.logTag, "Check if V1 version installed: " + result);
		return result;
	}

	public final boolean isUsLocale() {
		// Any missing link from context down to locale yields false rather than an exception.
		if (this.context == null || this.context.getResources() == null
				|| this.context.getResources().getConfiguration() == null
				|| this.context.getResources().getConfiguration().locale == null) {
			return false;
		} else {
			// Compares the three-letter ISO country code, so only a locale whose country is "USA"
			// counts.
			return this.context.getResources().getConfiguration().locale
					.getISO3Country().equals("USA");
		}
	}

}
