/*
 * Builds and sends the SDK's HTTP requests over one lazily created OkHttp client that is limited
 * to TLS 1.2 and a fixed cipher list. Http.request creates the shared client on first use and
 * returns a Request builder that already carries an App-Key header and the device's web user
 * agent. Callers chain url, an optional post and tag, then either call send to block for a Result
 * or take a Call. The app key lives in a static field shared by all requests: request(c, key) sets
 * it, and each new Request replaces it with the stored notice response's key when that key is not
 * null. Each request collects its log lines and prints them together at the end of send.
 */
package com.torvito.sdk.video.core;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.video.utils.SharedPreferencesUtil;
import com.torvito.sdk.video.utils.Utils;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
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

public class Http {

    private static final String COOKIES = "set-cookie";
    private static String sUserAgent;
    private static OkHttpClient sClient;
    private static PersistentCookieJar mCookieJar;

    private static SharedPreferencesUtil mPrefUtil;

    private static String mAppKey;

    /**
     * Only TLS 1.2 with these suites is offered, so a server that supports none of them cannot be
     * reached through this client.
     */
    private static ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
            .supportsTlsExtensions(true)
            .tlsVersions(TlsVersion.TLS_1_2)
            .cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
                    CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                    CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
                    CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA).build();

    /**
     * Dropping the client makes the next request() build a fresh one, together with a new cookie
     * jar.
     */
    @SuppressWarnings("unused")
    public static void destroy() {
        sClient = null;
    }

    @SuppressWarnings("unused")
    public static String getDefaultAgent(Context c) {
        // The agent is computed once and cached; an empty value counts as missing and is computed
        // again.
        if (sUserAgent == null || sUserAgent.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                sUserAgent = WebSettings.getDefaultUserAgent(c);
            } else {
                // Before API 17 there is no public getter, so the hidden WebSettings constructor
                // is called by reflection; any failure falls back to the JVM http.agent property.
                try {
                    Constructor<WebSettings> agent = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                    agent.setAccessible(true);
                    try {
                        WebSettings settings = agent.newInstance(c, null);
                        sUserAgent = settings.getUserAgentString();
                    } finally {
                        agent.setAccessible(false);
                    }
                } catch (Exception e) {
                    sUserAgent = System.getProperty("http.agent");
                }
            }
        }
        return sUserAgent;
    }

    public static void init(Context context) {
        mPrefUtil = new SharedPreferencesUtil(context);
    }

    /**
     * Stores the key in the static field before building, so it also applies to later request(c)
     * calls.
     */
    public static Request request(Context c, String key){
        mAppKey = key;
        return request(c);
    }

    public static Request request(Context c) {
        // The client is built on the first call only and is reused by all later requests until
        // destroy().
        if (sClient == null) {
            mCookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(c));

            sClient = new OkHttpClient.Builder()
                    .connectionSpecs(Collections.singletonList(Http.spec))
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .cookieJar(new SyncCookieHandler())
                    .build();
        }

        return new Request(c);
    }

    public static class Request {

        private String mUrl;
        private List<String> mLog;
        private okhttp3.Request.Builder mBuilder;
        private Context mContext;
        private SharedPreferencesUtil mPrefUtil;

        Request(Context context) {
            mLog = new ArrayList<>();
            mBuilder = new okhttp3.Request.Builder();
            mPrefUtil = new SharedPreferencesUtil(context);

            // prefer the app key from the notice response
            NoticeResponse res = NoticeApi.getNoticeResponse(context);
            // Overwrites the shared static key, so a non-null key from the notice response wins
            // over one passed to request(c, key).
            if (res != null && res.credential.app_key != null) {
                mAppKey = res.credential.app_key;
            }

            mBuilder.addHeader("App-Key", mAppKey);
            mLog.add("App-Key: " + mAppKey);

            String agent = getDefaultAgent(context);
            if (agent != null) {
                mBuilder.addHeader("User-Agent", agent);
                mLog.add("User Agent: " + agent);
            }
            mContext = context;
        }

        /**
         * Only logs the names of cookies from a successful response, with each value masked as
         * ***; a Set-Cookie header that cannot be parsed is skipped.
         */
        private void updateCookies(Response response){
            List<String> cookies = response.headers("Set-Cookie");

            StringBuilder cookieLog = new StringBuilder();
            boolean first = true;
            for (String item : cookies) {
                try {
                    List<HttpCookie> cookieList = HttpCookie.parse(item);
                    for (HttpCookie cookie : cookieList) {
                        String keyName = cookie.getName();
                        String value = cookie.getValue();
                        if (first) {
                            first = false;
                        } else {
                            cookieLog.append("; ");
                        }
                        cookieLog.append(keyName);
                        cookieLog.append("=");
                        cookieLog.append("***");
                    }
                } catch (IllegalArgumentException ignore){}
            }
            mLog.add("Update-Cookie: " + cookieLog.toString());
        }

        /**
         * Returns a Call that has not been sent, for callers that enqueue or cancel it themselves.
         */
        public Call call() {
            return sClient.newCall(mBuilder.build());
        }

        /**
         * url() must be called first, because mUrl is checked for host names. The caller's map is
         * changed in place to add the stored dbm values, and null values are sent as empty
         * strings; a null map adds no body, so the request stays a GET.
         */
        public Request post(Map<String, String> data) {

            if (data != null) {
                FormBody.Builder builder = new FormBody.Builder();

                if (!mPrefUtil.getStringValue("dbm", "").isEmpty()) {
                    data.put("dbm", mPrefUtil.getStringValue("dbm", ""));
                }

                // Each host gets its own stored value under the single dbm_key field; a URL
                // containing both host substrings ends up with the second value.
                if (mUrl.contains("sdkhost.example")) {
                    if (!mPrefUtil.getStringValue("az_dbm", "").isEmpty()) {
                        data.put("dbm_key", mPrefUtil.getStringValue("az_dbm", ""));
                    }
                }

                if (mUrl.contains("rewardhost.example")) {
                    if (!mPrefUtil.getStringValue("moo_dbm", "").isEmpty()) {
                        data.put("dbm_key", mPrefUtil.getStringValue("moo_dbm", ""));
                    }
                }

                for (Map.Entry<String, String> item : data.entrySet()) {
                    String param = item.getValue() == null ? "" : item.getValue();
                    builder.add(item.getKey(), param);
                }
                mLog.add("PARAM: " + data.toString());

                mBuilder.post(builder.build());
            }
            return this;
        }

        public Result send() {
            Result result;
            String resp = null;

            // Without a network connection, or after destroy(), no call is made and the result is
            // OFFLINE.
            if (Utils.isOnline(mContext) && sClient != null) {
                try {
                    Call call = sClient.newCall(mBuilder.build());
                    // execute() blocks until the response arrives or a 20-second timeout passes,
                    // so send must run off the main thread, for example inside a BackgroundWorker
                    // task.
                    Response response = call.execute();
                    mLog.add("Code: " + response.code() + " " + response.message());
                    // A non-2xx status leaves resp null and becomes a NETWORK error, the same as
                    // an IOException.
                    if (response.isSuccessful()) {
                        updateCookies(response);
                        resp = response.body().string();
                    }
                    response.close();
                } catch (IOException e) {
                    mLog.add("Error: " + e.getMessage());
                }

                if (resp != null) {
                    mLog.add("Response: " + resp);
                    // With a null error and a String value, Result stores the body as the result
                    // object, returned by getResult.
                    result = new Result(null, resp);
                } else {
                    result = new Result(Error.NETWORK);
                }
            } else {
                result = new Result(Error.OFFLINE);
            }
            
            // All collected lines are printed at once, each tagged with this request's hash so
            // that lines from concurrent requests can be told apart.
            for (String item : mLog) {
                Logger.d("HTTP[" + Integer.toHexString(this.hashCode()) + "] " + item);   
            }
            return result;
        }

        public Request tag(String tag) {
            mBuilder.tag(tag);
            return this;
        }

        public Request url(String url) {
            mUrl = url;
            mBuilder.url(url);
            // Inserted at the front so the URL heads the log, even though the constructor logged
            // the headers earlier.
            mLog.add(0, "URL: " + url);
            return this;
        }
    }
}
