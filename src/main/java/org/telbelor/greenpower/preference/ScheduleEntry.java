package org.telbelor.greenpower.preference;

import android.text.TextUtils;

/**
 * one single schedule entry
 * 
 */
public final class ScheduleEntry {

    public String action;

    public int hour;

    public int minute;

    /** short name of one schedule entry */
    public String name;

    /** time for one schedule entry */
    public String time;

    /** longer note of one schedule entry */
    public String note;

    public long timestamp;

    /**
     * pipe-separated representation of the entry
     */
    @Override
    public String toString() {
        return TextUtils.join("|", new Object[] { Integer.valueOf(hour), Integer.valueOf(minute), name, time, action,
                Long.valueOf(timestamp) });
    }
}
