package com.torvito.sdk.core;

import android.content.Context;

import com.google.gson.Gson;
import com.torvito.util.ColorResolver;

public class App {

    /**
     * The SDK's own debug build: logs, and talks to the staging backend.
     */
    public static boolean isDebug = false;

    private static Context sContext;
    private static Gson sGson;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
        Http.init(sContext);
        ColorResolver.init(sContext);
    }

    public static Context getContext() {
        return sContext;
    }

    public static synchronized Gson gson() {
        if (sGson == null) {
            sGson = new Gson();
        }
        return sGson;
    }

    /**
     * Read by static initialisers, so it depends on nothing that init sets.
     */
    public static boolean getIsLive() {
        return !isDebug;
    }
}
