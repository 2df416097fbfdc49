/*
 * Preference that edits a time of day through the platform time picker instead of the usual
 * preference dialog. The value is stored as an int under the preference key in the app's property
 * provider. It is turned into an hour and minute string by MainUtils for the picker, and the
 * picked hour and minute are turned back into an int and written to the same key.
 */
package com.selnovel.nightradiobuzzer.preferences;

import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.TimePicker;

import com.selnovel.nightradiobuzzer.utils.MainUtils;
import com.selnovel.nightradiobuzzer.utils.MobileSettingsProvider;
import com.selnovel.nightradiobuzzer.utils.PropertyProvider;

public class TimePreference extends DialogPreference {

    private TimePickerDialog mTimePicker = null;
    /**
     * Read once at construction from the phone's time format, so a later change to that setting is
     * only seen by a new instance.
     */
    private boolean is24hour = true;

    private PropertyProvider mPropertyProvider = null;

    public TimePreference(Context context, AttributeSet attrs) {
	super(context, attrs);
	init();
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	init();
    }

    private void init() {
	mPropertyProvider = PropertyProvider.getProvider(getContext());
	is24hour = MobileSettingsProvider.getTimeFormat(getContext()) == MobileSettingsProvider.TIME_FORMAT_24H;
    }

    @Override
    protected void onClick() {
	// The parent is not called, so the stock dialog never opens; a missing value reads as 0, and
	// the converted string must hold hour and minute separated by a colon for the two parses
	// below.
	int time = mPropertyProvider.getInt(getKey(), 0);

	String[] stime = MainUtils.convertNumberToTime(time).split(":");
	int hour = Integer.parseInt(stime[0]);
	int minute = Integer.parseInt(stime[1]);

	mTimePicker = new TimePickerDialog(getContext(), new OnTimeSetListener() {
	    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		handleSetTime(hourOfDay, minute);
	    }
	}, hour, minute, is24hour);

	mTimePicker.show();
    }

    private void handleSetTime(int hour, int minutes) {
	// Numbers are not padded, so 7 hours and 5 minutes give "7:5" before conversion.
	String time = String.format("%s:%s", hour, minutes);
	int iTime = MainUtils.convertTimeToNumber(time);
	mPropertyProvider.setProperty(getKey(), iTime);
    }
}
