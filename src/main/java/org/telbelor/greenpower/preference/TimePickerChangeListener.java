package org.telbelor.greenpower.preference;

import android.widget.TimePicker;

/**
 * listens to changes in the time
 * 
 */
final class TimePickerChangeListener implements TimePicker.OnTimeChangedListener {

    /**
     * preference
     */
    private TimePickerPreference pref;

    /**
     * create time picker change listener
     * 
     * @param timePickerPref
     *            time picker preference
     */
    TimePickerChangeListener(TimePickerPreference timePickerPref) {
        this.pref = timePickerPref;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        pref.hour = hourOfDay;
        pref.minute = minute;
    }

}
