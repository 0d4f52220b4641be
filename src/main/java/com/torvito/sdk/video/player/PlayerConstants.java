package com.torvito.sdk.video.player;

public class PlayerConstants {

    /**
     * What the player page reports through VideoPlayerBridge.sendStateChange, by name.
     */
    public enum PlayerState {
        UNKNOWN, UNSTARTED, VIDEOSTART, PLAYING, PAUSED, BUFFERING, VIDEO_CUED, ENDED, OFFLINE
    }

    /**
     * What the player page reports through VideoPlayerBridge.sendError, by its numeric code.
     */
    public enum PlayerError {
        UNKNOWN, INVALID_PARAMETER_IN_REQUEST, HTML_5_PLAYER, VIDEO_NOT_FOUND,
        VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER, ERROR_VIDEO_LIVE_OFFLINE
    }
}
