package org.telbelor.greenpower;

public enum LicenseResponse { 	
	//Result of the licensing check
	LICENSED,
	NOT_LICENSED,	
	RETRY;
}
