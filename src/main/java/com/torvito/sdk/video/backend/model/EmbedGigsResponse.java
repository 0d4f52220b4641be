/*
 * Gson target for one gig's video reply, with field names matching the JSON keys; VideoInfo holds
 * the video's id, links and time limits.
 */
package com.torvito.sdk.video.backend.model;

public class EmbedGigsResponse {
    public boolean success;
    public String gid;
    public int ts;
    public VideoInfo video_info;
    public String video_html;
    public String video_type;
    public boolean enable_touch;
    public boolean continuous;
    public int coin_dp;
    public double coins_converted;

    public static class VideoInfo {
        public String id;
        public String url;
        public String ourl;
        public int min_watch_time;
        public int max_error_time;
    }
}
