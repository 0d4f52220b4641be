/*
 * Starts the video part by running the shared SDK init, then its own Http and resource setup, and
 * forwards Gson and the live flag to the shared App.
 */
package com.torvito.sdk.video.core;

import android.content.Context;

import com.google.gson.Gson;
import com.torvito.sdk.video.utils.ResourcesUtil;

/**
 * The video part's start; it shares the offerwall's build flags and Gson.
 */
public class App {

    /**
     * Copied once when this class loads, so later changes to the shared flag do not reach this
     * field.
     */
    public static boolean isDebug = com.torvito.sdk.core.App.isDebug;

    public static void init(Context context) {
        com.torvito.sdk.core.App.init(context);
        Http.init(context.getApplicationContext());
        ResourcesUtil.init(context);
    }

    public static Gson gson() {
        return com.torvito.sdk.core.App.gson();
    }

    public static boolean getIsLive() {
        return com.torvito.sdk.core.App.getIsLive();
    }
}
