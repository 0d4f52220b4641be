/*
 * Reuses the shared SDK credential type under the video package, adding no members.
 */
package com.torvito.sdk.video.backend.model;

public class NoticeCredential extends com.torvito.sdk.backend.model.NoticeCredential {
}
