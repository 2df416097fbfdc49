/*
 * A clock widget inflated from widget_datetime that shows hours, minutes, seconds, an AM/PM
 * marker, a date line with the weekday name, and Wi-Fi and battery icons. A private Handler-based
 * Timer calls refreshTime once a second between startTimer and stopTimer. Each refresh rewrites
 * the time fields from the current Calendar, but rebuilds the date line only when the day of week
 * changes or a refresh is forced. The 24-hour flag is read from MobileSettingsProvider at
 * construction and again in startTimer. Colours and text shadows come from a LightStyle style for
 * day or night mode, with optional user colours that also tint the two icons.
 */
package com.selnovel.nightradiobuzzer.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnovel.nightradiobuzzer.N;
import com.selnovel.nightradiobuzzer.free.R;
import com.selnovel.nightradiobuzzer.utils.MobileSettingsProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeView extends LinearLayout {

    public static final int CONTROL_WIFI = 1;
    public static final int CONTROL_BATTERY = 2;
    private static final String DAY_PATTERN = "EEEE";

    /**
     * Start values before the first refresh; getHours and getMinutes return these until
     * refreshTime runs.
     */
    private int mMinutes = 59;
    private int mHours = 23;
    private int mSeconds = 0;
    /**
     * Day of week whose date text is on screen. -1 means none, which makes setDate rebuild the
     * text on its next call.
     */
    private int mDayOfWeek = -1;
    private boolean m24HoursFormat = true;
    private TextView mHoursTextView = null;
    private TextView mMinutesTextView = null;
    private TextView mAMPMTextView = null;
    private TextView mDay = null;
    private TextView mTimeSeconds = null;
    private Context mContext = null;
    private Timer mTimer = null;
    private SimpleDateFormat mDateFormat = null;
    private SimpleDateFormat mDayFormat = null;
    /**
     * The five text views that day and night styling recolour together.
     */
    private TextView[] mDayModeView = null;
    private Drawable mBatteryDrawable, mWifiDrawable;
    private ImageView mWifi = null;
    private ImageView mBattery = null;
    private int mDayTextColorUser = 0;
    private int mNightTextColorUser = 0;

    public DateTimeView(Context context) {
        super(context);
        init(context);
    }

    public DateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        m24HoursFormat = MobileSettingsProvider.getTimeFormat(mContext) == MobileSettingsProvider.TIME_FORMAT_24H;
        mTimer = new Timer();
        mDayFormat = new SimpleDateFormat(DAY_PATTERN);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.widget_datetime, null);
        mHoursTextView = (TextView) content.findViewById(R.id.tvHours);
        mMinutesTextView = (TextView) content.findViewById(R.id.tvMinutes);
        mAMPMTextView = (TextView) content.findViewById(R.id.tvAMPM);
        mWifi = (ImageView) content.findViewById(R.id.ivWifi);

        mWifiDrawable = mWifi.getDrawable();
        // The drawables are wrapped and set back on their views, so DrawableCompat.setTint in
        // setLightMode acts on the drawables the icons actually show.
        mWifiDrawable = DrawableCompat.wrap(mWifiDrawable);
        mWifi.setImageDrawable(mWifiDrawable);

        mBattery = (ImageView) content.findViewById(R.id.ivBattery);
        mBatteryDrawable = mBattery.getDrawable();
        mBatteryDrawable = DrawableCompat.wrap(mBatteryDrawable);
        mBattery.setImageDrawable(mBatteryDrawable);

        mDay = (TextView) content.findViewById(R.id.tvDay);
        mTimeSeconds = (TextView) content.findViewById(R.id.tvSeconds);
        addView(content);
        mDayModeView = new TextView[]{mHoursTextView,
                mMinutesTextView,
                mAMPMTextView,
                mDay,
                mTimeSeconds};
    }

    public int getMinutes() {
        return mMinutes;
    }

    public int getHours() {
        return mHours;
    }

    public void refreshTime() {
        refreshTime(false);
    }

    public void refreshTime(boolean forceRefresh) {
        Calendar calendar = Calendar.getInstance();
        setTime(calendar);
        if (forceRefresh) {
            // Cleared after setTime but before setDate, so the date text is rebuilt even when the
            // weekday has not changed.
            mDayOfWeek = -1;
        }
        setDate(calendar);
    }

    private void setTime(Calendar c) {
        if (m24HoursFormat) {
            mHours = c.get(Calendar.HOUR_OF_DAY);
        } else {
            // Calendar.HOUR is 0 for both midnight and noon, and the 12-hour display shows that as
            // 12.
            int hour = c.get(Calendar.HOUR);
            if (hour == 0) {
                hour = 12;
            }
            mHours = hour;
        }
        mMinutes = c.get(Calendar.MINUTE);
        mSeconds = c.get(Calendar.SECOND);
        mHoursTextView.setText(get2DecilamValue(mHours));
        mMinutesTextView.setText(get2DecilamValue(mMinutes));
        mTimeSeconds.setText(get2DecilamValue(mSeconds));
        int amOrPm = c.get(Calendar.AM_PM);
        String amPm = (amOrPm == Calendar.AM) ? N.Constants.AM : N.Constants.PM;
        mAMPMTextView.setText(amPm);
    }

    private void setDate(Calendar c) {
        int n;
        // Compares and caches in one step. The date string is built only when the weekday differs
        // from the cached one, so regular ticks on the same day skip the formatting.
        if (mDayOfWeek != (n = c.get(Calendar.DAY_OF_WEEK))) {
            mDayOfWeek = n;
            Date d = new Date();

            String dayName = mDayFormat.format(d);
            // Upper-cases only the first character of the weekday name. A pattern producing an
            // empty name would make substring throw here.
            dayName = dayName.substring(0, 1).toUpperCase() + dayName.substring(1);

            String dayPattern = MobileSettingsProvider.getDateFormat(mContext);
            // With no user pattern, the locale's short pattern is used. A user pattern instead has
            // its '-' characters replaced by the locale's date separator when one is found.
            if (dayPattern == null || dayPattern.length() == 0) {
                dayPattern = getDatePattern();
            } else {
                char separator = getDateSeparator();
                if (separator > 0) {
                    dayPattern = dayPattern.replace('-', getDateSeparator());
                }
            }

            SimpleDateFormat format;
            try {
                format = new SimpleDateFormat(dayPattern);
            } catch (Exception e) {
                format = new SimpleDateFormat();
            }
            String dateText = format.format(d);
            // The line reads as the formatted date, a space, then the capitalised weekday name.
            String completeText = String.format("%s %s", dateText, dayName);
            mDay.setText(completeText);
        }
    }

    public char getDateSeparator() {
        // Formats today's date in the default style so the characters between its fields can be
        // inspected.
        String t = DateFormat.getDateInstance().format(new Date());
        char[] arr = t.toCharArray();
        int count = 0;
        char result = '\0';
        for (int i = 0; i < arr.length; i++) {
            char c = arr[i];
            //neither letter, digit nor whitespace
            if (!Character.isLetterOrDigit(c) && !Character.isWhitespace(c)) {
                result = c;
                count++;
            }
        }
        // A separator is only reported if at least two such characters occurred, and then the last
        // one is returned. Text with digits split like 1.2.3 gives '.'. Text with a single comma
        // gives '\0', which setDate treats as no separator.
        if (count <= 1) {
            result = '\0';
        }

        return result;
    }

    public String getDatePattern() {
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        String result;
        if (df instanceof SimpleDateFormat) {
            SimpleDateFormat sdf = (SimpleDateFormat) df;
            result = sdf.toLocalizedPattern();
            // A two-digit year is widened to four digits, e.g. M/d/yy becomes M/d/yyyy. A pattern
            // already holding yyyy is left alone.
            if (result.contains("yy")
                    && !result.contains("yyyy")) {
                result = result.replace("yy", "yyyy");
            }
        } else {
            // Used when the locale's DateFormat is not a SimpleDateFormat and so offers no
            // pattern.
            result = "MM/dd/yyyy"; //if some strange device
        }
        return result;
    }

    protected String get2DecilamValue(int value) {
        // Pads one-digit values with a leading zero: 7 becomes "07", 12 stays "12".
        return (value < 10) ? "0" + value : String.valueOf(value);
    }

    protected void set24HoursFormat(boolean is24HoursFormat) {
        m24HoursFormat = is24HoursFormat;
    }

    public boolean get24HoursFormat() {
        return m24HoursFormat;
    }

    public void startTimer() {
        // Re-read on each start, so a change of the device time format shows after the next start.
        // The AM/PM view is visible only in 12-hour mode.
        m24HoursFormat = MobileSettingsProvider.getTimeFormat(mContext) == MobileSettingsProvider.TIME_FORMAT_24H;
        if (!m24HoursFormat) {
            mAMPMTextView.setVisibility(VISIBLE);
        } else {
            mAMPMTextView.setVisibility(GONE);
        }
        // Sends the first tick right away; later ticks follow every second.
        mTimer.start();
    }

    public void stopTimer() {
        mTimer.stop();
    }

    public void setNightMode() {
        setLightMode(R.style.timeNightX, mNightTextColorUser);
    }

    public void setDayMode() {
        setLightMode(R.style.timeDaylightX, mDayTextColorUser);
    }

    public void setLightMode(int styleResource, int textColorOverwrite) {
        // The TypedArray is recycled right after setStyle has read it, as it must not be used once
        // recycled.
        TypedArray ta = mContext.obtainStyledAttributes(styleResource, R.styleable.LightStyle);
        setStyle(ta);
        ta.recycle();
        // Zero means no user colour was set, so the style's colours stay. Any other value replaces
        // the text colour of all five views and tints both icons.
        if (textColorOverwrite != 0) {
            for (TextView tv : mDayModeView) {
                tv.setTextColor(textColorOverwrite);
            }
            DrawableCompat.setTint(mBatteryDrawable, textColorOverwrite);
            DrawableCompat.setTint(mWifiDrawable, textColorOverwrite);
        }
    }

    public void setDayNameFormat(String format) {
        // Setting mDayOfWeek to -1 makes the refresh below rebuild the date line with the new
        // weekday pattern at once, instead of at the next day change.
        mDayFormat = new SimpleDateFormat(format);
        mDayOfWeek = -1;
        refreshTime();
    }

    // attribute indexes in R.styleable.LightStyle:
    // 0 shadow color, 1 shadow dx, 2 shadow dy, 3 shadow radius, 4 text color
    private void setStyle(TypedArray typedArray) {
        int textColor = 0;
        int shadowColor = 0;
        int shadowDx = 0;
        int shadowDy = 0;
        int shadowRadius = 0;


        // Only attributes the style defines are visited. A missing one keeps 0, so an unset text
        // colour leaves the views with colour 0 and an unset shadow radius gives no shadow.
        final int indexes = typedArray.getIndexCount();
        for (int i = 0; i < indexes; ++i) {
            int attr = typedArray.getIndex(i);

            switch (attr) {
                case 0:
                    shadowColor = typedArray.getColor(0, Color.WHITE);
                    break;

                case 1:
                    shadowDx = typedArray.getInt(1, 1);
                    break;

                case 2:
                    shadowDy = typedArray.getInt(2, 1);
                    break;

                case 3:
                    shadowRadius = typedArray.getInt(3, 1);
                    break;

                case 4:
                    textColor = typedArray.getColor(4, Color.WHITE);
                    break;
            }
        }

        for (TextView tv : mDayModeView) {
            tv.setTextColor(textColor);
            tv.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        }
    }

    public void setDayTextColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, leaving
        // the previous colour. The stored value takes effect on the next setDayMode.
        mDayTextColorUser = Color.parseColor(color);
    }

    public void setNightTextColor(String color) {
        mNightTextColorUser = Color.parseColor(color);
    }

    public void setDayTextColor(int color) {
        mDayTextColorUser = color;
    }

    public void setNightTextColor(int color) {
        mNightTextColorUser = color;
    }

    public void setControlVisible(int control, boolean visible) {
        View c = getControl(control);
        // Hidden controls become INVISIBLE rather than GONE, so they keep their space in the
        // layout.
        c.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public boolean isControlVisible(int control) {
        View c = getControl(control);
        return c.getVisibility() == VISIBLE;
    }

    /**
     * Only CONTROL_WIFI and CONTROL_BATTERY map to a view; any other id yields null, so callers
     * must pass one of these two.
     */
    private View getControl(int controlId) {
        ImageView view = null;
        switch (controlId) {
            case CONTROL_WIFI:
                view = mWifi;
                break;

            case CONTROL_BATTERY:
                view = mBattery;
                break;
        }
        return view;
    }

    public void setTimeFontSize(int size) {
        // The size is multiplied by the scaled density before setTextSize. Only hours and minutes
        // change; seconds, AM/PM and the date keep their size.
        float scale = getResources().getDisplayMetrics().scaledDensity;
        mHoursTextView.setTextSize(size * scale);
        mMinutesTextView.setTextSize(size * scale);
        mHoursTextView.requestLayout();
        mMinutesTextView.requestLayout();
    }

    /**
     * Created with the plain Handler constructor in init, so it runs on the looper of the thread
     * that constructs the view.
     */
    private class Timer extends Handler {

        private static final int REFRESH_TIME = 1000;
        private boolean isRunning = false;

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH_TIME:
                    handleRefreshTime();
                    break;
            }

        }

        public void stop() {
            // Only clears the flag. A tick already queued still runs and refreshes once, but then
            // schedules no further tick.
            isRunning = false;
        }

        public void start() {
            isRunning = true;
            sendEmptyMessage(REFRESH_TIME);
        }

        private void handleRefreshTime() {
            refreshTime();
            if (isRunning) {
                sendEmptyMessageDelayed(REFRESH_TIME, 1000);
            }
        }

    }
}
