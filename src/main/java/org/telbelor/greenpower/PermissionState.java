/*
 * Package-private three-valued state: undefined, allowed, or not allowed.
 */
package org.telbelor.greenpower;

enum PermissionState { 
	UNDEFINED, ALLOW, DONT_ALLOW
}
