package com.selnovel.nightradiobuzzer;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

/**
 * App constant holder Errors, Constants, Defaults and some common stuff
 */
@SuppressWarnings("unused")
public final class N {

    /**
     * App constant values
     */
    public final class Constants {

        /**
         * App package name
         */
        public static final String PACKAGE_NAME = "com.selnovel.nightradiobuzzer";
        /**
         * Android XML name space
         */
        public static final String ANDROID_XMLNS = "http://schemas.android.com/apk/res/android";

        /**
         * Limits for sleep timer
         */
        public static final int RADIO_SLEEP_MIN = 1;
        /**
         * Limits for the sleep timer. The default timeout below is 30 minutes, i.e. 1000 * 60 * 30
         * = 1,800,000 ms.
         */
        public static final int RADIO_SLEEP_MAX = 360;

        /**
         * Request code used for NotificationManager
         */
        public static final int PENDING_REQUEST_CODE_FOR_NOTIFICATION = 20111123;
        /**
         * Each PendingIntent needs its own request code. Reusing one code with an equal intent
         * would make the open, dismiss and stop actions replace each other.
         */
        public static final int PENDING_REQUEST_CODE_FOR_NOTIFICATION_DISMISS = 20111124;
        public static final int PENDING_REQUEST_CODE_FOR_NOTIFICATION_STOP = 20111125;

        /**
         * Time spans used for periodic checks
         */
        public static final int CHECK_HANDLER_INTERNET_TIME = 1000 * 60;
        /**
         * Internet is checked every 60,000 ms, radio every 5,000 ms.
         */
        public static final int CHECK_HANDLER_RADIO_TIME = 1000 * 5;

        /**
         * Separator which is used for splitting data in Intents or SharedPreferences
         */
        public static final String ITEM_SEPARATOR = ";";

        /**
         * Separator which is used for splitting data in SharedPreferences
         */
        public static final String DATA_KEY_SEPARATOR = "=";

        /**
         * Ringtone value meaning silence
         */
        public static final String SILENT_URI_RINGTONE = "__SILENT__";

        /**
         * Service id
         */
        public static final int SERVICE_ID = 20120913;

        /**
         * Common string values
         */
        public static final String EMPTY_STRING = "";
        /**
         * These match the output of Boolean.toString, so stored string values compare directly.
         */
        public static final String TRUE = "true";
        public static final String FALSE = "false";

        /**
         * One minute in milliseconds
         */
        public static final int MINUTE_IN_MS = 1000 * 60;

        /**
         * Default timeout of alarm waiting for wifi in milliseconds
         */
        public static final int ALARM_WIFI_WAIT = MINUTE_IN_MS / 2;

        /**
         * Prefix MORNING/AFTERNOON
         */
        public static final String AM = "AM";
        public static final String PM = "PM";

        /**
         * Default location for weather
         */
        public static final String LONDON_LOCATION = "London, UK";

        /**
         * Alarm trigger request code
         */
        public static final int ALARM_REQUEST_CODE = 4192837;
        /*
         * Extras for intent to service
         */
        public static final String ALARM_NOTIFICATION = "ALARM_NOTIFICATION";
        // extra for Intent used for editing of alarms
        public static final String ALARM_EDIT_ID = "ALARM_EDIT_ID";
        /*
         * Intent action of alarm broadcast
         */
        public static final String ALARM_MESSAGE = "com.selnovel.nightradiobuzzer.free.ACTION_ALARM_MESSAGE";

        /*
         * Radio sleep intent extra
         */
        public static final String RADIO_SLEEP_ITEM = "RADIO_SLEEP_ITEM";

        /**
         * Value used for detecting if display is big enough to show Forecast
         */
        public static final int SHOW_FORECAST_DISPLAY_MINHEIGHT = 800 - 1;
        public static final String CALL = "CALL";
        /**
         * Player type codes. The two values must stay distinct.
         */
        public static final int PLAYER_LOCAL_RINGTONES = 0;
        public static final int PLAYER_INET = 1;
    }

    /**
     * Default values for app
     */
    public final class Defaults {

        /**
         * Radio sleep timeout in ms
         */
        public static final int RADIO_SLEEP_TIMEOUT = 1000 * 60 * 30;

        /**
         * Default format of day name in date
         */
        public static final String PREF_DATE_DAY_LENGTH = "EEEE";

        /**
         * Default period in hours for refreshing weather
         */
        public static final int PREF_WEATHER_REFRESH_HOURS = 2;

        /**
         * Default detection of current Location
         */
        public static final boolean PREF_AUTO_DETECT_LOCATION = true;

        /**
         * Default for switching day mode by touch
         */
        public static final boolean PREF_DAY_MODE_BY_TOUCH = true;

        /**
         * Default alarm volume
         */
        public static final int PREF_ALARM_VOLUME = 0;

        /**
         * Default minimal noise value for switching day mode
         */
        public static final int PREF_NOISE_CHANGE_DAYMODE_MINVALUE = 100;

        /**
         * Default value for power managment service possibility
         */
        public static final boolean PREF_USE_POWER_MANAGMENT = false;

        /**
         * Screen timeout for night light day mode
         */
        public static final int PREF_NIGHT_LIGHT_DISPLAY = 10;

        /**
         * Default percentage of display brightness in daymode
         */
        public static final int PREF_NIGHT_LIGHT_DISPLAY_ALPHA = 100;
        /**
         * Default wait for automatic night light (seconds to wait)
         */
        public static final int PREF_AUTO_NIGHT_LIGHT_TIME_WAIT = 30;

        /**
         * Default value for triggering daymode by alarm
         */
        public static final boolean PREF_ENABLE_WITH_BY_ALARM = false;

        /**
         * Default favorite radio list index
         */
        public static final long PREF_FAVORITE_RADIO_LIST_INDEX = -1;

        /**
         * Default values for shutting down after power eject
         */
        public static final boolean PREF_AUTO_SHUTDOWN_APP_AFTER_POWER_EJECT = false;
        public static final boolean PREF_AUTO_SHUTDOWN_RADIO_AFTER_POWER_EJECT = false;

        public static final boolean PREF_NOISE_CHANGE_DAYMODE = false;

        public static final boolean PREF_AUTO_START_WITH_POWER_START = false;
        public static final boolean PREF_AUTO_START_WITH_DOCK = false;

        public static final int PREF_RAISING_VOLUME_START = 3;
        public static final int PREF_RAISING_VOLUME_SPEED = 10;
        public static final int PREF_RAISING_VOLUME_END = 12;

        public static final boolean PREF_TURN_OFF_LOW_BATTERY = true;

        public static final int PREF_DAY_MAINCOLOR = 0xffffffff;
        public static final int PREF_NIGHT_MAINCOLOR = 0xa046f5ff;

        public static final boolean PREF_SHOW_FORECAST = true;
        public static final boolean PREF_SHOW_COUNTRY_NAME = false;
        public static final boolean PREF_AUTO_NIGHT_LIGHT = false;

        public static final boolean PREF_AUTO_DAYMODE_WITH_SUNRISE = false;
        /**
         * Weather detail position
         */
        public static final String PREF_WEATHER_DETAIL_POSITION = "1";
        /**
         * Defaults for showing notifications in the clock widget and in the More window.
         */
        public static final boolean PREF_SHOW_NOTIF_IN_CLOCK_WIDGET = true;
        public static final boolean PREF_SHOW_NOTIF_IN_MORE_WINDOW = false;

    }

    /**
     * Strings used for error representations
     */
    public final class Errors {
        /**
         * Exception messages
         */
        public static final String NOT_IMPLEMENTED = "Not implemented!";
        /**
         * Messages used as exception text. For example, INPUT_PARAM_NO_ID is thrown by
         * NBAlarmManager for an alarm whose ID is 0.
         */
        public static final String NULL_INPUT_ARGUMENT = "Input argument must be defined!";
        public static final String INVALID_INPUT_ARGUMENT = "Input argument has invalid values!";
        public static final String WEIRD_ERROR = "Thrown error, but error is not defined!";
        public static final String NO_WIFI = "No WIFI connection!";
        public static final String WRONG_UNITS = "Can be only 'c' or 'f'!";
        public static final String WOEID_NOT_SET = "WOEID is not set!";
        public static final String INPUT_PARAM_NO_ID = "Input parameters doesn't have ID!";
        public static final String WRONG_ANGLE = "Wrong angle!";
        public static final String WRONG_VALUES_MIN_MAX = "Invalid values for min and max! (max < min)";
    }

    /**
     * Writes a crash report to a file only when NBDebug.DEBUG is set. Returns the lines written
     * through println(String), or an error text if the file cannot be created or opened. With
     * debugging off nothing is written and the empty string is returned.
     */
    public static String handleUncoughtError(Thread t, Throwable ex, Context context) {
        MyPrintWriter pw = null;
        try {
            if (NBDebug.DEBUG) {
                // The millisecond timestamp gives each crash its own file name.
                String file = "/sdcard/RADIOALARM_error_" + System.currentTimeMillis() + ".log";
                File f = new File(file);
                if (!f.exists()) {
                    f.createNewFile();
                }
                pw = new MyPrintWriter(file);
                // Width and height stay 0 when no context is given.
                int[] display = new int[2];
                int rotation = -555;
                if (context != null) {
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    display[0] = dm.widthPixels;
                    display[1] = dm.heightPixels;
                } else {
                    pw.println("NULL CONTEXT");
                }
                pw.println("Time:" + Calendar.getInstance().getTime().toLocaleString());
                pw.println(String.format("Display X:%s, Y:%S, Orientation:%s", display[0],
                        display[1], rotation));
                pw.println(String.format("API-LEVEL:%s", Build.VERSION.SDK_INT));
                pw.println(String.format("Model:%s", Build.MODEL));
                pw.println("ExceptionClass:" + ex.getClass().getName());
                pw.println("Message:" + ex.getMessage());
                pw.println("Stack:");
                // printStackTrace writes through println(Object), which never calls the
                // println(String) override. The stack therefore reaches the file but not the
                // returned text.
                ex.printStackTrace(pw);
                pw.close();
            }
        } catch (IOException e) {
            // An IOException can only come from createNewFile or from opening the file.
            // PrintWriter swallows later write errors.
            return "handleUncoughtError ERROR\n" + e.getMessage();
        }
        // nothing is written when debugging is off
        return pw != null ? pw.getWrittenData() : "";
    }

    /**
     * A PrintWriter that also mirrors each println(String) line into a buffer, so the report can
     * be returned as text as well as written to the file.
     */
    public static class MyPrintWriter extends PrintWriter {

        StringBuilder sb = new StringBuilder();

        public MyPrintWriter(String file) throws FileNotFoundException {
            super(file);
        }

        @Override
        public void println(String str) {
            super.println(str);
            // The "\n" is added because super.println() adds a line separator only to the file,
            // not to the buffer.
            sb.append(str + "\n");
        }

        public String getWrittenData() {
            return sb.toString();
        }
    }
}
