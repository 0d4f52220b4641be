package com.torvito.sdk.video.player;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.torvito.sdk.video.R;
import com.torvito.sdk.video.player.listeners.VideoPlayerInitListener;
import com.torvito.sdk.video.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The player's view: a WebView that plays one video page, with the custom UI laid over it. A
 * video that brings its own HTML plays that page; any other plays its id in the SDK's own page
 * (res/raw/video_player.html).
 */
public class VideoPlayerView extends FrameLayout implements LifecycleObserver {
    private final WebView mWebView;
    private final VideoPlayer mPlayer;
    private View mCustomPlayerUI;
    private BroadcastReceiver mNetworkReceiver;
    private String mUrl;
    private String mHtml;

    public VideoPlayerView(@NonNull Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public VideoPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mWebView = new WebView(context);
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        mWebView.setWebChromeClient(new WebChromeClient());

        mPlayer = new VideoPlayer(mWebView);
        mWebView.addJavascriptInterface(mPlayer.new Bridge(), VideoPlayer.BRIDGE_NAME);
    }

    /**
     * Hands the player to the listener at once; the pages come later through initPlayer. With
     * handleNetworkEvents the current page is loaded again when the network comes back.
     */
    public void initialize(@NonNull VideoPlayerInitListener listener, boolean handleNetworkEvents) {
        if (handleNetworkEvents && mNetworkReceiver == null) {
            mNetworkReceiver = new BroadcastReceiver() {
                private boolean mWasOffline;

                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean online = Utils.isOnline(context);
                    if (online && mWasOffline && mUrl != null) {
                        initPlayer(mUrl, mHtml);
                    }
                    mWasOffline = !online;
                }
            };
            getContext().registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        listener.onInitSuccess(mPlayer);
    }

    public View inflateCustomPlayerUI(int layoutId) {
        if (mCustomPlayerUI != null) {
            removeView(mCustomPlayerUI);
        }
        mCustomPlayerUI = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(mCustomPlayerUI);
        return mCustomPlayerUI;
    }

    /**
     * Loads the video's page, url being its base; the page reports "ready" when it can play.
     */
    public void initPlayer(String url, String html) {
        mUrl = url;
        mHtml = html;
        String page = html != null && !html.isEmpty() ? html : readPlayerPage();
        mWebView.loadDataWithBaseURL(url, page, "text/html", "utf-8", null);
    }

    /**
     * Drops the page that plays, before another is loaded.
     */
    public void refreshPlayer() {
        mWebView.loadUrl("about:blank");
    }

    private String readPlayerPage() {
        try (InputStream in = getResources().openRawResource(R.raw.video_player)) {
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStop() {
        mPlayer.pause();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void release() {
        if (mNetworkReceiver != null) {
            getContext().unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
        removeView(mWebView);
        mWebView.destroy();
    }
}
