package com.torvito.sdk.backend.model;

public class AutoRedirectGigsResponse {
    public boolean success;
    public YoutubeVideoInfo page_info;
    public String gid;
    public int ts;
}
