package org.telbelor.greenpower.preference;

import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import org.telbelor.greenpower.GreenPowerService;

/**
 * used for selecting the time of start
 * 
 */
public class TimePickerPreference extends DialogPreference {

    /**
     * time picker
     */
    private TimePicker picker;

    /**
     * hour
     */
    int hour;

    /**
     * minute
     */
    int minute;

    /** default time for the picker */
    private String defaultTime;

    /**
     * Log tag of this class
     */
    private String logTag;

    /**
     * creates a TimePickerPreference using the source attribute set
     * 
     * @param context
     *            parent context
     * @param attrs
     *            attribute set
     */
    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        logTag = getClass().getSimpleName();
        hour = 0;
        minute = 0;
        setPersistent(true);
    }

    /**
     * disable text views, recursing into nested view groups
     * @param viewGroup
     */
    private void disableTextViews(ViewGroup viewGroup){
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof TextView) {
                child.setEnabled(false);
            } else if (child instanceof ViewGroup) {
                disableTextViews((ViewGroup) child);
            }
        }
    }
    
    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);
        picker.setOnTimeChangedListener(new TimePickerChangeListener(this));
        disableTextViews(picker);
        
        String sh, sm;
        int h = -1, m = -1;

        sh = getPersistedString(defaultTime);
        if (sh != null && sh.matches("[0-2]*[0-9]:[0-5]*[0-9]"))
            h = Integer.valueOf(sh.split(":")[0]);

        sm = getPersistedString(defaultTime);
        if (sm != null && sm.matches("[0-2]*[0-9]:[0-5]*[0-9]"))
            m = Integer.valueOf(sm.split(":")[1]);

        if (h >= 0 && m >= 0) {
            picker.setCurrentHour(h);
            picker.setCurrentMinute(m);
        }
        // The picker shows the current time when none is stored, and OK stores what it shows.
        hour = picker.getCurrentHour();
        minute = picker.getCurrentMinute();

        return (picker);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult && isPersistent()) {
            Context ctx = getContext();
            Intent i = new Intent(ctx,
                    GreenPowerService.class).setAction(this.getKey());
            ctx.startService(i);

            String s = String.format("%02d:%02d", hour, minute);

            Log.v(logTag, "closing dialog. timeStr= " + s);

            persistString(s);
        }
    }

    /**
     * set preference
     * 
     * @param value
     *            preference value
     */
    @Override
    public void setDefaultValue(Object value) {
        super.setDefaultValue(value);

        if (value instanceof String) {
            String s = (String) value;

            if (s.matches("[0-2]*[0-9]:[0-5]*[0-9]"))
                defaultTime = s;
        }

    }
}
