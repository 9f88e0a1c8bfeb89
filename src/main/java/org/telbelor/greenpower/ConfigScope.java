/*
 * Plain enum with two constants, INTERNAL and APN, and no behavior.
 */
package org.telbelor.greenpower;

public enum ConfigScope{
	INTERNAL, APN;
}
