/*
 * Shows a web page inside a fragment, configured through its argument bundle. onCreate reads the
 * URL, title and two flags into fields, and onCreateView inflates the layout and finds the
 * WebView. onViewCreated then turns caching off and attaches the clients and script bridge, and
 * onActivityCreated applies the title and up-navigation to the host's action bar. These callbacks
 * share those fields, so they depend on the fragment lifecycle calling them in that order. When a
 * page whose URL contains "redeem_draws" finishes loading, the action bar title becomes that
 * page's own title.
 */
package com.torvito.sdk.offerwall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvito.sdk.R;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.BackgroundWorker;

public class WebviewFragment extends ExtendWebViewFragment
        implements View.OnClickListener, BackgroundWorker.Callbacks,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Argument keys callers put into the bundle passed to newInstance; onCreate reads the title,
     * URL, home and hide-action-bar keys.
     */
    public static final String TITLE = "webview.title";
    public static final String WEBVIEW_URL = "webview.url";
    public static final String IS_HOME = "webview.isHome";
    public static final String FORCE_REFRESH = "webview.profile.refresh";
    public static final String HIDE_ACTION_BAR = "webview.hide_actionbar";

    /**
     * Handed to the base web view client as the loading task name for the initial page load.
     */
    private static final String TASK_INIT = "webview_fragment.init";

    private String mUrl;
    private String mTitle;
    private View mView;
    private WebView mWebView;
    private boolean mIsHome;
    private boolean mHideActionbar;

    /**
     * Always attaches a bundle, an empty one when given null, so onCreate leaves the URL and title
     * null and both flags false.
     */
    protected static WebviewFragment newInstance(Bundle bundle) {
        WebviewFragment fragment = new WebviewFragment();
        if (bundle == null) {
            bundle = new Bundle();
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mWebView and mView were set in onCreateView and mUrl in onCreate, both of which run
        // before this callback.
        WebSettings settings = mWebView.getSettings();
        settings.setAppCacheEnabled(false);
        // LOAD_NO_CACHE makes every load go to the network instead of using cached responses.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new CustomWebViewClient(mView, mUrl, TASK_INIT));
        // The bridge is exposed to page scripts under the global name "webview".
        mWebView.addJavascriptInterface(new OtherWebViewJavascriptInterface(), "webview");
        mWebView.setWebChromeClient(new CustomWebChromeClient());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);
        mWebView = mView.findViewById(R.id.web);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be an AppCompatActivity; the cast throws ClassCastException otherwise.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();

        //Try to set title for this fragment
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        if (actionBar != null) {
            if (mHideActionbar) {
                actionBar.hide();
            }
            // An empty or missing title argument leaves the action bar's current title in place.
            if (mTitle != null && !mTitle.isEmpty()) {
                actionBar.setTitle(mTitle);
            }
            // Up navigation is shown only for non-home pages, e.g. IS_HOME true hides the back
            // arrow and its home icon.
            actionBar.setDisplayHomeAsUpEnabled(!mIsHome);
            actionBar.setDisplayShowHomeEnabled(!mIsHome);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get arguments
        Bundle data = getArguments();
        // Without arguments every field keeps its default: null URL and title, false flags.
        if (data != null) {
            mUrl = data.getString(WEBVIEW_URL);
            mTitle = data.getString(TITLE);
            mIsHome = data.getBoolean(IS_HOME, false);
            mHideActionbar = data.getBoolean(HIDE_ACTION_BAR, false);
        }
    }

    /**
     * Adds nothing to the base interface; the instance is what gets registered under "webview".
     */
    private class OtherWebViewJavascriptInterface extends CustomJavascriptInterface {
        private OtherWebViewJavascriptInterface() {
            super();
        }
    }

    private class CustomWebViewClient extends ExtendWebViewFragment.CustomWebViewClient {

        CustomWebViewClient(View view, String loadingUrl, String loadingTaskName) {
            super(view, loadingUrl, loadingTaskName);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The activity is checked for null and finishing here because a page can finish
            // loading after the fragment has left its activity.
            if (url.contains("redeem_draws")) {
                AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
                if (appCompatActivity != null && !appCompatActivity.isFinishing()) {

                    //Set title for this fragment
                    ActionBar actionBar = appCompatActivity.getSupportActionBar();
                    // Needs only a non-null title argument, even an empty one, before the page
                    // title replaces it.
                    if (mTitle != null && actionBar != null) {
                        actionBar.setTitle(view.getTitle());
                    }
                }
            }
        }
    }
}
