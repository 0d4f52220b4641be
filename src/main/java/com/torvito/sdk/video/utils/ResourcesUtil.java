/*
 * Gives static resource lookups once init has run. Colors and strings go through ColorResolver,
 * which init also sets up. Drawables use this class's own application context.
 */
package com.torvito.sdk.video.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.torvito.util.ColorResolver;

public class ResourcesUtil {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
        ColorResolver.init(context);
    }

    public static int getColor(int id) {
        return ColorResolver.getColor(id);
    }

    public static String getString(int id) {
        return ColorResolver.resolveString(id);
    }

    public static Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(sContext, id);
    }
}
