/*
 * Posts the notice request for the video part and turns the reply into a NoticeResponse, or into
 * an Error when offline, when the post fails, or when the body does not parse or has no
 * credential. A reply whose credential reports success is stored as raw JSON under the shared key.
 * getNoticeResponse reads that stored copy back without any network call.
 */
package com.torvito.sdk.video.backend;

import android.content.Context;

import com.google.gson.JsonSyntaxException;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.video.core.App;
import com.torvito.sdk.video.core.Error;
import com.torvito.sdk.video.core.Http;
import com.torvito.sdk.video.core.Result;
import com.torvito.sdk.video.utils.SharedPreferencesUtil;
import com.torvito.sdk.video.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the notice config for the video part; the last successful one is cached under the same
 * key as the offerwall's.
 */
public class NoticeApi {
    /**
     * Chosen from the live flag when each instance is built, so an existing NoticeApi keeps its
     * host if the flag changes later.
     */
    private String baseUrl = App.getIsLive() ?
                             "https://www.offers-sdk.example/sdk_notice/?" :
                             "https://www.staging-host.example/sdk/sdk_notice/?";

    public static final String NOTICE_RESPONSE = com.torvito.sdk.backend.NoticeApi.NOTICE_RESPONSE;

    private Context mContext;

    public NoticeApi(Context context) {
        mContext = context;
    }

    public static NoticeResponse getNoticeResponse(Context context) {
        // With nothing stored, json is null and Gson's fromJson returns null, so the caller gets
        // null both for an empty cache and for stored text that fails to parse.
        String json = new SharedPreferencesUtil(context).getStringValue(NOTICE_RESPONSE, null);
        try {
            return App.gson().fromJson(json, NoticeResponse.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * The app key goes to Http as the App-Key header, not as a form field; the caller's map is
     * left as it is.
     */
    public Result request(HashMap<String, String> params) {
        if (!Utils.isOnline(mContext)) {
            return new Result(Error.OFFLINE);
        }

        // The request works on a copy, so removing app_key and adding view=json leave the caller's
        // map unchanged; with no app_key entry, appKey is null.
        Map<String, String> postParams = new HashMap<>(params);
        String appKey = postParams.remove("app_key");
        postParams.put("view", "json");

        Result result = Http.request(mContext, appKey).url(baseUrl).post(postParams).tag("notice_tag").send();
        if (!result.isSuccess()) {
            return new Result(Error.NETWORK);
        }

        String json = (String) result.getResult();
        NoticeResponse returnValue = null;
        try {
            returnValue = App.gson().fromJson(json, NoticeResponse.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        // A body that parsed but carries no credential counts as a data error, the same as one
        // that did not parse.
        if (returnValue == null || returnValue.credential == null) {
            return new Result(Error.DATA);
        }
        // Only successful replies replace the cache, so a failing reply still reaches the caller
        // but the last good one stays stored.
        if (returnValue.credential.success) {
            new SharedPreferencesUtil(mContext).putStringValue(NOTICE_RESPONSE, json);
        }
        return new Result(null, returnValue);
    }
}
