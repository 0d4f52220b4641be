/*
 * Receives the player from VideoPlayerView.initialize, which calls it at once.
 */
package com.torvito.sdk.video.player.listeners;

import androidx.annotation.NonNull;

import com.torvito.sdk.video.player.VideoPlayer;

public interface VideoPlayerInitListener {
    void onInitSuccess(@NonNull VideoPlayer videoPlayer);
}
