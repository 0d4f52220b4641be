/*
 * Builds and sends form-encoded HTTP requests through one shared OkHttp client, and copies stored
 * cookies into the Android WebView cookie store. request() creates the static client on first use
 * and returns a new Request; the Request constructor adds the App-Key and User-Agent headers,
 * callers chain url(), post() and tag(), and then either send() synchronously or take an OkHttp
 * Call from call(). Cookies pass through preferences under the "set-cookie" key:
 * updateWebViewCookies merges a raw cookie header into them on a background thread, and
 * setupWebViewCookies reads them back, together with the dbm values, into CookieManager. destroy()
 * drops the client so that the next request() builds a new one.
 */
package com.torvito.sdk.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torvito.sdk.backend.NoticeApi;
import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.common.SyncCookieHandler;
import com.torvito.util.AppUtils;
import com.torvito.util.PrefsStore;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.TlsVersion;

@SuppressWarnings({"WeakerAccess", "unused", "NullableProblems", "UnusedReturnValue", "deprecation"})
public class Http {
    // Preference key for stored cookies, each a JSON HttpCookie; entries are joined by "||" when
    // written, and a single "|" separator is also accepted when read.
    private static final String COOKIES = "set-cookie";
    // App key sent in the App-Key header. It is set by request(context, appKey) and can be
    // replaced in the Request constructor by the notice response's credential.
    private static String mAppKey;
    // Shared client, null until the first request() and again after destroy(); while it is null,
    // send() reports OFFLINE.
    private static OkHttpClient sClient;
    private static String sUserAgent;
    private static PersistentCookieJar mCookieJar;
    private static PrefsStore mPrefUtil;

    // Connections are limited to TLS 1.2 with the listed ECDHE/DHE AES GCM and CBC suites, so a
    // server offering none of them fails the handshake.
    private static ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
            .supportsTlsExtensions(true)
            .tlsVersions(TlsVersion.TLS_1_2)
            .cipherSuites(
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                    CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA
            ).build();

    // Only the client is cleared; the app key, user agent and preference store keep their values.
    public static void destroy() {
        sClient = null;
    }

    // Formats a cookie as Set-Cookie text for CookieManager.setCookie, e.g. name "dbm", value "x",
    // domain ".a", path "/" gives "dbm=x; domain=.a; path=/". It returns null when the cookie has
    // no domain, and callers then skip it.
    private static String getCookieString(HttpCookie cookie) {
        String cookieString = cookie.getName() + "=" + cookie.getValue();
        String domain = cookie.getDomain();
        if (domain == null)
            return null;
        cookieString += "; domain=" + domain;
        String path = cookie.getPath();
        if (path != null)
            cookieString += "; path=" + path;
        if (cookie.getSecure())
            cookieString += "; secure";
        return cookieString;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static String getDefaultAgent(Context context) {
        // The agent is worked out once and cached; an empty string counts as not yet computed.
        if (sUserAgent == null || sUserAgent.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                sUserAgent = WebSettings.getDefaultUserAgent(context);
            } else {
                // Before API 17 there is no public static getter, so WebSettings is built by
                // reflection with a null WebView; any failure falls back to the JVM "http.agent"
                // property.
                try {
                    Constructor<WebSettings> constructor =
                            WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                    constructor.setAccessible(true);
                    try {
                        WebSettings settings = constructor.newInstance(context, null);
                        sUserAgent = settings.getUserAgentString();
                    } finally {
                        // Accessibility is restored in finally, so it is reset even when
                        // newInstance throws.
                        constructor.setAccessible(false);
                    }
                } catch (Exception e) {
                    sUserAgent = System.getProperty("http.agent");
                }
            }
        }
        return sUserAgent;
    }

    // Maps a URL to one of three leading-dot cookie domains by substring match, checked in order
    // so the first match wins. Any other URL, or null, gives null, and getCookieString and
    // UpdateCookieTask then drop cookies for that URL.
    public static String getDomain(String url) {
        if (url != null) {
            if (url.contains("offerwall.example")) return ".offerwall.example";
            if (url.contains("filedrop.example")) return ".filedrop.example";
            if (url.contains("rewardapp.example")) return ".rewardapp.example";
        }
        return null;
    }

    // A null context leaves any existing store in place.
    public static void init(Context context) {
        if (context != null)
            mPrefUtil = new PrefsStore(context);
    }

    // The key is stored in a static field, so this request and every later one carry the App-Key
    // header.
    public static Request request(Context context, String appKey) {
        mAppKey = appKey;
        return request(context);
    }

    // Cookie acceptance is always switched on, but nothing is written without a context; with a
    // context, url must be non-null because contains() is called on it.
    public static void setupWebViewCookies(Context context, String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (context != null) {
            if (mPrefUtil == null)
                mPrefUtil = new PrefsStore(context);

            List<HttpCookie> cookies = new ArrayList<>();
            // For these two hosts, "dbm" and "dbm_key" (from the az_dbm preference) are queued;
            // each is skipped when its preference is empty.
            if (url.contains("www.offerwall.example") || url.contains("www.filedrop.example")) {
                HttpCookie dbmCookie = new HttpCookie("dbm", mPrefUtil.getString("dbm", ""));
                dbmCookie.setDomain(getDomain(url));
                dbmCookie.setPath("/");

                HttpCookie azDbmCookie = new HttpCookie("dbm_key", mPrefUtil.getString("az_dbm", ""));
                azDbmCookie.setDomain(getDomain(url));
                azDbmCookie.setPath("/");

                if (!mPrefUtil.getString("dbm", "").isEmpty())
                    cookies.add(dbmCookie);
                if (!mPrefUtil.getString("az_dbm", "").isEmpty())
                    cookies.add(azDbmCookie);
            }

            // This host uses the moo_dbm preference for "dbm_key"; a URL matching both blocks
            // queues both sets.
            if (url.contains("app.rewardapp.example")) {
                HttpCookie dbmCookie = new HttpCookie("dbm", mPrefUtil.getString("dbm", ""));
                dbmCookie.setDomain(getDomain(url));
                dbmCookie.setPath("/");

                HttpCookie mooDbmCookie = new HttpCookie("dbm_key", mPrefUtil.getString("moo_dbm", ""));
                mooDbmCookie.setDomain(getDomain(url));
                mooDbmCookie.setPath("/");

                if (!mPrefUtil.getString("dbm", "").isEmpty())
                    cookies.add(dbmCookie);
                if (!mPrefUtil.getString("moo_dbm", "").isEmpty())
                    cookies.add(mooDbmCookie);
            }

            // Stored cookies are parsed again and rebound to the current URL's domain, so a cookie
            // saved from one host is set on whichever recognised host is loading. "||" is tested
            // first because it also contains "|". A non-empty value with no pipe at all is
            // ignored, although UpdateCookieTask always appends "||".
            String cookieValues = mPrefUtil.getString(COOKIES, "");
            if (!cookieValues.isEmpty()) {
                if (cookieValues.contains("||")) {
                    String[] values = cookieValues.split("\\|\\|");
                    for (String value: values) {
                        HttpCookie cookie = App.gson().fromJson(value, HttpCookie.class);
                        if (cookie != null) {
                            cookie.setDomain(getDomain(url));
                            String cookieString = getCookieString(cookie);
                            if (cookieString != null)
                                cookieManager.setCookie(cookie.getDomain(), cookieString);
                        }
                    }
                } else if (cookieValues.contains("|")) {
                    String[] values = cookieValues.split("\\|");
                    for (String value: values) {
                        HttpCookie cookie = App.gson().fromJson(value, HttpCookie.class);
                        if (cookie != null) {
                            cookie.setDomain(getDomain(url));
                            String cookieString = getCookieString(cookie);
                            if (cookieString != null)
                                cookieManager.setCookie(cookie.getDomain(), cookieString);
                        }
                    }
                }
            }

            // The dbm cookies are written after the stored ones, so for the same name, domain and
            // path the dbm values replace them.
            for (HttpCookie cookie: cookies) {
                String cookieString = getCookieString(cookie);
                if (cookieString != null)
                    cookieManager.setCookie(cookie.getDomain(), cookieString);
            }

            // Flushing persists cookies to disk; releases before Lollipop use CookieSyncManager
            // for this instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                cookieManager.flush();
            else
                CookieSyncManager.createInstance(context).sync();
        }
    }

    // A null string is ignored. The merge runs on the thread-pool executor and this method returns
    // at once, so a setupWebViewCookies call made right afterwards may not see the update.
    public static void updateWebViewCookies(Context context, String url, String cookies) {
        if (cookies != null)
        new UpdateCookieTask(context, url, cookies).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // The context is used only when the client is first built, for the cookie persistor. Requests
    // use SyncCookieHandler as their cookie jar and 20-second connect, read and write timeouts.
    public static Request request(Context context) {
        if (sClient == null) {
            mCookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
            sClient = new OkHttpClient.Builder()
                    .connectionSpecs(Collections.singletonList(spec))
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .cookieJar(new SyncCookieHandler())
                    .build();
        }
        // Each call returns a fresh Request, so headers and the log are per request.
        return new Request(context);
    }

    // Merges the given cookie string into the stored cookies, kept as JSON entries joined by "||".
    private static class UpdateCookieTask extends AsyncTask<Void, Void, Void> {

        private final Context mContext;
        private String mUrl;
        private String mCookieString;

        public UpdateCookieTask(Context context, String url, String cookies) {
            this.mUrl = url;
            this.mCookieString = cookies;
            this.mContext = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // An empty cookie string leaves the stored cookies untouched.
            if (!mCookieString.isEmpty()) {
                try {
                    // The store is created here if init() or setupWebViewCookies() never ran.
                    if (mPrefUtil == null)
                        mPrefUtil = new PrefsStore(mContext);
                    String existedCookies = mPrefUtil.getString(COOKIES, "");
                    Map<String, String> jsonMap = new HashMap<>();
                    // Existing entries are keyed by cookie name, so a new cookie with the same
                    // name replaces the old JSON.
                    if (!existedCookies.isEmpty()) {
                        if (existedCookies.contains("||")) {
                            String[] values = existedCookies.split("\\|\\|");
                            for (String value : values) {
                                HttpCookie cookie = App.gson().fromJson(value, HttpCookie.class);
                                jsonMap.put(cookie.getName(), value);
                            }
                        } else if (existedCookies.contains("|")) {
                            String[] values = existedCookies.split("\\|");
                            for (String value : values) {
                                HttpCookie cookie = App.gson().fromJson(value, HttpCookie.class);
                                jsonMap.put(cookie.getName(), value);
                            }
                        }
                    }

                    // Parses a header such as "sid=x=y; flag": it splits on ';' and then on the
                    // first '=' only, so "sid" keeps the value "x=y" and "flag" is dropped because
                    // it has no '='.
                    String[] cookies = mCookieString.split(";");
                    for (String values : cookies) {
                        String[] value = values.split("=", 2);
                        if (value.length >= 2) {
                            // When the URL is not recognised, no new cookies are added, but the
                            // existing entries are still written back.
                            String domain = getDomain(mUrl);
                            if (domain != null) {
                                String key = value[0].trim();
                                HttpCookie cookie = new HttpCookie(key, value[1].trim());
                                cookie.setDomain(domain);
                                cookie.setPath("/");
                                // One year, in seconds.
                                cookie.setMaxAge(31536000L);
                                if (jsonMap.containsKey(key))
                                    jsonMap.remove(key);
                                jsonMap.put(key, App.gson().toJson(cookie, HttpCookie.class));
                            }
                        }
                    }
                    // Entries are rewritten in HashMap order, each followed by "||", e.g.
                    // "{a}||{b}||"; split() drops the trailing empty piece when reading.
                    StringBuilder builder = new StringBuilder();
                    for (Map.Entry<String, String> entry : jsonMap.entrySet()) {
                        builder.append(entry.getValue()).append("||");
                    }
                    mPrefUtil.putString(COOKIES, builder.toString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    public static class Request {
        /**
         * Lines are collected here and printed together by send().
         */
        private List<String> mLog = new ArrayList<>();
        private okhttp3.Request.Builder mBuilder;
        private String mUrl;
        private Context mContext;
        /**
         * This per-request store is separate from the static one; it is null when there is no
         * context, and post() then adds no dbm parameters.
         */
        private PrefsStore mPrefUtil;

        Request(Context context) {
            this.mBuilder = new okhttp3.Request.Builder();
            if (context != null)
                mPrefUtil = new PrefsStore(context);
            // The App-Key header is added only when a key has already been set. A key from the
            // notice response replaces it, and the change stays in the static field for later
            // requests.
            if (mAppKey != null) {
                NoticeResponse response = NoticeApi.getNoticeResponse(context);
                if (response != null) {
                    String appKey = response.credential.app_key;
                    if (appKey != null)
                        mAppKey = appKey;
                }
                mBuilder.addHeader("App-Key", mAppKey);
                mLog.add("App-Key: " + mAppKey);
            }
            String ua = getDefaultAgent(context);
            if (ua != null) {
                mBuilder.addHeader("User-Agent", ua);
                mLog.add("User Agent: " + ua);
            }
            this.mContext = context;
        }

        /**
         * Returns a raw Call with no online check or logging; the caller executes or enqueues it.
         */
        public Call call() {
            return sClient.newCall(mBuilder.build());
        }

        /**
         * Adds dbm and dbm_key entries to the caller's own map, and mUrl is read here, so url()
         * must be called first when a store exists. If a URL matches both hosts, the rewardapp
         * value wins because it is put last. Null values are sent as empty strings.
         */
        public Request post(Map<String, String> parameters) {
            if (parameters != null) {
                FormBody.Builder builder = new FormBody.Builder();
                if (mPrefUtil != null) {
                    if (!mPrefUtil.getString("dbm", "").isEmpty())
                        parameters.put("dbm", mPrefUtil.getString("dbm", ""));

                    if (mUrl.contains("offerwall.example") && !mPrefUtil.getString("az_dbm", "").isEmpty())
                        parameters.put("dbm_key", mPrefUtil.getString("az_dbm", ""));

                    if (mUrl.contains("rewardapp.example") && !mPrefUtil.getString("moo_dbm", "").isEmpty())
                        parameters.put("dbm_key", mPrefUtil.getString("moo_dbm", ""));
                }
                for (Map.Entry<String, String> entry: parameters.entrySet()) {
                    String value = entry.getValue();
                    if (value == null) {
                        Logger.d("Http post(), value is null, key=" + entry.getKey());
                        value = "";
                    }
                    builder.add(entry.getKey(), value);
                }
                // Logged after the dbm additions, so the log shows exactly what is posted.
                mLog.add("PARAM: " + parameters.toString());
                mBuilder.post(builder.build());
            }
            return this;
        }

        public Request url(String url) {
            this.mUrl = url;
            mBuilder.url(url);
            // Inserted at index 0 so the URL is logged before the headers added in the
            // constructor.
            mLog.add(0, "URL: " + url);
            return this;
        }

        public Request tag(String tag) {
            mBuilder.tag(tag);
            return this;
        }

        /**
         * Blocking call. No connection or no client gives OFFLINE; an IOException or a non-2xx
         * status gives NETWORK; a successful response gives a Result whose result is the body
         * string.
         */
        public Result send() {
            String responseStr = null;
            Result result;
            if (AppUtils.isOnline(mContext) && sClient != null) {
                // try-with-resources closes the response; the body is read only on success.
                try (Response response = sClient.newCall(mBuilder.build()).execute()) {
                    mLog.add("Code: " + response.code() + " " + response.message());
                    if (response.isSuccessful())
                        responseStr = response.body().string();
                } catch (IOException e) {
                    mLog.add("Error: " + e.getMessage());
                }

                if (responseStr != null) {
                    mLog.add("Response: " + responseStr);
                    result = new Result(null, responseStr);
                } else {
                    result = new Result(Error.NETWORK);
                }
            } else {
                result = new Result(Error.OFFLINE);
            }

            // Lines are tagged with this request's hash code in hex so that lines from concurrent
            // requests can be told apart.
            for (String s : mLog)
                Logger.d("HTTP[" + Integer.toHexString(hashCode()) + "] " + s);

            return result;
        }
    }
}
