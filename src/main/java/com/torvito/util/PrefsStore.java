/*
 * Wraps the SDK's one private SharedPreferences file, opened by name from the application context,
 * so every instance reads and writes the same data whatever context built it.
 */
package com.torvito.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's one preferences file, shared by the offerwall, the screenshot task and the video part.
 */
public class PrefsStore {
    private static final String PREFS_NAME = "torvito_sdk";

    private final SharedPreferences mPrefs;

    public PrefsStore(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply queues the disk write and returns at once; a read right after still sees the new
        // value, because the in-memory copy updates first.
        mPrefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }
}
