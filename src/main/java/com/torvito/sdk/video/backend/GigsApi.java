package com.torvito.sdk.video.backend;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonSyntaxException;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.core.App;
import com.torvito.sdk.video.core.Error;
import com.torvito.sdk.video.core.Http;
import com.torvito.sdk.video.core.Result;
import com.torvito.sdk.video.utils.Utils;
import com.torvito.util.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts the video tasks to the task endpoint; the base URL is fixed at class load from
 * App.getIsLive(), as in the offerwall's GigsApi.
 */
public class GigsApi {

    private static final String GIGS_TASK_URL =
            App.getIsLive() ?
            "https://app.rewards-app.example/task/?" :
            "https://www.staging-host.example/rewards/task/?";

    public static final String YOUTUBE_TIMESTAMP = "ts";
    public static final String YOUTUBE_ERROR = "sid";
    public static final String YOUTUBE_GIGS_ID = "tid";

    private static final String TASK_GET_YOUTUBE = "GigsBackend.getYoutube";
    private static final String TASK_VERIFY_YOUTUBE = "GigsBackend.verifiyYoutube";
    private static final String TASK_REPORT_YOUTUBE = "GigsBackend.reportYoutube";
    private static final String TASK_SKIP_YOUTUBE = "GigsBackend.skipVideo";
    private static final String TASK_GET_POLICE = "GigsBackend.getPoliceVideo";
    private static final String TASK_LOAD_URL = "GigsBackend.loadUrl";

    private Context mContext;

    public GigsApi(Context context) {
        mContext = context;
    }

    private Map<String, String> getParams(String taskName, Bundle args) {
        Map<String, String> params = new HashMap<>();
        params.put("view", "json");

        if (args.getBoolean("is_featured", false)) {
            params.put("ft", "1");
        }
        if (args.getInt("video_category", 0) > 0) {
            params.put("video_category", String.valueOf(args.getInt("video_category")));
        }

        switch (taskName) {
            case TASK_GET_YOUTUBE:
                params.put("op", "get_video");

                if (args.containsKey("check"))
                    params.put("check", String.valueOf(args.getInt("check")));

                // The gids that the other players show, so that the backend hands out another one.
                List<?> excluded = (List<?>) args.getSerializable("exclude_gid");
                if (excluded != null && !excluded.isEmpty()) {
                    StringBuilder gids = new StringBuilder();
                    for (Object gid : excluded) {
                        gids.append(gids.length() > 0 ? "," : "").append(gid);
                    }
                    params.put("exclude_gid", gids.toString());
                }
                break;
            case TASK_VERIFY_YOUTUBE:
                params.put("op", "watched");
                params.put("tid", args.getString(YOUTUBE_GIGS_ID));
                params.put("hsh", AppUtils.hashOf(args.getString(YOUTUBE_GIGS_ID) + "," + args.getInt(YOUTUBE_TIMESTAMP)));
                break;
            case TASK_REPORT_YOUTUBE:
                params.put("op", "report_prob");

                if (args.containsKey(YOUTUBE_ERROR))
                    params.put("sid", args.getString(YOUTUBE_ERROR));

                params.put("tid", args.getString(YOUTUBE_GIGS_ID));
                break;
            case TASK_SKIP_YOUTUBE:
                params.put("op", "skip_video");
                params.put("tid", args.getString(YOUTUBE_GIGS_ID));
                break;
            case TASK_GET_POLICE:
                params.put("op", "get_police_video");
                break;
        }

        return params;
    }

    /**
     * OFFLINE comes before any request; NETWORK covers a failed call and an empty body; DATA
     * means JSON that failed to parse.
     */
    private Result post(String url, String taskName, Map<String, String> params, Class<?> type) {
        if (!Utils.isOnline(mContext))
            return new Result(Error.OFFLINE);

        Result result = Http.request(mContext).url(url).post(params).tag(taskName).send();
        if (!result.isSuccess() || result.getResult() == null)
            return new Result(Error.NETWORK);
        if (type == String.class)
            return result;

        Object returnValue = null;
        try {
            returnValue = App.gson().fromJson((String) result.getResult(), type);
        } catch (JsonSyntaxException e) {
        }
        return returnValue != null ? new Result(null, returnValue) : new Result(Error.DATA);
    }

    private Result postTask(String taskName, Bundle args, Class<?> type) {
        return post(GIGS_TASK_URL, taskName, getParams(taskName, args == null ? new Bundle() : args), type);
    }

    public Result getYtVideo(Bundle args) {
        return postTask(TASK_GET_YOUTUBE, args, EmbedGigsResponse.class);
    }

    public Result verifyWatchedYtVideo(Bundle args) {
        return postTask(TASK_VERIFY_YOUTUBE, args, EmbedGigsResponse.class);
    }

    public Result reportYoutube(Bundle args) {
        return postTask(TASK_REPORT_YOUTUBE, args, EmbedGigsResponse.class);
    }

    public Result skipVideo(Bundle args) {
        return postTask(TASK_SKIP_YOUTUBE, args, EmbedGigsResponse.class);
    }

    public Result getPoliceVideo() {
        return postTask(TASK_GET_POLICE, null, EmbedGigsResponse[].class);
    }

    /**
     * The page's JSON as text.
     */
    public Result loadUrl(String url) {
        return post(url, TASK_LOAD_URL, getParams(TASK_LOAD_URL, new Bundle()), String.class);
    }
}
