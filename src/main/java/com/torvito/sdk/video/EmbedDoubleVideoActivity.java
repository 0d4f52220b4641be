package com.torvito.sdk.video;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleObserver;

import com.torvito.sdk.video.backend.GigsApi;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.video.core.App;
import com.torvito.sdk.video.core.BackgroundWorker;
import com.torvito.sdk.video.core.Error;
import com.torvito.sdk.video.core.Result;
import com.torvito.sdk.video.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Two players side by side, each an EmbedVideoFragment with its own video; one is audible at a
 * time. TorvitoVideo.show() opens it with video_params, video_category and is_featured.
 */
public class EmbedDoubleVideoActivity extends AppCompatActivity implements BackgroundWorker.Callbacks,
        EmbedVideoFragment.EmbedVideoInterface {
    private static final String TASK_REQUEST_NOTICE = "task_request_notice";
    private static final String TASK_GET_VIDEO = "double_video_task_init";
    private static final String QUERY_PARAMS = "query_params";
    private static final String PAGE = "page";
    private static final int PAGE_COUNT = 2;

    private final int[] mContainers = {R.id.video_container_0, R.id.video_container_1};
    private final EmbedVideoFragment[] mFragments = new EmbedVideoFragment[PAGE_COUNT];
    private final EmbedGigsResponse[] mResponses = new EmbedGigsResponse[PAGE_COUNT];
    private final List<String> mPlayingGids = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BackgroundWorker mWorker;
    private GigsApi mGigsApi;
    private NoticeApi mNoticeApi;
    private AlertDialog mNoVideoDialog;
    private int mUnmutedPage = -1;
    private boolean mIsSkipClicked;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_embed_double_video);

        mWorker = new BackgroundWorker(this);
        mGigsApi = new GigsApi(this);
        mNoticeApi = new NoticeApi(getApplicationContext());

        String query = getIntent().getStringExtra(TorvitoVideo.PARAMS);
        if (savedInstanceState == null && query != null && !query.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString(QUERY_PARAMS, query);
            mWorker.executeTask(TASK_REQUEST_NOTICE, bundle, this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background, each player loads its video again where it stopped.
        for (EmbedVideoFragment fragment : mFragments) {
            if (fragment != null) {
                fragment.reload();
            }
        }
    }

    @Override
    public Result executeTaskInBackground(String task, Bundle bundle) {
        if (task.equals(TASK_REQUEST_NOTICE)) {
            HashMap<String, String> params = Utils.queryToHashMap(bundle.getString(QUERY_PARAMS));
            if (params.containsKey("app_key") && !params.get("app_key").isEmpty()
                    && params.containsKey("sub_pubid") && !params.get("sub_pubid").isEmpty()) {
                return mNoticeApi.request(params);
            }
            return new Result(Error.EMPTY);
        }

        bundle.putBoolean("is_featured", getIntent().getBooleanExtra("is_featured", false));
        bundle.putInt("video_category", getIntent().getIntExtra("video_category", 0));
        // The second page asks for a video that the first does not show.
        if (!mPlayingGids.isEmpty()) {
            bundle.putSerializable("exclude_gid", (Serializable) new ArrayList<>(mPlayingGids));
        }
        return mGigsApi.getYtVideo(bundle);
    }

    @Override
    public void onBackgroundTaskCompleted(String task, Result result) {
        if (task.equals(TASK_REQUEST_NOTICE)) {
            NoticeResponse notice = result != null && result.isSuccess() ? (NoticeResponse) result.getResult() : null;
            if (notice != null && !notice.is_police && notice.credential.success) {
                requestVideo(0);
            } else {
                showNoVideoDialog();
            }
            return;
        }

        int page = task.equals(TASK_GET_VIDEO + 0) ? 0 : 1;
        if (result != null && result.isSuccess() && ((EmbedGigsResponse) result.getResult()).success) {
            mResponses[page] = (EmbedGigsResponse) result.getResult();
            addPlayingGid(mResponses[page].gid);
        }

        if (page + 1 < PAGE_COUNT) {
            requestVideo(page + 1);
        } else {
            showPlayers();
        }
    }

    private void requestVideo(int page) {
        Bundle bundle = new Bundle();
        bundle.putInt(PAGE, page);
        mWorker.executeTask(TASK_GET_VIDEO + page, bundle, this);
    }

    private void showPlayers() {
        boolean hasVideo = false;
        for (int page = 0; page < PAGE_COUNT; page++) {
            if (mResponses[page] == null) {
                continue;
            }
            hasVideo = true;

            Bundle args = new Bundle();
            args.putInt(EmbedVideoFragment.EMBED_PAGE, page);
            args.putString("video_response", App.gson().toJson(mResponses[page]));
            args.putBoolean("is_featured", getIntent().getBooleanExtra("is_featured", false));
            args.putInt("video_category", getIntent().getIntExtra("video_category", 0));

            mFragments[page] = EmbedVideoFragment.newInstance(args);
            mFragments[page].setListener(this);
            getSupportFragmentManager().beginTransaction().replace(mContainers[page], mFragments[page]).commit();
        }

        if (!hasVideo) {
            showNoVideoDialog();
        }
    }

    private void showNoVideoDialog() {
        if (!isFinishing() && (mNoVideoDialog == null || !mNoVideoDialog.isShowing())) {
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

    /**
     * A page that has no more video is closed; when no page is left the screen closes too.
     */
    @Override
    public void videoNotAvailable(int page) {
        EmbedVideoFragment fragment = mFragments[page];
        if (fragment == null) {
            return;
        }
        unmuteSkipVideoPlayer(page);
        mPlayingGids.remove(fragment.getCurrentPlayingVideoId());
        mFragments[page] = null;
        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();

        for (EmbedVideoFragment other : mFragments) {
            if (other != null) {
                return;
            }
        }
        showNoVideoDialog();
    }

    public List<String> getCurrentPlayingGid() {
        return mPlayingGids;
    }

    /**
     * Whether one of the players shows that video now.
     */
    public boolean isVideoIdExist(String gid) {
        for (EmbedVideoFragment fragment : mFragments) {
            if (fragment != null && gid.equals(fragment.getCurrentPlayingVideoId())) {
                return true;
            }
        }
        return false;
    }

    public void addPlayingGid(String gid) {
        mPlayingGids.add(gid);
    }

    /**
     * The player leaves this video for its next one.
     */
    public void updateCurrentPlayingGid(String gid) {
        mPlayingGids.remove(gid);
    }

    public void addLifecycleObserver(LifecycleObserver observer) {
        getLifecycle().addObserver(observer);
    }

    /**
     * The page becomes the one audible player.
     */
    public void unmuteVideoPlayer(int page) {
        mUnmutedPage = page;
        for (int i = 0; i < PAGE_COUNT; i++) {
            if (mFragments[i] != null) {
                mFragments[i].setMute(i != page);
            }
        }
    }

    public boolean isUnmuteVideoExist() {
        return mUnmutedPage != -1;
    }

    /**
     * A skipped page hands its sound to the other player.
     */
    public void unmuteSkipVideoPlayer(int page) {
        if (mUnmutedPage != page) {
            return;
        }
        mUnmutedPage = -1;
        for (int i = 0; i < PAGE_COUNT; i++) {
            if (i != page && mFragments[i] != null) {
                unmuteVideoPlayer(i);
                return;
            }
        }
    }

    /**
     * Mutes the other players before this page loads a video in the SDK's own player.
     */
    public void muteAllHtmlEmbedPlayer(int page) {
        for (int i = 0; i < PAGE_COUNT; i++) {
            if (i != page && mFragments[i] != null) {
                mFragments[i].setMute(true);
                if (mUnmutedPage == i) {
                    mUnmutedPage = -1;
                }
            }
        }
    }

    /**
     * While a player shows a video, the volume buttons move the sound; without one they are
     * shown again so the sound can move to a player that still plays.
     */
    public void setViewPlaying(boolean isPlaying) {
        for (EmbedVideoFragment fragment : mFragments) {
            if (fragment != null) {
                fragment.setVolumeControl(!isPlaying);
            }
        }
    }

    public boolean isClickedSkipButton() {
        return mIsSkipClicked;
    }

    /**
     * One skip per second: a second ripple callback, or the other player's button, is ignored.
     */
    public void setIsSkipClicked() {
        mIsSkipClicked = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsSkipClicked = false;
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
