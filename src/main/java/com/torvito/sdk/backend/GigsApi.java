/*
 * Builds task-page URLs and posts task requests. setupCategoryUrl turns a channel string of the
 * form "kind::id" into a full URL and stores it under "gigs_filter_link" or "gigs_link", the
 * preference Offerwall checks. setupUrl appends permission and screenshot flags to any base URL.
 * The instance methods post form parameters built by getParams to the task URL through Http and
 * map the outcome to a Result. A parsed AutoRedirectGigsResponse is returned on success; otherwise
 * the Result carries OFFLINE, DATA or NETWORK.
 */
package com.torvito.sdk.backend;

import android.content.Context;
import android.os.Bundle;

import com.torvito.sdk.backend.model.AutoRedirectGigsResponse;
import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.common.AppUsageStateManager;
import com.torvito.sdk.core.App;
import com.torvito.sdk.core.Error;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.core.Result;
import com.torvito.util.AppUtils;
import com.torvito.util.PrefsStore;
import com.google.gson.JsonSyntaxException;
import com.screenshot.ScreenshotHelper;

import java.util.HashMap;
import java.util.Map;

public class GigsApi {

    public static final String IS_FEATURED = "is_featured";

    /**
     * Live or staging hosts are chosen once, when the class loads, from App.getIsLive(); changing
     * the flag later does not change these URLs.
     */
    private static final String mBaseUrl =
            App.getIsLive() ?
            "https://www.offers-sdk.example/tasks/?" :
            "https://www.staging-host.example/sdk/tasks/?";

    private static final String GIGS_PROFILE_URL =
            App.getIsLive() ?
            "https://app.rewards-app.example/profile/?" :
            "https://www.staging-host.example/rewards/profile/?";

    private static final String GIGS_TASK_URL =
            App.getIsLive() ?
            "https://app.rewards-app.example/task/?" :
            "https://www.staging-host.example/rewards/task/?";


    public static final String YOUTUBE_TIMESTAMP = "ts";
    public static final String YOUTUBE_ERROR = "sid";
    public static final String YOUTUBE_GIGS_ID = "tid";

    /**
     * Each task name is both a switch key in getParams and the Http request tag.
     */
    private final String TASK_GET_TASKS = "GigsBackend.getTasks";
    private final String TASK_GET_YOUTUBE = "GigsBackend.getYoutube";
    private final String TASK_VERIFY_YOUTUBE = "GigsBackend.verifiyYoutube";
    private final String TASK_VERIFY_REDIRECT_PAGE = "GigsBackend.verifyRedirectPage";
    private final String TASK_GET_REDIRECT_PAGE = "GigsBackend.getRedirectPage";
    private final String TASK_REPORT_YOUTUBE = "GigsBackend.reportYoutube";

    private Context mContext;
    private String mAppKey;

    private static PrefsStore mSharedPref;

    /**
     * The app key comes from the cached notice response and stays null if nothing is cached.
     */
    public GigsApi(Context context) {
        mContext = context;

        NoticeResponse noticeResponse = NoticeApi.getNoticeResponse(mContext);
        if (noticeResponse != null)
            mAppKey = noticeResponse.credential.app_key;
    }

    /**
     * "1" only when the usage permission exists and all screenshot permissions are declared;
     * otherwise "0".
     */
    private static String checkPermissionAdded(Context context) {
        return AppUsageStateManager.isUsagePermissionExist(context) && ScreenshotHelper.hasAllPermissionsDeclared(context) ? "1" : "0";
    }

    public static String getCategoryUrl(Context context, HashMap<String, String> params) {
        return setupUrl(context, mBaseUrl, params);
    }

    public static String getHistoryUrl() {
        return String.format("%s%s", mBaseUrl, "ty=3");
    }

    public static String getFaqUrl() {
        return String.format("%s%s", GIGS_PROFILE_URL, "ty=faq");
    }

    /**
     * Matching uses contains, in the order category, gig, history, faq. For example,
     * "category::42" stores the base URL plus "op=category&cid=42&" under gigs_filter_link, and
     * "gig::7" stores the task URL plus "tid=7&" under gigs_link. Category and gig need exactly
     * two "::" parts, so "category::1::2" stores nothing. An unknown kind also stores nothing.
     */
    public static void setupCategoryUrl(Context context, String category, HashMap<String, String> params) {
        String [] paramArray = category.split("::");

        if (mSharedPref == null)
            mSharedPref = new PrefsStore(context);

        String url = null;
        String key = "gigs_filter_link";

        if (category.contains("category")) {
            if (paramArray.length == 2) {
                url = String.format("%s%s", mBaseUrl, "op=category&cid=" + paramArray[1] + "&");
            }
        } else if (category.contains("gig")) {
            if (paramArray.length == 2) {
                url = String.format("%s%s", GIGS_TASK_URL, "tid=" + paramArray[1] + "&");
            }
            key = "gigs_link";
        } else if (category.contains("history")) {
            // History and faq need no id. A trailing "&" is added so setupUrl can append app_use
            // directly.
            url = getHistoryUrl() + "&";
        } else if (category.contains("faq")) {
            url = getFaqUrl() + "&";
        }

        // Only a built URL overwrites the preference; otherwise the earlier value stays.
        if (url != null) {
            mSharedPref.putString(key, setupUrl(context, url, params));
        }
    }

    /**
     * baseUrl must end in "?" or "&" because app_use is appended with no separator. For example,
     * "...?op=category&cid=42&" becomes "...&app_use=1&app_sc=0". dbg is added only when params
     * contains it and the live flag is set.
     */
    private static String setupUrl(Context context, String baseUrl, HashMap<String, String> params) {
        return baseUrl +
                String.format("app_use=%s", checkPermissionAdded(context)) +
                String.format("&app_sc=%s", ScreenshotHelper.canTakeScreenshot(context) ? 1 : 0) +
                ((params != null && params.containsKey("dbg") && App.getIsLive() ? "&dbg=" + params.get("dbg") : ""));
    }

    /**
     * Every request carries view=json, and ft=1 is added when is_featured is true.
     */
    private Map<String, String> getParams(String taskName, Bundle args) {
        Map<String, String> params = new HashMap<>();
        params.put("view", "json");

        if (args.containsKey(IS_FEATURED) && args.getBoolean(IS_FEATURED, false)) {
            params.put("ft", "1");
        }

        switch (taskName) {
            case TASK_REPORT_YOUTUBE:
                params.put("op", "report_prob");

                if (args.containsKey(YOUTUBE_ERROR))
                    params.put("sid", args.getString(YOUTUBE_ERROR));

                params.put("tid", args.getString(YOUTUBE_GIGS_ID));
                break;
            case TASK_VERIFY_REDIRECT_PAGE:
            case TASK_VERIFY_YOUTUBE:
                params.put("op", "watched");

                if (args.containsKey(YOUTUBE_GIGS_ID)) {
                    params.put("tid", args.getString(YOUTUBE_GIGS_ID));
                    // The hash input is the task id, a comma, then the timestamp. For example, tid
                    // "7" and ts 1700 give "7,1700". getInt gives 0 when ts is absent, so that
                    // input becomes "7,0".
                    String hsh = AppUtils.hashOf(args.getString(YOUTUBE_GIGS_ID) + "," + args.getInt(YOUTUBE_TIMESTAMP));
                    params.put("hsh", hsh);
                }

                if (taskName.equals(TASK_VERIFY_YOUTUBE))
                    params.remove("dbg");
                break;
            case TASK_GET_TASKS:
                break;
            case TASK_GET_YOUTUBE:
                params.put("op", "get_video");
                break;
            case TASK_GET_REDIRECT_PAGE:
                params.put("op", "get_page");
                break;
        }

        return params;
    }

    /**
     * Offline returns OFFLINE before any request. A success whose body fails to parse returns
     * DATA. A failed request or a null body falls through to NETWORK.
     */
    public Result getRedirectPage(Bundle params) {
        if (!AppUtils.isNetworkAvailable(mContext))
            return new Result(Error.OFFLINE);

        Result result =
                Http.request(mContext)
                    .url(GIGS_TASK_URL)
                    .post(getParams(TASK_GET_REDIRECT_PAGE, params))
                    .tag(TASK_GET_REDIRECT_PAGE)
                    .send();

        if (result.isSuccess()) {
            String json = (String) result.getResult();

            if (json != null) {
                AutoRedirectGigsResponse returnValue = null;

                // A syntax error is swallowed and leaves returnValue null, which returns DATA.
                try {
                    returnValue = App.gson().fromJson(json, AutoRedirectGigsResponse.class);
                } catch (JsonSyntaxException e) {
                }

                if (returnValue != null)
                    return new Result(null, returnValue);
                else
                    return new Result(Error.DATA);
            }

        }

        return new Result(Error.NETWORK);
    }


    /**
     * Same result mapping as getRedirectPage. The request adds op=watched and, when a task id is
     * present, the tid and hsh pair.
     */
    public Result verifyRedirectPage(Bundle params) {
        if (!AppUtils.isNetworkAvailable(mContext))
            return new Result(Error.OFFLINE);

        Result result =
                Http.request(mContext)
                        .url(GIGS_TASK_URL)
                        .post(getParams(TASK_VERIFY_REDIRECT_PAGE, params))
                        .tag(TASK_VERIFY_REDIRECT_PAGE)
                        .send();

        if (result.isSuccess()) {
            String json = (String) result.getResult();

            if (json != null) {
                AutoRedirectGigsResponse returnValue = null;

                try {
                    returnValue = App.gson().fromJson(json, AutoRedirectGigsResponse.class);
                } catch (JsonSyntaxException e) {
                }

                if (returnValue != null)
                    return new Result(null, returnValue);
                else
                    return new Result(Error.DATA);
            }

        }

        return new Result(Error.NETWORK);
    }
}
