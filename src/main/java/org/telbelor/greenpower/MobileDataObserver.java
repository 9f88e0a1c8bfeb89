/*
 * Watches a content URI on behalf of GreenPowerService and, on each change, sends the service an
 * intent with action ACTION_MOBILE_DATA_SETTING_CHANGED.
 */
package org.telbelor.greenpower;

import android.content.Intent;
import android.database.ContentObserver;

/**
 * Observes changes to the mobile data setting.
 * 
 */
final class MobileDataObserver extends ContentObserver {
	
	private GreenPowerService service;

	MobileDataObserver(GreenPowerService service) {
		// With a null Handler, onChange is called directly instead of being posted to a looper
		// thread.
		super(null);
		this.service = service;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Intent serviceIntent = new Intent(this.service, GreenPowerService.class)
				.setAction("ACTION_MOBILE_DATA_SETTING_CHANGED");
		this.service.startService(serviceIntent);
	}
}
