package com.torvito.sdk.video.core;

/**
 * The video client shares cookies with the WebView the same way as the offerwall's.
 */
public class SyncCookieHandler extends com.torvito.sdk.common.SyncCookieHandler {
}
