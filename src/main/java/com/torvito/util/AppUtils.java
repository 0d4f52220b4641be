/*
 * Gathers stateless helpers that the SDK's parts share; each works only from its arguments, a
 * Context or the system resources. The connection checks all end in isNetworkAvailable.
 * isEmulatorAllowed combines EnvironmentUtils' build checks with the host's debuggable flag.
 * getConnectionType takes its context from the shared App instead of a parameter.
 */
package com.torvito.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.material.snackbar.Snackbar;
import com.torvito.sdk.core.App;
import com.torvito.sdk.offerwall.SubActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class AppUtils {

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found gives an empty version instead of an exception.
            return "";
        }
    }

    /**
     * The params as a URL-encoded query string, for example "app_key=k&sub_pubid=u".
     */
    public static String encodeParams(Map<String, String> params) {
        // Entries follow the map's iteration order, so a HashMap gives no fixed order; null or
        // empty params give an empty string.
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                // Keys and values are form-encoded as UTF-8, and a null becomes empty: {"q": "a
                // b", "x": null} gives q=a+b&x=.
                query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
        }
        return query.toString();
    }

    public static HashMap<String, String> parseQuery(String query) {
        HashMap<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            // Each pair splits at its first =, so "a=1=2" maps a to "1=2". A pair with no = or a
            // leading = becomes a whole key with value "", so "=v" is stored as key "=v". Empty
            // pairs from && are skipped, and a repeated key keeps its last value.
            for (String pair : query.split("&")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    params.put(decode(pair.substring(0, index)), decode(pair.substring(index + 1)));
                } else if (!pair.isEmpty()) {
                    params.put(decode(pair), "");
                }
            }
        }
        return params;
    }

    private static String encode(String value) {
        try {
            // UTF-8 is always supported, so the catch exists only to satisfy the checked
            // exception.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int dp(int dp) {
        // Uses the system display density, not an activity's: at density 2.75, 10 dp gives 27.5,
        // which rounds to 28 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline; only the active
        // network's isConnected decides.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean hasInternetConnection(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * True when the host app is built debuggable.
     */
    public static boolean isDebugMode(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 text.
     */
    public static String hashOf(String text) {
        try {
            // Each byte prints as two hex digits, because %02x formats a negative byte as its
            // unsigned value, so 32 digest bytes give 64 characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens the SDK's help page.
     */
    public static void openSupport(Context context) {
        Intent intent = new Intent(context, SubActivity.class);
        intent.putExtra("page_type", "help_page");
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void showSnackBar(String text, Activity activity) {
        Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Emulators are let through only for a debuggable host app.
     */
    public static boolean isEmulatorAllowed(Context context) {
        return !EnvironmentUtils.isEmulator(context) || isDebugMode(context);
    }

    /**
     * "vpn" while a VPN network is connected, else "none".
     */
    public static String getConnectionType() {
        ConnectivityManager manager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks only about the VPN-type network; any other connection, or none, gives "none".
        NetworkInfo info = manager != null ? manager.getNetworkInfo(ConnectivityManager.TYPE_VPN) : null;
        return info != null && info.isConnected() ? "vpn" : "none";
    }
}
