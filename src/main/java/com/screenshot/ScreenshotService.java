/*
 * Runs either a draggable floating overlay button or, in notification mode, a notification, and
 * both paths open ScreenshotActivity with this service registered as its PathCallback. Extras from
 * each start command (file name, links, app names) are kept in fields and used later by the tap
 * check and the save handler. In overlay mode onTouch handles the gestures: a short, nearly still
 * tap checks recent usage stats and then either launches the capture or shows an error dialog. A
 * drag can end over a remove zone, which hides the button and animates the remove view away with
 * removeService set. Once a file is saved, onFileSaved clears the notification, stores the two
 * links in preferences, opens Offerwall's child activity if one is set, and stops this service.
 */
package com.screenshot;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.torvito.util.AppUtils;
import com.torvito.util.ColorResolver;
import com.torvito.util.PrefsStore;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ScreenshotService extends Service implements View.OnTouchListener, ScreenshotActivity.PathCallback {
    /**
     * Fetched in onCreate; used to add, move and remove both overlay views.
     */
    WindowManager windowManager;
    /**
     * Filled from the opened_app extra; showRecentAppDialog only uses it in the exclusion test
     * when URLUtil.isNetworkUrl accepts it.
     */
    String openedApp;
    /**
     * Each of these keeps its value across start commands, because onStartCommand overwrites a
     * field only when the matching extra is present.
     */
    private String fileName, gigLink, gigFilterLink, topMostApp;
    private int resultCode;
    private Intent resultData;
    /**
     * Window parameters for the floating button and the remove target; the x and y values count
     * from the top-left corner because of the gravity set in onCreate.
     */
    private WindowManager.LayoutParams buttonParams, removeParams;
    /**
     * Both stay null in notification mode, so the touch and remove-view code only makes sense once
     * onCreate has built the overlay.
     */
    View floatingButton, removeView;
    /**
     * Their difference measures how long a tap lasted; ACTION_UP counts a gap under 500 ms as a
     * short tap.
     */
    long touchDownTime = 0;
    long lastTapTime = 0;
    /**
     * removed turns true in onDestroy so show/hideRemoveView stop touching detached views; the
     * remove-zone test in ACTION_MOVE only runs while isDragging is true, and ACTION_UP clears
     * that flag.
     */
    boolean removed, isDragging = false, overRemoveZone = false;
    /**
     * True only once both views are in the window manager, so onDestroy removes them only in
     * overlay mode.
     */
    private boolean overlayAdded;
    /**
     * Finger and button positions at ACTION_DOWN; every move adds the finger's offset from the
     * start to the button's start position.
     */
    private int touchStartX, touchStartY, buttonStartX, buttonStartY;
    /**
     * Remove icon size read at touch down; it is the base for the 1.5x enlargement and for sizing
     * the remove zone.
     */
    int iconWidth = 0;
    int iconHeight = 0;
    /**
     * Created with the looper of the thread that builds the service, so the long-press runnable is
     * posted there.
     */
    Handler handler = new Handler();
    /**
     * Filled only in overlay mode and used for placement, zone tests and edge snapping.
     */
    private Point screenSize = new Point();
    private ImageView removeIcon;
    private boolean atLeftEdge = true;

    /**
     * Posted 500 ms after ACTION_DOWN and removed on ACTION_UP, so it only runs for presses held
     * at least that long.
     */
    Runnable longPressRunnable = new ServiceShowRunnable(this);
    private final BroadcastReceiver screenReceiver = new ScreenshotReceiver(this);

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised first because the notification text built in onStartCommand goes through
        // ColorResolver.resolveString.
        ColorResolver.init(getApplicationContext());

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // In notification mode no views are added and overlayAdded stays false.
        if (!ScreenshotHelper.shouldUseNotificationMode(getApplicationContext())) {
            windowManager.getDefaultDisplay().getSize(screenSize);

            //dynamic version of usual xml inflater
            floatingButton = LayoutInflater.from(this).inflate(R.layout.layout_fab_screenshot, null);

            // A 52dp square that never takes focus and is not touch-modal, so touches outside it
            // still reach the app below.
            buttonParams = new WindowManager.LayoutParams(
                    AppUtils.dp(52), //button width
                    AppUtils.dp(52), //button height
                    ScreenshotHelper.getOverlayWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT
            );

            buttonParams.gravity = Gravity.TOP | Gravity.START;
            // For example, if dp(32) and dp(30) come to 96 and 90 px on a 1080 px wide screen, the
            // button starts at x = 1080 - 96 - 90 = 894.
            buttonParams.x = screenSize.x - AppUtils.dp(32) - AppUtils.dp(30);//put in right edge initially
            buttonParams.y = screenSize.y - AppUtils.dp(32) - AppUtils.dp(50);//near bottom
            // The view is added before its touch listener is set; onTouch reads its layout params
            // as WindowManager.LayoutParams, which addView provides.
            windowManager.addView(floatingButton, buttonParams);

            floatingButton.setOnTouchListener(this);

            //initialize remove button view
            removeView = LayoutInflater.from(this).inflate(R.layout.layout_fab_remove, null);
            // FLAG_LAYOUT_NO_LIMITS lets this window sit below the bottom edge, which
            // showRemoveView and hideRemoveView use as its hidden position.
            removeParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    ScreenshotHelper.getOverlayWindowType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT
            );
            //Gravity of screen is center(both v and h) by default so need to set gravity to top-left corner
            removeParams.gravity = Gravity.TOP | Gravity.START;
            // Starts GONE, so it takes no room on screen until something makes it visible.
            removeView.setVisibility(View.GONE);
            // Kept so onTouch can read and change the icon's size directly.
            removeIcon = removeView.findViewById(R.id.btn_remove_floating_view);

            windowManager.addView(removeView, removeParams);
            overlayAdded = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The guard keeps a second onDestroy, or one in notification mode, from removing views
        // that are not attached.
        if (overlayAdded) {
            windowManager.removeView(floatingButton);
            windowManager.removeView(removeView);

            overlayAdded = false;
            // Setting removed makes later showRemoveView or hideRemoveView calls do nothing.
            removed = true;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the extras, and every field keeps its earlier value.
        if (intent != null) {
            if (intent.hasExtra("file_name"))
                fileName = intent.getStringExtra("file_name");
            if (intent.hasExtra("gig_link"))
                gigLink = intent.getStringExtra("gig_link");
            if (intent.hasExtra("gig_filter_link"))
                gigFilterLink = intent.getStringExtra("gig_filter_link");
            if (intent.hasExtra("top_most_app"))
                topMostApp = intent.getStringExtra("top_most_app");
            if (intent.hasExtra("opened_app"))
                openedApp = intent.getStringExtra("opened_app");
            // The whole intent is kept as the result data, not just one extra.
            if (intent.hasExtra("screenshot_result_code")) {
                resultCode = intent.getIntExtra("screenshot_result_code", Activity.RESULT_CANCELED);
                resultData = intent;
            }
        }

        // In notification mode each start command posts notification 1 again, replacing any
        // earlier one.
        if (ScreenshotHelper.shouldUseNotificationMode(getApplicationContext())) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channels exist only from Android O on; creating a channel with the same id again
            // does not make a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("screenshot_channel_1", "Screenshot Notifications", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Screenshot related app/browser to prevent spam");
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.setVibrationPattern(new long[]{500});
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }

            Intent captureIntent = new Intent(this, ScreenshotActivity.class);
            captureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            captureIntent.putExtra("file_name", fileName);
            // The static callback is set before the notification can be tapped, so the activity
            // reports the saved path back to this instance.
            ScreenshotActivity.setCallback(this);
            // FLAG_ONE_SHOT lets the notification tap launch the activity only once;
            // FLAG_UPDATE_CURRENT gives it this task's file name, not an earlier notice's.
            PendingIntent pi = PendingIntent.getActivity(this, 0,
                    captureIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            // The builder uses the same channel id as the channel created above.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    getApplicationContext(), "screenshot_channel_1");
            builder.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.az_small_icon)
                    .setTicker("AZ Screenshot")
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentTitle(ColorResolver.resolveString(R.string.screenshot_notification_title))
                    .setContentText(ColorResolver.resolveString(R.string.screenshot_notification_content))
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.primary))
                    .setContentIntent(pi)
                    .setContentInfo("Info");
            if (notificationManager != null) {
                // Id 1 is the one onFileSaved cancels after a capture.
                notificationManager.notify(1, builder.build());
            }
        }

        // If the process is killed, the service is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // The button's own params are read no matter which view sent the event.
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) floatingButton.getLayoutParams();
        // Raw screen coordinates are used, so the offsets do not shift while the view under the
        // finger moves.
        int x = (int) ev.getRawX();
        int y = (int) ev.getRawY();
        int movedX, movedY;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // This start time is later compared with lastTapTime to tell a short tap from a
                // long one.
                touchDownTime = System.currentTimeMillis();
                //we will consider the event as long click for longer than 500 ms
                handler.postDelayed(longPressRunnable, 500);

                //saving the initial width of removeicon for future reference
                iconWidth = removeIcon.getLayoutParams().width;
                // The sizes are saved now so ACTION_UP and ACTION_MOVE can reset the icon after
                // enlarging it.
                iconHeight = removeIcon.getLayoutParams().height;

                //remember the initial position.
                touchStartX = x;
                touchStartY = y;
                buttonStartX = layoutParams.x;
                buttonStartY = layoutParams.y;

                break;
            case MotionEvent.ACTION_UP:
                isDragging = false;
                // Restores the icon to its size at touch down, undoing any 1.5x enlargement.
                removeIcon.getLayoutParams().height = iconHeight;
                removeIcon.getLayoutParams().width = iconWidth;
                // Cancels the long-press runnable if it has not run yet.
                handler.removeCallbacks(longPressRunnable);

                if (overRemoveZone) {
                    //stopping the service since we are over the remove button
                    hideRemoveView(true);
                    overRemoveZone = false;
                }
                //actual drag is not happening
                else {
                    // A tap that did not move also takes this path, so it still gets its y
                    // clamped, snaps to an edge and hides the remove view.
                    int diffX = x - touchStartX;
                    int diffY = y - touchStartY;

                    // if movement is minimal then consider it as click
                    if (Math.abs(diffX) < 10 && Math.abs(diffY) < 10) {
                        // A move under 10 px on both axes counts as a tap; it only opens the
                        // recent-app check when it lasted under 500 ms.
                        lastTapTime = System.currentTimeMillis();
                        //short tap
                        if ((lastTapTime - touchDownTime) < 500) {
                            showRecentAppDialog();
                        }
                    }
                    // Example: start y 1500, diffY 700, screen height 1920, button height 156, bar
                    // offset 75; since 2200 + 156 + 75 > 1920, newY becomes 1920 - 231 = 1689.
                    int newY = buttonStartY + diffY;

                    //to get the height of status bar and nav bar
                    int barArea = getBarOffset();
                    //preventing from dragging above the screen
                    if (newY < 0)
                        newY = 0;
                        //preventing from dragging below the screen
                    else if ((newY + floatingButton.getHeight() + barArea) > screenSize.y)
                        newY = (screenSize.y - (floatingButton.getHeight() + barArea));

                    //moving the button to dropped position's y co-ordinate, x is animated to the side edge
                    layoutParams.y = newY;

                    //hide and reset remove view
                    overRemoveZone = false;
                    // Snapping uses the finger's x, not the button's, to pick the nearer side.
                    snapToEdge(x);
                    // Passing false only animates the remove view away and leaves the button
                    // shown.
                    hideRemoveView(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int diffX = x - touchStartX;
                int diffY = y - touchStartY;
                // Example: button started at x 894 and the finger moved 200 px left, so movedX is
                // 694.
                movedX = buttonStartX + diffX;
                movedY = buttonStartY + diffY;

                if (isDragging) {
                    //how far we should drag from middle to over drop zone
                    int gutter = (int) (3.0 * iconWidth);
                    int middleX = screenSize.x / 2;
                    int bottomY = screenSize.y - (int) (3.0 * iconHeight);
                    //if x and y are within the boundary
                    if (x >= (middleX - gutter) &&
                            x <= (middleX + gutter) &&
                            y >= bottomY) {
                        overRemoveZone = true;

                        //new icon co-ordinate we will use to drag drop view in center
                        int newX = (int) ((screenSize.x - (1.5 * iconHeight)) / 2);
                        int newY = (int) (screenSize.y - ((1.5 * iconWidth) + getBarOffset() + (AppUtils.dp(50) / 2)));

                        //if the remove button isn't so big initially
                        if (removeIcon.getLayoutParams().height == iconHeight) {
                            //make its size 1.5 times bigger
                            removeIcon.getLayoutParams().height = (int) (1.5 * iconHeight);
                            removeIcon.getLayoutParams().width = (int) (1.5 * iconWidth);

                            //move the remove view to new center co-ordinate
                            removeParams.x = newX;
                            removeParams.y = newY;
                            windowManager.updateViewLayout(removeView, removeParams);
                        }
                        //putting button inside the center of remove view
                        layoutParams.x = newX + (Math.abs(removeView.getWidth() - floatingButton.getWidth()) / 2);
                        layoutParams.y = newY + (Math.abs(removeView.getHeight() - floatingButton.getHeight()) / 2);
                        windowManager.updateViewLayout(floatingButton, layoutParams);
                        // The break skips the follow-finger update below, so the button stays
                        // locked to the remove target.
                        break;
                    } else {
                        overRemoveZone = false;
                        removeIcon.getLayoutParams().height = iconHeight;
                        removeIcon.getLayoutParams().width = iconWidth;

                        //keeping the remove drawable in it's initial position
                        removeParams.x = (screenSize.x - removeView.getWidth()) / 2;
                        removeParams.y = (int) (screenSize.y - ((1.5 * iconWidth) + getBarOffset() + (AppUtils.dp(50) / 2)));
                        windowManager.updateViewLayout(removeView, removeParams);
                    }
                }

                //to move floating view with user's moves
                layoutParams.x = movedX;
                layoutParams.y = movedY;
                windowManager.updateViewLayout(floatingButton, layoutParams);

                break;
            default:
                break;
        }
        // Returning false leaves the event unconsumed, so the view's other handlers still get it.
        return false;
    }

    /**
     * Returns true only when the usage-stats app op is allowed and a daily query really returns
     * entries.
     */
    public static boolean hasUsageStatsPermission(@NonNull final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Not supported before lollipop.
            return false;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());

        if (mode != AppOpsManager.MODE_ALLOWED)
            return false;

        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        // The window is 1000 * 1000 ms, about 16.7 minutes back from now.
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
        // A null or empty result counts as no permission.
        return stats != null && !stats.isEmpty();
    }

    //animating view's x co-ordinate to right edge
    private void animateToRightEdge(int currentX) {
        // Animates from the given x to the screen width over 300 ms, passing each value to
        // OverlayXAnimationListener.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentX, screenSize.x);
        valueAnimator.addUpdateListener(new OverlayXAnimationListener(this));
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    //checks position of button to figure out which edge to go
    private void snapToEdge(int currentX) {
        int middleX = screenSize.x / 2;
        // Example: on a 1080 px screen middleX is 540, so x = 540 goes left and x = 541 goes
        // right.
        if (currentX <= middleX) {
            atLeftEdge = true;
            animateToLeftEdge(currentX);
        } else {
            atLeftEdge = false;
            animateToRightEdge(currentX);
        }
    }

    final void launchScreenshot() {
        Intent intent = new Intent(this, ScreenshotActivity.class);
        intent.putExtra("file_name", fileName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The callback is set before the activity starts, so this instance receives onFileSaved.
        ScreenshotActivity.setCallback(this);
        startActivity(intent);
    }

    //show drag-drop circle
    final void showRemoveView() {
        // Does nothing once onDestroy has set removed.
        if (!removed) {
            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) removeView.getLayoutParams();
            params.x = (screenSize.x - removeView.getWidth()) / 2;
            // Placed just below the bottom edge first, so it slides up into view.
            params.y = screenSize.y + removeView.getHeight();
            windowManager.updateViewLayout(removeView, params);

            // Example: screen 1920, iconWidth 150, bar offset 75 and dp(50) 150 give 1920 - (225 +
            // 75 + 75) = 1545; the halving of dp(50) is integer division.
            int newY = (int) (screenSize.y - ((1.5 * iconWidth) + getBarOffset() + (AppUtils.dp(50) / 2)));
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(params.y, newY);
            valueAnimator.addUpdateListener(new OverlayYUpdateListener(this));
            valueAnimator.setDuration(300);
            valueAnimator.start();
        }
    }

    private int getBarOffset() {
        // 25dp rounded up to whole pixels; at density 2.75 that is 68.75, giving 69.
        return (int) Math.ceil(25 * getApplicationContext().getResources().getDisplayMetrics().density);
    }

    //animating view's x to left edge
    private void animateToLeftEdge(int currentX) {
        // Animates from the given x to 0 over 300 ms, passing each value to
        // OverlayXUpdateListener.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentX, 0);
        valueAnimator.addUpdateListener(new OverlayXUpdateListener(this));
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    private void hideRemoveView(boolean removeService) {
        if (!removed) {
            //hide the floating button when it is being removed
            if (removeService) {
                // When the service is being removed, the button disappears at once instead of
                // waiting for the animation.
                floatingButton.setVisibility(View.GONE);
            }
            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) removeView.getLayoutParams();
            windowManager.updateViewLayout(removeView, params);
            // Slides the remove view from its current y to just below the bottom edge over 500 ms.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(params.y, screenSize.y + removeView.getHeight());
            valueAnimator.addUpdateListener(new OverlayYAnimationListener(this));
            // The removeService flag goes to the end-of-animation listener, so a plain drop and a
            // removal both use this one animation.
            valueAnimator.addListener(new ServiceStopAnimationListener(this, removeService));
            valueAnimator.setDuration(500);
            valueAnimator.start();
        }
    }

    private void showRecentAppDialog() {
        // Without usage-stats access the method opens the usage access settings instead.
        if (hasUsageStatsPermission(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
                long time = System.currentTimeMillis();
                // This window is only 1000 * 100 ms, about 100 seconds, much shorter than the one
                // used in hasUsageStatsPermission.
                List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 100, time);
                if (appList != null && !appList.isEmpty()) {
                    // Keyed by last-used time; entries with equal timestamps overwrite each other,
                    // so only the later one in the list is kept.
                    SortedMap<Long, UsageStats> statsByLastUse = new TreeMap<>();
                    for (UsageStats usageStats : appList) {
                        // Entries for the "android" package are skipped so they cannot win as most
                        // recent.
                        if (!usageStats.getPackageName().equals("android")) {
                            statsByLastUse.put(usageStats.getLastTimeUsed(), usageStats);
                        }
                    }
                    if (!statsByLastUse.isEmpty()) {
                        // lastKey is the largest timestamp, so this is the package used most
                        // recently.
                        String launchedApp = statsByLastUse.get(statsByLastUse.lastKey()).getPackageName();

                        String uri = null;
                        // The dialog's button gets topMostApp only when that package is installed;
                        // otherwise it gets null.
                        if (getApplicationContext() != null && AppUtils.isPackageInstalled(getApplicationContext(), topMostApp)) {
                            uri = topMostApp;
                        }

                        //if the launched app is an excluded app or the top most app then take the screenshot
                        if ((URLUtil.isNetworkUrl(openedApp) && isExcludedApp(getApplicationContext(), openedApp, launchedApp)) ||
                                (topMostApp != null && launchedApp != null && topMostApp.equals(launchedApp))) {
                            launchScreenshot();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this.getApplicationContext(), R.style.Theme_AppCompat_Light_Dialog);
                            builder.setMessage(R.string.screenshot_error);
                            builder.setPositiveButton("ok", new OpenAppClickListener(this, uri));
                            AlertDialog dialog = builder.create();
                            // The overlay window type lets the dialog show from this service,
                            // which has no activity window.
                            dialog.getWindow().setType(ScreenshotHelper.getOverlayWindowType());
                            dialog.show();
                        }
                    }
                }
            }
        } else { //show configuration settings for UsageStat app when recent app can't be analyzed
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // A new-task flag is required when starting an activity from a service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onFileSaved(String path) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes notification 1 so it cannot start another capture.
        if (notificationManager != null)
            notificationManager.cancel(1);

        Class<?> activityClass = Offerwall.getChildClass();
        // With no child class set, no activity opens, but the service still stops.
        if (activityClass != null) {
            Intent notificationIntent = new Intent(this, activityClass);
            PrefsStore prefs = new PrefsStore(this);
            // Both links go to preferences, where the opened activity can read them along with the
            // az_screenshot extra.
            prefs.putString("gigs_filter_link", gigFilterLink);
            prefs.putString("gigs_link", gigLink);
            notificationIntent.putExtra("az_screenshot", true);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // The parent stack is added so back navigation follows the activity's declared
            // parents.
            stackBuilder.addNextIntentWithParentStack(notificationIntent);
            stackBuilder.startActivities();
        }

        // Stopping the service triggers onDestroy, which removes the overlay views.
        stopService(new Intent(this, ScreenshotService.class));
    }

    public boolean isExcludedApp(Context context, String openedUrl, String currentApp) {
        try {
            // Resolving a plain web URL lists the installed apps that can open web pages, and each
            // of them counts as excluded.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfo) {
                // A null currentApp throws here; the catch turns that into false.
                if (currentApp.equals(resolveInfo.activityInfo.packageName))
                    return true;
            }

            if (topMostApp != null) {
                // The trimmed value replaces the field, and only the ends are trimmed; "a, b"
                // splits into "a" and " b", so " b" does not match "b".
                topMostApp = topMostApp.trim();
                String[] apps = topMostApp.split(",");

                for (String app : apps) {
                    if (app.equals(currentApp))
                        return true;
                }
            }
        } catch (Exception e) {
            // Any failure while matching makes the method return false.
            e.printStackTrace();
        }

        return false;
    }
}
