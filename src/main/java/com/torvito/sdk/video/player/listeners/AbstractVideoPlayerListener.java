package com.torvito.sdk.video.player.listeners;

import androidx.annotation.NonNull;

import com.torvito.sdk.video.player.PlayerConstants.PlayerError;
import com.torvito.sdk.video.player.PlayerConstants.PlayerState;

/**
 * What the player page reports, on the main thread; override the calls you need.
 */
public abstract class AbstractVideoPlayerListener {

    public void onReady() {
    }

    public void onStateChange(@NonNull PlayerState state) {
    }

    public void onError(@NonNull PlayerError error) {
    }

    public void onCurrentSecond(float second) {
    }
}
