package org.telbelor.greenpower.mobiledata;

public enum ApnType {

	/** Type = "dun" **/
	TYPE_ONLY,
	/** APN = "gprs" **/
	APN_ONLY,
	/** Type = "dun", APN = "gprs" **/
	APN_AND_TYPE,
	/**
	 * Neither field classified. isExternalApn counts it as enabled, and the suffix methods skip
	 * it.
	 */
	UNDEFINED;
}
