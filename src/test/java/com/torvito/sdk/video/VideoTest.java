/*
 * Drives the rewarded video screens against the SDK rule's mock backend: whether a video is
 * available, the two-player and one-player screens, and the plain video page fragment. Tests
 * change sdk.backend.data before opening a screen to shape the server's answers. They then play
 * the page's side through the player bridge and move the main looper's clock with idle, so
 * countdowns, waits and rewards happen in simulated seconds. requests drains the forms posted
 * since its last call, so a test calls it once to clear older posts before the step it checks.
 */
package com.torvito.sdk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.andexert.library.RippleView;
import com.google.gson.JsonArray;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.player.VideoPlayer;
import com.torvito.testing.SdkRule;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Base of the video URLs in the backend data; each video loads under a path below it.
     */
    private static final String WATCH = "https://app.rewards-app.example/watch/";

    @Rule
    public SdkRule sdk = new SdkRule();

    /**
     * Sets up a bare host activity and starts the SDK in it with an app key and user id; the
     * screens opened afterwards use that setup.
     */
    private ActivityController<AppCompatActivity> host() {
        // The coin bar's animation must not move the clock by its seconds: the runs move it.
        ValueAnimator.setDurationScale(0);
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        TorvitoVideo.initApp(host.get(), "demo-app-key", "user-1");
        return host;
    }

    /**
     * Kept so a test can end the double screen's lifecycle after its checks.
     */
    private ActivityController<EmbedDoubleVideoActivity> mDouble;

    /**
     * show asks the host to start the double screen, whose intent is then built here. The wait is
     * on the second player having loaded HTML.
     */
    private EmbedDoubleVideoActivity openDouble() {
        AppCompatActivity host = host().get();
        TorvitoVideo.show();
        mDouble = Robolectric.buildActivity(EmbedDoubleVideoActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        EmbedDoubleVideoActivity screen = mDouble.get();
        SdkRule.waitFor(() -> page(screen, 1) != null && shadowOf(web(page(screen, 1))).getLastLoadDataWithBaseURL() != null);
        return screen;
    }

    private EmbedVideoActivity openSingle() {
        Intent intent = new Intent(host().get(), EmbedVideoActivity.class).putExtra(TorvitoVideo.PARAMS, "app_key=demo-app-key&sub_pubid=user-1");
        EmbedVideoActivity screen = Robolectric.buildActivity(EmbedVideoActivity.class, intent).setup().get();
        SdkRule.waitFor(() -> shadowOf(web(screen.getWindow().getDecorView())).getLastLoadDataWithBaseURL() != null);
        return screen;
    }

    private static View page(FragmentActivity screen, int page) {
        // Page 0 is the first container; any other number selects the second.
        return screen.findViewById(page == 0 ? R.id.video_container_0 : R.id.video_container_1).findViewById(R.id.player);
    }

    private static WebView web(View root) {
        // The player's WebView is the first child of the player view.
        return (WebView) ((ViewGroup) root.findViewById(R.id.player)).getChildAt(0);
    }

    private static VideoPlayer.Bridge bridge(View root) {
        return (VideoPlayer.Bridge) shadowOf(web(root)).getJavascriptInterface(VideoPlayer.BRIDGE_NAME);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String loaded(View root) {
        // The base URL of the last HTML load shows which video the player holds.
        return shadowOf(web(root)).getLastLoadDataWithBaseURL().baseUrl;
    }

    private static String command(View root) {
        // Commands to the player arrive as javascript: URLs, so the last loaded URL is the last
        // command.
        return shadowOf(web(root)).getLastLoadedUrl();
    }

    /** Second by second, and a little more: the views' frames move the clock on a little too. */
    private static void idle(int seconds) {
        // idle(2) moves the clock 2.1 seconds; idle(0) only runs what falls due within 100 ms.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The page's part: ready, the wait before the SDK loads the video, then PLAYING. */
    private static void play(View root, int wait) {
        bridge(root).sendReady();
        idle(wait);
        bridge(root).sendStateChange("PLAYING");
        idle(0);
    }

    /** A tap that the ripple hands on once its animation is over. */
    private static void tap(View root, int id) throws Exception {
        // Calls the private completion listener directly, so the ripple's animation is never
        // waited on.
        Field listener = RippleView.class.getDeclaredField("onCompletionListener");
        listener.setAccessible(true);
        RippleView ripple = root.findViewById(id);
        ((RippleView.OnRippleCompleteListener) listener.get(ripple)).onComplete(ripple);
        idle(0);
    }

    /** The video page in a host, after the notice that gives it its app key. */
    private static WebView videoPage(AppCompatActivity host) {
        // The notice request gives the SDK its app key before the fragment is made; commitNow
        // attaches the fragment at once, so its view can be read on return.
        HashMap<String, String> key = new HashMap<>();
        key.put("app_key", "demo-app-key");
        new NoticeApi(host).request(key);
        Bundle args = new Bundle();
        args.putString(WebviewFragment.URL, "https://app.rewards-app.example/video_page/?id=1");
        WebviewFragment page = WebviewFragment.newInstance(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page.getView().findViewById(R.id.web);
    }

    /** The forms posted since the last call. */
    private String requests() throws InterruptedException {
        StringBuilder all = new StringBuilder();
        // takeRequest with a 1 ms timeout returns null once the queue is empty, which ends the
        // loop; each body gets its own line, and the result is empty when nothing was posted.
        for (RecordedRequest r; (r = sdk.backend.server.takeRequest(1, TimeUnit.MILLISECONDS)) != null; ) {
            all.append(r.getBody().readUtf8()).append('\n');
        }
        return all.toString();
    }

    @Test
    public void listenerHearsWhetherAVideoIsAvailableAndNoVideoClosesTheScreen() {
        AppCompatActivity host = host().get();
        final AtomicReference<String> heard = new AtomicReference<>();
        TorvitoVideo.AzRewardedVideoListener listener = new TorvitoVideo.AzRewardedVideoListener() {
            @Override
            public void onRewardedVideoAvailable() {
                heard.set("available");
            }

            @Override
            public void onRewardedVideoNotAvailable(String message) {
                heard.set(message);
            }
        };
        TorvitoVideo.setVideoListener(listener);
        SdkRule.waitFor(() -> heard.get() != null);
        // The default backend data has videos, so the first check reports available. With an empty
        // list the next check reports the no_video_retry text. Opening the screen with no video
        // then shows a dialog whose positive button closes the screen.
        assertEquals("available", heard.getAndSet(null));

        sdk.backend.data.add("videos", new JsonArray());
        TorvitoVideo.setVideoListener(listener);
        SdkRule.waitFor(() -> heard.get() != null);
        assertEquals(host.getString(R.string.no_video_retry), heard.get());

        TorvitoVideo.show();
        EmbedDoubleVideoActivity screen = Robolectric.buildActivity(EmbedDoubleVideoActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        SdkRule.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aListenerClearedWhileTheCheckRunsIsNotCalled() {
        List<Runnable> checks = new ArrayList<>();
        // The availability check's task is collected instead of run. Clearing the listener before
        // the collected tasks run must leave the old listener uncalled; either of its callbacks
        // would end the test with fail.
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        host();
        TorvitoVideo.setVideoListener(new TorvitoVideo.AzRewardedVideoListener() {
            @Override
            public void onRewardedVideoAvailable() {
                fail("cleared");
            }

            @Override
            public void onRewardedVideoNotAvailable(String message) {
                fail("cleared");
            }
        });
        TorvitoVideo.setVideoListener(null);
        for (Runnable check : checks) {
            check.run();
        }
    }

    @Test
    public void showPlaysTwoVideosThatCountDownAreVerifiedAndMoveOn() throws Exception {
        EmbedDoubleVideoActivity screen = openDouble();
        View first = page(screen, 0);
        View second = page(screen, 1);
        assertEquals(WATCH + "one/", loaded(first));
        assertEquals(WATCH + "two/", loaded(second));
        // Opening the screen posts a request with exclude_gid=v1.
        assertTrue(requests().contains("exclude_gid=v1"));

        // Ready plus 10 seconds gives loadVideo for vid-one from 0.0. PLAYING starts a countdown
        // shown as 2s, then 1s, with no watched post yet. One second later the reward of 1.5 coins
        // shows, and a watched post with tid=v1 goes out.
        bridge(first).sendReady();
        idle(10);
        assertEquals("javascript:loadVideo('vid-one', 0.0)", command(first));
        bridge(first).sendStateChange("PLAYING");
        idle(0);
        assertEquals("Reward in 2s", text(first, R.id.skip_button));
        idle(1);
        assertEquals("Reward in 1s", text(first, R.id.skip_button));
        assertFalse(requests().contains("op=watched"));
        idle(1);
        SdkRule.waitFor(() -> text(first, R.id.skip_coin).equals("1.5 coins"));
        String verify = requests();
        assertTrue(verify, verify.contains("op=watched") && verify.contains("tid=v1"));
        // Without auto-skip the video stays until skip is pressed.
        assertEquals("Next video", text(first, R.id.skip_button));
        assertEquals(WATCH + "one/", loaded(first));
        // Skip loads the next video of the list, three, on the first player.
        tap(first, R.id.skip_container);
        assertEquals(WATCH + "three/", loaded(first));
        assertEquals("<html><body>video three</body></html>", shadowOf(web(first)).getLastLoadDataWithBaseURL().data);

        // Sound is on one player at a time: unmuting the second mutes the first.
        tap(second, R.id.volume_container);
        assertEquals("javascript:unMute()", command(second));
        assertEquals("javascript:mute()", command(first));

        first.findViewById(R.id.stop_button).performClick();
        assertTrue(screen.isFinishing());
        // Ends the lifecycle after finish so the screen's teardown runs too.
        mDouble.pause().stop().destroy();
    }

    @Test
    public void anErrorIsReportedWithItsCodeAndAutoSkipMovesOnUnasked() throws Exception {
        EmbedDoubleVideoActivity screen = openDouble();
        View first = page(screen, 0);
        View second = page(screen, 1);
        requests();
        // Error code 100 is posted as report_prob with sid=100 and the video id, and the player
        // moves to the next video without being asked.
        bridge(first).sendError("100");
        SdkRule.waitFor(() -> loaded(first).equals(WATCH + "three/"));
        String report = requests();
        assertTrue(report, report.contains("op=report_prob") && report.contains("sid=100") && report.contains("tid=v1"));

        ((CompoundButton) second.findViewById(R.id.yt_auto_skip)).setChecked(true);
        // With auto-skip checked, the second player shows the progress bar after its countdown. It
        // loads the next video, one, about 10 seconds later, with no tap.
        play(second, 10);
        idle(2);
        SdkRule.waitFor(() -> second.findViewById(R.id.progress_bar).getVisibility() == View.VISIBLE);
        idle(10);
        assertEquals(WATCH + "one/", loaded(second));
    }

    @Test
    public void aLongVideoCountsDownInMinutesAndSkipsThroughItsDialog() throws Exception {
        // A minimum watch time of 400 seconds is shown in minutes and seconds: right after PLAYING
        // the count is 399 seconds, written 06:39, and the open button offers to skip.
        sdk.backend.data.getAsJsonArray("videos").get(0).getAsJsonObject().getAsJsonObject("video_info")
                .addProperty("min_watch_time", 400);
        EmbedDoubleVideoActivity screen = openDouble();
        View first = page(screen, 0);
        play(first, 10);
        assertEquals("Reward in 06:39", text(first, R.id.skip_button));
        assertEquals("Skip now", text(first, R.id.open_button));
        requests();
        // Skipping needs the dialog's confirmation; once confirmed, it posts skip_video with the
        // video id and loads three.
        tap(first, R.id.open_container);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SdkRule.waitFor(() -> loaded(first).equals(WATCH + "three/"));
        String skip = requests();
        assertTrue(skip, skip.contains("op=skip_video") && skip.contains("tid=v1"));
    }

    @Test
    public void aContinuousVideoCountsDownAgainForMoreCoins() throws Exception {
        // A continuous video starts its countdown again after each reward. The first 2 seconds
        // give 1.5 coins, 2 seconds more give 3.0 coins, and the same video stays loaded.
        sdk.backend.data.getAsJsonArray("videos").get(0).getAsJsonObject().addProperty("continuous", true);
        EmbedDoubleVideoActivity screen = openDouble();
        View first = page(screen, 0);
        play(first, 10);
        idle(2);
        SdkRule.waitFor(() -> text(first, R.id.skip_coin).equals("1.5 coins"));
        idle(0);
        assertEquals("Reward in 2s", text(first, R.id.skip_button));
        idle(2);
        SdkRule.waitFor(() -> text(first, R.id.skip_coin).equals("3.0 coins"));
        assertEquals(WATCH + "one/", loaded(first));
    }

    @Test
    public void singleScreenPlaysVerifiesAndOffersPictureInPicture() throws Exception {
        EmbedVideoActivity screen = openSingle();
        View root = screen.getWindow().getDecorView();
        // The single screen starts at one; after the reward, a skip and 10 seconds, it loads two.
        assertEquals(WATCH + "one/", loaded(root));
        play(root, 10);
        assertEquals("Reward in 2s", text(root, R.id.skip_button));
        idle(2);
        SdkRule.waitFor(() -> text(root, R.id.skip_coin).equals("1.5 coins"));
        tap(root, R.id.skip_container);
        idle(10);
        assertEquals(WATCH + "two/", loaded(root));

        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // With the picture-in-picture app op ignored, the tap opens the settings screen; once the
        // op is allowed, the same tap enters picture-in-picture.
        shadowOf(appOps).setMode("android:picture_in_picture", Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_IGNORED);
        tap(root, R.id.pip_container);
        assertEquals("android.settings.PICTURE_IN_PICTURE_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());
        shadowOf(appOps).setMode("android:picture_in_picture", Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        tap(root, R.id.pip_container);
        assertTrue(screen.isInPictureInPictureMode());

        root.findViewById(R.id.stop_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void policePlaysItsOwnListUnverifiedAndReportsNoError() throws Exception {
        // With is_police in the notice, the screen plays from three and shows 1.0 coins after 2
        // seconds with the skip control gone. It moves to two 10 seconds after ENDED, and answers
        // an error with a dialog and no post.
        sdk.backend.data.getAsJsonObject("notice").addProperty("is_police", true);
        View root = openSingle().getWindow().getDecorView();
        assertEquals(WATCH + "three/", loaded(root));
        play(root, 0);
        requests();
        idle(2);
        assertEquals("1.0 coins", text(root, R.id.skip_coin));
        assertEquals(View.GONE, root.findViewById(R.id.skip_container).getVisibility());
        bridge(root).sendStateChange("ENDED");
        idle(10);
        assertEquals(WATCH + "two/", loaded(root));
        bridge(root).sendError("100");
        idle(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", requests());
    }

    @Test
    public void videoPageShowsItsHtmlHearsPauseAndResumeAndClosesOnFinish() throws Exception {
        ActivityController<AppCompatActivity> host = host();
        WebView web = videoPage(host.get());
        SdkRule.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // The HTML comes from the backend's video_html and is loaded with the page URL, without
        // its query, as the base.
        assertEquals("https://app.rewards-app.example/video_page/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(sdk.backend.data.getAsJsonObject("video_page").get("video_html").getAsString(),
                shadowOf(web).getLastLoadDataWithBaseURL().data);

        // Pausing and resuming the host sends pauseVideo and playVideo to the page.
        host.pause();
        idle(0);
        assertEquals("javascript:pauseVideo()", shadowOf(web).getLastLoadedUrl());
        host.resume();
        idle(0);
        assertEquals("javascript:playVideo()", shadowOf(web).getLastLoadedUrl());

        ((WebviewFragment.OtherWebViewJavascriptInterface) shadowOf(web).getJavascriptInterface("PlayerBridge")).onFinish();
        // Calling the page's onFinish just above closes the host activity.
        assertTrue(host.get().isFinishing());
    }

    @Test
    public void videoPageSendsTheAppKeyToItsOwnHostOnlyAndHandsOtherSchemesToApps() {
        AppCompatActivity host = host().get();
        WebView web = videoPage(host);
        SdkRule.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // Links on the page's own host reload with the App-Key header, and links to other hosts
        // load without it. A non-web scheme goes to an app through an intent and leaves the
        // WebView as it was.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://app.rewards-app.example/video_page/?id=2");
        assertEquals("demo-app-key", shadowOf(web).getLastAdditionalHttpHeaders().get("App-Key"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.news-site.example/");
        assertEquals("https://www.news-site.example/", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders().get("App-Key"));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example.game");
        assertEquals("market://details?id=com.example.game", shadowOf(host).getNextStartedActivity().getDataString());
        assertEquals("https://www.news-site.example/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void videoPageWithoutVideoInfoOrOnAClosingHostLoadsNothing() {
        // The page's request runs on this thread; its answer comes back on the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Without video_info in the answer, or with the host already finishing, no HTML is loaded.
        sdk.backend.data.getAsJsonObject("video_page").remove("video_info");
        WebView web = videoPage(host().get());
        idle(0);
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());

        AppCompatActivity closing = host().get();
        closing.finish();
        WebView none = videoPage(closing);
        idle(0);
        assertNull(shadowOf(none).getLastLoadDataWithBaseURL());
    }
}
