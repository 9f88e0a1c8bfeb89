package org.telbelor.greenpower;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * AppSettings
 * 
 */
public final class AppSettings {

    private String logTag;

    private static boolean checked = false;

    private SharedPreferences prefs;
    private AppVariant featureManager;

    public AppSettings(final Context parentContext) {
        logTag = getClass().getSimpleName();
        // Every getter reads the current stored value, so changes take effect without recreating
        // this object.
        prefs = PreferenceManager.getDefaultSharedPreferences(parentContext);
        featureManager = AppVariant.getInstance(parentContext);
    }

    public final boolean isCheckTraffic() {
        return prefs.getBoolean("KEY_CHECK_TRAFFIC", true);
    }

    public final boolean isBootStartup() {
        return prefs.getBoolean("KEY_BOOT_STARTUP", true);
    }

    // Wifi management
    public final boolean isManageWifiSleepPolicy() {
        return prefs.getBoolean("KEY_MANAGE_WIFI_SLEEP_POLICY", true);
    }

    public final boolean isDetectUnlockScreen() {
        return prefs.getBoolean("KEY_DETECT_UNLOCK_SCREEN", false);
    }

    public final boolean isNightAirplane() {
        return prefs.getBoolean("KEY_NIGHT_AIRPLANE", false);
    }

    public final void disableBootStartup() {
        // commit() writes to storage synchronously before returning.
        prefs.edit().putBoolean("KEY_BOOT_STARTUP", false).commit();
    }

    public final long getTrafficThreshold() {
        // Stored as a string. A non-numeric value throws NumberFormatException here.
        return new Long(prefs.getString("KEY_TRAFFIC_THRESHOLD", "1000"));
    }

    /*
     * Returns the time in millisecond (from epoch) of next night or end of night (if night), whichever is closest
     */
    public final long getNextNightMillis() {
        Integer hour;
        Integer minute;
        final long result;

        // Expects "H:mm". A value without a colon throws ArrayIndexOutOfBoundsException.
        final String startTime = prefs.getString("KEY_NIGHT_START_TIME", "22:00");
        hour = Integer.valueOf(startTime.split(":")[0]);
        minute = Integer.valueOf(startTime.split(":")[1]);

        final Calendar nightStart = new GregorianCalendar();
        nightStart.set(Calendar.HOUR_OF_DAY, hour);
        nightStart.set(Calendar.MINUTE, minute);
        nightStart.set(Calendar.SECOND, 0);
        nightStart.set(Calendar.MILLISECOND, 0);
        // A time equal to now to the millisecond stays today, because before() is false.
        if (nightStart.before(new GregorianCalendar())) {
            nightStart.add(Calendar.DAY_OF_YEAR, 1); // next day
        }
        result = nightStart.getTimeInMillis();

        final String endTime = prefs.getString("KEY_NIGHT_END_TIME", "08:00");
        hour = Integer.valueOf(endTime.split(":")[0]);
        minute = Integer.valueOf(endTime.split(":")[1]);

        final Calendar nightEnd = new GregorianCalendar();
        nightEnd.set(Calendar.HOUR_OF_DAY, hour);
        nightEnd.set(Calendar.MINUTE, minute);
        nightEnd.set(Calendar.SECOND, 0);
        nightEnd.set(Calendar.MILLISECOND, 0);
        if (nightEnd.before(new GregorianCalendar())) {
            nightEnd.add(Calendar.DAY_OF_YEAR, 1); // next day
        }

        // At 23:30 the start gives tomorrow 22:00 and the end gives tomorrow 08:00, so the result
        // is 08:00. At 10:00 the result is today 22:00.
        return Math.min(result, nightEnd.getTimeInMillis());

    }

    /**
     * Returns how long the radios stay off, depending on day or night.
     * 
     * @return the off duration in millisecond
     */
    public final long getWirelessOffDurationMilli() {
        // isDay() is true outside the configured night hours, so this branch uses the
        // day duration.
        if (isDay()) {
            return getWirelessOffDurationDayMilli();
        } else if (isNightAllOff()) {
            // During the night with all-off set, the radios stay off for 24 h, which is 86,400,000
            // ms.
            return 86400L * 1000L;
        } else {
            return getWirelessOffDurationNightMilli();
        }
    }

    /*
     * Utility methods to return the setting depending whether it is active day or night
     */
    public final long getWirelessOnDurationMilli() {
        return isDay() ? getWirelessOnDurationDayMilli() : getWirelessOnDurationNightMilli();
    }

    public final boolean isWirelessOnIfPowerOn() {
        // Outside night hours, the day setting applies. During the night with all-off set, the
        // result is always false.
        return isDay() ? isWirelessOnIfPowerOnDay() : isNightAllOff() ? false : isWirelessOnIfPowerOnNight();
    }

    public final boolean isForceSync() {
        return prefs.getBoolean("KEY_FORCE_SYNC", false);
    }

    public final boolean isKeepDataOnCall() {
        return prefs.getBoolean("KEY_KEEP_DATA_ON_CALL", false);
    }

    /**
     * On Wifi networks check connection with timeout
     **/
    public final boolean isWifiConnectionCheckTimeout() {
        return prefs.getBoolean("KEY_WIFI_CONNECTION_CHECK_TIMEOUT", false);
    }

    /**
     * On Wifi networks check connection signal strength
     **/
    public final boolean isWifiConnectionCheckSignal() {
        return prefs.getBoolean("KEY_WIFI_CONNECTION_CHECK_SIGNAL", false);
    }

    /**
     * Signal strength threshold for the Wifi connection check.
     **/
    public final long getWifiSignalThreshold() {
        return new Long(prefs.getString("KEY_WIFI_SIGNAL_THRESHOLD", "20"));
    }

    /**
     * First two characters of the language preference, ex: 2 chars country code
     */
    public final String getLanguage() {
        // The stored value must have at least two characters, or substring throws.
        return prefs.getString("KEY_LANGUAGE", "xx").substring(0, 2);
    }

    /**
     * Gets the region part of the language preference (characters 4 to 6), defaults to the whole value if no "-" present
     */
    public final String getLanguageRegion() {
        final String lg = prefs.getString("KEY_LANGUAGE", "xx");
        // A value containing "-" must be at least six characters long, or substring throws.
        return lg.contains("-") ? lg.substring(4, 6) : lg;
    }

    public final boolean isLanguageUnset() {
        return "xx".equalsIgnoreCase(getLanguage());
    }

    // Bluetooth

    public final boolean isManageBluetooth() {
        return prefs.getBoolean("KEY_MANAGE_BLUETOOTH", false);
    }

    public final long getBtCheckPeriodMilli() {
        // The preference is in seconds. For example, "300" gives 300,000 ms.
        return new Long(prefs.getString("KEY_BT_CHECK_PERIOD", "300")) * 1000L;
    }

    public final ScreenTogglePolicy getBtScreenTogglePolicy() {
        // No upper-casing or catch here. A stored name that is not a constant throws
        // IllegalArgumentException.
        return ScreenTogglePolicy.valueOf(prefs.getString("KEY_BT_SCREEN_TOGGLE_POLICY", ScreenTogglePolicy.NONE.toString()));
    }

    public final BluetoothDevicesTogglePolicy getBtDevicesTogglePolicy() {
        return BluetoothDevicesTogglePolicy.valueOf(prefs.getString("KEY_BT_DEVICES_TOGGLE_POLICY", BluetoothDevicesTogglePolicy.CONNECTED.toString()));
    }

    /** Enable the BT radio when the charger is on. */
    public final boolean isBtOnIfPowerOn() {
        return prefs.getBoolean("KEY_BT_ON_IF_POWER_ON", true);
    }

    /** Enable the BT radio during a call. */
    public final boolean isBtOnIfCall() {
        return prefs.getBoolean("KEY_BT_ON_IF_CALL", false);
    }

    /**
     * Listen for periodic Wifi hotspot notifications.
     * 
     * @return true if the hotspot notification is enabled.
     */
    public final boolean isWifiHotspotCheck() {
        final boolean ishotspot = prefs.getBoolean("KEY_WIFI_HOTSPOT_CHECK", true);
        Log.v(logTag, "isWifiHotspotCheck:" + ishotspot);
        return ishotspot;
    }

    /**
     * Last known version code application at previous launch. The first time installed this will be the zero value.
     */
    public final int getStoredVersionCode() {
        return prefs.getInt("KEY_STORED_VERSION_CODE", 0);
    }

    public final void setStoredVersionCode(final int versionCode) {
        Log.v(logTag, "setStoredVersionCode(" + versionCode + ")");
        prefs.edit().putInt("KEY_STORED_VERSION_CODE", versionCode).commit();
    }

    public final void setMobileDataToggleMethod(final ConfigScope method) {
        Log.v(logTag, "setMobileDataToggleMethod(" + method + ")");
        prefs.edit().putString("KEY_MOBILE_DATA_TOGGLE_METHOD", method.toString()).commit();
    }

    public final void setManageWifi(final boolean manage) {
        prefs.edit().putBoolean("KEY_MANAGE_WIFI", manage).commit();
    }

    public final boolean isBtInstantOffWhenPowerOff() {
        return prefs.getBoolean("KEY_BT_INSTANT_OFF_WHEN_POWER_OFF", false);
    }

    public final ConfigScope getMobileDataToggleMethod() {
        ConfigScope method = ConfigScope.INTERNAL;
        try {
            // Upper-cased first, so the stored value matches in any letter case.
            method = ConfigScope.valueOf(prefs.getString("KEY_MOBILE_DATA_TOGGLE_METHOD", ConfigScope.INTERNAL.toString())
                    .toUpperCase());
        } catch (final Exception e) { // an unknown value falls back to the default
            e.printStackTrace();
        }

        return method != null ? method : ConfigScope.INTERNAL;
    }

    public final long getScreenOffWirelessDelayMilli() {
        // The preference is in seconds. For example, "5" gives 5,000 ms.
        return new Long(prefs.getString("KEY_SCREEN_OFF_WIRELESS_DELAY", "5")) * 1000L;
    }

    public final void setManageApn(final boolean apnEnabled) {
        Log.v(logTag, "setManageAPN(" + apnEnabled + ")");
        prefs.edit().putBoolean("KEY_MANAGE_APN", apnEnabled).commit();
    }

    public final boolean isNightAllOff() {
        return prefs.getBoolean("KEY_NIGHT_ALL_OFF", false);
    }

    public final long getWirelessOffDurationDayMilli() {
        // The preference is in minutes. For example, "15" gives 15 × 60 × 1000 = 900,000 ms.
        return new Long(prefs.getString("KEY_WIRELESS_OFF_DURATION", "15")) * 60 * 1000;
    }

    public final long getWirelessOffDurationNightMilli() {
        return new Long(prefs.getString("KEY_WIRELESS_OFF_DURATION_NIGHT", "15")) * 60 * 1000;
    }

    public final long getWirelessOnDurationDayMilli() {
        // The preference is in minutes. For example, "1" gives 60,000 ms.
        return new Long(prefs.getString("KEY_WIRELESS_ON_DURATION", "1")) * 60 * 1000;
    }

    public final long getWirelessOnDurationNightMilli() {
        return new Long(prefs.getString("KEY_WIRELESS_ON_DURATION_NIGHT", "1")) * 60 * 1000;
    }

    public final long getTrafficDurationMilli() {
        // The preference is in seconds. For example, "10" gives 10,000 ms.
        return new Long(prefs.getString("KEY_TRAFFIC_DURATION", "10")) * 1000;
    }

    public final long getWifiConnectionTimeoutMilli() {
        return new Long(prefs.getString("KEY_WIFI_CONNECTION_TIMEOUT", "30")) * 1000;
    }

    public final boolean isManageWifi() {
        return prefs.getBoolean("KEY_MANAGE_WIFI", true);
    }

    public final boolean isWifiAllowAirplane() {
        return prefs.getBoolean("KEY_WIFI_ALLOW_AIRPLANE", false);
    }

    public final ManagePolicy getWifiManualPolicy() {
        ManagePolicy policy = ManagePolicy.KEEP_MANAGE;
        try {
            policy = ManagePolicy.valueOf(prefs.getString("KEY_WIFI_MANUAL_POLICY", ManagePolicy.KEEP_MANAGE.toString()).toUpperCase());
        } catch (final Exception e) { // an unknown value falls back to the default
            Log.w(logTag, "getWifiManualPolicy:  " + e.getMessage());
        }
        return policy != null ? policy : ManagePolicy.KEEP_MANAGE;
    }

    public final ManagePolicy getMobileDataManualPolicy() {
        ManagePolicy policy = ManagePolicy.KEEP_MANAGE;
        try {
            policy = ManagePolicy.valueOf(prefs.getString("KEY_MOBILE_DATA_MANUAL_POLICY", ManagePolicy.KEEP_MANAGE.toString())
                    .toUpperCase());
        } catch (final Exception e) { // an unknown value falls back to the default
            Log.w(logTag, "getMobileDataManualPolicy:  " + e.getMessage());
        }
        return policy != null ? policy : ManagePolicy.KEEP_MANAGE;
    }

    public final boolean isManageApn() {
        return prefs.getBoolean("KEY_MANAGE_APN", true);
    }

    public final ScreenTogglePolicy getScreenTogglePolicyDay() {
        // Unlike the manual policies, an unknown stored name throws IllegalArgumentException.
        return ScreenTogglePolicy.valueOf(prefs.getString("KEY_SCREEN_TOGGLE_POLICY_DAY", ScreenTogglePolicy.ON.toString()));
    }

    public final ScreenTogglePolicy getScreenTogglePolicyNight() {
        return ScreenTogglePolicy.valueOf(prefs.getString("KEY_SCREEN_TOGGLE_POLICY_NIGHT", ScreenTogglePolicy.ON.toString()));
    }

    public final ScreenTogglePolicy getScreenTogglePolicyDayNight() {
        // During the night with all-off set, the screen never toggles the radios.
        return isDay() ? getScreenTogglePolicyDay() : isNightAllOff() ? ScreenTogglePolicy.NONE : getScreenTogglePolicyNight();
    }

    public final boolean isWirelessOnIfPowerOnDay() {
        return prefs.getBoolean("KEY_WIRELESS_ON_IF_POWER_ON", true);
    }

    public final boolean isWirelessOnIfPowerOnNight() {
        return prefs.getBoolean("KEY_WIRELESS_ON_IF_POWER_ON_NIGHT", true);
    }

    public final String getNightStartTime() {
        return prefs.getString("KEY_NIGHT_START_TIME", "22:00");
    }

    @Override
    public final String toString() {
        // Calls many getters, so a malformed stored number or policy throws from here too.
        String returnString = "Settings: ";
        returnString += "\n- getScreenOffWirelessDelayMilli = " + getScreenOffWirelessDelayMilli();
        returnString += "\n- getWirelessOnDurationMilli = " + getWirelessOnDurationMilli();
        returnString += "\n- getWirelessOffDurationMilli = " + getWirelessOffDurationMilli();
        returnString += "\n- isManageWifi = " + isManageWifi();
        returnString += "\n- isManageAPN = " + isManageApn();
        returnString += "\n- isWirelessOnIfPowerOn = " + isWirelessOnIfPowerOn();
        returnString += "\n- screenTogglePolicyDayNight = " + getScreenTogglePolicyDayNight();
        returnString += "\n- isBootStartup = " + isBootStartup();
        returnString += "\n- isDisplayNotification = " + isDisplayNotification();

        return returnString;
    }

    public final String getNightEndTime() {
        return prefs.getString("KEY_NIGHT_END_TIME", "08:00");
    }

    public final boolean isEnableNight() {
        return prefs.getBoolean("KEY_ENABLE_NIGHT", false);
    }

    /**
     * Checks the current time against the night hours, if the night feature is available and enabled.
     * 
     * @return false during the configured night, true otherwise (also when night mode is unavailable or disabled).
     */
    public final boolean isDay() {
        if (featureManager.hasFeature(AppFeature.NIGHT_MODE) && isEnableNight()) {
            final String starttime = getNightStartTime();
            final String starth, startm;
            starth = starttime.split(":")[0];
            startm = starttime.split(":")[1];
            // For example, "22:00" gives 22 × 60 × 60 × 1000 = 79,200,000 ms since midnight.
            final Long startNightMillis = (Long.valueOf(starth) * 60 + Long.valueOf(startm)) * 60L * 1000L;
            final String endtime = getNightEndTime();
            final String endh, endm;
            endh = endtime.split(":")[0];
            endm = endtime.split(":")[1];
            final Long endNightMillis = (Long.valueOf(endh) * 60 + Long.valueOf(endm)) * 60L * 1000L;

            final Calendar calendar = new GregorianCalendar();
            // The largest value in a day is 86,399,999 ms, which fits in an int.
            final int now = (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) * 60 * 1000 + (calendar.get(Calendar.SECOND))
                    * 1000 + calendar.get(Calendar.MILLISECOND);
            // Night is from start hour to end hour (or next day odd case)
            if (endNightMillis < startNightMillis) {
                // When the night wraps past midnight, for example 22:00 to 08:00, both bounds
                // count as night.
                if (now <= endNightMillis || now >= startNightMillis) {
                    return false;
                }
            } else if (now > startNightMillis && now < endNightMillis) {
                return false;
            }
            return true;

        }
        return true; // night mode unavailable or disabled
    }

    /**
     * By default show notifications counters.
     * 
     * @return true if we must show notification in the status bar
     */
    public final boolean isDisplayNotification() {
        return prefs.getBoolean("KEY_DISPLAY_NOTIFICATION", true);
    }

    /**
     * Subscription notification=WIFI
     * 
     * @return true if we must show notification of wifi management (on/off)
     */
    public final boolean isNotifWifiMgmt() {
        return prefs.getBoolean("KEY_NOTIF_WIFI_MGMT", true);
    }

    /**
     * Subscription notification=APN
     * 
     * @return true if we must show notification of APN management (on/off)
     */
    public final boolean isNotifApnMgmt() {
        return prefs.getBoolean("KEY_NOTIF_APN_MGMT", true);
    }
}
