package org.telbelor.greenpower.mobiledata;

/**
 * Common contract for the APN, reflective and ITelephony adapters. Instances come from
 * MobileDataAdapterFactory and are process-wide singletons.
 */
public interface MobileDataController {

	/**
	 * Test if connection state is connecting.
	 * @return true if mobile data is in the process of connecting
	 */
	boolean isConnecting();

	/**
	 * Test if connection state is disconnected.
	 * @return true if mobile data is either disconnected or disconnecting.
	 */
	boolean isDisconnected();

	/**
	 * @return true if connected or connecting, false otherwise
	 */
	boolean isEnabledOrEnabling();

	/**
	 * Actively drive the automatic network to its desired state - Enabled.
	 */
	void enableMobileData();

	/**
	 * Actively drive the automatic network to its desired state - Disabled.
	 */
	void disableMobileData();

	/**
	 * @return true if MobileDataAdapter is initialized
	 */
	boolean isManageable();

	/**
	 * true after mobile data has been marked as suppressed.
	 * @return true if manual override is in effect
	 */
	boolean isSuppressed();

	/**
	 * Clear the suppressed flag.
	 */
	void clearSuppressed();

	/**
	 * Remove any temporary configuration artifacts
	 */
	void cleanupApn();
}
