/*
 * Enum of three policy constants with no fields or methods.
 */
package org.telbelor.greenpower;

public enum ManagePolicy {
	   
	DISABLE_MANAGE,
	KEEP_MANAGE,
	ENFORCE;
	
}
