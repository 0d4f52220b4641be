package com.torvito.sdk.backend.model;

public class NoticeCredential {
    public boolean success;
    public String msg;
    public String app_key;
}
