/*
 * Decides from the android.os.Build fields alone whether the device looks like an emulator; the
 * context is not read.
 */
package com.torvito.util;

import android.content.Context;
import android.os.Build;

public class EnvironmentUtils {

    /**
     * The usual signs of an emulator in the build fields.
     */
    public static boolean isEmulator(Context context) {
        // Any one marker is enough. The brand check works only together with the device check, so
        // a device whose brand alone starts with generic is not flagged by that test.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || "google_sdk".equals(Build.PRODUCT)
                || Build.PRODUCT.contains("sdk_gphone");
    }
}
