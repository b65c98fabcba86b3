/*
 * Wraps the app's default SharedPreferences in typed getters and putters; each put edits and
 * applies a single value.
 */
package com.jalrera.library.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalrera.library.RootApplication;

/**
 * The application's default SharedPreferences.
 */
public class PfUtil {
    private final SharedPreferences mPreferences;

    private PfUtil(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public static PfUtil getInstance() {
        // Each call builds a new wrapper around the default preferences of
        // RootApplication.getInstance().
        return new PfUtil(PreferenceManager.getDefaultSharedPreferences(RootApplication.getInstance()));
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following get already sees the value.
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }
}
