/*
 * Stand-in for SharedPrefsCookiePersistor of the persistent-cookie-jar library, which no Maven
 * registry serves: only the constructor that the SDK calls.
 */
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;

public class SharedPrefsCookiePersistor {
    private final Context context;

    public SharedPrefsCookiePersistor(Context context) {
        this.context = context;
    }
}
