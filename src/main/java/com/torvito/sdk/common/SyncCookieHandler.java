package com.torvito.sdk.common;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Keeps the HTTP client's cookies in the WebView's CookieManager, so both send the same ones.
 */
public class SyncCookieHandler implements CookieJar {

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        for (Cookie cookie : cookies) {
            cookieManager.setCookie(url.toString(), cookie.toString());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String cookieString = CookieManager.getInstance().getCookie(url.toString());
        if (cookieString == null || cookieString.isEmpty()) {
            return Collections.emptyList();
        }

        List<Cookie> cookies = new ArrayList<>();
        for (String pair : cookieString.split(";")) {
            Cookie cookie = Cookie.parse(url, pair.trim());
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }
}
