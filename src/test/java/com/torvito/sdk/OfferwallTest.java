/*
 * Robolectric tests that drive the SDK through the example host and check which screens are
 * started, which URL and headers the WebView loads, what the rule's backend server receives, and
 * which error text shows. SdkRule supplies the backend, whose server records requests and whose
 * data object feeds responses; PrefsStore and CookieManager carry state from one screen to the
 * next within a test. The helpers at the bottom build a host, follow the intent an activity
 * started, and wait for a loaded URL or a visible error, so each test reads as a chain of screens.
 */
package com.torvito.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;

import com.torvito.example.ExampleHostActivity;
import com.google.gson.JsonObject;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.offerwall.OfferwallFragment;
import com.torvito.sdk.offerwall.SubActivity;
import com.torvito.testing.SdkRule;
import com.torvito.util.AppUtils;
import com.torvito.util.PrefsStore;

import java.time.Duration;
import java.util.HashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {
    /**
     * First URL that both the launched screen and the embedded fragment load; deep-linked category
     * and gig pages end with the same two query parameters.
     */
    private static final String CATEGORY_URL = "https://www.offers-sdk.example/tasks/?app_use=1&app_sc=1";

    @Rule
    public SdkRule sdk = new SdkRule();

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void hostOpensTheOfferwallScreen() throws Exception {
        // With no host created yet in this test, show() must start nothing.
        Offerwall.show();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ExampleHostActivity host = host(null);
        host.openOfferwall();
        // The controller is kept so the screen can be recreated and torn down later.
        ActivityController<OfferwallActivity> screen = Robolectric.buildActivity(OfferwallActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        OfferwallActivity offerwall = screen.get();
        assertEquals(CATEGORY_URL, loaded(offerwall));
        // Compared as a whole map, so any extra or missing header fails.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("App-Key", "demo-app-key");
        headers.put("sdk", "1");
        assertEquals(headers, shadowOf(web(offerwall)).getLastAdditionalHttpHeaders());

        // takeRequest hands back requests in arrival order, so the first one must be the notice
        // call, with the key as a header and the user id given to initApp in its body.
        RecordedRequest notice = sdk.backend.server.takeRequest();
        assertEquals("/sdk_notice/?", notice.getPath());
        assertEquals("demo-app-key", notice.getHeader("App-Key"));
        assertTrue(notice.getBody().readUtf8().contains("sub_pubid=example-user"));

        // Recreated, the screen keeps its restored page (and with it the page's retained store).
        ViewModelStore kept = page(offerwall).getViewModelStore();
        offerwall = screen.recreate().get();
        assertSame(kept, page(offerwall).getViewModelStore());

        // Back on this screen finishes it; the controller then walks the rest of the lifecycle
        // down to destroy.
        offerwall.onBackPressed();
        assertTrue(offerwall.isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void hostEmbedsTheOfferwall() {
        ExampleHostActivity host = host(null);
        host.embedOfferwall();
        assertEquals(CATEGORY_URL, loaded(host));
    }

    @Test
    public void deepLinksOpenTheirPageOnce() {
        // One live host receives every link, each through onNewIntent and on to
        // Offerwall.onNewIntent.
        ActivityController<ExampleHostActivity> host = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        // Each row holds the chn value, the expected page_type, the extra that carries the link,
        // and the link's expected end; "gig::55", for example, must give gigs_item_page with a
        // gigs_link ending in task/?tid=55&app_use=1&app_sc=1.
        String[][] links = {
                {"category::12", "gigs_category_page", "gigs_cat_link", "tasks/?op=category&cid=12&app_use=1&app_sc=1"},
                {"gig::55", "gigs_item_page", "gigs_link", "task/?tid=55&app_use=1&app_sc=1"},
                {"history", "history_page", "page_type", "history_page"},
                {"faq", "help_page", "page_type", "help_page"}};
        for (String[] link : links) {
            host.newIntent(new Intent().putExtra("chn", link[0]));
            Intent started = shadowOf(host.get()).getNextStartedActivity();
            OfferwallActivity offerwall = Robolectric.buildActivity(OfferwallActivity.class, started).setup().get();
            // The offerwall screen starts the linked page itself, so a deep link takes two hops:
            // host to offerwall, offerwall to the sub page.
            Intent page = shadowOf(offerwall).getNextStartedActivity();
            assertEquals(link[1], page.getStringExtra("page_type"));
            assertTrue(page.getStringExtra(link[2]).endsWith(link[3]));
            // Only category pages are opened and loaded here, after the offerwall's own page has
            // loaded.
            if (link[0].startsWith("category")) {
                loaded(offerwall);
                assertTrue(loaded(start(page)).endsWith(link[3]));
            }
            // A second screen built from the same intent must leave the first screen with nothing
            // more started.
            Robolectric.buildActivity(OfferwallActivity.class, started).setup();
            assertNull(shadowOf(offerwall).getNextStartedActivity());
        }

        // A history link beside a stored gig link: its query stays apart, and the history page
        // takes the gig link once.
        PrefsStore prefs = new PrefsStore(mContext);
        prefs.putString("gigs_link", "https://app.rewards-app.example/task/?tid=6");
        host.newIntent(new Intent().putExtra("chn", "history"));
        // Read straight after newIntent, before any screen exists, so the host's handling of the
        // link alone writes this value.
        assertEquals("https://www.offers-sdk.example/tasks/?ty=3&app_use=1&app_sc=1", prefs.getString("gigs_filter_link", null));
        Intent started = shadowOf(host.get()).getNextStartedActivity();
        OfferwallActivity offerwall = Robolectric.buildActivity(OfferwallActivity.class, started).setup().get();
        assertEquals("https://app.rewards-app.example/task/?tid=6", shadowOf(offerwall).getNextStartedActivity().getStringExtra("gigs_link"));
        // As above, the stored gig link is handed out only to the first screen.
        Robolectric.buildActivity(OfferwallActivity.class, started).setup();
        assertNull(shadowOf(offerwall).getNextStartedActivity());

        // the screenshot task leaves the task's link; the embedded offerwall opens it
        prefs.putString("gigs_link", "https://app.rewards-app.example/task/?tid=7");
        // The screenshot flag goes through the fragment entry point; embedding then starts a
        // gigs_item_page whose WebView loads the stored link.
        Offerwall.onNewFragmentIntent(host.get(), new Intent().putExtra(Offerwall.AZ_SCREENSHOT, true));
        host.get().embedOfferwall();
        Intent page = shadowOf(host.get()).getNextStartedActivity();
        assertEquals("gigs_item_page", page.getStringExtra("page_type"));
        assertEquals("https://app.rewards-app.example/task/?tid=7", loaded(start(page)));
    }

    @Test
    public void subActivityShowsThePageOfItsTypeAndTheMenuOpensThem() {
        // Menu items are checked only after the page has loaded.
        OfferwallActivity offerwall = offerwall(null);
        loaded(offerwall);
        assertTrue(shadowOf(offerwall).getOptionsMenu().findItem(R.id.menu_history).isVisible());
        assertTrue(shadowOf(offerwall).clickMenuItem(R.id.menu_history));
        SubActivity history = next(offerwall, SubActivity.class);
        assertEquals("https://www.offers-sdk.example/tasks/?ty=3", loaded(history));
        shadowOf(offerwall).clickMenuItem(R.id.menu_help);
        // Help opens a profile FAQ page; home finishes the offerwall and starts nothing.
        assertEquals("https://app.rewards-app.example/profile/?ty=faq&gig=0&vpn=0", loaded(next(offerwall, SubActivity.class)));
        shadowOf(offerwall).clickMenuItem(android.R.id.home);
        assertTrue(offerwall.isFinishing());
        assertNull(shadowOf(offerwall).getNextStartedActivity());

        // Each page type reads its URL from its own extra: gigs_link, image_url or webview.url.
        assertEquals("https://pages.example/a", loaded(sub("gigs_item_page", "gigs_link", "https://pages.example/a")));
        assertEquals("https://pages.example/b.png", loaded(sub("image_viewer_page", "image_url", "https://pages.example/b.png")));
        SubActivity other = sub("other_page", "webview.url", "https://pages.example/c");
        assertEquals("https://pages.example/c", loaded(other));
        // With no page_type, the sub screen finishes at once.
        assertTrue(sub(null, "page_type", null).isFinishing());

        shadowOf(other).clickMenuItem(android.R.id.home);
        assertTrue(other.isFinishing());
    }

    @Test
    public void autoRedirectVisitsAreVerifiedUntilNoPageIsLeft() throws Exception {
        host(null);
        // Visit URLs come from the "pages" list in the backend data; the first is visit/one.
        SubActivity visit = sub("auto_redirect_page", "page_type", "auto_redirect_page");
        WebView web = web(visit);
        View next = visit.findViewById(R.id.fab);
        SdkRule.waitFor(() -> "https://www.offers-sdk.example/visit/one/".equals(shadowOf(web).getLastLoadedUrl()));
        // Robolectric's WebView fetches nothing, so the client's start and finish callbacks are
        // fired by hand.
        finishPage(web);
        // After a touch and three seconds on the main looper the button turns clickable, yet the
        // WebView stays on visit/one until it is tapped.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SdkRule.waitFor(next::isClickable);
        assertEquals("https://www.offers-sdk.example/visit/one/", shadowOf(web).getLastLoadedUrl());

        // The last page is touched too: the "no page" dialog waits for the button's tap.
        next.performClick();
        SdkRule.waitFor(() -> "https://www.offers-sdk.example/visit/two/".equals(shadowOf(web).getLastLoadedUrl()));
        finishPage(web);
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SdkRule.waitFor(next::isClickable);
        // On the last page the button still shows and no dialog is up until it is tapped.
        assertEquals(View.VISIBLE, next.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        next.performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(mContext.getString(R.string.no_page_retry), message.getText().toString());

        // The requests arrive in order: get_page, then the watched call for p1 whose hsh is
        // AppUtils.hashOf("p1,1700000000"), then the one for p2.
        assertTrue(sdk.backend.server.takeRequest().getBody().readUtf8().contains("op=get_page"));
        String verify = sdk.backend.server.takeRequest().getBody().readUtf8();
        assertTrue(verify.contains("op=watched") && verify.contains("tid=p1")
                && verify.contains("hsh=" + AppUtils.hashOf("p1,1700000000")));
        assertTrue(sdk.backend.server.takeRequest().getBody().readUtf8().contains("tid=p2"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        // Draining the looper lets the dialog's click run, after which the visit screen is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visit.isFinishing());

        // Untouched, the dialog comes at once and the button goes.
        SubActivity none = sub("auto_redirect_page", "page_type", "auto_redirect_page");
        // The dialog's own showing state is polled, since it comes without any touch.
        SdkRule.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, none.findViewById(R.id.fab).getVisibility());

        // A last page counted out and verified is not verified again when the screen comes back.
        JsonObject last = new JsonObject();
        // A third page, with a watch time of 1, is appended to the backend data so that a fresh
        // screen picks it up.
        last.addProperty("gid", "p3");
        last.addProperty("url", "https://www.offers-sdk.example/visit/three/");
        last.addProperty("min_watch_time", 1);
        sdk.backend.data.getAsJsonArray("pages").add(last);
        // The controller is kept so the screen can be paused and resumed.
        ActivityController<SubActivity> again = Robolectric.buildActivity(SubActivity.class,
                new Intent(mContext, SubActivity.class).putExtra("page_type", "auto_redirect_page")).setup();
        WebView three = web(again.get());
        SdkRule.waitFor(() -> "https://www.offers-sdk.example/visit/three/".equals(shadowOf(three).getLastLoadedUrl()));
        finishPage(three);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View progress = again.get().findViewById(R.id.fab_progress);
        // The progress view going invisible marks the count done; after pause and resume it must
        // still be invisible.
        SdkRule.waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        again.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void pageCookiesAreKeptAndPutBackWithTheDbmCookies() throws Exception {
        // The four-argument initApp passes dbm, which later comes back as a cookie.
        HashMap<String, String> params = new HashMap<>();
        params.put("dbm", "debug-1");
        Offerwall.initApp(host(null), "demo-app-key", "example-user", params);
        String url = "https://www.offerwall.example/page/";
        SubActivity page = sub("other_page", "webview.url", url);
        loaded(page);
        CookieManager cookies = CookieManager.getInstance();
        // The second value ends in "==", so values holding '=' must come back whole.
        cookies.setCookie(url, "sid=abc");
        cookies.setCookie(url, "tok=x1==");
        finishPage(web(page));
        // Waits until the page's cookies are written to prefs under set-cookie.
        SdkRule.waitFor(() -> new PrefsStore(mContext).getString("set-cookie", "").contains("abc"));

        // With all cookies cleared, a new page on the same host must get both back plus
        // dbm=debug-1.
        cookies.removeAllCookies(null);
        loaded(sub("other_page", "webview.url", url));
        String kept = cookies.getCookie(".offerwall.example");
        assertTrue(kept, kept.contains("sid=abc") && kept.contains("tok=x1==") && kept.contains("dbm=debug-1"));

        // A cookie on the SDK's own domain must go to the backend as a Cookie header of exactly
        // sid=abc.
        cookies.setCookie("https://www.offers-sdk.example/", "sid=abc");
        loaded(offerwall(null));
        assertEquals("sid=abc", sdk.backend.server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void credentialErrorsShowTheBackendsMessageOrHideRetry() {
        // An unknown key shows the backend's msg with retry offered; an empty key hides retry.
        OfferwallActivity unknown = offerwall("not-a-key");
        assertEquals("This app key is not registered.", error(unknown));
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.retry).getVisibility());

        OfferwallActivity empty = offerwall("");
        error(empty);
        assertEquals(View.GONE, empty.findViewById(R.id.retry).getVisibility());

        // A page with neither query nor link retries as one with an empty query.
        SubActivity bare = sub("gigs_category_page", "page_type", "gigs_category_page");
        // The retry tap itself leads to an error with retry hidden.
        bare.findViewById(R.id.retry).performClick();
        error(bare);
        assertEquals(View.GONE, bare.findViewById(R.id.retry).getVisibility());

        // An error payload with no credential is a data problem.
        sdk.backend.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"success\":false,\"msg\":\"Try again later.\"}");
            }
        });
        assertEquals("Data problem", error(offerwall(null)));
    }

    @Test
    public void offlineVpnNoOfferAndEmulatorShowTheirTexts() {
        // The active network is kept so it can be put back after the offline step.
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("No internet connection", error(offerwall(null)));

        shadowOf(connectivity).setActiveNetworkInfo(active);
        // A connected VPN network brings up the VPN text even with the normal network active.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_VPN, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(mContext.getString(R.string.no_offer_not_allowed_vpn), error(offerwall(null)));

        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_VPN, null);
        // With enable_gigs false in the notice data, the no-offer text shows.
        sdk.backend.data.getAsJsonObject("notice").getAsJsonObject("enable").addProperty("enable_gigs", false);
        assertEquals(mContext.getString(R.string.error_no_offer), error(offerwall(null)));

        // An emulator-like fingerprint shows the emulator message.
        ShadowBuild.setFingerprint("generic/sdk_gphone/emulator");
        assertEquals(mContext.getString(R.string.emulator_dialog_message), error(offerwall(null)));
    }

    /**
     * A null key leaves the extra off, so the host falls back to "demo-app-key".
     */
    private ExampleHostActivity host(String appKey) {
        Intent intent = new Intent(mContext, ExampleHostActivity.class);
        if (appKey != null) {
            intent.putExtra(ExampleHostActivity.EXTRA_APP_KEY, appKey);
        }
        return Robolectric.buildActivity(ExampleHostActivity.class, intent).setup().get();
    }

    private OfferwallActivity offerwall(String appKey) {
        ExampleHostActivity host = host(appKey);
        host.openOfferwall();
        return next(host, OfferwallActivity.class);
    }

    /**
     * The component's class name is checked, so a wrong screen fails here rather than later.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private SubActivity start(Intent page) {
        return Robolectric.buildActivity(SubActivity.class, page).setup().get();
    }

    /**
     * A null value still puts the extra, as a null string.
     */
    private SubActivity sub(String pageType, String key, String value) {
        return start(new Intent(mContext, SubActivity.class).putExtra("page_type", pageType).putExtra(key, value));
    }

    private static Fragment page(OfferwallActivity offerwall) {
        return offerwall.getSupportFragmentManager().findFragmentByTag(OfferwallFragment.TAG);
    }

    private static WebView web(Activity activity) {
        return activity.findViewById(R.id.web);
    }

    /**
     * Waits until the WebView has loaded some URL, then returns it.
     */
    private static String loaded(Activity activity) {
        SdkRule.waitFor(() -> shadowOf(web(activity)).getLastLoadedUrl() != null);
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private static String error(Activity activity) {
        SdkRule.waitFor(() -> activity.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        // An error counts only if the WebView is not both visible and loaded.
        assertFalse(web(activity).getVisibility() == View.VISIBLE && shadowOf(web(activity)).getLastLoadedUrl() != null);
        return ((TextView) activity.findViewById(R.id.error_label)).getText().toString();
    }

    /**
     * Fires the client's start and finish for the last URL, then drains the main looper so work
     * posted by the callbacks runs.
     */
    private static void finishPage(WebView web) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
