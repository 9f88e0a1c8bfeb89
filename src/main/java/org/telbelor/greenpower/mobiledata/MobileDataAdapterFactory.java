/*
 * Chooses which MobileDataController implementation the app uses, from a stored setting and the
 * platform version.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.Context;
import android.os.Build;

import org.telbelor.greenpower.ConfigScope;
import org.telbelor.greenpower.AppSettings;

public final class MobileDataAdapterFactory {

	public final static MobileDataController getAdapter(Context ctx) {		
		ConfigScope configScope = new AppSettings(ctx).getMobileDataToggleMethod();
		// The APN setting wins; otherwise Gingerbread and later use reflection, and older releases
		// use ITelephony.
		return ConfigScope.APN.equals(configScope) ? ApnMobileDataAdapter.getInstance(ctx) :
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? ReflectiveMobileDataAdapter.getInstance(ctx) : TelephonyMobileDataAdapter.getInstance(ctx);
		}
}
