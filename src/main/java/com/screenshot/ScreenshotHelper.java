/*
 * Drives the permission and setup chain that has to finish before the screenshot service starts.
 * init either shows an explanatory dialog or goes straight to checkAndRequestPermissions. That
 * method asks for overlay, usage access and storage in that order, stopping at the first one
 * missing. The host must forward onActivityResult, onRequestPermissionsResult and its resume to
 * this helper so the chain re-enters. When everything is in place, continueScreenshotFlow shows a
 * one-time tutorial or reopens the app named in extras, then starts the service after a delay.
 */
package com.screenshot;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torvito.sdk.R;
import com.torvito.util.AppUtils;
import com.torvito.util.PrefsStore;

import java.io.File;
import java.util.List;

public class ScreenshotHelper {
    Activity activity;
    Bundle extras;

    /**
     * Static, so the value from the latest init is shared by every instance and by the static
     * shouldUseNotificationMode.
     */
    private static boolean forceNotification;

    /**
     * Set when the usage-access settings screen is opened. onResumeFromSettings only continues the
     * chain while this is true, so an ordinary resume does nothing.
     */
    private boolean awaitingUsageAccess;

    private Fragment fragment;

    /**
     * Evaluated once when the class loads; findScreenshotFile looks for screenshot_<id>.jpg files
     * in this folder.
     */
    public static String screenshotDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/Screenshot/";
    /**
     * Holds the data returned for request code 1004, with the result code added to it as an extra.
     */
    private static Intent resultIntent;

    /**
     * extras must be non-null because it is read immediately. In overlay mode with overlay, usage
     * access or storage missing, a dialog is shown with its button wired to DialogClickListener.
     * In notification mode with storage declared but not granted, a storage dialog is wired to
     * CancelClickListener. Otherwise the permission chain runs at once.
     */
    public void init(final Activity activity, final Fragment fragment, Bundle extras) {
        this.activity = activity;
        this.fragment = fragment;
        this.extras = extras;

        // A missing key reads as false.
        forceNotification = extras.getBoolean("force_notification_screenshot");

        if (!shouldUseNotificationMode(activity.getApplicationContext()) && (!hasOverlayPermission(activity) || !hasUsageStatsAccess(activity) || !hasStoragePermission(activity.getApplicationContext()))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog);
            builder.setMessage(R.string.screenshot_permission);
            builder.setPositiveButton(R.string.enable, new DialogClickListener(this));

            builder.create().show();
        } else if (shouldUseNotificationMode(activity.getApplicationContext()) && declaresStoragePermission(activity.getApplicationContext()) && !hasStoragePermission(activity.getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog);
            builder.setMessage(R.string.screenshot_storage_permission);
            builder.setPositiveButton(R.string.enable, new CancelClickListener(this));

            builder.create().show();
        } else {
            checkAndRequestPermissions(activity.getApplicationContext());
        }
    }

    /**
     * True when forced, or when WRITE_EXTERNAL_STORAGE is declared but hasAllPermissions fails.
     * Example: a manifest declaring only storage and overlay gives true. One declaring none gives
     * false, because the storage declaration is absent.
     */
    public static boolean shouldUseNotificationMode(Context context) {
        boolean notificationMode = forceNotification;

        if (!notificationMode && declaresStoragePermission(context) && !hasAllPermissions(context)) {
            notificationMode = true;
        }

        return notificationMode;
    }

    private void continueScreenshotFlow() {
        PrefsStore store = new PrefsStore(activity);

        // The tutorial shows only once: the flag is stored before it launches. Its result, request
        // 1003, re-enters this method, which then takes the else branch.
        if (shouldUseNotificationMode(activity.getApplicationContext()) && !store.getBoolean("pref_screenshot_tutorial", false)) {
            store.putBoolean("pref_screenshot_tutorial", true);
            Intent intent = new Intent(activity, ScreenshotTutorialActivity.class);
            fragment.startActivityForResult(intent, 1003);
        } else {
            // opened_app may be a web URL or a package name. If it is absent or empty, nothing is
            // reopened, but the service is still started.
            String launchApp = extras.getString("opened_app");
            String topMostApp = extras.getString("top_most_app");
            if (launchApp != null && !launchApp.isEmpty()) {
                if (URLUtil.isNetworkUrl(launchApp)) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setData(Uri.parse(launchApp));
                    fragment.startActivity(i);
                } else {
                    Intent i = activity.getPackageManager().getLaunchIntentForPackage(launchApp);
                    // Falls back to the store details page when the package has no launcher intent
                    // or top_most_app is com.android.vending, unless launchApp is that package
                    // itself. topMostApp must be non-null when launchApp is a package name.
                    if ((i == null || topMostApp.equals("com.android.vending")) && !launchApp.equals("com.android.vending")) {
                        Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        storeIntent.setData(Uri.parse("market://details?id=" + launchApp));
                        fragment.startActivity(storeIntent);
                    } else {
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fragment.startActivity(i);
                    }

                }
            }

            // ServiceStarter runs 5000 ms later. The Handler binds to the calling thread's looper,
            // so this must run on a looper thread such as the main thread.
            new Handler().postDelayed(new ServiceStarter(this), 5000);
        }
    }

    /**
     * Above API 23 a true canDrawOverlays returns at once. Otherwise, on API 23 and up, the
     * SYSTEM_ALERT_WINDOW app-op decides. The fallback window test runs below API 23, when
     * AppOpsManager is unavailable, or when checkOp throws.
     */
    private boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                return true;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (manager != null) {
                try {
                    // Outside a binder call, getCallingUid returns this process's own uid.
                    int result = manager.checkOp(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Binder.getCallingUid(), context.getPackageName());
                    return result == AppOpsManager.MODE_ALLOWED;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }

        // Last resort: try to attach and detach an empty overlay view.
        try {
            WindowManager manager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            if (manager == null) {
                return false;
            }
            View view = new View(context);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0,
                    getOverlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
            view.setLayoutParams(params);
            // addView throws when overlays are not permitted, which lands in the catch and returns
            // false.
            manager.addView(view, params);
            manager.removeView(view);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Each call requests only the first missing permission and returns, relying on the matching
     * callback to call back in. Overlay (1001) and usage access are checked only outside
     * notification mode. Storage (1002) is checked in both modes. With everything present, the
     * flow continues.
     */
    final void checkAndRequestPermissions(Context context) {
        if (!shouldUseNotificationMode(context)) {
            if (!hasOverlayPermission(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageNameOrEmpty(context)));
                fragment.startActivityForResult(intent, 1001);
                return;
            }

            if (!hasUsageStatsAccess(context)) {
                // The usage-access settings screen returns no result, so this flag lets
                // onResumeFromSettings resume the chain.
                awaitingUsageAccess = true;
                Intent intent = new Intent();
                intent.setAction("android.settings.USAGE_ACCESS_SETTINGS");
                context.startActivity(intent);
                return;
            }
        }

        if (!hasStoragePermission(context)) {
            fragment.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1002);
            return;
        }

        continueScreenshotFlow();
    }

    /**
     * Requires API 21, an allowed GET_USAGE_STATS app-op and at least one daily usage record from
     * the last 1,000,000 ms (about 16.7 minutes). An empty query counts as no access.
     */
    private boolean hasUsageStatsAccess(Context context) {
        Log.d("usagestate", "VERSION_CODES.LOLLIPOP):" + (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        Log.d("usagestate", "VERSION_CODES.LOLLIPOP)2:");

        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (manager == null) {
            return false;
        }

        // A mode other than MODE_ALLOWED means denied or left at the default.
        if (manager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName()) != AppOpsManager.MODE_ALLOWED) {
            return false;
        }

        long endTime = System.currentTimeMillis();
        List<UsageStats> stats = ((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE))
                .queryUsageStats(UsageStatsManager.INTERVAL_DAILY, endTime - 1000000, endTime);

        return stats != null && !stats.isEmpty();
    }

    /**
     * Re-enters the chain only if usage access was requested and is now granted. It passes the
     * stored activity, not the given context.
     */
    public void onResumeFromSettings(Context context) {
        if (awaitingUsageAccess && hasUsageStatsAccess(context)) {
            awaitingUsageAccess = false;
            checkAndRequestPermissions(activity);
        }
    }

    /**
     * Checks declarations, not grants. Every requested entry containing one of the three names
     * adds one, and the result is true only when the total is exactly 3. A lookup failure leaves
     * the count at 0.
     */
    public static boolean hasAllPermissions(Context context) {
        int declaredCount = 0;

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(
                    AppUtils.getPackageName(context), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;

            for (String p : permissions) {
                if (p.contains("PACKAGE_USAGE_STATS") ||
                        p.contains("WRITE_EXTERNAL_STORAGE") ||
                        p.contains("SYSTEM_ALERT_WINDOW")) {
                    declaredCount++;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return (declaredCount == 3);
    }

    /**
     * Same count as hasAllPermissions, with false returned when the package lookup fails.
     */
    public static boolean hasAllPermissionsDeclared(Context context) {
        int declaredCount = 0;

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(
                    AppUtils.getPackageName(context), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;

            for (String p : permissions) {
                if (p.contains("PACKAGE_USAGE_STATS") ||
                        p.contains("SYSTEM_ALERT_WINDOW") ||
                        p.contains("WRITE_EXTERNAL_STORAGE")) {
                    declaredCount++;
                }
            }

            return (declaredCount == 3);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Below API 23 there are no runtime grants, so a declared permission counts as granted.
     */
    public static boolean hasStoragePermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True as soon as any requested permission name contains WRITE_EXTERNAL_STORAGE; false when
     * the package lookup fails.
     */
    public static boolean declaresStoragePermission(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(
                    AppUtils.getPackageName(context), PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;

            for (String p : permissions) {
                if (p.contains("WRITE_EXTERNAL_STORAGE")) {
                    return true;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static ScreenshotHelper newInstance() {
        return new ScreenshotHelper();
    }

    private RefreshListener refreshListener;

    /**
     * Needs API 21, where MediaProjection exists, plus either all three permissions declared or
     * storage declared.
     */
    public static boolean canTakeScreenshot(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (hasAllPermissions(context) || declaresStoragePermission(context));
    }

    /**
     * Notified by onRequestPermissionsResult when storage is granted and the screenshot named in
     * extras already exists.
     */
    public interface RefreshListener {
        void onRefresh();
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public static String getPackageNameOrEmpty(Context context) {
        return context == null ? "" : context.getPackageName();
    }

    /**
     * Uses TYPE_SYSTEM_ALERT up to API 19, TYPE_APPLICATION_OVERLAY from API 26 where apps need it
     * for overlays, and TYPE_PHONE in between.
     */
    public static int getOverlayWindowType() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT :
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                        WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * 1001 re-enters the chain only if overlay is now allowed, so a refusal just stops there.
     * 1003, the finished tutorial, continues whatever the result code. 1004 stores the data on
     * RESULT_OK and continues; any other result shows a toast.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        if (requestCode == 1001) {
            if (hasOverlayPermission(activity)) {
                checkAndRequestPermissions(activity);
            }

            return;
        }

        if (requestCode == 1003) {
            continueScreenshotFlow();

            return;
        }

        if (requestCode == 1004) {
            if (resultCode == Activity.RESULT_OK) {
                resultIntent = data;
                // data must be non-null on RESULT_OK; the result code travels with it as an extra.
                resultIntent.putExtra("screenshot_result_code", resultCode);
                continueScreenshotFlow();
            } else {
                Toast.makeText(this.activity, R.string.screenshot_denied_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Acts only on a granted storage request (1002). If extras name a file that already exists,
     * the refresh listener is notified instead of re-entering the chain, so refreshListener must
     * be set by then.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, FragmentActivity activity) {
        if (requestCode == 1002 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (extras != null && extras.getString("file_name") != null && findScreenshotFile(extras.getString("file_name")) != null) {
                refreshListener.onRefresh();
            } else {
                checkAndRequestPermissions(activity);
            }
        }
    }

    /**
     * Builds <screenshotDirectory>/screenshot_<id>.jpg and returns its absolute path, or null if
     * the file is absent. For example, id abc gives screenshot_abc.jpg. mkdirs creates the folder
     * as a side effect.
     */
    public String findScreenshotFile(String screenshotId) {
        File file = new File(screenshotDirectory);
        file.mkdirs();
        String folderSD = file.toString();

        File screenshotFile = new File(folderSD, "screenshot_" + screenshotId + ".jpg");
        if (screenshotFile.exists()) {
            return screenshotFile.getAbsolutePath();
        }

        return null;
    }
}
