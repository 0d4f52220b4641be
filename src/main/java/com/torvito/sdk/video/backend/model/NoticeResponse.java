/*
 * Gson target for the notice reply, filled both from the network and from the cache.
 */
package com.torvito.sdk.video.backend.model;

public class NoticeResponse {
    public NoticeCredential credential;
    public boolean is_police;
    public int passive_video_interval;
    public String coin;
    public String vc;
}
