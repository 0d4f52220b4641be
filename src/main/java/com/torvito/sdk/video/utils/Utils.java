/*
 * Forwards the video part's helper calls to AppUtils under the names the video code uses; only
 * openBrowser adds logic of its own.
 */
package com.torvito.sdk.video.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.torvito.util.AppUtils;

import java.util.HashMap;

/**
 * The video part's names for the SDK's helpers.
 */
public class Utils {

    public static int dpToPx(int dp) {
        return AppUtils.dp(dp);
    }

    public static String getAppId(Context context) {
        return AppUtils.getPackageName(context);
    }

    public static String getAppVersion(Context context) {
        return AppUtils.getAppVersion(context);
    }

    public static String hashMapToQuery(HashMap<String, String> params) {
        return AppUtils.encodeParams(params);
    }

    public static HashMap<String, String> queryToHashMap(String query) {
        return AppUtils.parseQuery(query);
    }

    public static boolean isOnline(Context context) {
        return AppUtils.isOnline(context);
    }

    public static void openBrowser(Activity activity, String url) {
        // A null url starts nothing; any other string is parsed and handed to whatever activity
        // handles ACTION_VIEW for it, and startActivity throws if none does.
        if (url != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
