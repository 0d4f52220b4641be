/*
 * Drives a player page inside a WebView. Commands become javascript: URLs that are posted to the
 * main thread. The page reports back through Bridge methods, which the WebView calls on its own
 * background thread; each report is posted back to the main thread and handed to every registered
 * listener. The listener list is shared by addListener and the bridge, and each delivery loops
 * over a copy, so a listener may add another without disturbing the loop. Text reports become
 * enums through parseState and parseError, which fall back to UNKNOWN.
 */
package com.torvito.sdk.video.player;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.torvito.sdk.video.player.PlayerConstants.PlayerError;
import com.torvito.sdk.video.player.PlayerConstants.PlayerState;
import com.torvito.sdk.video.player.listeners.AbstractVideoPlayerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Commands to the player page in the WebView, and the page's reports back to the listeners.
 * Every player page defines loadVideo(id, seconds), playVideo(), pauseVideo(), mute() and
 * unMute(), and reports through the "VideoPlayerBridge" object.
 */
public class VideoPlayer {
    public static final String BRIDGE_NAME = "VideoPlayerBridge";

    private final WebView mWebView;
    /**
     * Bound to the main looper, so every command and every report runs on the UI thread whichever
     * thread starts it.
     */
    private final Handler mMainThread = new Handler(Looper.getMainLooper());
    private final List<AbstractVideoPlayerListener> mListeners = new ArrayList<>();

    VideoPlayer(WebView webView) {
        mWebView = webView;
    }

    /**
     * Posting keeps loadUrl on the main thread, which WebView requires, whatever thread calls a
     * command.
     */
    private void run(final String script) {
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:" + script);
            }
        });
    }

    public void loadVideo(String videoId, float startSeconds) {
        // The id is placed between single quotes exactly as given, and the float prints in Java
        // form, so loadVideo("ab", 12) runs loadVideo('ab', 12.0).
        run("loadVideo('" + videoId + "', " + startSeconds + ")");
    }

    public void play() {
        run("playVideo()");
    }

    public void pause() {
        run("pauseVideo()");
    }

    public void setMute(boolean mute) {
        run(mute ? "mute()" : "unMute()");
    }

    public boolean addListener(AbstractVideoPlayerListener listener) {
        // A listener that is already present (by equals) is not added again and the call returns
        // false; otherwise ArrayList.add returns true.
        return !mListeners.contains(listener) && mListeners.add(listener);
    }

    /**
     * The object the pages call; each report reaches the listeners on the main thread.
     */
    public class Bridge {

        @JavascriptInterface
        public void sendReady() {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    for (AbstractVideoPlayerListener listener : new ArrayList<>(mListeners)) {
                        listener.onReady();
                    }
                }
            });
        }

        @JavascriptInterface
        public void sendStateChange(String state) {
            final PlayerState playerState = parseState(state);
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    for (AbstractVideoPlayerListener listener : new ArrayList<>(mListeners)) {
                        listener.onStateChange(playerState);
                    }
                }
            });
        }

        @JavascriptInterface
        public void sendError(String code) {
            final PlayerError error = parseError(code);
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    for (AbstractVideoPlayerListener listener : new ArrayList<>(mListeners)) {
                        listener.onError(error);
                    }
                }
            });
        }

        @JavascriptInterface
        public void sendCurrentSecond(String seconds) {
            final float second;
            try {
                // Text that is not a number is dropped without reaching any listener; "12.5" gives
                // 12.5f.
                second = Float.parseFloat(seconds);
            } catch (NumberFormatException e) {
                return;
            }
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    for (AbstractVideoPlayerListener listener : new ArrayList<>(mListeners)) {
                        listener.onCurrentSecond(second);
                    }
                }
            });
        }
    }

    /**
     * Matches enum names ignoring case, so "playing" and "PLAYING" both give PLAYING; any other
     * text, null included, gives UNKNOWN.
     */
    static PlayerState parseState(String state) {
        for (PlayerState playerState : PlayerState.values()) {
            if (playerState.name().equalsIgnoreCase(state)) {
                return playerState;
            }
        }
        return PlayerState.UNKNOWN;
    }

    /**
     * The codes of the embedded players: 2, 5, 100, 101 or 150, and 102 for a live stream gone
     * offline.
     */
    static PlayerError parseError(String code) {
        // Each constant is compared against the code, so a null code falls through to UNKNOWN
        // without throwing; 101 and 150 map to the same error.
        if ("2".equals(code)) {
            return PlayerError.INVALID_PARAMETER_IN_REQUEST;
        } else if ("5".equals(code)) {
            return PlayerError.HTML_5_PLAYER;
        } else if ("100".equals(code)) {
            return PlayerError.VIDEO_NOT_FOUND;
        } else if ("101".equals(code) || "150".equals(code)) {
            return PlayerError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER;
        } else if ("102".equals(code)) {
            return PlayerError.ERROR_VIDEO_LIVE_OFFLINE;
        }
        return PlayerError.UNKNOWN;
    }
}
