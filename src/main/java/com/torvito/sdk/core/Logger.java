/*
 * Writes debug and error messages to Logcat under one fixed tag, but only when App.isDebug is set.
 */
package com.torvito.sdk.core;

import android.util.Log;

public class Logger {

    private static String TAG = "AzOfferWall";

    public static void d(String message) {
        if (App.isDebug)
            Log.d(TAG, message);
    }

    public static void e(String message) {
        if (App.isDebug)
            Log.e(TAG, message);
    }
}
