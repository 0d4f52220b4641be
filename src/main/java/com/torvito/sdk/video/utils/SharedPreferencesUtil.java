/*
 * Wraps PrefsStore with value-named getters and setters for the video code, so its reads and
 * writes land in the same preferences file the rest of the SDK uses.
 */
package com.torvito.sdk.video.utils;

import android.content.Context;

import com.torvito.util.PrefsStore;

/**
 * The video part's names for the SDK's preferences file.
 */
public class SharedPreferencesUtil extends PrefsStore {

    public SharedPreferencesUtil(Context context) {
        super(context);
    }

    public String getStringValue(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public void putStringValue(String key, String value) {
        putString(key, value);
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public void putBooleanValue(String key, boolean value) {
        putBoolean(key, value);
    }
}
