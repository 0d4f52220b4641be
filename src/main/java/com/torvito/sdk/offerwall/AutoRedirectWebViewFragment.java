/*
 * Shows a series of server-chosen pages in a WebView, each for a minimum number of seconds, then
 * asks the backend to verify the visit and supply the next page. Requests run on a
 * BackgroundWorker through a shared GigsApi. Both the first fetch and each verification land in
 * onBackgroundTaskCompleted, which either starts the countdown or, if the user touched the page,
 * waits for a tap on the floating button. Counting starts only once onPageFinished sees a real
 * title, and then advances once a second on the main looper, pausing with the fragment's
 * lifecycle. A failed response ends in a dialog whose OK button finishes the activity.
 */
package com.torvito.sdk.offerwall;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.torvito.sdk.R;
import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.backend.model.AutoRedirectGigsResponse;
import com.torvito.sdk.backend.model.YoutubeVideoInfo;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Result;
import com.torvito.util.ColorResolver;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Locale;

public class AutoRedirectWebViewFragment extends ExtendWebViewFragment
    implements BackgroundWorker.Callbacks, View.OnTouchListener {

  private static final String TASK_INIT = "autoRedirectWebview_fragment.init";
  private static final String TASK_GET_REDIRECT_PAGE = "gigs_backend.getRedirectPage";
  private static final String TASK_VERIFIED_REDIRECT_PAGE = "gigs_backend.verifyRedirectPage";
  private static final String OBJ_GIGS_BACKEND = "gigs_backend.getPage";

  private WebView mWebView;
  private FloatingActionButton mFab;
  private TextView mFabCountDown;
  private ProgressBar mFabProgress;
  private ActionBar mActionBar;
  private UpdateTimerRunnable mUpdateRunnable;
  private Handler mHandler;
  /**
   * mTimeLeft counts elapsed seconds, not remaining ones: 0 means a freshly set page awaits its
   * first tick, and -1 stops the timer while the next page waits for a tap.
   */
  private int mTimeLeft, mMinPageTime;
  private BackgroundWorker mWorker;
  private GigsApi mGigsBackend;
  private AutoRedirectGigsResponse mResponse;
  /**
   * mIsTouch records an ACTION_DOWN on the web view since the last countdown or dialog;
   * mIsNoPageAvailable defers the no-page dialog to the next button tap.
   */
  private boolean mIsPause, mIsTouch, mIsNoPageAvailable;
  private AlertDialog mNoPageDialog;
  private View mView;

  public static AutoRedirectWebViewFragment newInstance(Bundle pArgs) {
    AutoRedirectWebViewFragment fragment = new AutoRedirectWebViewFragment();
    if (pArgs == null) {
      pArgs = new Bundle();
    }
    fragment.setArguments(pArgs);
    return fragment;
  }

  /**
   * Needs mResponse from a successful task. Loading the URL is what later triggers onPageFinished,
   * which starts ticking because mTimeLeft is reset to 0 here; meanwhile the button is greyed,
   * disabled and shows the countdown label instead of an icon.
   */
  private void startCountDown() {
    mIsTouch = false;
    YoutubeVideoInfo pageInfo = mResponse.page_info;
    mMinPageTime = pageInfo.min_watch_time;
    mTimeLeft = 0;
    setUrl(pageInfo.url);

    mFab.setBackgroundTintList(ColorStateList.valueOf(ColorResolver.getColor(R.color.text_grey)));
    mFab.setClickable(false);
    mFabCountDown.setVisibility(View.VISIBLE);
    mFab.setImageResource(0);
  }

  @Override
  public Result executeTaskInBackground(String pAction, Bundle pData) {
    if (pData == null) {
      pData = new Bundle();
    }

    // Every request carries is_featured from the arguments, defaulting to false, so the fetch and
    // each verification send the same flag.
    if (getArguments() != null) {
      pData.putBoolean("is_featured", getArguments().getBoolean("is_featured", false));
    }

    switch (pAction) {
      case TASK_GET_REDIRECT_PAGE:
        return mGigsBackend.getRedirectPage(pData);
      case TASK_VERIFIED_REDIRECT_PAGE:
        return mGigsBackend.verifyRedirectPage(pData);
      default:
        return super.executeTaskInBackground(pAction, pData);
    }

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null) {
      mActionBar = activity.getSupportActionBar();
      if (mActionBar != null) {
        mActionBar.setTitle("");
        mActionBar.setSubtitle("");
        mActionBar.setBackgroundDrawable(
            new ColorDrawable(ColorResolver.getColor(R.color.primary)));
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
      }
    }

    // The API client is looked up in the worker by key and only built and stored when absent, so
    // an existing one is reused.
    if (mWorker == null) {
      mWorker = new BackgroundWorker(getActivity());
      mGigsBackend = (GigsApi) mWorker.get(OBJ_GIGS_BACKEND);
      if (mGigsBackend == null) {
        mGigsBackend = new GigsApi(getContext());
        mWorker.put(OBJ_GIGS_BACKEND, mGigsBackend);
      }
    }

    mWorker.executeNewTask(TASK_GET_REDIRECT_PAGE, null, this);
  }

  @Override
  @SuppressLint("RestrictedApi")
  public void onBackgroundTaskCompleted(String pTask, Result pResult) {
    super.onBackgroundTaskCompleted(pTask, pResult);

    switch (pTask) {
      case TASK_GET_REDIRECT_PAGE:
      case TASK_VERIFIED_REDIRECT_PAGE:
        // A failed Result is ignored, leaving the button and spinner as they were.
        if (pResult.isSuccess()) {
          mResponse = (AutoRedirectGigsResponse) pResult.getResult();
          if (mResponse.success) {
            mFab.setVisibility(View.VISIBLE);
            // A touch during the previous page stops automatic loading: -1 halts the timer and the
            // button becomes a tappable primary-coloured button whose click runs startCountDown.
            if (mIsTouch) {
              mTimeLeft = -1;
              mFab.setClickable(true);
              mFab.setBackgroundTintList(
                  ColorStateList.valueOf(ColorResolver.getColor(R.color.primary)));
              mFabProgress.setVisibility(View.INVISIBLE);
            } else {
              startCountDown();
            }

          } else {
            mFabProgress.setVisibility(View.INVISIBLE);
            // If the user has touched the page, the "no page" dialog waits until the next button
            // tap, so it does not appear over their interaction; the button stays for that tap.
            if (!mIsTouch) {
              mFab.setVisibility(View.GONE);
              pageNotAvailable();
            } else {
              mFab.setClickable(true);
              mFab.setBackgroundTintList(
                  ColorStateList.valueOf(ColorResolver.getColor(R.color.primary)));
              mIsNoPageAvailable = true;
            }
          }
        }
        break;
    }
  }

  @Override
  @SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {

    mView = inflater.inflate(R.layout.fragment_auto_redirect_webview, container, false);
    mWebView = mView.findViewById(R.id.web);
    mWebView.setOnTouchListener(this);
    mFab = mView.findViewById(R.id.fab);
    mFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A tap either shows the deferred no-page dialog or loads the page from the response
        // already received.
        if (mIsNoPageAvailable) {
          pageNotAvailable();
          mIsNoPageAvailable = false;
        } else {
          startCountDown();
        }
      }
    });
    mFabCountDown = mView.findViewById(R.id.fab_countdown);
    mFabProgress = mView.findViewById(R.id.fab_progress);
    mFabProgress.getIndeterminateDrawable()
        .setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_IN);
    return mView;
  }

  @Override
  public void onPause() {
    super.onPause();
    mIsPause = true;

    // Removing the queued tick freezes mTimeLeft where it is; mIsPause also makes any tick that
    // still runs do nothing and not repost.
    if (mHandler != null && mUpdateRunnable != null) {
      mHandler.removeCallbacks(mUpdateRunnable);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    mIsPause = false;

    if (mHandler != null && mUpdateRunnable != null) {
      // Reposting with no delay runs a tick at once, so a page paused at mTimeLeft 5 shows the
      // count for 6 immediately on resume.
      mHandler.postDelayed(mUpdateRunnable, 0);
    }
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouch(View view, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      mIsTouch = true;
    }
    // Returning false leaves the event to the WebView, so a touch is only recorded and never
    // blocks scrolling or clicks.
    return false;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mWebView.setWebViewClient(
        new AutoRedirectCustomWebViewClient(mView, mUrl, TASK_INIT));
    // Page scripts reach this interface under the name webview.
    mWebView.addJavascriptInterface(new AutoRedirectWebViewJavascriptInterface(), "webview");
  }

  /**
   * Shows at most one non-cancelable dialog at a time, and only while the activity is not
   * finishing; its OK button finishes the activity. mIsTouch is cleared either way.
   */
  public void pageNotAvailable() {
    if (getActivity() != null && !getActivity().isFinishing()) {
      if (mNoPageDialog == null || !mNoPageDialog.isShowing()) {
        mNoPageDialog = new AlertDialog.Builder(
            new ContextThemeWrapper(getActivity(), android.R.style.Theme_Dialog))
            .setCancelable(false)
            .setMessage(R.string.no_page_retry)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                getActivity().finish();
              }
            }).show();
      }
    }
    mIsTouch = false;
  }

  public class AutoRedirectCustomWebViewClient extends ExtendWebViewFragment.CustomWebViewClient {

    AutoRedirectCustomWebViewClient(View pView, String pUrl, String pInitTask) {
      super(pView, pUrl, pInitTask);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // The about:blank check keeps the timer from starting on a blank load, and the mTimeLeft 0
      // check starts it only for a page set up by startCountDown, not for loads while counting or
      // waiting at -1.
      if (mActionBar != null && !view.getTitle().equals("about:blank")) {
        mActionBar.setTitle(view.getTitle());
        if (mTimeLeft == 0) {
          mHandler = new Handler(Looper.getMainLooper());
          mUpdateRunnable = new UpdateTimerRunnable();
          // post the stored runnable so onPause can remove it
          mHandler.postDelayed(mUpdateRunnable, 0L);
          mFabProgress.setVisibility(View.INVISIBLE);
        }
      }
    }
  }

  private class AutoRedirectWebViewJavascriptInterface
      extends ExtendWebViewFragment.CustomJavascriptInterface {
  }

  class UpdateTimerRunnable implements Runnable {

    @Override
    public void run() {
      // A tick does nothing while paused or after a touch stopped the timer with -1.
      if (!mIsPause && mTimeLeft != -1) {
        // With min_watch_time 30, the label reads "29s" on the first tick and verification fires
        // on the tick after mTimeLeft reaches 30. The runnable is then dropped, not reposted, so
        // neither the timer nor onResume runs it again until the next page finishes loading.
        if (mTimeLeft >= mMinPageTime) {
          mFab.setImageResource(R.drawable.ic_next);
          mFabCountDown.setVisibility(View.INVISIBLE);
          mFabProgress.setVisibility(View.VISIBLE);

          Bundle data = new Bundle();
          // The verification sends the response's gid as tid along with its ts; its reply goes
          // through onBackgroundTaskCompleted like the first fetch and supplies the next page.
          data.putString("tid", mResponse.gid);
          data.putInt("ts", mResponse.ts);

          mWorker.executeNewTask(TASK_VERIFIED_REDIRECT_PAGE, data,
              AutoRedirectWebViewFragment.this);
          mUpdateRunnable = null;
        } else {
          mTimeLeft++;
          mFabCountDown.setText(
              String.format(Locale.US, "%ds", mMinPageTime - mTimeLeft));
          mHandler.postDelayed(this, 1000L);
        }
      }
    }
  }
}
