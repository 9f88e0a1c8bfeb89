package org.telbelor.greenpower;

/**
 * Identifiers for differences in feature set across implementations.
 */
public enum AppFeature {
	/**
	 * AppVariant grants these per package name. A feature absent from that set is off.
	 */
	NIGHT_MODE, 
	BLUETOOTH, 
	PAUSE, 
	ADMOB, 
	GET_PREMIUM, 
	LICENSE_CHECK, 
	REGISTRATION_SCREEN, 
	EXPIRES, 
	CHECK_FREE_PRESENT, 
	CHECK_PRO_PRESENT, 
	SHOW_RELEASE_LOG;
}
