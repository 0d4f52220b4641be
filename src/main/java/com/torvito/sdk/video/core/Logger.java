package com.torvito.sdk.video.core;

/**
 * The video part logs under the offerwall's tag and debug flag.
 */
public class Logger {

    public static void d(String message) {
        com.torvito.sdk.core.Logger.d(message);
    }

    public static void e(String message) {
        com.torvito.sdk.core.Logger.e(message);
    }
}
