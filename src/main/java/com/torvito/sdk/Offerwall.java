/*
 * Keeps process-wide static state for showing an offerwall. initApp merges the caller's parameters
 * with the key, user id, package name, app version and a fixed module version, stores them as JSON
 * in PrefsStore, keeps a weak reference to the activity and marks the SDK ready. show and
 * getFragmentInstance hand the encoded map to OfferwallActivity or OfferwallFragment. onNewIntent
 * and onNewFragmentIntent react to a channel extra or a stored "gigs_link" preference, passing
 * channel parsing to GigsApi. The getters reload the map from preferences when the static copy is
 * null, so they also work when initApp has not run in the current process.
 */
package com.torvito.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.core.App;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.offerwall.OfferwallFragment;
import com.torvito.util.AppUtils;
import com.torvito.util.PrefsStore;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;

public class Offerwall {

    /**
     * Created lazily by several methods when null, because onNewIntent, onNewFragmentIntent and
     * getParams can run before initApp.
     */
    private static PrefsStore mSharedPref;
    public static final String AZ_SCREENSHOT = "az_screenshot";

    /**
     * Held weakly so the host activity can still be collected; show and getFragmentInstance do
     * nothing once it is gone.
     */
    private static WeakReference<Activity> mActivity;

    private static final String APP_ID = "app";
    private static final String APP_VERSION = "ver";
    private static final String MODULE_VERSION = "v";
    public static final String USER_ID = "sub_pubid";
    public static final String APP_KEY = "app_key";
    public static final String OFFERWALL_CHANNEL = "chn";

    // Offerwall parameters to SDK
    public static final String PARAMS = "offerwall_params";
    public static final String SUB_ID = "sb";
    public static final String SUB_ID2 = "sb2";
    public static final String SUB_ID3 = "sb3";
    public static final String SUB_ID4 = "sb4";
    public static final String SUB_ID5 = "sb5";

    /**
     * Set by initApp and replaced by getParams with the stored JSON; null until one of the two has
     * run.
     */
    private static HashMap<String, String> mParams;

    /**
     * True only after an initApp call finishes without an exception.
     */
    private static boolean mIsReady;

    private static Class<? extends Activity> sChildClass;

    /**
     * Extras waiting for the next fragment. getFragmentInstance uses them once and sets this to
     * null, and only onNewFragmentIntent fills it again.
     */
    private static Bundle mIntentExtras = new Bundle();

    /**
     * Initialize the SDK, you must call this method before call show function
     */
    public static synchronized void initApp(@NonNull Activity activity, @NonNull String key, @NonNull String userID) {
        // Passes null params, so only the fixed keys are stored.
        initApp(activity, key, userID, null);
    }

    public static synchronized void initApp(@NonNull Activity activity, @NonNull String key, @NonNull String userID, HashMap<String, String> params) {
        try {
            App.init(activity.getApplicationContext());

            mActivity = new WeakReference<>(activity);

            // A new map on every call, so parameters from an earlier init do not carry over.
            mParams = new HashMap<>();

            mSharedPref = new PrefsStore(activity);

            // Caller params are copied before the fixed keys below, so a caller-supplied "app_key"
            // or "sub_pubid" is overwritten by the explicit arguments.
            if (params != null) {
                mParams.putAll(params);

                if (params.containsKey("dbm"))
                    mSharedPref.putString("dbm", params.get("dbm"));

                if (params.containsKey("az_dbm"))
                    mSharedPref.putString("az_dbm", params.get("az_dbm"));

                if (params.containsKey("moo_dbm"))
                    mSharedPref.putString("moo_dbm", params.get("moo_dbm"));

                // Boolean.parseBoolean stores true only for "true" in any case; any other value
                // stores false. NoticeApi.processNotice reads this flag.
                if (params.containsKey("force_notification_manufacturer"))
                    mSharedPref.putBoolean("force_notification_manufacturer", Boolean.parseBoolean(params.get("force_notification_manufacturer")));
            }

            mParams.put(APP_KEY, key);
            mParams.put(USER_ID, userID);
            mParams.put(APP_ID, activity.getApplicationContext().getPackageName());
            mParams.put(APP_VERSION, AppUtils.getAppVersion(activity));
            mParams.put(MODULE_VERSION, "1.3.10.2");

            // Persisted so getParams can rebuild the map when the static field is empty.
            saveParams(activity.getApplicationContext(), mParams);

            sChildClass = activity.getClass();

            mIsReady = true;
        } catch (Exception e) {
            // set the flag to false to show the message on the console
            e.printStackTrace();
            mIsReady = false;
        }

    }

    public static void show() {
        // Launches only when init succeeded and the activity is still alive and not finishing.
        if (mActivity != null && mIsReady) {
            Activity activity = mActivity.get();
            if (activity != null && !activity.isFinishing()) {
                Intent intent = new Intent(mActivity.get(), OfferwallActivity.class);
                intent.putExtra(PARAMS, AppUtils.encodeParams(mParams));

                activity.startActivity(intent);
                return;
            }
        }

        // If the activity was collected or is finishing, neither branch fires: nothing launches
        // and nothing is logged.
        if (mActivity == null) {
            Log.d("Offerwall", "Activity is null. Please check if you called the initApp before calling show function.");
        } else if (!mIsReady) {
            Log.d("Offerwall", "Offerwall not ready. Please check if you called the initApp before calling show function. ");
        }
    }

    public static Fragment getFragmentInstance() {
        // Returns null when the stored activity has been collected.
        if (mActivity.get() != null) {
            Bundle args = new Bundle();

            // Pending extras go in before PARAMS, so the encoded map overwrites any PARAMS extra
            // that came from the intent.
            if (mIntentExtras != null) {
                args.putAll(mIntentExtras);
                mIntentExtras = null;
            }

            args.putString(PARAMS, AppUtils.encodeParams(mParams));

            return OfferwallFragment.newInstance(args);
        }

        return null;
    }

    public static void onNewFragmentIntent(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        if (mSharedPref == null)
            mSharedPref = new PrefsStore(context);

        // When a "gigs_link" preference exists, the intent's extras are kept for the next
        // fragment. The link and screenshot extras are then removed from the intent.
        if (extras != null && mSharedPref.getString("gigs_link", null) != null) {
            mIntentExtras = intent.getExtras();
            intent.removeExtra("gigs_link");
            intent.removeExtra(AZ_SCREENSHOT);
        } else if (extras != null && extras.getString(OFFERWALL_CHANNEL, null) != null) {
            GigsApi.setupCategoryUrl(context, extras.getString(OFFERWALL_CHANNEL, null), mParams);
        }
    }

    public static void onNewIntent(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        if (mSharedPref == null)
            mSharedPref = new PrefsStore(context);

        // Restored from preferences so the encoded parameters exist even when initApp never ran in
        // this process.
        if (mParams == null)
            mParams = getParams(context);

        if (extras != null && (mSharedPref.getString("gigs_link", null) != null || extras.getString(OFFERWALL_CHANNEL, null) != null)) {
            if (extras.getString(OFFERWALL_CHANNEL, null) != null) {
                // The link preference is written before the activity starts, so the activity can
                // read it.
                GigsApi.setupCategoryUrl(context, extras.getString(OFFERWALL_CHANNEL, null), mParams);
            }

            Intent offerwallIntent = new Intent(context, OfferwallActivity.class);
            offerwallIntent.putExtra(PARAMS, AppUtils.encodeParams(mParams));
            // Incoming extras are added after PARAMS, so a PARAMS extra on the incoming intent
            // replaces the encoded map.
            offerwallIntent.putExtras(extras);
            // Needed because the context passed in may not be an activity.
            offerwallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(offerwallIntent);
            intent.removeExtra(AZ_SCREENSHOT);
        }
    }

    public static Class<? extends Activity> getChildClass() {
        return sChildClass;
    }

    /**
     * Replaces mParams with the stored JSON when there is some; otherwise returns the current
     * field, which may be null.
     */
    public static HashMap<String, String> getParams(Context context) {
        if (mSharedPref == null)
            mSharedPref = new PrefsStore(context);

        String json = mSharedPref.getString(PARAMS, null);
        if (json != null) {
            Type type = new TypeToken<HashMap<String, String>>(){}.getType();
            mParams = App.gson().fromJson(json, type);
        }

        return mParams;
    }

    public static String getAppKey(Context context) {
        if (mParams == null)
            mParams = getParams(context);

        String appKey = null;

        // Returns null when no map can be found or the map is empty.
        if (mParams != null && mParams.size() > 0) {
            appKey = mParams.get(APP_KEY);
        }

        return appKey;
    }

    public static String getUserId(Context context) {
        if (mParams == null)
            mParams = getParams(context);

        String userId = null;

        if (mParams != null && mParams.size() > 0) {
            userId = mParams.get(USER_ID);
        }

        return userId;
    }

    private static void saveParams(Context context, HashMap<String, String> params) {
        if (mSharedPref == null)
            mSharedPref = new PrefsStore(context);

        mSharedPref.putString(PARAMS, App.gson().toJson(params));
    }
}
