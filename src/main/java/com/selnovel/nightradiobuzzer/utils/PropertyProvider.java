/*
 * Reads and writes the app's settings through one SharedPreferences. Every getter and setter takes
 * either a key string or a string resource id, which it resolves to the key string with the
 * context first. getProvider makes a fresh instance on each call. All instances share the static
 * listener set, which keeps registered change listeners reachable until they are unregistered.
 */
package com.selnovel.nightradiobuzzer.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings store: the default SharedPreferences, the same file the preference screens
 * write. Keys are given as strings or as the id of the string resource that holds the key.
 */
@SuppressLint("CommitPrefEdits")
public class PropertyProvider {

    /** SharedPreferences holds its listeners weakly; this keeps each one until it is unregistered. */
    private static final Set<SharedPreferences.OnSharedPreferenceChangeListener> sListeners = new HashSet<>();

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private PropertyProvider(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PropertyProvider getProvider(Context context) {
        // Keeps the application context when there is one, so the stored context outlives any
        // activity passed in; otherwise the given context is kept.
        return new PropertyProvider(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public boolean getBoolean(int keyResId, boolean defValue) {
        return getBoolean(mContext.getString(keyResId), defValue);
    }

    public int getInt(String key, int defValue) {
        return mPrefs.getInt(key, defValue);
    }

    public int getInt(int keyResId, int defValue) {
        return getInt(mContext.getString(keyResId), defValue);
    }

    public long getLong(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public long getLong(int keyResId, long defValue) {
        return getLong(mContext.getString(keyResId), defValue);
    }

    public String getString(String key) {
        // Returns null when the key is absent.
        return getString(key, null);
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public String getString(int keyResId) {
        return getString(mContext.getString(keyResId), null);
    }

    public String getString(int keyResId, String defValue) {
        return getString(mContext.getString(keyResId), defValue);
    }

    public void setProperty(String key, boolean value) {
        // commit writes synchronously on the calling thread, and its boolean result is dropped.
        mPrefs.edit().putBoolean(key, value).commit();
    }

    /**
     * An int first argument picks these resource-id overloads, so a literal key must be passed as
     * a String.
     */
    public void setProperty(int keyResId, boolean value) {
        setProperty(mContext.getString(keyResId), value);
    }

    public void setProperty(String key, int value) {
        mPrefs.edit().putInt(key, value).commit();
    }

    public void setProperty(int keyResId, int value) {
        setProperty(mContext.getString(keyResId), value);
    }

    public void setProperty(String key, long value) {
        mPrefs.edit().putLong(key, value).commit();
    }

    public void setProperty(int keyResId, long value) {
        setProperty(mContext.getString(keyResId), value);
    }

    public void setProperty(String key, String value) {
        mPrefs.edit().putString(key, value).commit();
    }

    public void setProperty(int keyResId, String value) {
        setProperty(mContext.getString(keyResId), value);
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Synchronized because every instance shares this set. The listener is added before it is
        // registered, so it is already strongly held when SharedPreferences first calls it.
        synchronized (sListeners) {
            sListeners.add(listener);
        }
        mPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Unregistered first and then dropped from the set, the reverse of the registration order.
        mPrefs.unregisterOnSharedPreferenceChangeListener(listener);
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }
}
