/*
 * Singleton that applies the language stored in AppSettings to the process default locale and to
 * the resource configuration of the context it was first created with. Later getInstance calls
 * reuse that first context. applyLocale returns true only when it actually switched the locale;
 * after switching, it refreshes the DialogContentProvider instance.
 */
package org.telbelor.greenpower;

import android.content.Context;
import android.content.res.Configuration;

import org.telbelor.greenpower.dialogs.DialogContentProvider;

import java.util.Locale;

public final class LocaleManager {
	private AppSettings localeSettings;
	private Context context;
	private DialogContentProvider localeNotifier;
	private String tag = this.getClass().getSimpleName();
	private static LocaleManager instance = null;
	/**
	 * Captured when the class is initialized, before applyLocale can call Locale.setDefault, so it
	 * keeps the startup locale.
	 */
	private static final Locale defaultLocale = Locale.getDefault();

	private LocaleManager(Context context){
		this.context = context;
		localeSettings = new AppSettings(this.context);
		localeNotifier = DialogContentProvider.getInstance(this.context);
	}

	public static LocaleManager getInstance(Context context){
		if (instance == null) {
			instance = new LocaleManager(context);
		}
		return instance; 
	}

	
	
	protected final boolean applyLocale() {
		Locale newLocale = (localeSettings.getLanguageRegion() == null) ? 
				new Locale(localeSettings.getLanguage()) : new Locale(localeSettings.getLanguage(), localeSettings.getLanguageRegion()); 	
		
		// An unset language overrides the stored values and restores the startup locale.
		if (localeSettings.isLanguageUnset()) {
			newLocale = defaultLocale;
		}		
		
		boolean result = false;
		// Skipping an equal locale avoids a needless configuration update and refresh.
		if (!Locale.getDefault().equals(newLocale)) {
			Locale.setDefault(newLocale);
			Configuration newConfig = context.getResources().getConfiguration();
			newConfig.locale = newLocale;				
			context.getResources().updateConfiguration(newConfig, context.getResources().getDisplayMetrics());
			if (localeNotifier != null)
				localeNotifier.refresh();
			result = true;
		}
		
		return result;
	}
	
}
