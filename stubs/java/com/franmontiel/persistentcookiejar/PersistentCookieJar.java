/*
 * Stand-in for PersistentCookieJar of the persistent-cookie-jar library, which no Maven registry
 * serves: only the constructor that the SDK calls. The SDK builds one but hands its HTTP client
 * SyncCookieHandler instead, so nothing reads it.
 */
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

public class PersistentCookieJar {
    private final SetCookieCache cache;
    private final SharedPrefsCookiePersistor persistor;

    public PersistentCookieJar(SetCookieCache cache, SharedPrefsCookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;
    }
}
