package com.torvito.sdk.backend.model;

public class NoticeResponse {
    public NoticeCredential credential;
    public String[] force_notification_screenshot;
    public boolean is_police;
    public Enable enable;

    public static class Enable {
        public boolean enable_gigs;
    }
}
