/*
 * Stores the time of the last network request and the last location, weather and forecast strings
 * in one private SharedPreferences file. Each setter writes one key and commits at once. Getters
 * return 0 for the time and null for a string that was never stored.
 */
package com.selnovel.nightradiobuzzer.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint("CommitPrefEdits")
public class SimplePrefs {

    private static final String LAST_NET_REQUEST = "LAST_NET_REQUEST";
    private static final String LAST_LOCATION = "LAST_LOCATION";
    private static final String LAST_WEATHER = "LAST_WEATHER";
    private static final String LAST_FORECAST = "LAST_FORECAST";

    private final SharedPreferences mPrefs;

    public SimplePrefs(Context c) {
        // The file name is the simple class name, so every instance reads and writes the same
        // store.
        mPrefs = c.getSharedPreferences(SimplePrefs.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public long getLastNetRequest() {
        return mPrefs.getLong(LAST_NET_REQUEST, 0);
    }

    public void setLastNetRequest(long time) {
        // commit() writes synchronously and blocks the calling thread until the value is saved.
        mPrefs.edit().putLong(LAST_NET_REQUEST, time).commit();
    }

    public String getLastLocation() {
        return mPrefs.getString(LAST_LOCATION, null);
    }

    public void setLastLocation(String locString) {
        mPrefs.edit().putString(LAST_LOCATION, locString).commit();
    }


    public String getLastWeather() {
        return mPrefs.getString(LAST_WEATHER, null);
    }

    public void setLastWeather(String weatherString) {
        mPrefs.edit().putString(LAST_WEATHER, weatherString).commit();
    }


    public String getLastForecast() {
        return mPrefs.getString(LAST_FORECAST, null);
    }

    public void setLastForecast(String forecastString) {
        mPrefs.edit().putString(LAST_FORECAST, forecastString).commit();
    }

}
