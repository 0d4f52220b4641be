/*
 * Entry point for a rewarded-video feature. initApp keeps the activity through a weak reference
 * and builds a static parameter map from the caller's values plus the app key, user id, package
 * name, app version and module version. setVideoListener then starts a background check that asks
 * one API whether the credentials pass and, only if so, asks another whether a video can be
 * served, reporting the answer to the listener. show launches the video activity, taking the
 * category and featured flag out of the shared map and sending the rest as a query string. initApp
 * must run before the other two, since both read the activity reference and the map it sets.
 */
package com.torvito.sdk.video;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.torvito.sdk.video.backend.GigsApi;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.backend.model.NoticeCredential;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.video.core.App;
import com.torvito.sdk.video.core.Logger;
import com.torvito.sdk.video.utils.ResourcesUtil;
import com.torvito.sdk.video.utils.SharedPreferencesUtil;
import com.torvito.sdk.video.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class TorvitoVideo {

    /**
     * Public keys for the parameter map; PARAMS instead names the intent extra that carries the
     * query string.
     */
    public static final String APP_KEY = "app_key";
    public static final String USER_ID = "sub_pubid";
    public static final String SUB_ID = "sb";
    public static final String SUB_ID2 = "sb2";
    public static final String SUB_ID3 = "sb3";
    public static final String SUB_ID4 = "sb4";
    public static final String SUB_ID5 = "sb5";
    public static final String PARAMS = "video_params";

    /**
     * Class of the activity last passed to initApp, returned by getChildClass.
     */
    private static Class<? extends Activity> sChildClass;
    /**
     * Weak so the SDK does not keep an activity alive; get returns null once it has been
     * collected.
     */
    private static WeakReference<Activity> mActivity;
    /**
     * volatile so the worker thread in RequestTask sees a listener change made on another thread.
     */
    private static volatile AzRewardedVideoListener mListener;
    /**
     * Shared by setVideoListener and show; show removes entries from it.
     */
    private static HashMap<String, String> mParams;

    private static final String APP_ID = "app";
    private static final String APP_VERSION = "ver";
    private static final String MODULE_VERSION = "v";

    public static Class<? extends Activity> getChildClass() {
        return sChildClass;
    }

    public interface AzRewardedVideoListener {
        void onRewardedVideoAvailable();

        void onRewardedVideoNotAvailable(String message);
    }

    public static synchronized void initApp(@NonNull Activity activity,
                                            @NonNull String appKey,
                                            @NonNull String userId) {
        initApp(activity, appKey, userId, null);
    }

    public static synchronized void initApp(@NonNull Activity activity,
                                            @NonNull String appKey,
                                            @NonNull String userId,
                                            HashMap<String, String> params) {
        App.init(activity.getApplicationContext());
        mActivity = new WeakReference<>(activity);
        // A new map on each call, so parameters from an earlier initApp are dropped.
        mParams = new HashMap<>();

        if (params != null) {
            // Caller values go in first, so the fixed keys written after them win: a caller "v"
            // entry is replaced by "1.3.7".
            mParams.putAll(params);

            // Only these three keys are also persisted to shared preferences, each only when
            // present.
            SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(activity);
            if (params.containsKey("dbm")) {
                sharedPreferencesUtil.putStringValue("dbm", params.get("dbm"));
            }
            if (params.containsKey("az_dbm")) {
                sharedPreferencesUtil.putStringValue("az_dbm", params.get("az_dbm"));
            }
            if (params.containsKey("moo_dbm")) {
                sharedPreferencesUtil.putStringValue("moo_dbm", params.get("moo_dbm"));
            }
        }

        mParams.put(APP_KEY, appKey);
        mParams.put(USER_ID, userId);
        mParams.put(APP_ID, activity.getApplicationContext().getPackageName());
        mParams.put(APP_VERSION, Utils.getAppVersion(activity));
        mParams.put(MODULE_VERSION, "1.3.7");

        sChildClass = activity.getClass();
    }

    /**
     * Each non-null listener starts a new check; passing null only clears the listener.
     */
    public static void setVideoListener(AzRewardedVideoListener listener) {
        Activity activity = mActivity.get();
        mListener = listener;

        if (mListener != null) {
            // run a AsyncTask to request check retrieve watchable video
            new RequestTask(activity, mParams).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static class RequestTask extends AsyncTask<Void, Void, String> {

        private GigsApi mGigsApi;
        private NoticeApi mNoticeApi;
        private HashMap<String, String> mParams;

        /**
         * Copies the parameters, so keys that show later removes from the static map do not change
         * a request already created.
         */
        RequestTask(Activity activity, HashMap<String, String> params) {
            mParams = new HashMap<>();
            if (mGigsApi == null) {
                mGigsApi = new GigsApi(activity);
            }
            if (mNoticeApi == null) {
                mNoticeApi = new NoticeApi(activity);
            }
            mParams.putAll(params);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // If the notice request fails or its credential is missing or unsuccessful, the task
            // ends without calling the listener.
            com.torvito.sdk.video.core.Result result = mNoticeApi.request(mParams);
            if (result.isSuccess()) {
                NoticeCredential credential = ((NoticeResponse) result.getResult()).credential;

                if (credential != null && credential.success) {
                    Bundle args = new Bundle();
                    args.putInt("check", 1);
                    // The video check is sent with a "check" value of 1.
                    result = mGigsApi.getYtVideo(args);
                    // Read once: the caller may clear the listener while this check runs.
                    AzRewardedVideoListener listener = mListener;
                    // A failed video request also ends silently, and callbacks fire on the worker
                    // thread, not the main thread.
                    if (result.isSuccess() && listener != null) {
                        boolean success = ((EmbedGigsResponse) result.getResult()).success;
                        if (success) {
                            listener.onRewardedVideoAvailable();
                        } else {
                            // The not-available callback carries a localized retry message from
                            // resources.
                            String message = ResourcesUtil.getString(R.string.no_video_retry);
                            listener.onRewardedVideoNotAvailable(message);
                        }
                    }
                }
            }
            // The result is always null, and onPostExecute does nothing beyond the base class.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    public static void show() {
        Activity activity = mActivity.get();
        // show does nothing when the activity is gone or finishing.
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity.getApplicationContext(), EmbedDoubleVideoActivity.class);

            // Defaults to 0 when absent; a present value must parse as an integer or
            // Integer.valueOf throws NumberFormatException.
            int videoCategory = 0;
            if (mParams.containsKey("video_category")) {
                videoCategory = Integer.valueOf(mParams.get("video_category"));
            }

            intent.putExtra("video_category", videoCategory);

            // Removed so it stays out of the query string; because the map is static, a second
            // show without another initApp sends category 0.
            if (mParams.containsKey("video_category")) {
                mParams.remove("video_category");
            }
            boolean isFeatured = false;
            if (mParams.containsKey("is_featured")) {
                // Boolean.valueOf yields true only for "true" in any letter case, and false for
                // anything else.
                isFeatured = Boolean.valueOf(mParams.get("is_featured"));
            }

            intent.putExtra("is_featured", isFeatured);
            if (mParams.containsKey("is_featured")) {
                mParams.remove("is_featured");
            }

            // The query string is written to the log at error level before it is attached.
            Logger.e("Utils.hashMapToQuery(mParams):" + Utils.hashMapToQuery(mParams));

            intent.putExtra(PARAMS, Utils.hashMapToQuery(mParams));

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }
}
