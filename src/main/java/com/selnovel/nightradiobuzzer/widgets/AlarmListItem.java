/*
 * Shows one alarm as a list row: a time text, a readable day list, a label and an enabled
 * checkbox, inflated from listitem_alarm into this LinearLayout. setAlarm feeds an Alarm's fields
 * through the individual setters. Clicks on the checkbox go to an optional
 * OnAlarmCheckBoxClickListener together with that alarm's ID. The time is kept as a count of
 * seconds within one day and is turned into 12- or 24-hour text. The format comes from the device
 * setting, or from overrideTimeFormat, which stores its choice in mOverrideTimeZone so that it
 * wins over every later format choice.
 */
package com.selnovel.nightradiobuzzer.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnovel.nightradiobuzzer.N;
import com.selnovel.nightradiobuzzer.datamodel.Alarm;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.utils.MainUtils;
import com.selnovel.nightradiobuzzer.utils.MobileSettingsProvider;
import com.selnovel.nightradiobuzzer.utils.StringUtils;

public class AlarmListItem extends LinearLayout {

    /**
     * Seconds in twelve hours. The 12-hour formatter splits the day at this value and uses one
     * twelfth of it, 3600, as the length of the noon and midnight hour.
     */
    private static final int HALF_DAY = 43200;

    private Context mContext = null;
    private TextView mTextViewTime = null;
    private TextView mTextViewDays = null;
    private TextView mTextViewLabel = null;
    private CheckBox mCheckBoxEnabled = null;
    private int mTime = 0;
    private int mDays = 0;
    private int mOverrideTimeZone = 0;
    private boolean mFavorite;
    private OnAlarmCheckBoxClickListener mCheckBoxClickListener = null;
    /**
     * Alarm last passed to setAlarm. The checkbox listener reads its ID, so setAlarm must have run
     * before the checkbox can be clicked while a listener is set.
     */
    private Alarm mAlarm = null;

    public AlarmListItem(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public AlarmListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public void setCheckBoxClickListener(OnAlarmCheckBoxClickListener listener) {
        mCheckBoxClickListener = listener;
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated without a parent and then added as the only child, so the layout's
        // root becomes a nested view inside this LinearLayout.
        View item = inflater.inflate(R.layout.listitem_alarm, null);

        addView(item);

        mTextViewTime = (TextView) item.findViewById(R.id.tvTime);
        mTextViewDays = (TextView) item.findViewById(R.id.tvDays);
        mTextViewLabel = (TextView) item.findViewById(R.id.tvLabel);
        mCheckBoxEnabled = (CheckBox) item.findViewById(R.id.chkEnabled);


        mCheckBoxEnabled.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox ch = (CheckBox) v;
                if (mCheckBoxClickListener != null) {
                    // isChecked already reflects the new state here, because a CheckBox toggles
                    // itself before its click listener runs.
                    mCheckBoxClickListener.onAlarmCheckBoxClick(mAlarm.ID, ch.isChecked());
                }
            }
        });
    }

    public void setAlarm(Alarm alarm) {
        // A null alarm is rejected before any field is touched, so the row keeps its previous
        // content.
        if (alarm == null) {
            throw new IllegalArgumentException(N.Errors.NULL_INPUT_ARGUMENT);
        }
        mAlarm = alarm;
        setLabel(alarm.Label);
        setIsAlarmEnabled(alarm.IsEnabled);
        setTime(alarm.Time);
        setDays(alarm.Days);
    }

    public void setTime(int time) {
        // Valid times are 0 to 86399, one day of seconds. Anything else throws and leaves mTime
        // and the text unchanged.
        if (time < 0 || time >= 86400) {
            throw new IllegalArgumentException(N.Errors.INVALID_INPUT_ARGUMENT);
        }
        mTime = time;
        mTextViewTime.setText(getRightTimeFormat(mTime));
    }

    public CharSequence getTime() {
        return mTextViewTime.getText();
    }

    public void setLabel(String labelText) {
        mTextViewLabel.setText(labelText);
    }

    public CharSequence getLabel() {
        return mTextViewLabel.getText();
    }

    public void setDays(int days) {
        // The packed day number is kept so getDays can rebuild the array later.
        // MainUtils.convertNumberToDays unpacks it and StringUtils.getDayString renders the
        // result.
        mDays = days;
        setDays(MainUtils.convertNumberToDays(mDays));
    }

    private void setDays(short[] days) {
        String daysReadable = getDayString(days);
        mTextViewDays.setText(daysReadable);
    }

    public void setIsAlarmEnabled(boolean isEnabled) {
        mCheckBoxEnabled.setChecked(isEnabled);
    }

    public boolean getIsAlarmEnabled() {
        return mCheckBoxEnabled.isChecked();
    }

    public short[] getDays() {
        return MainUtils.convertNumberToDays(mDays);
    }

    public CharSequence getDaysReadable() {
        return mTextViewDays.getText();
    }

    private String getDayString(short[] days) {
        return StringUtils.getDayString(days, mContext);
    }

    public void overrideTimeFormat(int hoursNumber) {
        // Only the two MobileSettingsProvider format constants are accepted. The value is stored
        // first so getRightTimeFormat picks it up, and then the time text is redrawn at once.
        switch (hoursNumber) {
            case MobileSettingsProvider.TIME_FORMAT_12H:
                mOverrideTimeZone = hoursNumber;
                set12HourFormat();
                break;
            case MobileSettingsProvider.TIME_FORMAT_24H:
                mOverrideTimeZone = hoursNumber;
                set24HourFormat();
                break;
            default:
                throw new IllegalArgumentException(N.Errors.INVALID_INPUT_ARGUMENT);
        }
    }

    private void set12HourFormat() {
        mTextViewTime.setText(getRightTimeFormat(mTime, 12));
    }

    private void set24HourFormat() {
        mTextViewTime.setText(getRightTimeFormat(mTime, 24));
    }

    private String getRightTimeFormat(int time) {
        int timeFormat = MobileSettingsProvider.getTimeFormat(mContext);
        return getRightTimeFormat(time, timeFormat);
    }

    private String getRightTimeFormat(int time, int timeFormat) {
        String countedTime = null;
        // A nonzero override replaces the requested format, so after overrideTimeFormat the device
        // setting read in getRightTimeFormat(int) no longer matters.
        timeFormat = (mOverrideTimeZone != 0) ? mOverrideTimeZone : timeFormat;

        if (timeFormat == 12) {
            boolean partOfDay = false; //false = AM, true = PM
            // Example: 45000 is at least 43200, so it is PM, and being below 46800 it stays 45000,
            // keeping the noon hour. 50400 is PM and is shifted down to 7200. A value below 3600,
            // such as 1800, gets 43200 added and becomes 45000, formatted with AM.
            if (time >= HALF_DAY) {
                partOfDay = true;
                if (time >= HALF_DAY + HALF_DAY / 12) {
                    time -= HALF_DAY;
                }
            } else if (time < HALF_DAY / 12) {
                time += HALF_DAY;
            }
            // The AM or PM constant is appended after a space to whatever
            // MainUtils.convertNumberToTime produces for the adjusted value.
            countedTime = MainUtils.convertNumberToTime(time) + String.format(" %s", (partOfDay) ? N.Constants.PM : N.Constants.AM);
        } else {
            countedTime = MainUtils.convertNumberToTime(time);
        }
        return countedTime;
    }

    public void setFavorite(boolean isFavorite) {
        mFavorite = isFavorite;
    }

    public interface OnAlarmCheckBoxClickListener {
        public void onAlarmCheckBoxClick(long alarmID, boolean isChecked);
    }
}
