package com.torvito.sdk.backend.model;

public class YoutubeVideoInfo {
    public String url;
    public int min_watch_time;
}
