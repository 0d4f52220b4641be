/*
 * Drives the overlay around an embedded video player for a watch-to-earn flow. It takes a gig
 * response, loads the video either from HTML in the player view or by id after a delay, counts
 * watched seconds on a main-thread Handler, and reports the endpoint, skips, errors and stops to a
 * Listener. Player callbacks (onReady, onStateChange, onError) and lifecycle calls (onPause,
 * onResume, onDestroy) flip shared flags such as mIsInitialize, mPlayerIsPlaying, mIsOnPause and
 * mFirstTime, and these decide which runnable runs next. verifiedYtVideo supplies the next
 * response, which either restarts the countdown, shows the skip button or loads the next video. In
 * an EmbedDoubleVideoActivity, muting and skip clicks are coordinated with the host per page.
 */
package com.torvito.sdk.video;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.andexert.library.RippleView;
import com.torvito.sdk.video.backend.NoticeApi;
import com.torvito.sdk.video.backend.model.EmbedGigsResponse;
import com.torvito.sdk.video.backend.model.NoticeResponse;
import com.torvito.sdk.video.player.PlayerConstants.PlayerError;
import com.torvito.sdk.video.player.PlayerConstants.PlayerState;
import com.torvito.sdk.video.player.VideoPlayer;
import com.torvito.sdk.video.player.VideoPlayerView;
import com.torvito.sdk.video.player.listeners.AbstractVideoPlayerListener;
import com.torvito.sdk.video.utils.ResourcesUtil;
import com.torvito.sdk.video.utils.SharedPreferencesUtil;
import com.torvito.sdk.video.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class CustomVideoUIController extends AbstractVideoPlayerListener
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Preference key; when its value is true, openSkipDialog skips the confirmation and skips at
     * once.
     */
    private static final String SKIP_DIALOG_VISIBILITY = "skip_dialog_visiblity";
    /**
     * Preference key for the auto-skip toggle; verifiedYtVideo reads it to load the next video as
     * soon as that video is verified.
     */
    public static final String YT_IS_AUTO_SKIP = "yt_is_auto_skip";
    
    /**
     * String codes sent through youtubePlayableError; parsePlayerError maps each PlayerError to
     * one of them.
     */
    private static final String ERROR_HTML_5_PLAYER = "5";
    private static final String ERROR_INVALID_PARAMETER_IN_REQUEST = "2";
    private static final String ERROR_VIDEO_NOT_FOUND = "100";
    private static final String ERROR_VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER1 = "101";
    private static final String ERROR_VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER2 = "150";
    private static final String ERROR_VIDEO_LIVE_OFFLINE = "102";

    /**
     * Delay in milliseconds before the next load. It is 0 at first, so the first video loads at
     * once, and after each load it is set to mDelayInterval so later videos wait.
     */
    private int mDefaultInterval = 0;

    /**
     * Default wait of 10000 ms between videos; the constructor's delayInterval replaces it only
     * when positive.
     */
    private int mDelayInterval = 10000;

    /**
     * Callbacks to the host; every gid argument is mIdVideoPlaying, the gid of the response being
     * played.
     */
    public interface Listener {

        void skipVideo(String gid);

        /**
         * Sent once per watch round, when the count reaches the minimum watch time, with the
         * response's ts.
         */
        void videoReachEndpoint(String gid, int ts);

        /**
         * Gets the code from parsePlayerError, which is "0" for errors with no mapping, such as
         * UNKNOWN from the error timer.
         */
        void youtubePlayableError(String gid, String externalErrorCode);

        void forceStopVideo();

        void videoNotAvailable();

        void enablePictureInPicture();
    }

    private Activity mActivity;

    private View mPanel;

    private View mLoadingBar;

    private View mAutoSkipContainer;

    private TextView mLiveStatus;

    private Button mSkipButton;

    private Button mOpenButton;

    private RippleView mOpenContainer;

    private ImageButton mVolume;

    private RippleView mVolumeContainer;

    private ImageButton mPipButton;

    private RippleView mPipContainer;

    private Listener mListener;

    private VideoPlayer mVideoPlayer;

    /**
     * ts of the current response, passed back with videoReachEndpoint.
     */
    private int mTimestamp;

    /**
     * True while the endpoint of the current round has not been reported; onCurrentSecond clears
     * it, and PAUSED, showUiVideo and a continuous round set it again.
     */
    private boolean mFirstTime;

    /**
     * Response of the video being played; reload reuses it and its coin_dp sets the coin decimals.
     */
    private EmbedGigsResponse mResponse;

    /**
     * Verification answer for the current video; null until verifiedYtVideo runs, and reset when a
     * new video is initialised.
     */
    private EmbedGigsResponse mNextYtInfo;

    private String mVideoUniqueId;

    private String mVideoUrl;

    private String mVideoType;

    private View mSkipCoinContainer;

    private TextView mSkipCoin;

    private RoundCornerProgressBar mSkipProgress;

    /**
     * Sum of coins_converted, added on each verification; reset for each new video but kept across
     * reload.
     */
    private double mTotalCoinEarned;

    private String mCoinImageUrl;

    private String mVirtualCoin;

    /**
     * Seconds the viewer must watch before the endpoint is reported; also the maximum of the
     * progress bar.
     */
    private int mMinWatchTime;

    /**
     * Seconds an HTML video may go without PLAYING before it is reported as failed; 0 turns the
     * report off.
     */
    private int mErrorReportMaxTime;

    /**
     * Countdown ticks for the current video, continuing across continuous rounds; above 300 the
     * skip-now button appears.
     */
    private int mTotalTimeWatched;
    
    private boolean mIsPolice;

    private Button mStopButton;

    private int mPage;

    private String mIdVideoPlaying;

    private SwitchCompat mAutoSkipToggle;

    private SharedPreferencesUtil mPref;

    /**
     * Set when a load starts or after a pause, so the next PLAYING state starts or resumes the
     * countdown; that PLAYING clears it.
     */
    private boolean mIsInitialize;

    private ViewDelayRunnable mViewDelayRunnable;

    private DelayRunnable mDelayRunnable;

    private ErrorCountDownRunnable mErrorCountdown;

    /**
     * True when the response carried non-empty video_html; the player view is then built from HTML
     * and the error timer applies.
     */
    private boolean mIsVideoHtmlExist;

    /**
     * True once the video ended or was skipped; a verified next video then loads even without
     * auto-skip.
     */
    private boolean mIsYtEnded;

    /**
     * The per-second countdown; null means the next PLAYING creates a fresh one for a new video or
     * round.
     */
    private CountDownRunnable mCountDownRunnable;

    /**
     * Set on PAUSED and by skipEmbedVideo; a queued countdown tick then calls onPause instead of
     * counting.
     */
    private boolean mIsOnPause;

    private RippleView mSkipContainer;

    private ImageView mSkipCoinImage;

    private boolean mIsMute;

    private View mSkipRevealView;

    private ProgressBar mSkipLoading;

    private Picasso mPicasso;

    private boolean mIsVideoError;

    private boolean mIsPipMode;

    private VideoPlayerView mPlayerView;

    /**
     * True until the first onReady of a newly initialised video, so that first load keeps its
     * pending delay.
     */
    private boolean mFirstOnReady;

    /**
     * Seconds counted in the current round; drives the progress bar and is the start position for
     * non-live loads.
     */
    private float mCurrentSeconds;

    private View mLiveIndicator;

    private Handler mHandler;

    /**
     * True from the first countdown start until a skip, end or reload; initializeYtVideoInfo does
     * nothing while it is set.
     */
    private boolean mPlayerIsPlaying;

    /**
     * Milliseconds between countdown ticks.
     */
    private final int countdownInterval = 1000;

    /**
     * True until the first mute decision for a new video, so setInitialMute runs once per video.
     */
    private boolean mIsVideoStart = true;

    /**
     * Uses page 0, for hosts that show a single player.
     */
    public CustomVideoUIController(Activity activity, Listener listener, View panel, VideoPlayer videoPlayer,
                                   VideoPlayerView playerView, int delayInterval, boolean isPolice) {
        init(activity, listener, 0, panel, videoPlayer, playerView, delayInterval, isPolice);
    }

    public CustomVideoUIController(Activity activity, Listener listener, int page, View panel,
                                   VideoPlayer videoPlayer, VideoPlayerView playerView, int delayInterval, boolean isPolice) {
        init(activity, listener, page, panel, videoPlayer, playerView, delayInterval, isPolice);
    }

    /**
     * Asks the double-video host to make this page's player the audible one; with any other host
     * the volume button does nothing.
     */
    private void unmute() {
        if (mActivity instanceof EmbedDoubleVideoActivity) {
            ((EmbedDoubleVideoActivity) mActivity).unmuteVideoPlayer(mPage);
        }
    }

    /**
     * Schedules onError(UNKNOWN) max_error_time seconds ahead for HTML videos, replacing any
     * pending timer; 15 gives 15000 ms. A PLAYING state cancels it through
     * stopErrorReportCountDown.
     */
    private void createErrorReportCountdown() {
        if (mErrorReportMaxTime > 0 && mIsVideoHtmlExist) {
            if (mErrorCountdown != null) {
                mHandler.removeCallbacks(mErrorCountdown);
            }
            mErrorCountdown = new ErrorCountDownRunnable();
            mHandler.postDelayed(mErrorCountdown, mErrorReportMaxTime * 1000);
        }
    }

    /**
     * Checks the picture-in-picture app op for this uid and app id; below API 26 it always returns
     * false.
     */
    private boolean enabledPictureInPicture() {
        boolean hasPip = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppOpsManager appOpsManager = (AppOpsManager) mActivity.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager != null) {
                int mode = appOpsManager.checkOpNoThrow("android:picture_in_picture", Process.myUid(), Utils.getAppId(mActivity.getApplicationContext()));
                hasPip = mode == AppOpsManager.MODE_ALLOWED;
            }
        }

        return hasPip;
    }

    /**
     * mIsPolice is set before initViews because initViews hides the skip container in that mode;
     * mPref and mHandler are created after it, so initViews must not use them.
     */
    private void init(Activity activity, Listener listener, int page, View panel, VideoPlayer videoPlayer,
                      VideoPlayerView playerView, int delayInterval, boolean isPolice) {
        mActivity = activity;
        mListener = listener;

        mPicasso = new Picasso.Builder(mActivity.getApplicationContext()).build();

        NoticeResponse noticeResponse = NoticeApi.getNoticeResponse(mActivity.getApplicationContext());
        if (noticeResponse != null) {
            mCoinImageUrl = noticeResponse.coin;
            mVirtualCoin = noticeResponse.vc;
        }
        ResourcesUtil.init(activity);
        mVideoPlayer = videoPlayer;

        // A zero or negative delay keeps the 10000 ms default.
        if (delayInterval > 0) {
            mDelayInterval = delayInterval;
        }
        mIsPolice = isPolice;
        initViews(panel);

        mPref = new SharedPreferencesUtil(activity);
        mPlayerView = playerView;
        mHandler = new Handler(Looper.getMainLooper());

        mPage = page;
    }

    /**
     * Builds the skip UI after verification; with no next response it only redraws the coin row.
     */
    private void initSkipAd() {
        removeLoadingUI();
        if (mNextYtInfo != null) {
            // True when exactly one of success and video_info is present, such as a successful
            // continuous answer with no new video; then only the coin row is redrawn.
            if ((!mNextYtInfo.success || mNextYtInfo.video_info == null)
                    && (mNextYtInfo.success || mNextYtInfo.video_info != null)) {
                redrawsCountdownBar();
                return;
            }

            if (mSkipButton != null) {
                if (!mIsPipMode) {
                    mSkipButton.setVisibility(View.VISIBLE);
                    mSkipButton.setText(R.string.yt_skip_video);
                    int padding = Utils.dpToPx(8);
                    mSkipButton.setPadding(padding, padding, padding, padding);
                    mSkipContainer.setEnabled(true);
                    if (!mIsPolice) {
                        mSkipContainer.setVisibility(View.VISIBLE);
                    }
                }

                mSkipLoading.setVisibility(View.GONE);
                // In picture-in-picture the coin image shrinks to 16dp and the container to 40dp,
                // otherwise 28dp and 60dp, and the skip text is hidden.
                mSkipCoinImage.getLayoutParams().width = mIsPipMode ? Utils.dpToPx(16) : Utils.dpToPx(28);
                mSkipCoinImage.getLayoutParams().height = mIsPipMode ? Utils.dpToPx(16) : Utils.dpToPx(28);
                mSkipContainer.getLayoutParams().height = mIsPipMode ? Utils.dpToPx(40) : Utils.dpToPx(60);

                mSkipButton.setVisibility(mIsPipMode ? View.GONE : View.VISIBLE);

                redrawsCountdownBar();
                reveal();
            }

            if (!mIsPipMode && mOpenButton != null && !mIsPolice) {
                if (mVideoUrl != null && mVideoType != null) {
                    mOpenButton.setEnabled(true);
                    // Shows the type without its "_live" suffix, so "youtube_live" reads "Watch on
                    // youtube".
                    mOpenButton.setText("Watch on " + mVideoType.replace("_live", ""));
                    mOpenButton.setVisibility(View.VISIBLE);
                } else {
                    mOpenButton.setEnabled(false);
                    mOpenButton.setVisibility(View.GONE);
                }
            }
            return;
        }
        redrawsCountdownBar();
    }

    /**
     * Shows the remaining-time text on a disabled skip container while the minimum watch time is
     * not yet reached.
     */
    private void initSkipAdCountDown(String timerText) {
        removeLoadingUI();
        if (mSkipButton != null) {
            if (!mIsPipMode) {
                mSkipButton.setText(timerText);
                mSkipButton.setTextSize(12);
                int padding = Utils.dpToPx(8);
                mSkipButton.setPadding(padding, padding, padding, padding);
                mSkipContainer.setEnabled(false);
            }

            mSkipCoinImage.getLayoutParams().width = mIsPipMode ? Utils.dpToPx(16) : Utils.dpToPx(28);
            mSkipCoinImage.getLayoutParams().height = mIsPipMode ? Utils.dpToPx(16) : Utils.dpToPx(28);
            mSkipContainer.getLayoutParams().height = mIsPipMode ? Utils.dpToPx(40) : Utils.dpToPx(60);

            mSkipButton.setVisibility(mIsPipMode ? View.GONE : View.VISIBLE);
            redrawsCountdownBar();
        }

        if (!mIsPipMode && mOpenButton != null && !mIsPolice) {
            // Once the minimum watch time or the ticks watched exceed 300, the open button becomes
            // a skip-now button; onClick tells the two apart by this text.
            if (mMinWatchTime > 300 || mTotalTimeWatched > 300) {
                mOpenButton.setEnabled(true);
                mOpenButton.setText(R.string.skip_video_now);
                mOpenButton.setVisibility(View.VISIBLE);
            } else {
                mOpenButton.setEnabled(false);
                mOpenButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets the panel to its loading state: spinner, auto-skip toggle restored from preferences
     * and stop button shown; open, volume and PiP buttons hidden.
     */
    private void initUI() {
        if (!mIsPipMode) {
            mLoadingBar.setVisibility(View.VISIBLE);
            mAutoSkipContainer.setVisibility(View.VISIBLE);
            mStopButton.setVisibility(View.VISIBLE);
            mAutoSkipToggle.setChecked(mPref.getBooleanValue(YT_IS_AUTO_SKIP, false));

            if (!mIsPolice) {
                mSkipContainer.setVisibility(View.GONE);
                mSkipProgress.setProgressColor(ResourcesUtil.getColor(R.color.primary));
            }
        }

        mOpenButton.setVisibility(View.GONE);
        mVolume.setVisibility(View.GONE);
        mPipButton.setVisibility(View.GONE);
    }

    /**
     * Looks up the overlay views and routes each ripple container's completion to onClick with its
     * button, so a tap acts after the ripple finishes.
     */
    private void initViews(View panel) {
        mPanel = panel.findViewById(R.id.panel);
        mLoadingBar = panel.findViewById(R.id.progress_bar);
        mAutoSkipContainer = panel.findViewById(R.id.yt_auto_skip_container);
        mAutoSkipToggle = panel.findViewById(R.id.yt_auto_skip);
        mStopButton = panel.findViewById(R.id.stop_button);

        mAutoSkipToggle.setOnCheckedChangeListener(this);
        mStopButton.setOnClickListener(this);

        mLiveIndicator = panel.findViewById(R.id.live_container);
        mLiveStatus = panel.findViewById(R.id.live_status);

        mOpenButton = panel.findViewById(R.id.open_button);
        mOpenContainer = panel.findViewById(R.id.open_container);
        mSkipButton = panel.findViewById(R.id.skip_button);
        mSkipContainer = panel.findViewById(R.id.skip_container);
        mVolume = panel.findViewById(R.id.volume_button);
        mVolumeContainer = panel.findViewById(R.id.volume_container);
        mPipButton = panel.findViewById(R.id.pip_button);
        mPipContainer = panel.findViewById(R.id.pip_container);
        mSkipCoinImage = panel.findViewById(R.id.skip_coin_image);
        mSkipCoin = panel.findViewById(R.id.skip_coin);
        mSkipProgress = panel.findViewById(R.id.skip_progress);
        mSkipLoading = panel.findViewById(R.id.skip_loading);
        mSkipCoinContainer = panel.findViewById(R.id.skip_coin_container);
        mSkipRevealView = panel.findViewById(R.id.skip_reveal_view);

        if (mIsPolice) {
            mSkipContainer.setVisibility(View.GONE);
        }

        mSkipContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (mSkipButton != null) {
                    onClick(mSkipButton);
                }
            }
        });

        mOpenContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (mOpenButton != null) {
                    onClick(mOpenButton);
                }
            }
        });

        mVolumeContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (mVolume != null) {
                    onClick(mVolume);
                }
            }
        });

        mPipContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (mPipButton != null) {
                    onClick(mPipButton);
                }
            }
        });
    }

    /**
     * PiP is offered only on API 26+ and only in the single-video EmbedVideoActivity.
     */
    private boolean isSupportPip() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && mActivity instanceof EmbedVideoActivity;
    }

    /**
     * Measures the coin container and, on the next layout pass, sizes the progress bar and reveal
     * view to its width; the listener removes itself, so it runs once per call.
     */
    private void measureSkipContainerWidth() {
        mSkipCoinContainer.measure(0, 0);
        mSkipCoin.measure(0, 0);

        mSkipCoinContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mSkipCoinContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                mSkipProgress.getLayoutParams().width = mSkipCoinContainer.getMeasuredWidth();
                mSkipRevealView.getLayoutParams().width = mSkipCoinContainer.getMeasuredWidth();
                mSkipRevealView.measure(0, 0);
            }
        });
    }

    /**
     * Handles one countdown tick and returns true to keep ticking. When mMinWatchTime is 0 the
     * seconds never advance, so the first tick matches sec == 0 and reports at once.
     */
    private boolean onCurrentSecond(int second) {
        int sec = Math.round(second);
        mTotalTimeWatched++;

        // Reports the endpoint once and swaps the skip text for a spinner until verifiedYtVideo
        // answers.
        if (((sec == mMinWatchTime) || (sec == 0)) && mFirstTime) {
            mFirstTime = false;
            mListener.videoReachEndpoint(mIdVideoPlaying, mTimestamp);
            mSkipButton.setVisibility(View.GONE);
            mSkipLoading.setVisibility(View.VISIBLE);
            return false;
        }

        if (mFirstTime && sec < mMinWatchTime) {
            if (!mIsPolice) {
                mSkipContainer.setVisibility(View.VISIBLE);
                mSkipContainer.setEnabled(false);
                mSkipButton.setVisibility(View.VISIBLE);
                mSkipLoading.setVisibility(View.GONE);
            }

            // With a 90 second minimum and 15 counted, 75 remain: m = 1, s = 15, shown as "01:15";
            // 45 remaining shows "45s". The modulo drops whole hours.
            int seconds = mMinWatchTime - sec;
            int m = (seconds % 3600) / 60;
            int s = seconds % 60;
            String timerText;
            if (m > 0) {
                timerText = String.format(Locale.US, "%02d:%02d", m, s);
            } else {
                timerText = String.format(Locale.US, "%ds", s);
            }
            initSkipAdCountDown(String.format(ResourcesUtil.getString(R.string.yt_skip_video_count_down), timerText));

            return true;
        }

        return false;
    }

    /**
     * Asks for confirmation before a skip without reward unless the user ticked the checkbox on an
     * earlier confirm; cancel keeps the video playing.
     */
    private void openSkipDialog() {
        boolean isDialogVisible = mPref.getBooleanValue(SKIP_DIALOG_VISIBILITY, false);

        if (!isDialogVisible) {
            final View checkBoxView = View.inflate(mActivity, R.layout.checkbox, null);
            final CheckBox checkbox = checkBoxView.findViewById(R.id.skip);

            new AlertDialog.Builder(new ContextThemeWrapper(mActivity, R.style.AlertDialog)).setCancelable(false)
                    .setView(checkBoxView)
                    .setTitle(ResourcesUtil.getString(R.string.skip_video_now))
                    .setMessage(ResourcesUtil.getString(R.string.skip_video_no_reward_desc))
                    .setPositiveButton(R.string.skip, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The checkbox state is saved only on confirm, so a ticked box
                            // followed by cancel is not kept.
                            mPref.putBooleanValue(SKIP_DIALOG_VISIBILITY, checkbox.isChecked());

                            mListener.skipVideo(mIdVideoPlaying);
                            skipEmbedVideo();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        } else {
            mListener.skipVideo(mIdVideoPlaying);
            skipEmbedVideo();
        }
    }

    /**
     * Maps a player error to its string code, with "0" for any error that has no entry.
     */
    @NonNull
    private String parsePlayerError(PlayerError error) {
        return error.equals(PlayerError.INVALID_PARAMETER_IN_REQUEST) ? ERROR_INVALID_PARAMETER_IN_REQUEST
                : error.equals(PlayerError.HTML_5_PLAYER) ? ERROR_HTML_5_PLAYER
                : error.equals(PlayerError.VIDEO_NOT_FOUND) ? ERROR_VIDEO_NOT_FOUND
                : error.equals(PlayerError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER) ? ERROR_VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER1
                : error.equals(PlayerError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER) ? ERROR_VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER2
                : error.equals(PlayerError.ERROR_VIDEO_LIVE_OFFLINE) ? ERROR_VIDEO_LIVE_OFFLINE
                : "0";
    }

    /**
     * Updates the coin row: shows the notice coin image when its URL is set, otherwise appends the
     * virtual coin name to the amount, then re-measures widths.
     */
    private void redrawsCountdownBar() {
        mSkipLoading.setVisibility(View.GONE);
        mSkipCoinImage.setVisibility(View.VISIBLE);
        mSkipCoinImage.setVisibility(mCoinImageUrl != null && !mCoinImageUrl.isEmpty() ? View.VISIBLE : View.GONE);

        if (mCoinImageUrl != null && !mCoinImageUrl.isEmpty() && mPicasso != null) {
            mPicasso.load(mCoinImageUrl).into(mSkipCoinImage);
        }

        // coin_dp sets the decimal places, so coin_dp 2 with 1.5 earned gives "1.50"; with no
        // response the raw double is printed.
        String coin = mResponse != null ? String.format("%." + mResponse.coin_dp + "f", mTotalCoinEarned) : String.valueOf(mTotalCoinEarned);

        if (mCoinImageUrl == null || mCoinImageUrl.isEmpty()) {
            coin = String.format("%s %s", coin, mVirtualCoin);
        }

        mSkipCoin.setText(coin);

        measureSkipContainerWidth();
    }

    /**
     * Drops every pending runnable and message on the handler, countdown and error timers
     * included, then shows the loading UI on a black panel.
     */
    private void refreshUI() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        initUI();
        mPanel.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.black));
    }

    private void removeLoadingUI() {
        mLoadingBar.setVisibility(View.GONE);
        mAutoSkipContainer.setVisibility(View.GONE);
        mStopButton.setVisibility(View.GONE);
    }

    /**
     * Cancels only the four runnables this class posts, leaving other handler messages in place.
     */
    private void removeRunnableHandler() {
        if (mHandler != null) {
            if (mViewDelayRunnable != null) {
                mHandler.removeCallbacks(mViewDelayRunnable);
            }
            if (mDelayRunnable != null) {
                mHandler.removeCallbacks(mDelayRunnable);
            }
            if (mErrorCountdown != null) {
                mHandler.removeCallbacks(mErrorCountdown);
            }
            if (mCountDownRunnable != null) {
                mHandler.removeCallbacks(mCountDownRunnable);
            }
        }
    }

    /**
     * Runs a green circular reveal from the top-left corner after layout, ending at 1.2 times the
     * larger layout dimension, so 200 by 60 ends at 240. Below API 21 the view just turns green.
     */
    private void reveal() {
        mSkipRevealView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSkipRevealView.post(new Runnable() {
                @Override
                public void run() {
                    mSkipRevealView.forceLayout();
                    mSkipRevealView.requestLayout();

                    float startRadius = 0;
                    float endRadius = Math.max(mSkipRevealView.getLayoutParams().width,
                            mSkipRevealView.getLayoutParams().height) * 1.2f;

                    Animator anim = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        anim = ViewAnimationUtils.createCircularReveal(mSkipRevealView, 0, 0, startRadius, endRadius);
                    }

                    mSkipRevealView.setBackgroundColor(ResourcesUtil.getColor(R.color.green));

                    anim.start();
                }
            });
        } else {
            mSkipRevealView.setBackgroundColor(ResourcesUtil.getColor(R.color.green));
        }
    }

    /**
     * In the double-video host the first video started becomes audible and later ones start muted,
     * so one page plays sound.
     */
    private void setInitialMute() {
        if (mActivity instanceof EmbedDoubleVideoActivity) {
            if (!((EmbedDoubleVideoActivity) mActivity).isUnmuteVideoExist()) {
                ((EmbedDoubleVideoActivity) mActivity).unmuteVideoPlayer(mPage);
            } else {
                setMute(true);
            }
        }
    }

    /**
     * Called as a load begins: arms the endpoint report, clears the ended flag and shows PiP only
     * where supported.
     */
    private void showUiVideo() {
        mFirstTime = true;
        mIsYtEnded = false;

        removeLoadingUI();
        mPipButton.setVisibility(isSupportPip() ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops the current video: pauses it, marks it ended and paused so queued ticks stop counting,
     * clears the player view, cancels all timers and returns to the loading UI.
     */
    private void skipEmbedVideo() {
        if (mActivity instanceof EmbedDoubleVideoActivity) {
            ((EmbedDoubleVideoActivity) mActivity).unmuteSkipVideoPlayer(mPage);
            // For non-HTML videos the volume control is shown and the host is told this page no
            // longer plays.
            if (!mIsVideoHtmlExist) {
                setVolumeControl(true);
                ((EmbedDoubleVideoActivity) mActivity).setViewPlaying(false);
            }
        }
        mVideoPlayer.pause();
        mIsYtEnded = true;
        mIsOnPause = true;

        mPlayerView.refreshPlayer();
        removeRunnableHandler();
        refreshUI();
    }

    private void stopErrorReportCountDown() {
        if (mErrorCountdown != null) {
            mHandler.removeCallbacks(mErrorCountdown);
            mErrorCountdown = null;
        }
    }

    public String getPlayingVideoId() {
        return mIdVideoPlaying;
    }

    /**
     * Reports the gid still held, from the video loaded before, to the double-video host, then
     * loads the response.
     */
    public void initYtVideoInfo(EmbedGigsResponse response) {
        if (mActivity instanceof EmbedDoubleVideoActivity) {
            ((EmbedDoubleVideoActivity) mActivity).updateCurrentPlayingGid(mIdVideoPlaying);
        }

        initializeYtVideoInfo(response);
    }

    /**
     * Starts a video from a response; ignored while mPlayerIsPlaying is true, so callers clear it
     * first. A failed response or one without video_info only calls videoNotAvailable.
     */
    public void initializeYtVideoInfo(final EmbedGigsResponse response) {
        if (!mPlayerIsPlaying) {
            mVideoPlayer.pause();
            mPlayerView.refreshPlayer();
            mPanel.setBackgroundColor(ResourcesUtil.getColor(R.color.black));
            initUI();

            if (response.success && response.video_info != null) {
                mCurrentSeconds = 0;
                mResponse = response;

                // The panel takes taps unless police mode is on or the response enables touch on
                // the video.
                mPanel.setClickable(!mIsPolice && !response.enable_touch);
                mPanel.setFocusable(!mIsPolice && !response.enable_touch);
                mCountDownRunnable = null;
                mFirstOnReady = true;
                mIsVideoStart = true;
                mNextYtInfo = null;
                mIsVideoError = false;
                mMinWatchTime = response.video_info.min_watch_time;
                mVideoUrl = response.video_info.ourl;
                mVideoType = response.video_type;
                mVideoUniqueId = response.video_info.id;
                mIdVideoPlaying = response.gid;
                mTimestamp = response.ts;
                mErrorReportMaxTime = response.video_info.max_error_time;
                // An empty video_html counts as absent, like null.
                mIsVideoHtmlExist = !(response.video_html == null || response.video_html.isEmpty());

                mSkipRevealView.setVisibility(View.GONE);
                mTotalCoinEarned = 0;
                mTotalTimeWatched = 0;

                redrawsCountdownBar();
                mSkipProgress.setProgress(0);
                mSkipProgress.setMax(response.video_info.min_watch_time);
                mSkipProgress.setProgressColor(ResourcesUtil.getColor(R.color.primary));

                if (response.video_html != null && !response.video_html.isEmpty()) {
                    mPlayerView.initPlayer(response.video_info.url, response.video_html);

                } else {
                    // Mute all HTML embedded players before loading a non-HTML video.
                    if (mActivity instanceof EmbedDoubleVideoActivity) {
                        ((EmbedDoubleVideoActivity) mActivity).muteAllHtmlEmbedPlayer(mPage);
                    }

                    // Non-HTML videos load through ViewDelayRunnable after mDefaultInterval: 0 for
                    // the first video, mDelayInterval for later ones.
                    mViewDelayRunnable = new ViewDelayRunnable(response);
                    mHandler.postDelayed(mViewDelayRunnable, mDefaultInterval);
                }

            } else {
                mListener.videoNotAvailable();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Saves the auto-skip choice that initUI and verifiedYtVideo read.
        if (buttonView.getId() == R.id.yt_auto_skip) {
            mAutoSkipToggle.setChecked(isChecked);
            mPref.putBooleanValue(YT_IS_AUTO_SKIP, isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.skip_button) {
            // The host's flag ignores another skip click once one was taken on either page.
            if (mActivity != null && mActivity instanceof EmbedDoubleVideoActivity) {
                if (((EmbedDoubleVideoActivity) mActivity).isClickedSkipButton()) {
                    return;
                }
                ((EmbedDoubleVideoActivity) mActivity).setIsSkipClicked();
            }
            // Cleared before loading the next response, since initializeYtVideoInfo ignores calls
            // while playing.
            mPlayerIsPlaying = false;
            skipEmbedVideo();
            if (mNextYtInfo != null) {
                initYtVideoInfo(mNextYtInfo);
            }

        } else if (id == R.id.stop_button) {
            mListener.forceStopVideo();

        } else if (id == R.id.open_button) {
            if (v instanceof Button) {
                Button btn = (Button) v;
                // Skip-now text opens the no-reward dialog; any other text opens mVideoUrl in a
                // browser.
                if (btn.getText().equals(ResourcesUtil.getString(R.string.skip_video_now))) {
                    openSkipDialog();
                } else {
                    Utils.openBrowser(mActivity, mVideoUrl);
                }
            }
        } else if (id == R.id.volume_button) {
            unmute();
        } else if (id == R.id.pip_button) {
            if (!isSupportPip()) {
                return;
            }

            // If the app op is not allowed, this app's system PiP settings screen opens instead.
            if (enabledPictureInPicture()) {
                mListener.enablePictureInPicture();
                mPipButton.setVisibility(View.GONE);
            } else {
                Intent intent = new Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS",
                        Uri.parse("package:" + Utils.getAppId(mActivity.getApplicationContext())));
                mActivity.startActivity(intent);
            }
        }
    }

    /**
     * Cancels timers, detaches the toggle listener and shuts down the Picasso instance built in
     * init.
     */
    public void onDestroy() {
        removeRunnableHandler();
        mAutoSkipToggle.setOnCheckedChangeListener(null);
        mPicasso.shutdown();
    }

    /**
     * Stops the video and sets the delay to 0, so a retried or next load is not held back. In
     * police mode no code is sent; the host only hears the video is unavailable.
     */
    @Override
    public void onError(@NonNull PlayerError error) {
        super.onError(error);
        skipEmbedVideo();
        mDefaultInterval = 0;

        mPanel.setBackgroundColor(ResourcesUtil.getColor(R.color.black));

        if (!mIsPolice) {
            mIsVideoError = true;
            mListener.youtubePlayableError(mIdVideoPlaying, parsePlayerError(error));
            initUI();

        } else {
            mListener.videoNotAvailable();
        }
    }

    /**
     * Up to API 24, or outside picture-in-picture above it, pauses the player, cancels the error
     * timer and detaches listeners that onResume attaches again; in PiP the video keeps playing.
     */
    public void onPause() {
        if (mActivity != null && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N ||
                !mActivity.isInPictureInPictureMode())) {
            if (mStopButton != null) {
                mStopButton.setOnClickListener(null);
            }
            if (mVideoPlayer != null) {
                mVideoPlayer.pause();
            }
            stopErrorReportCountDown();

            mSkipContainer.setOnRippleCompleteListener(null);
            mOpenContainer.setOnRippleCompleteListener(null);
            mVolumeContainer.setOnRippleCompleteListener(null);
            mPipContainer.setOnRippleCompleteListener(null);
        }
    }

    /**
     * Each ready event posts DelayRunnable to load mVideoUniqueId. With the 10000 ms default, the
     * first ready of a later video waits 10000 ms, and further ready events for the same video use
     * 0.
     */
    @Override
    public void onReady() {
        removeRunnableHandler();

        if (mDefaultInterval > 0 && !mFirstOnReady) {
            mDefaultInterval = 0;
        }

        mDelayRunnable = new DelayRunnable(mVideoUniqueId);
        mHandler.postDelayed(mDelayRunnable, mDefaultInterval);
        // Set after posting so the next video's first load waits mDelayInterval.
        mDefaultInterval = mDelayInterval;
        mFirstOnReady = false;
    }

    /**
     * Restarts the error timer when the video neither played nor ended, resumes playback (YouTube
     * live streams reload instead), posts a countdown stopped by a pause for non-HTML videos, and
     * attaches again the listeners onPause removed.
     */
    public void onResume() {
        if (!mIsYtEnded && !mPlayerIsPlaying) {
            createErrorReportCountdown();
        }
        if (mPlayerIsPlaying && mVideoPlayer != null) {
            if (mVideoType.contains("youtube_live")) {
                reload();
            } else {
                mVideoPlayer.play();
            }
        }

        if (!mIsVideoHtmlExist && mIsOnPause && mHandler != null && mCountDownRunnable != null) {
            mHandler.postDelayed(mCountDownRunnable, countdownInterval);
        }

        mIsOnPause = false;
        if (mStopButton != null) {
            mStopButton.setOnClickListener(this);
        }

        mSkipContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (mSkipButton != null) {
                    onClick(mSkipButton);
                }
            }
        });

        mOpenContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (mOpenButton != null) {
                    onClick(mOpenButton);
                }
            }
        });

        mVolumeContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (mVolume != null) {
                    onClick(mVolume);
                }
            }
        });

        mPipContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (mPipButton != null) {
                    onClick(mPipButton);
                }
            }
        });
    }

    /**
     * PLAYING after a load or pause starts or resumes the countdown and shows the video; ENDED of
     * a live stream and OFFLINE report ERROR_VIDEO_LIVE_OFFLINE; PAUSED arms the next PLAYING.
     */
    @Override
    public void onStateChange(@NonNull PlayerState state) {
        if (state == PlayerState.PLAYING) {
            stopErrorReportCountDown();
            mIsOnPause = false;
            if (mIsInitialize) {
                mIsInitialize = false;
                mPanel.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));

                setMute(mIsMute);

                // A null runnable means a new video or round, so mPlayerIsPlaying is set here;
                // otherwise the existing countdown continues.
                if (mCountDownRunnable == null) {
                    mCountDownRunnable = new CountDownRunnable();
                    mPlayerIsPlaying = true;
                    mHandler.postDelayed(mCountDownRunnable, 0);
                } else {
                    mHandler.postDelayed(mCountDownRunnable, 0);
                }
            }

        } else if (state == PlayerState.BUFFERING || state == PlayerState.VIDEO_CUED) {
            mPanel.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
            setMute(mIsMute);

        } else if (state == PlayerState.ENDED) {
            mPlayerIsPlaying = false;
            // A live stream ending counts as offline; other types move to a verified next video if
            // one is waiting.
            if (mVideoType.contains("youtube_live")) {
                onError(PlayerError.ERROR_VIDEO_LIVE_OFFLINE);

            } else if (mNextYtInfo != null) {
                initYtVideoInfo(mNextYtInfo);
            }
            mIsYtEnded = true;

        } else if (state == PlayerState.PAUSED) {
            mIsOnPause = true;
            mIsInitialize = true;
            mFirstTime = true;

        } else if (state == PlayerState.OFFLINE) {
            mIsInitialize = false;
            onError(PlayerError.ERROR_VIDEO_LIVE_OFFLINE);

        } else if (state == PlayerState.VIDEOSTART) {
            // For "mixer" types the first VIDEOSTART applies the initial mute choice; later ones
            // apply mIsMute again.
            if (mIsVideoStart && mVideoType.contains("mixer")) {
                setInitialMute();
                mIsVideoStart = false;

            } else {
                setMute(mIsMute);
            }
        }
    }

    @Override
    public void onCurrentSecond(float second) {
        // Unused
    }

    /**
     * Loads the current response again but keeps watched time, counted seconds, coins and the
     * pending next response, which initializeYtVideoInfo would reset. The delay is 0 so it starts
     * at once.
     */
    public void reload() {
        refreshUI();
        float currentSeconds = mCurrentSeconds;
        int totalTimeWatched = mTotalTimeWatched;
        EmbedGigsResponse nextYtInfo = mNextYtInfo;
        double totalCoinEarned = mTotalCoinEarned;
        mPlayerIsPlaying = false;
        mDefaultInterval = 0;
        initializeYtVideoInfo(mResponse);
        mTotalTimeWatched = totalTimeWatched;
        mCurrentSeconds = currentSeconds;
        mTotalCoinEarned = totalCoinEarned;
        mNextYtInfo = nextYtInfo;
    }

    /**
     * Stores and applies the mute state; the volume button shows only in the double-video host,
     * with the icon for the new state.
     */
    public void setMute(boolean isMute) {
        mIsMute = isMute;
        mVideoPlayer.setMute(isMute);

        if (mVolume != null && mActivity instanceof EmbedDoubleVideoActivity) {
            mVolume.setVisibility(View.VISIBLE);
            int res = isMute ? R.drawable.volume_mute : R.drawable.volume_up;
            mVolume.setImageDrawable(ResourcesUtil.getDrawable(res));
        }
    }

    /**
     * Entering PiP hides the PiP button and redraws a verified skip UI in its compact size.
     */
    public void setPipMode(boolean pipMode) {
        mIsPipMode = pipMode;
        mPipButton.setVisibility(mIsPipMode ? View.GONE : View.VISIBLE);
        if (mNextYtInfo != null) {
            initSkipAd();
        }
    }

    public void setVolumeControl(boolean isEnable) {
        mVolumeContainer.setEnabled(isEnable);
        mVolumeContainer.setVisibility(isEnable ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles the verification answer for the current round: adds the current response's coins to
     * the total and refreshes the skip UI.
     */
    public void verifiedYtVideo(EmbedGigsResponse response) {
        if (mResponse != null) {
            mTotalCoinEarned += mResponse.coins_converted;
        }
        mNextYtInfo = response;

        initSkipAd();

        // A successful answer with no new video in continuous mode starts another round on the
        // same video by resetting the round state and running the PLAYING handling again.
        if (!mIsVideoError && mResponse != null && mResponse.continuous && response != null && response.success &&
                response.video_info == null) {

            measureSkipContainerWidth();

            mFirstTime = true;
            mCurrentSeconds = 0;
            mSkipRevealView.setVisibility(View.GONE);
            mSkipLoading.setVisibility(View.VISIBLE);
            mSkipProgress.setProgress(0);
            mIsInitialize = true;
            mCountDownRunnable = null;
            onStateChange(PlayerState.PLAYING);
            return;
        }

        // Otherwise the next video loads at once when auto-skip is on or the current one ended; if
        // not, it waits for the skip button or ENDED.
        if (response != null &&  mResponse != null &&
                (mPref.getBooleanValue(YT_IS_AUTO_SKIP, false) || mIsYtEnded)) {
            mPlayerIsPlaying = false;
            initYtVideoInfo(response);
        }
    }

    /**
     * Posted every countdownInterval ms until the minimum watch time is reached; each tick
     * advances mCurrentSeconds and animates the progress bar toward it over 3000 ms.
     */
    class CountDownRunnable implements Runnable {
        @Override
        public void run() {
            // A tick arriving while paused ends the chain; onResume posts it again for non-HTML
            // videos.
            if (mIsOnPause) {
                onPause();
            } else {
                // This drops any other queued work, the error timer included, so only the repost
                // below keeps ticking.
                mHandler.removeCallbacksAndMessages(null);
                if (mMinWatchTime > 0) {
                    mCurrentSeconds++;
                }
                if (mSkipProgress != null) {
                    ObjectAnimator animation = ObjectAnimator.ofFloat(mSkipProgress, "progress", mSkipProgress.getProgress(), mCurrentSeconds);
                    animation.setDuration(3000);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.start();
                }
                if (onCurrentSecond(Math.round(mCurrentSeconds))) {
                    mHandler.postDelayed(mCountDownRunnable, countdownInterval);
                } else if (mNextYtInfo != null && mNextYtInfo.video_info != null) {
                    initSkipAd();
                }
            }
        }
    }

    /**
     * Reports an HTML video that did not reach PLAYING in time as an unknown error.
     */
    class ErrorCountDownRunnable implements Runnable {
        @Override
        public void run() {
            onError(PlayerError.UNKNOWN);
        }
    }

    /**
     * Loads a video by id after the delay, starting at the counted second, or at 0 for types
     * containing "live", and arms the error timer.
     */
    class DelayRunnable implements Runnable {
        private String mVideoId;

        DelayRunnable(String videoId) {
            mVideoId = videoId;
        }

        @Override
        public void run() {
            showUiVideo();
            createErrorReportCountdown();
            mIsInitialize = true;

            mPanel.setBackgroundColor(ContextCompat.getColor(mActivity, android.R.color.transparent));
            float second = mCurrentSeconds;
            if (mVideoType.contains("live")) {
                second = 0;
            }

            if (mIsVideoStart) {
                setInitialMute();
                mIsVideoStart = false;
            }
            mVideoPlayer.loadVideo(mVideoId, second);
            mDefaultInterval = mDelayInterval;
        }
    }

    /**
     * Builds the player view from the response after the delay, used for responses without
     * video_html.
     */
    class ViewDelayRunnable implements Runnable {

        private EmbedGigsResponse response;

        ViewDelayRunnable(EmbedGigsResponse response) {
            this.response = response;
        }

        @Override
        public void run() {
            showUiVideo();
            mIsInitialize = true;
            mPlayerView.initPlayer(response.video_info.url, response.video_html);
            mDefaultInterval = mDelayInterval;
        }
    }
}
