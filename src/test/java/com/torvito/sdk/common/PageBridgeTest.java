/*
 * Plays a page's calls on the JavaScript object that SubActivity registers under "webview" and
 * checks what each call reaches. The outcomes checked are started screens and their extras,
 * toasts, snackbars, dialogs, the refresh spinner, scripts run back in the WebView, and JSON
 * answers. Each test first opens a page through open or openPage, which points the page, web and
 * bridge fields at the new screen. The next and lastScript helpers idle the main looper, so work
 * posted by a call has run before its outcome is read. The last test reaches the object that the
 * offerwall screen registers as "gigs", through reflection.
 */
package com.torvito.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import org.robolectric.RuntimeEnvironment;

import com.torvito.example.ExampleHostActivity;
import com.torvito.sdk.R;
import com.torvito.sdk.common.ExtendWebViewFragment.CustomJavascriptInterface;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.offerwall.SubActivity;
import com.torvito.testing.SdkRule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/**
 * A page's calls on the object registered on its WebView, played as the page would make them.
 */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    /**
     * Serves both as the URL the screen loads and as the expected last URL when no script has run
     * since the load.
     */
    private static final String PAGE = "https://www.offers-sdk.example/page/";

    @Rule
    public SdkRule sdk = new SdkRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by open, so after a second open these fields point at the newer screen; a test that
     * still needs the first screen keeps its own reference, as the callback test does with
     * firstWeb.
     */
    private Activity page;
    private WebView web;
    private CustomJavascriptInterface bridge;

    /**
     * setup runs the activity through create, start and resume; the bridge is the object the
     * screen registered on its WebView under "webview". Waiting for a first loaded URL makes sure
     * the page load has begun, so later reads of the last URL compare against the page itself.
     */
    private ActivityController<SubActivity> open(Intent intent) {
        ActivityController<SubActivity> controller = Robolectric.buildActivity(SubActivity.class, intent).setup();
        page = controller.get();
        web = page.findViewById(R.id.web);
        bridge = (CustomJavascriptInterface) shadowOf(web).getJavascriptInterface("webview");
        SdkRule.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return controller;
    }

    private ActivityController<SubActivity> openPage(String url) {
        // "other_page" picks the generic web page screen, and the URL extra is what that screen
        // loads.
        return open(new Intent(context, SubActivity.class).putExtra("page_type", "other_page").putExtra("webview.url", url));
    }

    /**
     * Idling first lets activity starts posted to the main thread happen; the result is null when
     * nothing was started, which the openLink(null) step relies on.
     */
    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page).getNextStartedActivity();
    }

    /**
     * Scripts reach the page through loadUrl as javascript: URLs, so the last loaded URL shows the
     * last script run; with none run it is still the page URL.
     */
    private String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void navigationOpensTheMatchingScreen() {
        openPage(PAGE);
        // Task links, category links, titled links, links flagged for a custom user agent, images
        // and the visits page each map to their own page_type and extra.
        bridge.performClick("https://app.rewards-app.example/task/?tid=5");
        Intent task = next();
        assertEquals("gigs_item_page", task.getStringExtra("page_type"));
        assertEquals("https://app.rewards-app.example/task/?tid=5", task.getStringExtra("gigs_link"));

        bridge.performClick("https://www.offers-sdk.example/tasks/?cid=3");
        Intent category = next();
        assertEquals("gigs_category_page", category.getStringExtra("page_type"));
        assertEquals("https://www.offers-sdk.example/tasks/?cid=3", category.getStringExtra("gigs_cat_link"));

        bridge.performClick("News", "https://news.example/today");
        Intent other = next();
        assertEquals("other_page", other.getStringExtra("page_type"));
        assertEquals("https://news.example/today", other.getStringExtra("webview.url"));
        assertEquals("News", other.getStringExtra("webview.title"));

        bridge.performClickCustomUA("https://shop.example/");
        Intent custom = next();
        assertEquals(Uri.parse("https://shop.example/"), custom.getData());
        assertTrue(custom.getBooleanExtra("is_webview_custom_ua", false));
        // The custom user agent flag belongs to that one call only: a plain performClick right
        // after starts an intent without the flag.
        bridge.performClick("https://shop.example/cart");
        assertFalse(next().hasExtra("is_webview_custom_ua"));

        bridge.viewImage("https://cdn.example/proof.png");
        Intent image = next();
        assertEquals("image_viewer_page", image.getStringExtra("page_type"));
        assertEquals("https://cdn.example/proof.png", image.getStringExtra("image_url"));

        bridge.openAutoRedirectPage(true);
        Intent visits = next();
        assertEquals("auto_redirect_page", visits.getStringExtra("page_type"));
        assertTrue(visits.getBooleanExtra("is_featured", false));
    }

    @Test
    public void linksAndExternalAppsOpenTheirTarget() {
        openPage(PAGE);
        // A store details link is rewritten to the market scheme with the same id; plain web links
        // and market links open as given, and the market one also gets FLAG_ACTIVITY_NEW_TASK.
        bridge.openLink("https://play.google.com/store/apps/details?id=com.game.one");
        assertEquals(Uri.parse("market://details?id=com.game.one"), next().getData());
        bridge.openLink("http://blog.example/post");
        assertEquals(Uri.parse("http://blog.example/post"), next().getData());
        bridge.openLink("market://details?id=com.game.two");
        Intent market = next();
        assertEquals(Uri.parse("market://details?id=com.game.two"), market.getData());
        assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        bridge.openLink(null);
        assertNull(next());

        bridge.openExternalApp("https://game.example/", "gameapp://open");
        assertEquals(Uri.parse("gameapp://open"), next().getData());
        // Where no app takes the app's URI, the fallback opens.
        Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(fallback, browser);
        shadowOf(page.getApplication()).checkActivities(true);
        bridge.openExternalApp("https://game.example/", "missingapp://open");
        assertEquals(Uri.parse("https://game.example/"), next().getData());
    }

    @Test
    public void dialogsMessagesAndProgressReachTheScreen() {
        openPage(PAGE);
        bridge.popUp("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        bridge.showSnackbar("Copied");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hasText(page.getWindow().getDecorView(), "Copied"));

        // The negative button runs nothing, so the last URL is still the page; the positive button
        // runs the given script.
        bridge.confirmDialog("Delete?", "The proof is removed.", "removeProof(3)");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(PAGE, lastScript());
        bridge.confirmDialog("Delete?", "The proof is removed.", "removeProof(3)");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:removeProof(3)", lastScript());

        SwipeRefreshLayout progress = page.findViewById(R.id.swipeContainer);
        // showProgress and onUploadComplete act at once, while the effect of setLoading is seen
        // only after the looper idles.
        bridge.showProgress(true);
        assertTrue(progress.isRefreshing());
        bridge.onUploadComplete();
        assertFalse(progress.isRefreshing());
        bridge.setLoading(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(progress.isRefreshing());

        // clearHistory takes effect at the next onPageFinished, so the finish is played by hand
        // here.
        bridge.clearHistory();
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }

    /**
     * Depth-first search of the view tree for a TextView showing exactly the given text; used to
     * find the snackbar's message anywhere under the decor view.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aCallbackSetOnOnePageRunsWhenAnotherTriggersIt() {
        openPage(PAGE);
        WebView firstWeb = web;
        // A name registered on one screen; a later screen triggers it by that name with a script.
        // The first screen's WebView runs the script and the triggering screen finishes.
        bridge.createCallbackListener("proof-uploaded");

        openPage("https://www.offers-sdk.example/upload/");
        bridge.triggerCallbackListener("refreshProofs()", "proof-uploaded");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:refreshProofs()", shadowOf(firstWeb).getLastLoadedUrl());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aPickedImageComesBackToThePage() throws Exception {
        openPage(PAGE);
        File image = new File(context.getCacheDir(), "proof.png");
        // A 64 by 64 bitmap filled with one colour is written as PNG into the cache folder, where
        // the Gallery provider finds it by name.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The gallery answers with a content URI, whose path is no file's.
        Robolectric.setupContentProvider(Gallery.class, "gallery.example");
        bridge.openGallery("onProofPicked");
        IntentForResult gallery = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.example/proof.png")));
        // The page's callback gets a Base64-alphabet string and a size in KB. The size is the file
        // length divided by 1024 in whole numbers and written as a double, so 2300 bytes gives
        // "2.0". The length check keeps the expected figure above 0.0.
        Matcher call = Pattern.compile("javascript:onProofPicked\\(\"([A-Za-z0-9+/=]+)\",(\\d+\\.\\d+)\\)").matcher(lastScript());
        assertTrue(call.matches());
        assertTrue(image.length() >= 1024);
        assertEquals(String.valueOf((double) (image.length() / 1024)), call.group(2));

        Uri[][] picked = new Uri[1][];
        // The WebView's own file chooser also goes through an activity result, here with null
        // params; the callback gets the picked URI unchanged.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null);
        IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals(Uri.fromFile(image), picked[0][0]);
    }

    /** Hands out the files of the app's cache folder. */
    public static class Gallery extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps the last segment of the content URI to a file of that name in the cache folder
            // and opens it read-only; the remaining overrides answer nothing.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void onlyThePageItselfFailingShowsTheError() {
        openPage(PAGE);
        // An HTTP error on a subresource leaves the page shown and the error view hidden. The same
        // status on the main frame shows the error view with the response's reason phrase. Both
        // outcomes are read after onPageFinished.
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse failed = new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null);
        client.onReceivedHttpError(web, request("https://www.torvito.com/logo.png", false), failed);
        client.onPageFinished(web, PAGE);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.error).getVisibility());

        client.onReceivedHttpError(web, request("https://www.torvito.com/", true), failed);
        client.onPageFinished(web, PAGE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.error).getVisibility());
        assertEquals("Server Error", ((TextView) page.findViewById(R.id.error_label)).getText().toString());
    }

    /**
     * Builds the request from a dynamic proxy: getUrl answers the URL, and every other method
     * answers the main-frame flag, which is the answer isForMainFrame needs.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> "getUrl".equals(method.getName()) ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void appUsageAnswersFromTheDeviceSettings() throws Exception {
        ActivityController<SubActivity> controller = openPage(PAGE);
        PackageInfo game = new PackageInfo();
        game.packageName = "com.game.one";
        // A fixed install time lets the JSON answer be matched exactly.
        game.firstInstallTime = 1_600_000_000_000L;
        shadowOf(context.getPackageManager()).installPackage(game);
        long now = System.currentTimeMillis();
        // One daily record with 45 seconds in the foreground, inside the last minute.
        shadowOf(context.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName("com.game.one").setFirstTimeStamp(now - 60_000)
                        .setLastTimeStamp(now).setTotalTimeInForeground(45_000).build());

        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // With the mode at MODE_DEFAULT the app counts as lacking usage access: enabled is false
        // and usage time is 0, yet the install time is still given.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_DEFAULT);
        JSONObject denied = new JSONObject(bridge.checkAppUsage("com.game.one"));
        assertFalse(denied.getBoolean("enabled"));
        assertEquals(0, denied.getLong("appUsageTime"));
        assertEquals(1_600_000_000_000L, denied.getLong("appInstalledTime"));

        // The script is kept until the screen resumes. Resuming while access is still denied runs
        // nothing, so the last URL stays the page; resuming after access is granted runs it.
        bridge.enableAppUsagePermission("usageEnabled()");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next().getAction());
        controller.pause().resume();
        assertEquals(PAGE, lastScript());

        bridge.enableAppUsagePermission("usageEnabled()");
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        controller.pause().resume();
        assertEquals("javascript:usageEnabled()", lastScript());

        JSONObject granted = new JSONObject(bridge.checkAppUsage("com.game.one"));
        assertTrue(granted.getBoolean("enabled"));
        assertEquals(45_000, granted.getLong("appUsageTime"));
        // A package that is not installed answers 0 for its install time.
        assertEquals(0, new JSONObject(bridge.checkAppUsage("com.not.installed")).getLong("appInstalledTime"));
    }

    @Test
    public void supportOpensTheHelpPage() {
        openPage(PAGE);
        // The started help screen is itself run through open so its loaded URL can be read.
        bridge.callSupport();
        open(next());
        assertEquals("https://app.rewards-app.example/profile/?ty=faq&gig=0&vpn=0", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theOfferwallPageReadsAvailabilityAndOpensTasksWithItsPageAsFilter() throws Exception {
        // The offerwall is reached through the example host, whose next started intent opens
        // OfferwallActivity.
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        host.openOfferwall();
        ActivityController<OfferwallActivity> offerwall =
                Robolectric.buildActivity(OfferwallActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        page = offerwall.get();
        web = page.findViewById(R.id.web);
        SdkRule.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String gigsUrl = shadowOf(web).getLastLoadedUrl();

        // The offerwall's performClick takes an extra int and is reached by reflection. The task
        // intent carries the offerwall page's own URL as its filter link.
        Object gigs = shadowOf(web).getJavascriptInterface("gigs");
        Method performClick = gigs.getClass().getMethod("performClick", String.class, int.class);
        performClick.setAccessible(true);
        performClick.invoke(gigs, "https://app.rewards-app.example/task/?tid=9", 2);
        Intent task = next();
        assertEquals("https://app.rewards-app.example/task/?tid=9", task.getStringExtra("gigs_link"));
        assertEquals(gigsUrl, task.getStringExtra("gigs_filter_link"));

        // The page answers evalJS("available") through an alert "id|value".
        shadowOf(web).getWebViewClient().onPageFinished(web, gigsUrl);
        // The page's variable is read through an alert whose text starts with a numeric id and
        // "|". The chrome client consumes only alerts of that form, so a plain alert returns
        // false. Answering the id with 1 makes the help menu item's intent carry gig as true.
        Matcher eval = Pattern.compile("javascript:alert\\(\\(function\\(\\)\\{return '(\\d+)\\|' \\+ available\\}\\)\\(\\)\\)")
                .matcher(lastScript());
        assertTrue(eval.matches());
        JsResult result = new JsResult(confirmed -> { });
        assertFalse(shadowOf(web).getWebChromeClient().onJsAlert(web, gigsUrl, "plain alert", result));
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, gigsUrl, eval.group(1) + "|1", result));
        shadowOf(page).clickMenuItem(R.id.menu_help);
        Intent help = next();
        assertEquals("help_page", help.getStringExtra("page_type"));
        assertTrue(help.getBooleanExtra("gig", false));
    }
}
