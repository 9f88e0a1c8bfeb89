package org.telbelor.greenpower;

/**
 * Possible states of mobile data setting.
 * 
 */
public enum MobileDataState {
	/**
	 * UNDEFINED also covers a missing setting row, a value other than 0 or 1, and a failed query.
	 */
	ON, OFF, UNDEFINED
}
