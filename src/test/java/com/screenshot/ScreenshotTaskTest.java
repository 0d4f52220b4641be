/*
 * Drives the screenshot-proof flow under Robolectric, starting from the offer page in SubActivity.
 * The page's JavaScript interface opens the target, which is a browser URL, an installed app or
 * its store page. ScreenshotService then shows a floating button or a notification,
 * ScreenshotActivity captures through the ScreenStandIn shadows, and the host is reopened to hand
 * the shot back to the page. grantAll gives every grant and puts the browser in front; tests take
 * grants back where they need to. Started activities are taken one at a time with next(), so the
 * asserts follow the order of launches.
 */
package com.screenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torvito.example.ExampleHostActivity;
import com.torvito.sdk.R;
import com.torvito.sdk.backend.NoticeApi;
import com.torvito.sdk.common.ExtendWebViewFragment.CustomJavascriptInterface;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.offerwall.SubActivity;
import com.torvito.standin.ScreenStandIn;
import com.torvito.testing.SdkRule;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenStandIn.Projection.class, ScreenStandIn.Frame.class})
public class ScreenshotTaskTest {
    private static final String URL = "https://www.offers-sdk.example/gig/7/";
    private static final String BROWSER = "com.example.browser";
    @Rule public SdkRule sdk = new SdkRule();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppOpsManager mOps = app.getSystemService(AppOpsManager.class);
    // Controller of the offer page opened last, kept so tests can reach its activity for results
    // and lifecycle steps.
    private ActivityController<SubActivity> mPage;

    @Before
    public void grantAll() {
        // Grants overlay drawing, storage and usage-stats access up front so the flow runs without
        // asking; missingGrantsAreAskedForInOrder takes them back.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(mOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // An activity that handles https VIEW intents acts as the browser, and inFront marks it as
        // used just now, so the front-app check finds the target.
        install(BROWSER, new IntentFilter(Intent.ACTION_VIEW), Intent.CATEGORY_DEFAULT).addDataScheme("https");
        inFront(BROWSER, 0);
    }

    @Test
    public void overlayScreenshotOfAUrlReachesThePage() throws Exception {
        Robolectric.buildActivity(ExampleHostActivity.class).setup();
        openPage().openScreenshotService("abc", URL);
        assertEquals(URL, next().getDataString());
        // Tapping the floating button launches ScreenshotActivity, which capture then takes from
        // the started activities.
        tap(startService().floatingButton);

        // capture answers the permission request with ScreenStandIn.consent() and returns the file
        // named from the task, screenshot_abc.jpg here.
        File file = capture(next(), "abc");
        assertFrame(ImageIO.read(file));

        // The service starts the host afresh; the host hands its intent on in onCreate.
        Robolectric.buildActivity(ExampleHostActivity.class, hostOpened()).setup();
        // Each activity in the chain is built from the intent the one before started: the host,
        // then OfferwallActivity, then SubActivity, which starts the gig page again.
        Intent again = next();
        Robolectric.buildActivity(OfferwallActivity.class, again).setup();
        Robolectric.buildActivity(SubActivity.class, next()).setup();
        again = next();
        assertEquals("gigs_item_page", again.getStringExtra("page_type"));
        assertEquals(URL, again.getStringExtra("gigs_link"));
        CustomJavascriptInterface page = open(again);
        // The reopened page returns the stored shot as JSON, with the image in Base64 and its size
        // in whole kilobytes; integer division makes a 5000-byte file count as 4.
        JSONObject shot = new JSONObject(page.getScreenshotBase64("abc"));
        assertFrame(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(shot.getString("image")))));
        assertEquals(file.length() / 1024, shot.getInt("size"));
        page.deleteScreenshot("abc");
        assertFalse(file.exists());
    }

    @Test
    public void notificationScreenshotShowsTheTutorialOnceAndCapturesTheTappedTask() throws Exception {
        // With this manufacturer the service posts a notification instead of showing the floating
        // button.
        ShadowBuild.setManufacturer("NotificationOnlyMaker");
        new NoticeApi(app).request(new HashMap<>(Map.of("app_key", "demo-app-key", "sub_pubid", "u")));
        Robolectric.buildActivity(ExampleHostActivity.class).setup();
        CustomJavascriptInterface page = openPage();
        page.openScreenshotService("early-a", URL);
        // On this path the page first starts the tutorial for a result instead of opening the
        // target.
        Intent ask = shadowOf(mPage.get()).getNextStartedActivityForResult().intent;
        Activity tutorial = Robolectric.buildActivity(ScreenshotTutorialActivity.class, ask).setup().get();
        tutorial.findViewById(R.id.tutorial_done).performClick();
        assertTrue(tutorial.isFinishing());
        // The tutorial's result is passed back to the page by hand, since Robolectric does not
        // route results between the activities it builds; only then does the browser start.
        shadowOf(mPage.get()).receiveResult(ask, shadowOf(tutorial).getResultCode(), shadowOf(tutorial).getResultIntent());
        assertEquals(URL, next().getDataString());

        assertNull(startService().floatingButton);

        // The early task's notice is left untapped; the later one's tap captures under its name.
        page.openScreenshotService("later-b", URL);
        assertEquals(URL, next().getDataString());
        startService();
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        // Sending the content intent of notification 1 does what a user's tap would.
        shadowOf(notices).getNotification(1).contentIntent.send();
        assertTrue(capture(next(), "later-b").exists());
        assertEquals(0, shadowOf(notices).size());
        // The host is started again with the az_screenshot flag, as after any capture.
        hostOpened();
    }

    @Test
    public void floatingButtonDragsSnapsAndIsRemovedOnTheTarget() {
        ScreenshotService service = Robolectric.buildService(ScreenshotService.class).create().get();
        View button = service.floatingButton;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        int x = params.x;
        int y = params.y;
        // Moving from (100,100) to (60,80) shifts the window by the same deltas, -40 and -20.
        touch(button, MotionEvent.ACTION_DOWN, 100, 100);
        touch(button, MotionEvent.ACTION_MOVE, 60, 80);
        assertEquals(x - 40, params.x);
        assertEquals(y - 20, params.y);
        touch(button, MotionEvent.ACTION_UP, 60, 80);
        // About a second after release the button has snapped to x 0, and the remove target stays
        // hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, params.x);
        assertEquals(View.GONE, service.removeView.getVisibility());

        touch(button, MotionEvent.ACTION_DOWN, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, service.removeView.getVisibility());
        // Held for 500 ms, the button shows the remove target; a drag of 60 right and 360 down
        // ends over it, so release hides the button and the service stops a second later.
        touch(button, MotionEvent.ACTION_MOVE, 160, 460);
        touch(button, MotionEvent.ACTION_UP, 160, 460);
        assertEquals(View.GONE, button.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ScreenshotService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void missingGrantsAreAskedForInOrder() {
        // Takes back every grant given in grantAll; the overlay is refused through app-ops as
        // well.
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(mOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        shadowOf(mOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openPage().openScreenshotService("abc", URL);
        // The page explains the need in a dialog first; its positive button starts the overlay
        // settings screen for a result.
        click((AlertDialog) ShadowDialog.getLatestDialog());
        SubActivity activity = mPage.get();
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());

        // The overlay grant is in place before the cancelled result arrives, so the page checks
        // the setting itself, not the result code, and moves on to usage access.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next().getAction());
        shadowOf(mOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Usage access returns no result, so the page checks again on resume, which pausing and
        // resuming the page triggers.
        mPage.pause().resume();

        PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        next(); // the system's permission dialog
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result is delivered by hand with the same request code; after the last grant
        // the browser opens on the URL.
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(URL, next().getDataString());
    }

    @Test
    public void wrongAppInFrontShowsTheErrorWhoseButtonOpensTheTarget() {
        inFront("com.example.other", 1000);
        // Starts the service directly with the target URL and the expected front app, without
        // going through the page.
        Intent start = new Intent(app, ScreenshotService.class).putExtra("opened_app", URL).putExtra("top_most_app", "browser");
        ScreenshotService service = Robolectric.buildService(ScreenshotService.class, start).create().startCommand(0, 1).get();
        tap(service.floatingButton);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.screenshot_error), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        click(error);
        assertEquals(URL, next().getDataString());
    }

    @Test
    public void targetIsTheInstalledAppElseItsStorePage() {
        // Registers a launcher activity so the package counts as installed.
        install("com.example.game", new IntentFilter(Intent.ACTION_MAIN), Intent.CATEGORY_LAUNCHER);
        CustomJavascriptInterface page = openPage();
        // A package name opens its launcher activity when the app is installed and its market
        // details page otherwise; openPlaystoreScreenshotService goes to the store even for an
        // installed app.
        page.openScreenshotService("a", "com.example.game");
        assertEquals("com.example.game", next().getComponent().getPackageName());
        page.openScreenshotService("b", "com.example.missing");
        assertEquals("market://details?id=com.example.missing", next().getDataString());
        page.openPlaystoreScreenshotService("c", "com.example.game");
        assertEquals("market://details?id=com.example.game", next().getDataString());
    }

    @Test
    public void failedCaptureTellsTheUserAndCloses() {
        // The result later carries an empty intent instead of ScreenStandIn.consent(), so no frame
        // is captured.
        Intent start = new Intent(app, ScreenshotActivity.class).putExtra("file_name", "abc");
        ScreenshotActivity activity = Robolectric.buildActivity(ScreenshotActivity.class, start).setup().get();
        // The permission request is started only after a delay, which running the looper for 500
        // ms covers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent());
        assertEquals(app.getString(R.string.screenshot_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertFalse(new File(ScreenshotHelper.screenshotDirectory, "screenshot_abc.jpg").exists());
    }

    // Adds activity pkg.Main with the filter and category, so intents for pkg resolve; the filter
    // is returned so the caller can add more, such as a data scheme.
    private IntentFilter install(String pkg, IntentFilter filter, String category) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        filter.addCategory(category);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        return filter;
    }

    private void inFront(String pkg, long later) {
        // Usage is stamped `later` ms from now and covers the minute before it; the package with
        // the latest last-used time reads as the one in front.
        long now = System.currentTimeMillis() + later;
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 60000)
                        .setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    private Intent next() {
        // Takes the oldest started activity not yet taken, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private CustomJavascriptInterface openPage() {
        return open(new Intent(app, SubActivity.class).putExtra("page_type", "gigs_item_page").putExtra("gigs_link", URL)
                .putExtra("gigs_filter_link", "https://www.offers-sdk.example/gigs/"));
    }

    private CustomJavascriptInterface open(Intent intent) {
        mPage = Robolectric.buildActivity(SubActivity.class, intent).setup();
        WebView web = mPage.get().findViewById(R.id.web);
        // The page's JavaScript interface registered as "webview", which the tests call the way
        // the page's script would.
        return (CustomJavascriptInterface) shadowOf(web).getJavascriptInterface("webview");
    }

    private ScreenshotService startService() {
        // Runs the main looper for five seconds so a delayed service start has happened before its
        // intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return Robolectric.buildService(ScreenshotService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
    }

    private static void touch(View view, int action, int x, int y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
    }

    private File capture(Intent intent, String fileName) {
        assertEquals(ScreenshotActivity.class.getName(), intent.getComponent().getClassName());
        ScreenshotActivity activity = Robolectric.buildActivity(ScreenshotActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, ScreenStandIn.consent());
        // Drains the looper so the capture, the file write and the activity's finish all complete.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return new File(ScreenshotHelper.screenshotDirectory, "screenshot_" + fileName + ".jpg");
    }

    private Intent hostOpened() {
        Intent back = next();
        assertEquals(ExampleHostActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("az_screenshot", false));
        return back;
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertFrame(BufferedImage image) {
        // Samples 10 px in from the top-left and bottom-right corners, where the frame has its two
        // known colours.
        assertClose(ScreenStandIn.LEFT, image.getRGB(10, 10));
        assertClose(ScreenStandIn.RIGHT, image.getRGB(image.getWidth() - 10, image.getHeight() - 10));
    }

    private static void assertClose(int expected, int actual) {
        // Compares the blue, green and red bytes at shifts 0, 8 and 16, leaving out alpha, each
        // within 11 to allow for JPEG loss; 0x3366CC against 0x3468C9 passes.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 12);
        }
    }
}
