package com.torvito.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Resolves resources where no context is at hand; App.init and ScreenshotService set the context.
 */
public class ColorResolver {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static String resolveString(int id) {
        return sContext.getString(id);
    }

    public static int getColor(int id) {
        return ContextCompat.getColor(sContext, id);
    }
}
