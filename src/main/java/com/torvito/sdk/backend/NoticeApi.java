/*
 * Fetches the notice response, whose credential holds the app key GigsApi reads, and caches the
 * raw JSON in PrefsStore. request posts the caller's parameters with the app key passed separately
 * to Http. getNoticeResponse parses the cached copy. Both results pass through processNotice,
 * which adds the device manufacturer to the forced-notification list when App.isDebug is set and
 * the force_notification_manufacturer preference is true.
 */
package com.torvito.sdk.backend;

import android.content.Context;
import android.os.Build;

import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.core.App;
import com.torvito.sdk.core.Error;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.core.Result;
import com.torvito.util.AppUtils;
import com.torvito.util.PrefsStore;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NoticeApi {
    /**
     * Chosen per instance from App.getIsLive() when the object is built.
     */
    private String baseUrl = App.getIsLive() ?
                             "https://www.offers-sdk.example/sdk_notice/?" :
                             "https://www.staging-host.example/sdk/sdk_notice/?";

    private final String NOTICE_TAG = "notice_tag";
    public static final String NOTICE_RESPONSE = "notice_response";

    private Context mContext;

    public NoticeApi(Context context) {
        mContext = context;
    }

    /**
     * Returns null when nothing is cached or the cached JSON fails to parse.
     */
    public static NoticeResponse getNoticeResponse(Context context) {
        String json = new PrefsStore(context).getString(NOTICE_RESPONSE, null);
        NoticeResponse noticeResponse = null;

        try {
            noticeResponse = App.gson().fromJson(json, NoticeResponse.class);
        } catch (JsonSyntaxException e) {
        }

        if (noticeResponse != null)
            return processNotice(context, noticeResponse);

        return null;
    }

    private Map<String, String> getParams(String tag) {
        Map<String, String> params = new HashMap<>();

        // Adds dbg=1 when AppUtils.isDebugMode reports true and App.isDebug is false.
        if (AppUtils.isDebugMode(mContext) && !App.isDebug) {
            params.put("dbg", "1");
        }

        switch (tag) {
            case NOTICE_TAG:
                params.put("view", "json");
                break;
        }

        return params;
    }

    /**
     * Changes the passed object in place. For example, manufacturer X with the list [A, B] becomes
     * [X, A, B]; with an empty or null list it becomes [X].
     */
    private static NoticeResponse processNotice(Context context, NoticeResponse notice) {
        if (App.isDebug &&
            (new PrefsStore(context).getBoolean("force_notification_manufacturer", false))) {
            // Return local manufacturer for testing issues

            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add(Build.MANUFACTURER);

            String [] screenshotList = notice.force_notification_screenshot;

            if (screenshotList != null && screenshotList.length > 0) {
                Collections.addAll(arrayList, screenshotList);
            }

            notice.force_notification_screenshot = arrayList.toArray(new String[0]);
        }

        return notice;
    }

    /**
     * Removes "app_key" from the caller's map and passes it to Http separately; it is null if
     * absent. Caller entries are added after the defaults, so they override view or dbg.
     */
    public Result request(HashMap<String, String> params) {
        if (!AppUtils.isNetworkAvailable(mContext)) {
            return new Result(Error.OFFLINE);
        }

        Map<String, String> postParams = new HashMap<>();
        String appKey = params.get("app_key");
        params.remove("app_key");

        postParams.putAll(getParams(NOTICE_TAG));
        postParams.putAll(params);

        Result result =
                Http.request(mContext, appKey)
                    .url(baseUrl)
                    .post(postParams)
                    .tag(NOTICE_TAG)
                    .send();

        if (result.isSuccess()) {
            PrefsStore sharedPref = new PrefsStore(mContext);

            String json = (String) result.getResult();
            NoticeResponse returnValue = null;

            try {
                returnValue =
                        App.gson().fromJson(json, NoticeResponse.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            if (returnValue != null && returnValue.credential != null) {
                // Only successful credentials are cached, but the parsed response is returned
                // either way; one without a credential is DATA.
                if (returnValue.credential.success) {
                    // Raw JSON is cached, so each getNoticeResponse parses it again and reapplies
                    // processNotice.
                    sharedPref.putString(NOTICE_RESPONSE, json);
                }

                return new Result(null, processNotice(mContext, returnValue));
            } else
                return new Result(Error.DATA);

        }

        // Returned when Http reports failure; a parse failure or a missing credential returns DATA
        // instead.
        return new Result(Error.NETWORK);
    }
}
