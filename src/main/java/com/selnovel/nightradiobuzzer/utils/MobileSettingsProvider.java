/*
 * Reads device state for the alarm app and writes the airplane mode setting. The state covers the
 * time and date format and other rows of the system settings table, Bluetooth, network type,
 * airplane mode and battery charging. As a broadcast receiver it records power connect and
 * disconnect events in a static field that getChargingStatus returns, so the value is shared by
 * every instance and stays CHARGING_NOT_KNOWN until onReceive runs. saveAlarm copies a bundled
 * sound to storage with copyTo and registers it with the media store. Most readers catch every
 * exception and return a default.
 */
package com.selnovel.nightradiobuzzer.utils;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class MobileSettingsProvider extends BroadcastReceiver {

    /**
     * Holds one of the CHARGING_ constants and is written only by onReceive.
     */
    private static int BATTERY_STATUS;

    public static final int TIME_FORMAT_24H = 24;
    public static final int TIME_FORMAT_12H = 12;

    /**
     * Reads "time_12_24" through getValue. A null, empty or non-numeric value gives
     * TIME_FORMAT_24H, while any parsed number is returned as is, so "12" gives TIME_FORMAT_12H.
     */
    public static int getTimeFormat(Context context) {
        String timeVal = getValue(context, "time_12_24");
        //default 24
        int i = TIME_FORMAT_24H;
        if (!TextUtils.isEmpty(timeVal)) {
            try {
                i = Integer.parseInt(timeVal);
            } catch (Exception e) {
            }
        }

        return i;
    }

    public static boolean isBluetoothOn(Context context) {
        try {
            // Any failure, such as a missing setting, falls through to false.
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.BLUETOOTH_ON) == 1;
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isBatteryCharging(Context context) {
        return false;
    }

    public static String getDateFormat(Context context) {
        // The default survives only if the lookup throws; an absent setting makes getString return
        // null, and that null is returned.
        String result = "mm/dd/yyyy";
        try {
            result = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Queries the system settings table for the row whose name column equals prefName and returns
     * its value column from the first row. No match, or any exception such as a null cursor, gives
     * null.
     */
    private static String getValue(Context c, String prefName) {
        String result = null;
        try {
            ContentResolver cr = c.getContentResolver();
            String[] from = new String[]{"value"};
            String where = String.format("%s = ?", "name");
            String[] whereArgs = new String[]{prefName};
            Cursor cursor = cr.query(Settings.System.CONTENT_URI, from, where, whereArgs, null);
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("value"));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Copies every name/value row of the system settings table into a map; a name seen twice keeps
     * its last value.
     */
    public static HashMap<String, String> getPreferences(Context context) {
        ContentResolver cr = context.getContentResolver();
        String[] from = new String[]{"name", "value"};
        Cursor cursor = cr.query(Settings.System.CONTENT_URI, from, null, null, null);
        HashMap<String, String> result = new HashMap<String, String>();
        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            String value = cursor.getString(1);
            result.put(name, value);
        }

        cursor.close();
        return result;
    }

    /**
     * Returns the active network's ConnectivityManager type, such as NETWORK_WIFI. It returns 0
     * both when no network is active and on any exception.
     */
    public static int getConnectionType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                return info.getType();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static final int NETWORK_WIFI = ConnectivityManager.TYPE_WIFI;

    public static final int CHARGING_NOT_KNOWN = 0;
    public static final int CHARGING_CHARGING = 1;
    public static final int CHARGING_NOT_CHARGING = 2;

    public static int getChargingStatus() {
        return BATTERY_STATUS;
    }

    public static boolean isCharging(Context context) {
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver registers nothing and just returns the sticky ACTION_BATTERY_CHANGED
            // intent, which holds the latest battery state.
            Intent batteryStatus = context.registerReceiver(null, ifilter);

            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging; a missing status extra yields -1 and so false.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            return isCharging;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any other action leaves BATTERY_STATUS unchanged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getAction();
        if (msg.equals(Intent.ACTION_POWER_CONNECTED)) {
            BATTERY_STATUS = CHARGING_CHARGING;
        } else if (msg.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            BATTERY_STATUS = CHARGING_NOT_CHARGING;
        }
    }


    public static boolean isAirplaneMode(Context c) {
        boolean isEnabled = Settings.System.getInt(c.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;

        // With the setting off, having no active network is also reported as airplane mode.
        if (!isEnabled) {
            ConnectivityManager cm = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE));
            isEnabled = cm.getActiveNetworkInfo() == null;
        }

        return isEnabled;
    }

    /**
     * Writes the system setting, then broadcasts ACTION_AIRPLANE_MODE_CHANGED with the new value
     * in the "state" extra.
     */
    @SuppressWarnings("deprecation")
    public static void setAirplaneMode(Context c, boolean enableIt) {
        Settings.System.putInt(
                c.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON,
                (enableIt) ? (1) : (0)
        );

        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", enableIt);
        c.sendBroadcast(intent);
    }

    public static final String SIMPLE_ALARM = "SimpleAlarm";

    /**
     * Returns the media store Uri of the stored alarm, or null if any step fails.
     */
    public static Uri saveAlarm(Context context) {
        Uri newUri = null;
        try {
            File f = null;
            // getExternalFilesDir exists only from that API level on. Below it, or when the call
            // returns null, the path falls back to /sdcard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                f = context.getExternalFilesDir(Environment.DIRECTORY_ALARMS);
            }

            String to = ((f != null) ? (f.getAbsolutePath()) : ("/sdcard")) + "/simple_alarm.mp3";
            // delete existing media entry with this title
            context.getContentResolver().delete(
                    MediaStore.Audio.Media.getContentUriForPath(new File(to).getAbsolutePath()),
                    String.format("%s = ?", MediaStore.MediaColumns.TITLE),
                    new String[]{SIMPLE_ALARM}
            );
            // open new stream
            InputStream is = context.getAssets().open("simple_alarm.mp3");
            // copy to new destination
            boolean copied = copyTo(is, to);
            // close stream
            is.close();
            // Throwing here skips the media store insert when the file was not written.
            if (!copied) {
                throw new IOException("Unable to copy the alarm to " + to);
            }

            // store to content provider
            File file = new File(to);
            // Marks the file as an alarm and notification sound, not a ringtone or music. It uses
            // the SIMPLE_ALARM title that the earlier delete matches, so repeated calls replace
            // the entry instead of adding duplicates.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, SIMPLE_ALARM);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            newUri = context.getContentResolver().insert(uri, values);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return newUri;
    }

    /**
     * Copy inputStream to destination file
     */
    public static boolean copyTo(InputStream inputStream, String to) {
        // Copies in 1024-byte chunks until read returns -1. try-with-resources closes the output,
        // but the input stream is left for the caller to close. Any exception returns false and
        // may leave a partial file; empty input creates an empty file and returns true.
        try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(to))) {
            final int bufferSize = 1024;
            int len = 0;
            byte[] buffer = new byte[bufferSize];
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            return true;
        } catch (Exception ex) {
        }
        return false;
    }
}
