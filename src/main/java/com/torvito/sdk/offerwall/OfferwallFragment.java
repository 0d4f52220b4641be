/*
 * Hosts an offerwall web page in a fragment, using a notice request run on a BackgroundWorker to
 * decide whether a category page is loaded or an error panel is shown. onCreate reads the query
 * and optional category link from the arguments, onCreateView binds the views, and onViewCreated
 * configures the WebView. onActivityCreated then starts the notice request or loadGigs, and
 * forwards any links saved in preferences to SubActivity. Two local broadcast receivers,
 * registered in onAttach and removed in onDetach, set the state that onResume reads to either pass
 * a submitted task id to the page or reload it. The mStatus value chosen in loadGigs controls
 * which menu items onCreateOptionsMenu shows.
 */
package com.torvito.sdk.offerwall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvito.sdk.R;
import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.backend.NoticeApi;
import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Error;
import com.torvito.sdk.core.Logger;
import com.torvito.sdk.core.Result;
import com.torvito.util.EnvironmentUtils;
import com.torvito.util.PrefsStore;
import com.torvito.util.AppUtils;

import java.util.HashMap;

/**
 * Acts as its own BackgroundWorker callback, so notice requests run in executeTaskInBackground and
 * their results come back through onBackgroundTaskCompleted.
 */
public class OfferwallFragment
        extends ExtendWebViewFragment
        implements BackgroundWorker.Callbacks {
    public static final String TAG = "offerwall_fragment_tag";
    /**
     * Init task name handed to the web view client built in onViewCreated.
     */
    static final String OFFERWALL_GIGS_TASK_INIT = "offerwall_init_task";
    /**
     * Action heard by mOfferwallReceiver; receiving it marks the current page for reload on the
     * next onResume.
     */
    static final String OFFERWALL_REFRESH_RECEIVER = "offerwall_refresh_receiver";
    /**
     * Action heard by mCallbackReceiver, whose intent carries a task id under SUBMITTED_TASK_ID.
     */
    static final String CALLBACK_RECEIVER = "offerwall_callback_receiver";
    static final String SUBMITTED_TASK_ID = "offerwall_submitted_task_id";
    public View mView;
    /**
     * Non-empty means onResume must send this id to the page script, after which it is reset to
     * "".
     */
    public String mTaskIdSubmitted;
    /**
     * Argument key for a category link; loadGigs loads that link in place of a generated category
     * URL when it is a network URL.
     */
    public static final String GIGS_CAT_LINK = "gigs_cat_link";
    private BroadcastReceiver mCallbackReceiver;
    private BroadcastReceiver mOfferwallReceiver;
    private PrefsStore mSharedPref;
    /**
     * Set by the refresh broadcast and cleared by the callback broadcast or once onResume starts
     * the reload; a pending task id takes precedence over it.
     */
    private boolean mNeedRefresh;
    private SwipeRefreshLayout mSwipeContainer;
    private View mErrorContainer;
    private TextView mErrorMessage;
    private String mUrl;
    private WebView mWebView;
    private String mQuery;
    private NoticeApi mNoticeApi;
    /**
     * Menu states; SHOW_MENU is chosen only when loadGigs reaches its success branch with no
     * category link.
     */
    private final int HIDE_MENU = 1;
    private final int SHOW_MENU = 2;
    private int mStatus;
    /**
     * Refreshed from the page's "available" value after each page finishes, and passed to the help
     * page as "gig".
     */
    private boolean mIsGigsAvailable;
    /**
     * Kept so that onRefresh can repeat the same notice request.
     */
    private Bundle mQueryBundle;
    /**
     * Seeded from NoticeApi.getNoticeResponse in onActivityCreated and replaced by each successful
     * request; null makes loadGigs show an error.
     */
    private NoticeResponse mNoticeResponse;
    private BackgroundWorker mWorker;
    private final String QUERY_PARAMS = "query_params";
    private final String OBJ_NOTICE_API = "obj_notice_api";
    private final String TASK_REQUEST_NOTICE = "task_request_offerwall_notice";
    private final String OBJ_GIGS_API = "obj_gigs_api";

    /**
     * The receivers are built here rather than in onAttach, so the same instances are later
     * registered and unregistered.
     */
    public OfferwallFragment() {
        mTaskIdSubmitted = "";
        mStatus = HIDE_MENU;
        mIsGigsAvailable = false;

        mCallbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.e("mCallbackReceiver:onReceive");
                // Storing the id and cancelling a pending reload makes onResume run the page
                // script instead of reloading.
                mTaskIdSubmitted = intent.getStringExtra(SUBMITTED_TASK_ID);
                mNeedRefresh = false;
            }
        };

        mOfferwallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.e("mOfferwallReceiver:onReceive");
                mNeedRefresh = true;
            }
        };
    }

    /**
     * Either loads a page and returns early, or falls through to show the error panel with a
     * message picked from the three flags. For example, a response whose credential fails with msg
     * "X" sets the label to X and clears editNoOffer, so none of the resource texts below
     * overwrites it. An empty msg leaves editNoOffer true, which yields error_no_offer.
     */
    private void loadGigs() {
        boolean isEmulatorAllow = AppUtils.isEmulatorAllowed(getContext());
        if (mSwipeContainer != null) {
            mSwipeContainer.setRefreshing(true);
        }

        boolean editNoOffer = true;
        boolean editNotAllowedEmulator = false;
        boolean editNotAllowedVpn = false;

        if (mNoticeResponse != null) {
            if (!isEmulatorAllow && mNoticeResponse.is_police) {
                editNoOffer = true;
            } else if (!mNoticeResponse.credential.success) {
                if (!mNoticeResponse.credential.msg.isEmpty()) {
                    mErrorMessage.setText(mNoticeResponse.credential.msg);
                    editNoOffer = false;
                }
            } else {
                // Success branch: hides the error panel and rebuilds the menu, showing history and
                // help only when there is no category link.
                mErrorContainer.setVisibility(View.GONE);
                if (getActivity() != null) {
                    if (mUrl == null) {
                        mStatus = SHOW_MENU;
                        getActivity().invalidateOptionsMenu();
                    } else {
                        mStatus = HIDE_MENU;
                        getActivity().invalidateOptionsMenu();
                    }
                }

                // When gigs are enabled and the connection and emulator checks pass, a URL is
                // chosen and loaded, and the method returns before the error panel is shown.
                if (mNoticeResponse.enable.enable_gigs && AppUtils.getConnectionType().equals("none")
                        && getContext() != null && !EnvironmentUtils.isEmulator(getContext())) {
                    HashMap<String, String> params = new HashMap<>();
                    String url;
                    // Query pairs feed GigsApi.getCategoryUrl; with no query the map stays empty.
                    if (mQuery != null) {
                        params = AppUtils.parseQuery(mQuery);
                    }

                    // URLUtil.isNetworkUrl accepts only http and https links, so any other stored
                    // link falls back to the generated category URL.
                    if (mUrl != null && URLUtil.isNetworkUrl(mUrl)) {
                        url = mUrl;
                    } else {
                        url = GigsApi.getCategoryUrl(getContext(), params);
                    }

                    setUrl(url);
                    return;
                }

                // The emulator message wins; otherwise VPN selects its own message, and anything
                // else shows the no-offer text.
                if (EnvironmentUtils.isEmulator(getContext())) {
                    editNotAllowedEmulator = true;
                    editNoOffer = false;
                } else {
                    editNotAllowedVpn = AppUtils.getConnectionType().equals("vpn");
                    editNoOffer = !editNotAllowedVpn;
                }
            }
        } else {
            mErrorMessage.setText("Date Error");
            editNoOffer = false;
        }

        // The flags are exclusive, so at most one message is set here; when none is set, the label
        // keeps the text written above.
        if (editNotAllowedEmulator) {
            mErrorMessage.setText(R.string.emulator_dialog_message);
        } else if (editNoOffer) {
            mErrorMessage.setText(R.string.error_no_offer);
        } else if (editNotAllowedVpn) {
            mErrorMessage.setText(R.string.no_offer_not_allowed_vpn);
        }

        // Every path that loads no page ends here, with the spinner stopped, the error panel shown
        // and the web view hidden.
        mSwipeContainer.setRefreshing(false);
        mErrorContainer.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
    }

    public static OfferwallFragment newInstance(Bundle data) {
        // An empty Bundle keeps getArguments non-null, so onActivityCreated still checks
        // preferences for pending links.
        if (data == null) {
            data = new Bundle();
        }

        OfferwallFragment fragment = new OfferwallFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);
        if (getActivity() != null) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                // mUrl was read in onCreate, which runs before this, so the logo is shown only for
                // the main wall without a link.
                if (mUrl == null && getActivity() instanceof OfferwallActivity) {
                    ab.setDisplayShowTitleEnabled(false);
                    ab.setDisplayShowHomeEnabled(true);
                    ab.setIcon(R.drawable.az_logo);
                    ab.setDisplayUseLogoEnabled(true);
                } else if (mUrl != null && getActivity() instanceof SubActivity) {
                    ab.setDisplayShowTitleEnabled(false);
                }
            }
        }
        // Cached for loadGigs, the web view client and the task callbacks, which use these views
        // later.
        mErrorContainer = mView.findViewById(R.id.error);
        mErrorMessage = mView.findViewById(R.id.error_label);
        mSwipeContainer = mView.findViewById(R.id.swipeContainer);
        mWebView = mView.findViewById(R.id.web);
        
        return mView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPref = new PrefsStore(getContext());
        if (getArguments() != null) {
            // The query decides later whether a notice request is made; the link decides whether
            // loadGigs can run without one.
            mQuery = getArguments().getString("offerwall_params");
            mUrl = getArguments().getString(GIGS_CAT_LINK, null);
        }

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.offerwall_menu, menu);
        // Every item is hidden first, and history and help are shown again only in SHOW_MENU;
        // loadGigs calls invalidateOptionsMenu to rerun this.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(false);
        }

        if (mStatus == SHOW_MENU) {
            for (int indx = 0; indx < menu.size(); indx++) {
                if (menu.getItem(indx).getItemId() == R.id.menu_history
                        || menu.getItem(indx).getItemId() == R.id.menu_help) {
                    menu.getItem(indx).setVisible(true);
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home item only finishes the host activity; startActivity runs for every other
        // item. An unlisted item opens SubActivity with no page_type.
        Intent redirectIntent = new Intent(getActivity(), SubActivity.class);
        if (id == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            return true;
        } else if (id == R.id.menu_history) {
            redirectIntent.putExtra("page_type", "history_page");
        } else if (id == R.id.menu_help) {
            setupFaqParams(redirectIntent);
        }

        startActivity(redirectIntent);
        return true;
    }

    @Override
    public void onClick(View view) {
        // The retry button follows the same path as a swipe refresh.
        if (view.getId() == R.id.retry) {
            onRefresh();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebSettings ws = mWebView.getSettings();
        // JavaScript is needed for setDraw, evalJS and the "gigs" bridge; with the cache off, each
        // load fetches the page afresh.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAppCacheEnabled(false);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new GigsCustomWebViewClient(mView, "", OFFERWALL_GIGS_TASK_INIT));
        mWebView.setWebChromeClient(new CustomWebChromeClient());
        // Lets page scripts call performClick on the "gigs" object.
        mWebView.addJavascriptInterface(new GigsJavascriptInterface(), "gigs");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mWorker = new BackgroundWorker(getActivity());
        // A NoticeApi already held by the worker is reused; otherwise a new one is created and
        // stored under OBJ_NOTICE_API.
        mNoticeApi = (NoticeApi) mWorker.get(OBJ_NOTICE_API);

        // The stored response is loaded first, so loadGigs has data even when no request runs.
        mNoticeResponse = NoticeApi.getNoticeResponse(getContext());
        if (mNoticeApi == null) {
            mNoticeApi = new NoticeApi(getContext());
            mWorker.put(OBJ_NOTICE_API, mNoticeApi);
        }

        // A non-empty query starts an asynchronous request whose result reaches loadGigs through
        // onBackgroundTaskCompleted; with neither a query nor a link, neither runs.
        if (mQuery != null && !mQuery.isEmpty()) {
            mQueryBundle = new Bundle();
            mQueryBundle.putString(QUERY_PARAMS, mQuery);
            mWorker.executeTask(TASK_REQUEST_NOTICE, mQueryBundle, this);
        } else {
            if (mUrl != null) {
                loadGigs();
            }
        }

        if (getArguments() != null) {
            // A pending filter link takes precedence over a gigs link. For example, a filter link
            // containing "ty=3" together with a gigs link opens the history page with that gigs
            // link, and both keys are removed.
            String filterLink = mSharedPref.getString("gigs_filter_link", null);
            String gigsLink = mSharedPref.getString("gigs_link", null);
            if (filterLink != null) {
                Intent intent = new Intent(getContext(), SubActivity.class);
                if (filterLink.contains("ty=3")) {
                    intent.putExtra("page_type", "history_page");
                    if (gigsLink != null) {
                        intent.putExtra("gigs_link", gigsLink);
                        mSharedPref.remove("gigs_link");
                    }
                } else if (filterLink.contains("ty=faq")) {
                    intent = setupFaqParams(intent);
                } else {
                    intent.putExtra("page_type", "gigs_category_page");
                    intent.putExtra("gigs_cat_link", filterLink);
                }

                // Each key is removed before the activity starts, so a later onActivityCreated
                // does not repeat the redirect.
                mSharedPref.remove("gigs_filter_link");
                startActivity(intent);
            } else if (gigsLink != null) {
                // With only a gigs link, the item page opens with this fragment's category link as
                // its filter link.
                Intent intent = new Intent(getContext(), SubActivity.class);
                intent.putExtra("page_type", "gigs_item_page");
                intent.putExtra("gigs_filter_link", mUrl);
                intent.putExtra("gigs_link", gigsLink);
                mSharedPref.remove("gigs_link");
                startActivity(intent);
            }
        }
    }

    /**
     * Fills help page extras from the last page availability check and the connection type at call
     * time; the same intent is returned for chaining.
     */
    private Intent setupFaqParams(Intent intent) {
        intent.putExtra("page_type", "help_page");
        intent.putExtra("gig", mIsGigsAvailable);
        intent.putExtra("vpn", AppUtils.getConnectionType().equals("vpn"));

        return intent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered on attach and unregistered in onDetach using the same receiver instances.
        LocalBroadcastManager.getInstance(context).registerReceiver(mCallbackReceiver, new IntentFilter(CALLBACK_RECEIVER));
        LocalBroadcastManager.getInstance(context).registerReceiver(mOfferwallReceiver, new IntentFilter(OFFERWALL_REFRESH_RECEIVER));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistration is skipped when no context is available.
        if (getContext() != null) {
            if (mCallbackReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mCallbackReceiver);
            }

            if (mOfferwallReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mOfferwallReceiver);
            }
        }
    }

    public boolean canGoBack() {
        // Null-safe, so it can be called before the view exists.
        return mWebView != null && mWebView.canGoBack();
    }

    public boolean onBackPressed() {
        // Steps back one history entry and shows the spinner while the previous page loads.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            mSwipeContainer.setRefreshing(true);
        }

        return mWebView.canGoBack();
    }

    public void goBack() {
        if (mWebView != null) {
            mWebView.goBack();
        }
    }

    @Override
    public void onRefresh() {
        // With a category link, loadGigs reuses the response already held and makes no new
        // request.
        if (mUrl != null) {
            loadGigs();
        } else {
            // With no category link, a refresh repeats the notice request using the bundle built
            // in onActivityCreated, or an empty one when there was no query.
            mWorker.executeTask(TASK_REQUEST_NOTICE, mQueryBundle != null ? mQueryBundle : new Bundle(), this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A pending task id is handled before any reload; the id is cleared inside the posted
        // runnable, so it is sent only once.
        if (!mTaskIdSubmitted.isEmpty()) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:setDraw(\"" + mTaskIdSubmitted + "\")");
                    mTaskIdSubmitted = "";
                }
            });
        } else if (mNeedRefresh && mWebView != null) {
            mNeedRefresh = false;
            mSwipeContainer.setRefreshing(true);
            Logger.e("OnRefresh");
            // Reloads whatever page the web view currently shows.
            setUrl(mWebView.getUrl());
        }
    }

    @Override
    public Result executeTaskInBackground(String action, Bundle params) {
        switch (action) {
            case TASK_REQUEST_NOTICE:
                HashMap<String, String> data = AppUtils.parseQuery(params.getString(QUERY_PARAMS));
                if (data.containsKey("app_key") && !data.get("app_key").isEmpty()
                        && data.containsKey("sub_pubid") && !data.get("sub_pubid").isEmpty()) {
                    return mNoticeApi.request(data);
                } else {
                    return new Result(Error.EMPTY);
                }
            default:
                return super.executeTaskInBackground(action, params);
        }
    }

    @Override
    public void onBackgroundTaskCompleted(String action, Result result) {
        switch (action) {
            case TASK_REQUEST_NOTICE:
                // On success the new response replaces the stored one and drives loadGigs.
                if (result != null && result.isSuccess()) {
                    mNoticeResponse = (NoticeResponse) result.getResult();
                    loadGigs();
                    return;
                } else {
                    if (result != null) {
                        if (result.getError() == Error.EMPTY) {
                            // For EMPTY the retry button is hidden, since a refresh would send the
                            // same query again; other errors show the result's message instead.
                            mView.findViewById(R.id.retry).setVisibility(View.GONE);
                        } else {
                            mErrorMessage.setText(result.getErrorMessage());
                        }
                    }
                    mErrorContainer.setVisibility(View.VISIBLE);
                    if (mSwipeContainer != null) {
                        mSwipeContainer.setRefreshing(false);
                    }
                }
                // a failed notice request is also passed on to the base handler
            default:
                super.onBackgroundTaskCompleted(action, result);
        }
    }

    /**
     * Checks for VPN at every page start; isVpn is remembered so that onPageFinished keeps the web
     * view hidden for that page.
     */
    private class GigsCustomWebViewClient extends CustomWebViewClient {
        private boolean isVpn = false;

        public GigsCustomWebViewClient(View view, String url, String initTask) {
            super(view, url, initTask);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (AppUtils.getConnectionType().equals("vpn") && getContext() != null){
                mErrorMessage.setText(R.string.no_offer_not_allowed_vpn);
                mErrorContainer.setVisibility(View.VISIBLE);
                if (mSwipeContainer != null) {
                    mSwipeContainer.setRefreshing(false);
                }

                // Stopping the load and hiding the view leaves only the VPN error panel visible.
                mWebView.stopLoading();
                mWebView.setVisibility(View.GONE);
                isVpn = true;
            } else {
                isVpn = false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(isVpn){
                mWebView.setVisibility(View.GONE);
            }else{
                mWebView.setVisibility(View.VISIBLE);
            }

            // Asks the page for "available": "1" sets mIsGigsAvailable to true, any other integer
            // sets it false, and null or empty keeps the previous value.
            evalJS("available", new EvalCallback() {
                @Override
                public void onComplete(String result) {
                    if (result != null && !result.isEmpty()) {
                        mIsGigsAvailable = Integer.valueOf(result) == 1;
                    }
                }
            });
        }
    }

    private class GigsJavascriptInterface extends CustomJavascriptInterface {
        @JavascriptInterface
        public void performClick(final String link, int size) {
            // JavaScript bridge calls do not arrive on the main thread, so reading the WebView URL
            // and starting the activity are posted to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getContext(), SubActivity.class);
                    intent.putExtra("page_type", "gigs_item_page");
                    // The current page URL becomes the item page's filter link.
                    intent.putExtra("gigs_filter_link", mWebView.getUrl());
                    intent.putExtra("gigs_link", link);
                    startActivity(intent);
                }
            });
        }
    }
}
