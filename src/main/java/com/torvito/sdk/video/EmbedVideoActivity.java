/*
 * Runs a full-screen landscape video screen. It reads a query string from the launching intent and
 * requests a notice on a BackgroundWorker. From that notice it fetches one gig video, fetches a
 * list of police videos, or shows a no-video dialog. Once the player is ready, a
 * CustomVideoUIController calls back here on skip, end of video and playback error, and each
 * callback queues a verify, skip or report task. Every task result returns through
 * onBackgroundTaskCompleted. Picture-in-picture state is tracked across
 * onPictureInPictureModeChanged, onStop and onResume.
 */
package com.torvito.sdk.video;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvito.sdk.video.backend.GigsApi;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.video.core.BackgroundWorker;
import com.torvito.sdk.video.core.Error;
import com.torvito.sdk.video.core.Result;
import com.torvito.sdk.video.player.VideoPlayer;
import com.torvito.sdk.video.player.VideoPlayerView;
import com.torvito.sdk.video.player.listeners.VideoPlayerInitListener;
import com.torvito.sdk.video.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class EmbedVideoActivity extends AppCompatActivity implements VideoPlayerInitListener, CustomVideoUIController.Listener,
        BackgroundWorker.Callbacks {
    /**
     * Set true at the end of a normal onResume and false in every onStop, so it is true only while
     * this screen is resumed.
     */
    public static boolean sIsOpened;
    /**
     * Task names are both the keys passed to mWorker.executeTask and the cases in both switch
     * statements. The skip task is written as an inline string in three places, so all of them
     * must stay identical.
     */
    private static final String TASK_GET_YT = "youtube_task_init";
    private static final String TASK_VERIFY_YT = "youtube_task_verify";
    private static final String TASK_REPORT_YOUTUBE = "youtube_task_report";
    private static final String TASK_GET_POLICE = "youtube_task_get_police";
    private static final String TASK_REQUEST_NOTICE = "task_request_notice";

    /**
     * Keys for objects stored in the worker. A GigsApi already held under OBJ_GIGS_BACKEND is
     * reused, while the notice API is only ever stored.
     */
    private static final String OBJ_GIGS_BACKEND = "gigs_backend.youtube";
    private static final String OBJ_NOTICE_API = "obj_notice_api";
    private CustomVideoUIController mCustomPlayerUIController;

    /**
     * Bundle key that carries the raw query string into the notice task.
     */
    private static final String QUERY_PARAMS = "query_params";

    private BackgroundWorker mWorker;
    private VideoPlayerView mYouTubePlayerView;
    private AlertDialog mNoVideoDialog;
    private GigsApi mGigsApi;
    private NoticeApi mNoticeApi;
    private String mGigsUrl;
    private String mQuery;
    private Bundle mQueryBundle;
    private EmbedGigsResponse mVideoGigsResponse;
    /**
     * Police videos not yet played; entries are taken from the end of the list.
     */
    private ArrayList<EmbedGigsResponse> mPoliceVideoResponse;
    private NoticeResponse mNoticeResponse;
    private boolean mIsInPictureMode;
    private boolean mPiPClosed;
    private boolean mIsPolice;
    private View mCustomPlayerUI;
    /**
     * Set true once picture-in-picture is left.
     */
    private boolean mBackStackLost = false;

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // On API 21 through 25 this returns without calling super, so the override configuration
        // is not applied there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void enablePictureInPicture() {
        // enterPictureInPictureMode exists only from API 24, hence the TargetApi annotation.
        enterPictureInPictureMode();
    }

    @Override
    public Result executeTaskInBackground(String task, Bundle bundle) {
        // Only the notice task assigns this, so an unknown task name returns null.
        Result result = null;
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Every task bundle gets the intent's is_featured and video_category extras, defaulting to
        // false and 0. A null bundle is replaced first so that tasks queued with null still carry
        // them.
        bundle.putBoolean("is_featured", getIntent().getBooleanExtra("is_featured", false));
        bundle.putInt("video_category", getIntent().getIntExtra("video_category", 0));
        switch (task) {
            case TASK_GET_YT:
                return mGigsApi.getYtVideo(bundle);
            case TASK_VERIFY_YT:
                return mGigsApi.verifyWatchedYtVideo(bundle);
            case TASK_GET_POLICE:
                return mGigsApi.getPoliceVideo();
            case TASK_REPORT_YOUTUBE:
                return mGigsApi.reportYoutube(bundle);
            case "GigsBackend.skipVideo":
                return mGigsApi.skipVideo(bundle);
            case TASK_REQUEST_NOTICE:
                String query = bundle.getString(QUERY_PARAMS);
                if (query != null) {
                    HashMap<String, String> params = Utils.queryToHashMap(query);
                    // Both app_key and sub_pubid must be present and non-empty in the parsed map.
                    // Otherwise an Error.EMPTY result is returned without calling the notice API,
                    // and the completion handler shows the no-video dialog.
                    if (params.containsKey("app_key") && !params.get("app_key").isEmpty() && params.containsKey("sub_pubid") && !params.get("sub_pubid").isEmpty()) {
                        result = mNoticeApi.request(params);
                    } else {
                        return new Result(Error.EMPTY);
                    }
                } else {
                    return new Result(Error.EMPTY);
                }
                break;
        }

        return result;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
        // The exit animation is suppressed and portrait orientation is restored, undoing the
        // landscape lock set in onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void forceStopVideo() {
        // The isFinishing check stops a second finish when the controller asks more than once.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onBackgroundTaskCompleted(String task, Result result) {
        switch (task) {
            case TASK_REQUEST_NOTICE:
                if (result != null && result.isSuccess()) {
                    mNoticeResponse = (NoticeResponse) result.getResult();
                    mIsPolice = mNoticeResponse != null && mNoticeResponse.is_police;
                    // The player is initialized only after mIsPolice and mNoticeResponse are set,
                    // because onInitSuccess passes both into the controller.
                    mYouTubePlayerView.initialize(this, true);

                    // Gig videos are requested only for a non-police notice whose credential
                    // succeeded; a police notice plays the police list; a failed credential ends
                    // in the no-video dialog.
                    if (!mIsPolice && mNoticeResponse != null && mNoticeResponse.credential.success) {
                        // A null bundle is fine here; executeTaskInBackground creates one and
                        // fills in the intent extras.
                        mWorker.executeTask(TASK_GET_YT, null, this);
                    } else if (mIsPolice) {
                        mWorker.executeTask(TASK_GET_POLICE, null, this);
                    } else {
                        videoNotAvailable();
                    }
                } else {
                    videoNotAvailable();
                }

                break;
            case TASK_GET_YT:
            case TASK_VERIFY_YT:
            case TASK_REPORT_YOUTUBE:
            case "GigsBackend.skipVideo":
                // These branches call result.isSuccess() directly, so they depend on the worker
                // delivering a non-null result.
                if (result.isSuccess()) {
                    mVideoGigsResponse = (EmbedGigsResponse) result.getResult();
                    // Fetching shows the first video. Verify, report and skip results replace the
                    // current video and send a local gigs_force_refresh_receiver broadcast.
                    if (task.equals(TASK_GET_YT)) {
                        mCustomPlayerUIController.initializeYtVideoInfo(mVideoGigsResponse);
                    } else {
                        mCustomPlayerUIController.verifiedYtVideo(mVideoGigsResponse);

                        Intent intent = new Intent("gigs_force_refresh_receiver");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                } else {
                    videoNotAvailable();
                }
                break;
            case TASK_GET_POLICE:
                if (result.isSuccess()) {
                    EmbedGigsResponse[] policeList = (EmbedGigsResponse[]) result.getResult();
                    // The last element plays first and is removed. For example, [A, B, C] plays C
                    // and keeps [A, B]; later endpoints play B, then A, then show the dialog. An
                    // empty list sets nothing and shows no dialog.
                    if (policeList.length > 0) {
                        mPoliceVideoResponse = new ArrayList<>(Arrays.asList(policeList));
                        mCustomPlayerUIController.initializeYtVideoInfo(mPoliceVideoResponse.get(mPoliceVideoResponse.size() - 1));
                        mPoliceVideoResponse.remove(mPoliceVideoResponse.size() - 1);
                    }
                } else {
                    videoNotAvailable();
                }
                break;
            default:
                videoNotAvailable();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_embed_video);
        mYouTubePlayerView = findViewById(R.id.player);
        // The player view observes this activity's lifecycle.
        getLifecycle().addObserver(mYouTubePlayerView);
        // The inflated custom UI is handed to the controller once the player reports it is ready.
        mCustomPlayerUI = mYouTubePlayerView.inflateCustomPlayerUI(R.layout.custom_video_ui);

        mWorker = new BackgroundWorker(this);
        // A GigsApi already held by the worker is reused; otherwise one is created and stored.
        mGigsApi = (GigsApi) mWorker.get(OBJ_GIGS_BACKEND);
        if (mGigsApi == null) {
            mGigsApi = new GigsApi(this);
            mWorker.put(OBJ_GIGS_BACKEND, mGigsApi);
        }

        // Any cached notice is loaded first, so skipVideo and the controller setup have a notice
        // before the fresh request returns.
        mNoticeResponse = NoticeApi.getNoticeResponse(getApplicationContext());

        // In a new instance mNoticeApi is always null here, so a NoticeApi is created and stored
        // on every create.
        if (mNoticeApi == null) {
            mNoticeApi = new NoticeApi(getApplicationContext());
            mWorker.put(OBJ_NOTICE_API, mNoticeApi);
        }

        mQuery = getIntent().getStringExtra("video_params");

        // With a missing or empty video_params extra nothing is requested, so the player is never
        // initialized and no dialog appears.
        if (mQuery != null && !mQuery.isEmpty()) {
            mQueryBundle = new Bundle();
            mQueryBundle.putString(QUERY_PARAMS, mQuery);
            mWorker.executeTask(TASK_REQUEST_NOTICE, mQueryBundle, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCustomPlayerUIController != null) {
            mCustomPlayerUIController.onDestroy();
        }
    }

    @Override
    public void onInitSuccess(@NonNull VideoPlayer videoPlayer) {
        // The controller is built only once. passive_video_interval is scaled by 1000, so 30
        // becomes 30000, and 0 is used when there is no notice.
        if (mCustomPlayerUIController == null) {
            mCustomPlayerUIController = new CustomVideoUIController(this, this, mCustomPlayerUI, videoPlayer,
                    mYouTubePlayerView, (mNoticeResponse != null) ? mNoticeResponse.passive_video_interval * 1000 : 0, mIsPolice);
            videoPlayer.addListener(mCustomPlayerUIController);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCustomPlayerUIController != null) {
            mCustomPlayerUIController.onPause();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(final boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        // Update the player UI for the new PiP state after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCustomPlayerUIController != null) {
                    mCustomPlayerUIController.setPipMode(isInPictureInPictureMode);
                }

                if (!isInPictureInPictureMode) {
                    mBackStackLost = true;
                }

                mIsInPictureMode = isInPictureInPictureMode;
            }
        }, 300);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the activity was finished from PiP in onStop, a later resume recreates it. It
        // returns early, skipping the controller's onResume and the open flag.
        if (mPiPClosed) {
            recreate();
            mPiPClosed = false;
            return;
        }

        if (mCustomPlayerUIController != null) {
            mCustomPlayerUIController.onResume();
        }

        sIsOpened = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        sIsOpened = false;

        // Stopping while in PiP finishes the activity without animation and flags mPiPClosed for
        // onResume.
        if (mIsInPictureMode) {
            finish();
            overridePendingTransition(0, 0);
            mPiPClosed = true;
        }
    }

    @Override
    public void skipVideo(String tid) {
        // Skipping is sent to the backend only for a non-police notice; a police notice or no
        // notice shows the dialog instead.
        if (mNoticeResponse != null && !mNoticeResponse.is_police) {
            Bundle bundle = new Bundle();
            bundle.putString("tid", tid);
            mWorker.executeTask("GigsBackend.skipVideo", bundle, this);
        } else {
            videoNotAvailable();
        }
    }

    @Override
    public void videoNotAvailable() {
        // A new dialog is built only when the activity is not finishing and no dialog is showing,
        // so repeated failures do not stack dialogs. It cannot be cancelled, and OK finishes the
        // activity.
        if (!isFinishing() && (mNoVideoDialog == null || (!mNoVideoDialog.isShowing() && !isFinishing()))) {
            mNoVideoDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                    .setCancelable(false)
                    .setMessage(R.string.no_video_retry)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void videoReachEndpoint(String tid, int ts) {
        // For non-police videos the backend verifies the watch using tid and ts. Police videos
        // advance through the local list instead.
        if (!mIsPolice) {
            Bundle bundle = new Bundle();
            bundle.putString("tid", tid);
            bundle.putInt("ts", ts);
            mWorker.executeTask(TASK_VERIFY_YT, bundle, this);
        } else {
            if (mPoliceVideoResponse.size() > 0) {
                mCustomPlayerUIController.verifiedYtVideo(mPoliceVideoResponse.get(mPoliceVideoResponse.size() - 1));
                mPoliceVideoResponse.remove(mPoliceVideoResponse.size() - 1);
            } else {
                videoNotAvailable();
            }
        }
    }

    @Override
    public void youtubePlayableError(String tid, String sid) {
        // The report result is handled like a verify result: it replaces the current video and
        // broadcasts a refresh.
        Bundle bundle = new Bundle();
        bundle.putString("tid", tid);
        bundle.putString("sid", sid);
        mWorker.executeTask(TASK_REPORT_YOUTUBE, bundle, this);
    }
}
