/*
 * Hosts a web page inside a Fragment and bridges it to native Android features. Constructing a
 * CustomWebViewClient subclass with the inflated view wires up the web, error and swipe-refresh
 * views and configures the WebView. initWebView then runs mInitTask on a BackgroundWorker to
 * prepare cookies, and onBackgroundTaskCompleted loads mUrl with extra headers the first time it
 * succeeds. Page script calls a CustomJavascriptInterface subclass to open activities, pick
 * images, take screenshots, check app usage and play videos, and answers go back by loading
 * "javascript:" URLs. CustomWebChromeClient returns evalJS results through alert messages, shows
 * popup windows in a dialog and starts file choosers, whose results arrive in onActivityResult.
 */
package com.torvito.sdk.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.torvito.sdk.backend.NoticeApi;
import com.torvito.sdk.backend.model.AppUsageResponse;
import com.torvito.sdk.backend.model.NoticeCredential;
import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.core.App;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.core.Logger;
import com.torvito.sdk.core.Result;
import com.torvito.sdk.offerwall.SubActivity;
import com.torvito.sdk.video.TorvitoVideo;
import com.torvito.util.AppUtils;
import com.torvito.util.PrefsStore;
import com.screenshot.ScreenshotHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ExtendWebViewFragment extends Fragment implements BackgroundWorker.Callbacks, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ScreenshotHelper.RefreshListener {


    public static final String HTML_TEMPLATE_CONTENT = "##CONTENT##";
    public static final String HTML_TEMPLATE_ERROR = "template_webview_error.html";
    public static final String CHARSET_UTF8 = "UTF-8";
    public static final String WEBVIEW_CALLBACK_RECEIVER = "extendWebViewFragment_callback_receiver";
    public static final String WEBVIEW_JS_CALLBACK = "extendWebViewFragment_js_callback";
    /**
     * Extra key that carries JavaScript source from triggerCallbackListener to mCallbackListener
     * inside a local broadcast.
     */
    private static final String CALLBACK_PARAM = "callback_param";

    /**
     * Argument key read once in onCreate and then removed from the arguments bundle, so the
     * message is not read again when the fragment is recreated.
     */
    final String SNACK_BAR_MESSAGE = "snack_bar_message";
    /**
     * Used both as the extra that openPage and performClick put on launched intents and as the
     * argument that onCreate reads into mIsCustomUA.
     */
    private final String IS_WEBVIEW_CUSTOM_UA = "is_webview_custom_ua";
    /**
     * Page this fragment loads. It is set by the CustomWebViewClient constructor or setUrl, and is
     * also sent as "gig_link" to the screenshot service.
     */
    public String mUrl;
    /**
     * Comes from the "gigs_filter_link" argument and is passed on unchanged in the screenshot
     * extras.
     */
    protected String mGigsFilterUrl;
    private WebView mWebView;
    private View mErrorView;
    private TextView mErrorLabel;
    private Button mRetryBtn;
    /**
     * Task name supplied by the CustomWebViewClient constructor. Both worker callbacks compare
     * against it to recognise the cookie-setup task.
     */
    private String mInitTask;
    private BackgroundWorker mWorker;
    private String mSnackBarMessage;
    /**
     * Headers sent with the first load and with every navigation handled in
     * shouldOverrideUrlLoading. The map stays null until the first successful init.
     */
    private HashMap<String, String> mExtraHeaders;
    private PrefsStore mPrefUtil;
    /**
     * Request flag. onPageFinished acts on it by clearing history and cache, then resets it.
     */
    private boolean mIsClearHistory;
    /**
     * Becomes true after the first successful init load. While it is true, reloadWebView reloads
     * the page instead of running the init task again. setUrl sets it back to false.
     */
    private boolean mHasInit;
    private boolean mIsCustomUA;
    /**
     * Set when openLink drops FLAG_SECURE, so that onResume can set the flag again once the user
     * returns.
     */
    private boolean mIsRemovedFlagSecure;
    private ScreenshotHelper mScreenshot;
    /**
     * JavaScript stored by enableAppUsagePermission. The next onResume runs it only if permission
     * is now granted, and clears it either way.
     */
    private String mAppUsageCallback;
    /**
     * When true, onActivityCreated does not load anything; the owner must call startLoading or
     * reloadWebView later.
     */
    public boolean sIsTab;
    private PrefsStore mSharedPreferencesUtil;
    private SwipeRefreshLayout mSwipeContainer;

    /**
     * Source of evalJS ids. It starts at 0, so the first id is 1, and each call gets a new value.
     */
    private AtomicInteger mCount = new AtomicInteger(0);
    /**
     * Callbacks waiting for their alert, keyed by evalJS id. onJsAlert removes an entry when it
     * delivers it.
     */
    private SparseArray<EvalCallback> mCallbacks = new SparseArray<>();

    /**
     * Interface for evalJS Callback
     */
    public interface EvalCallback {
        void onComplete(String message);
    }

    /**
     * Wraps jsCode in a function whose result is prefixed with the id and a pipe, then passes it
     * to alert(). For example, with id 3 and jsCode "document.title", the page alerts "3|My Page",
     * and onJsAlert hands "My Page" to the callback. jsCode must be a single JavaScript
     * expression. mWebView must already be assigned by the CustomWebViewClient constructor.
     */
    public void evalJS(String jsCode, final EvalCallback callback) {
        final int id = mCount.incrementAndGet();
        mCallbacks.put(id, callback);
        mWebView.loadUrl("javascript:alert((function(){return '" + id + "|' + " + jsCode + "})())");
    }

    public abstract class CustomJavascriptInterface {

        /**
         * One-shot flag. The performClickCustomUA overloads set it, and the next openPage or
         * performClick reads it and clears it.
         */
        private boolean isMobileWebView = false;

        protected CustomJavascriptInterface() {
        }

        /**
         * Chooses the target by path substring. "…/task/12" opens the gig item page, "…/tasks/…"
         * opens the gig category page, and any other URL goes to ACTION_VIEW. "/tasks/" does not
         * contain "/task/", so the checks do not overlap.
         */
        void openPage(String url, String packageName) {
            Intent intent;
            if (url.contains("/task/")) {
                intent = new Intent(getContext(), SubActivity.class);
                intent.putExtra("page_type", "gigs_item_page");
                intent.putExtra("gigs_link", url);
            } else if (url.contains("/tasks/")) {
                intent = new Intent(getContext(), SubActivity.class);
                intent.putExtra("page_type", "gigs_category_page");
                intent.putExtra("gigs_cat_link", url);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }

            // The flag is cleared as it is used, so only this one launch gets the custom user
            // agent.
            if (isMobileWebView) {
                isMobileWebView = false;

                intent.putExtra(IS_WEBVIEW_CUSTOM_UA, true);
            }
            startActivity(intent);
        }

        @JavascriptInterface
        public void clearHistory() {
            // Only records the request; onPageFinished does the clearing after the next page load
            // completes.
            mIsClearHistory = true;
        }

        @JavascriptInterface
        public void popUp(String msg) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void callSupport() {
            AppUtils.openSupport(getContext());
        }

        @JavascriptInterface
        public void showSnackbar(String str) {
            if (!getActivity().isFinishing())
                AppUtils.showSnackBar(str, getActivity());
        }

        @JavascriptInterface
        public void openLink(final String link) {
            if (link != null) {
                // Window flags must be changed on the UI thread, so the change is posted to the
                // WebView's thread. mIsRemovedFlagSecure lets onResume set FLAG_SECURE again.
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mIsRemovedFlagSecure = true;
                        Window window = getActivity().getWindow();
                        if (window != null) {
                            window.setFlags(0, WindowManager.LayoutParams.FLAG_SECURE);
                        }
                    }
                });

                // Routes by scheme. http/https links to the Play Store host become a market URI,
                // market links open in a new task, and everything else goes to ACTION_VIEW. If no
                // app handles the market form, both market branches fall back to the original
                // link.
                Uri theUrl = Uri.parse(link);
                if (theUrl != null) {
                    if (theUrl.getScheme().equals("http") || theUrl.getScheme().equals("https")) {
                        if ((theUrl.getHost() != null) && theUrl.getHost().equals("play.google.com")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                Uri urlmarket = Uri.parse("market://details?" + theUrl.getQuery());
                                intent.setData(urlmarket);
                                startActivity(intent);

                            } catch (ActivityNotFoundException anfe) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(link));
                                startActivity(intent);
                            }

                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(link));
                            startActivity(intent);
                        }

                    } else if (theUrl.getScheme().equals("market")) {

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse(link));
                            getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(link));
                            startActivity(intent);
                        }

                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(link));
                        startActivity(intent);
                    }
                }
            }
        }

        @JavascriptInterface
        public void performClickCustomUA(String url) {
            // Sets the one-shot flag before openPage, so the page opened gets the custom user
            // agent.
            isMobileWebView = true;

            openPage(url, null);
        }

        @JavascriptInterface
        public void performClick(final String url) {
            openPage(url, null);
        }

        @JavascriptInterface
        public void performClickCustomUA(final String title, final String url) {
            Logger.e("performClickCustomUA:" + url);

            // Sets the same one-shot flag, which the two-argument performClick then reads and
            // clears.
            isMobileWebView = true;

            performClick(title, url);
        }

        @JavascriptInterface
        public void performClick(final String title, final String url) {
            Intent intent;
            // The empty case falls through to default, so every title, including "", opens the
            // "other_page" SubActivity with the URL and title.
            switch (title) {
                case "":

                default:
                    intent = new Intent(getActivity(), SubActivity.class);
                    intent.putExtra("page_type", "other_page");
                    intent.putExtra("webview.url", url);
                    intent.putExtra("webview.title", title);
            }

            if (isMobileWebView) {
                isMobileWebView = false;

                intent.putExtra(IS_WEBVIEW_CUSTOM_UA, true);
            }
            startActivity(intent);
        }

        @JavascriptInterface
        public void confirmDialog(final String title, final String message, final String callback) {
            new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Dialog))
                    .setCancelable(false)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.loadUrl("javascript:" + callback);
                                }
                            });
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }

        @JavascriptInterface
        public void createCallbackListener(String listenerId) {
            if (getContext() != null)
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(mCallbackListener,
                        new IntentFilter(listenerId));
        }

        @JavascriptInterface
        public void triggerCallbackListener(String callback, String listenerId) {
            Intent intent = new Intent(listenerId);
            intent.putExtra(CALLBACK_PARAM, callback);
            if (getContext() != null)
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().finish();
            }
        }

        @JavascriptInterface
        public void viewImage(String url) {
            Intent intent = new Intent(getContext(), SubActivity.class);
            intent.putExtra("page_type", "image_viewer_page");
            intent.putExtra("image_url", url);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openYoutubeVideo() {
            openYoutubeVideo(false);
        }

        @JavascriptInterface
        public void openYoutubeVideo(boolean isFeatured) {
            openGenericVideo(isFeatured, 0);
        }

        @JavascriptInterface
        public void openGenericVideo(boolean isFeatured, int type) {
            String appKey = Offerwall.getAppKey(getContext());
            String userId = Offerwall.getUserId(getContext());

            if (getActivity() != null && appKey != null && userId !=null) {
                HashMap<String, String> props = Offerwall.getParams(getContext());
                props.put("is_featured", String.valueOf(isFeatured));
                props.put("ty", "full");
                if (type > 0) {
                    props.put("video_category", String.valueOf(type));
                } else {
                    props.remove("video_category");
                }

                TorvitoVideo.initApp(getActivity(), appKey, userId, props);
                TorvitoVideo.show();
            }
        }

        @JavascriptInterface
        public void openScreenshotService(String fileName, String gigsLink) {
            openScreenshotService(fileName, gigsLink, URLUtil.isValidUrl(gigsLink) ? "browser" : gigsLink);
        }

        @JavascriptInterface
        public void openPlaystoreScreenshotService(String fileName, String gigsLink) {
            // playstore app package name
            openScreenshotService(fileName, gigsLink, "com.android.vending");
        }

        @JavascriptInterface
        public void openScreenshotService(String fileName, String gigsLink, String openedApp) {
            if (getContext() != null) {
                // android is below 21
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    return;

                Bundle extras = new Bundle();
                extras.putString("file_name", fileName);
                extras.putString("gig_filter_link", mGigsFilterUrl);
                extras.putString("gig_link", mUrl);
                if (URLUtil.isValidUrl(openedApp)) {
                    extras.putString("opened_app", openedApp);
                    extras.putString("top_most_app", gigsLink);
                } else {
                    extras.putString("opened_app", gigsLink);
                    extras.putString("top_most_app", openedApp);
                }

                NoticeResponse response = NoticeApi.getNoticeResponse(getContext());
                if (response != null) {
                    String[] manufacturers = response.force_notification_screenshot;
                    if (manufacturers != null && manufacturers.length > 0) {
                        boolean found = false;
                        for (String item : manufacturers) {
                            if (item.equalsIgnoreCase(Build.MANUFACTURER)) {
                                found = true;
                                break;
                            }
                        }

                        extras.putBoolean("force_notification_screenshot", found);
                    }
                }

                mScreenshot.init(getActivity(), ExtendWebViewFragment.this, extras);
            }
        }

        @JavascriptInterface
        public String getScreenshotBase64(String fileName) {
            String filePath = mScreenshot.findScreenshotFile(fileName);
            if (filePath != null) {
                if (getContext() != null && ScreenshotHelper.hasStoragePermission(getContext())) {
                    File imageFile = new File(filePath);
                    if (imageFile.exists()) {
                        long imageSize = imageFile.length();
                        if (imageSize > 0) {
                            Bitmap bitmap = BitmapFactory.decodeFile(mScreenshot.findScreenshotFile(fileName));

                            JSONObject obj = null;
                            try {
                                obj = new JSONObject();
                                obj.put("image", bitMapToString(bitmap));
                                obj.put("size", getImageSize(filePath));
                                return obj.toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return null;
        }

        @JavascriptInterface
        public void deleteScreenshot(String fileName) {
            String filePath = mScreenshot.findScreenshotFile(fileName);
            if (filePath != null) {
                File imageFile = new File(filePath);
                if (imageFile.exists()) {
                    imageFile.delete();
                }
            }
        }

        @JavascriptInterface
        public void openGallery(String callback) {
            mKitKatUploadFileCallback = callback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, SELECT_PICTURE);
        }

        @JavascriptInterface
        public String checkAppUsage(String packageName) {
            AppUsageResponse response = new AppUsageResponse();
            response.enabled = AppUsageStateManager.checkAppUsagePermission(getContext());
            AppUsageStateManager manager = new AppUsageStateManager(getContext());
            // for app usage
            response.appUsageTime = manager.getAppUsageTime(packageName);
            // for app install detection
            response.appInstalledTime = manager.getAppInstalledTime(getContext(), packageName);

            return App.gson().toJson(response);
        }

        @JavascriptInterface
        public void enableAppUsagePermission(String callback) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                AppUsageStateManager.openAppUsagePermission(getActivity());
                mAppUsageCallback = callback;
            }
        }

        @JavascriptInterface
        public void openAutoRedirectPage(boolean isFeatured) {
            Intent intent = new Intent(getActivity(), SubActivity.class);
            intent.putExtra("page_type", "auto_redirect_page");
            intent.putExtra("is_featured", isFeatured);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openExternalApp(String fallback, String app) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)));
            }
        }

        @JavascriptInterface
        public void onUploadComplete() {
            if (mSwipeContainer != null) {
                mSwipeContainer.setRefreshing(false);
            }
        }

        @JavascriptInterface
        public void showProgress(final boolean show) {
            if (mSwipeContainer != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeContainer.setRefreshing(show);
                    }
                });
            }
        }

        @JavascriptInterface
        public void setLoading(final boolean visible) {
            if (mWebView != null) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSwipeContainer != null) {
                            mSwipeContainer.setRefreshing(visible);
                        }
                    }
                });
            }
        }
    }

    /**
     * Handles popup windows, the alert channel used by evalJS, and file choosers for uploads.
     */
    public class CustomWebChromeClient extends WebChromeClient {
        private ProgressBar pb;
        /**
         * Only the most recent popup is kept; opening another popup replaces these references.
         */
        private WebView mWebviewPop;
        private AlertDialog mPopupDialog;

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            try {
                mWebviewPop.destroy();
            } catch (Exception e) {
            }
            try {
                mPopupDialog.dismiss();
            } catch (Exception e) {
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Logger.e("onCreateWindow");
            mWebviewPop = new WebView(getContext());
            mWebviewPop.setVerticalScrollBarEnabled(false);
            mWebviewPop.setHorizontalScrollBarEnabled(false);
            mWebviewPop.setWebViewClient(new WebViewClient());
            mWebviewPop.setWebChromeClient(this);

            mWebviewPop.getSettings().setJavaScriptEnabled(true);
            mWebviewPop.getSettings().setSavePassword(true);
            mWebviewPop.getSettings().setSaveFormData(true);

            mPopupDialog = new AlertDialog.Builder(getContext(), R.style.AlertDialog).create();
            mPopupDialog.setTitle("");
            mPopupDialog.setView(mWebviewPop);
            mPopupDialog.show();
            // Clearing these flags after show() lets the soft keyboard appear for inputs inside
            // the popup page.
            mPopupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(mWebviewPop, true);
            }
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(mWebviewPop);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // use alert for redirect to method
            // use message for redirect id + '|' + message
            result.confirm();
            String[] keys = message.split("\\|");
            try {
                int callbackId = Integer.parseInt(keys[0]);
                EvalCallback callback = mCallbacks.get(callbackId);
                if (callback != null) {
                    mCallbacks.remove(callbackId);

                    StringBuilder params = new StringBuilder();
                    for (int i = 1; i < keys.length; i++) {
                        if (i > 1) {
                            params.append("|");
                        }
                        params.append(keys[i]);
                    }
                    callback.onComplete(params.toString());
                }
                return true;
            } catch (Exception e) {
            }
            return super.onJsAlert(view, url, message, result);
        }

        // code below is for API above 5.0 (lollipop)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // A previous chooser request is answered with null before the new one replaces it,
            // because WebView waits for every callback to be answered.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {

                // Create the File where the photo should go
                File photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

                }
            }

            // Only this content-selection intent is started. mCameraPhotoPath, set above when a
            // camera app resolves, is what onActivityResult uses when the result carries no data.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            startActivityForResult(contentSelectionIntent, FILECHOOSER_RESULTCODE);
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;

            final File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AndroidExampleFolder");
            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }

            final File file = new File(imageStorageDir + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg");
            mCapturedImageURI = Uri.fromFile(file);

            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});

            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }

    }

    /**
     * Creating an instance also sets up the fragment's view fields, so it must be built before
     * evalJS, reloadWebView or any bridge method touches those views. running counts navigations
     * still in flight, and error carries a main-page failure from handleError to onPageFinished.
     */
    public abstract class CustomWebViewClient extends WebViewClient {

        /**
         * Starts at 0. shouldOverrideUrlLoading adds one, onPageStarted raises it to at least 1,
         * and an error-free onPageFinished subtracts one. For example, an override makes it 1, the
         * start leaves it at 1, and the finish brings it to 0, which saves cookies.
         */
        private int running = 0;
        private boolean error = false;

        /**
         * The views must exist under these ids in view. Writing "" + url turns a null url into the
         * text "null", which is not empty, so initWebView will still start the init task.
         */
        public CustomWebViewClient(View view, final String url, String initTask) {
            mInitTask = initTask;
            mWebView = view.findViewById(R.id.web);
            mErrorView = view.findViewById(R.id.error);
            mErrorLabel = view.findViewById(R.id.error_label);
            mRetryBtn = view.findViewById(R.id.retry);
            mSwipeContainer = view.findViewById(R.id.swipeContainer);
            mSwipeContainer.setColorSchemeResources(R.color.primary);
            mSwipeContainer.setRefreshing(true);

            mUrl = "" + url;

            //Get the webview settings instance
            WebSettings webSettings = mWebView.getSettings();

            // From API 17, media can autoplay without a tap; below that, plugins are switched on
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webSettings.setMediaPlaybackRequiresUserGesture(false);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webSettings.setPluginState(WebSettings.PluginState.ON);
            }
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowFileAccess(true);
            // This setting is what makes CustomWebChromeClient.onCreateWindow get called for
            // new-window requests.
            webSettings.setSupportMultipleWindows(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //For android 4.4 and above versions, enable hardware acceleration
                mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // mIsCustomUA is read in onCreate, so the client must be built after onCreate to see
            // it. Above KitKat, the "; wv" token is removed and any Chrome version is replaced
            // with a fixed one. On KitKat and below, the "Version/…" token is removed instead.
            if (mIsCustomUA) {
                String userAgent = mWebView.getSettings().getUserAgentString();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    userAgent = userAgent
                            .replace("; wv", "")
                            .replaceAll("Chrome\\/(\\d+\\.?)+", "Chrome/70.0.3538.80");
                } else {
                    userAgent = userAgent
                            .replaceAll("(Version\\/\\S+)", "");
                }

                mWebView.getSettings().setUserAgentString(userAgent);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            Logger.d("onPageStarted");
            mWebView.setVisibility(View.VISIBLE);
            mSwipeContainer.setRefreshing(true);

            running = Math.max(running, 1);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.d("onPageFinished:" + error);

            if (AppUtils.hasInternetConnection(getContext())) {
                mSwipeContainer.setRefreshing(false);

                if (error) {
                    mWebView.setVisibility(View.GONE);
                    mErrorView.setVisibility(View.VISIBLE);

                    mIsClearHistory = true;
                } else if (--running == 0) {
                    // On Lollipop and below this needs the CookieSyncManager instance created in
                    // initWebView.
                    CookieSyncManager.getInstance().sync();
                    if (CookieManager.getInstance().getCookie(url) != null) {
                        Http.updateWebViewCookies(getContext(), url, CookieManager.getInstance().getCookie(url));
                    }

                    mWebView.setVisibility(View.VISIBLE);
                }

                if (mIsClearHistory) {
                    mWebView.clearHistory();
                    mWebView.clearCache(true);

                    mIsClearHistory = false;
                }
            } else {
                mSwipeContainer.setRefreshing(false);

                mWebView.setVisibility(View.GONE);
                mErrorLabel.setText("No internet connection");
                mErrorView.setVisibility(View.VISIBLE);
            }

            error = false;
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (request.isForMainFrame())
                handleError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (request.isForMainFrame())
                handleError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(),
                        request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            handleError(view, errorCode, description, failingUrl);
        }

        /**
         * 404 responses are left as the page served them, and only URLs accepted by isValidUrl set
         * the error state. An empty description becomes, for example, "Web page error. Please try
         * again later (-2)" for code -2. The error view itself is shown later, in onPageFinished.
         */
        private void handleError(WebView view, int errorCode, String description, String failingUrl) {
            if (errorCode == 404) {
                return;
            }

            if (!isValidUrl(failingUrl)) {
                return;
            }

            error = true;
            mSwipeContainer.setRefreshing(false);
            if (description.isEmpty()) {
                description = String.format(Locale.US, "Web page error. Please try again later (%d)", errorCode);
            }
            mErrorLabel.setText(description);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            running++;

            if (url.contains("moo.cash/")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                mSwipeContainer.setRefreshing(true);
                mWebView.loadUrl(url, mExtraHeaders);
            }

            return true;
        }
    }

    /**
     * One-shot receiver: it runs the script carried in the intent and then unregisters itself.
     * onDestroy also unregisters it in case it never fired.
     */
    BroadcastReceiver mCallbackListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null) {
                mWebView.loadUrl("javascript:" + intent.getStringExtra(CALLBACK_PARAM));

                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }
    };

    /**
     * Below Lollipop, the CookieSyncManager instance has to exist before onPageFinished and
     * onPause use it. The init task only starts for a non-empty mUrl, and mWorker must already
     * have been created by onActivityCreated.
     */
    private void initWebView() {
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (getContext() != null) {
                CookieSyncManager.createInstance(getContext());
            }
        }

        cookieManager.setAcceptCookie(true);

        if (!mUrl.isEmpty()) {
            mWorker.executeTask(mInitTask, null, this);
        }
    }

    @Override
    public Result executeTaskInBackground(String task, Bundle data) {
        if (task.equals(mInitTask)) {
            if (getContext() != null) {
                Http.setupWebViewCookies(getContext(), mUrl);
            }
            return new Result(null);
        }

        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mWorker = new BackgroundWorker(getActivity());
        if (!sIsTab) {
            reloadWebView();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mScreenshot.onActivityResult(requestCode, resultCode, data, getActivity());

        if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImageUri = data.getData();
            if (mSwipeContainer != null) {
                mSwipeContainer.setRefreshing(true);
            }

            try (AssetFileDescriptor file = getContext().getContentResolver().openAssetFileDescriptor(selectedImageUri, "r");
                 InputStream stream = file.createInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                String base64 = bitMapToString(bitmap);
                mWebView.loadUrl("javascript:" + mKitKatUploadFileCallback + "(\""
                        + base64 + "\"," + (double) (file.getLength() / 1024) + ")");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, results other than a pending chooser request go to super. A
            // successful result with no data falls back to the camera path; a cancelled one sends
            // null, which still answers the WebView.
            if (requestCode != FILECHOOSER_RESULTCODE || mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            // Capture the result from the camera
            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                if (data == null || data.getDataString() == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString == null) {
                        dataString = mCameraPhotoPath;
                    }

                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // On KitKat and below, the old single-URI callback is answered. A null data intent
            // means the camera wrote to mCapturedImageURI.
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null != this.mUploadMessage) {
                    if (requestCode != FILECHOOSER_RESULTCODE || mUploadMessage == null) {
                        return;
                    }
                    Uri result = null;
                    try {
                        if (resultCode != Activity.RESULT_OK) {
                            result = null;
                        } else {
                            // retrieve from the private variable if the intent is null
                            result = data == null ? mCapturedImageURI : data.getData();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getContext(), "activity :" + e, Toast.LENGTH_LONG).show();
                    }
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                    return;
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        if (extras != null) {
            mGigsFilterUrl = extras.getString("gigs_filter_link");
            if (extras.containsKey(SNACK_BAR_MESSAGE)) {
                mSnackBarMessage = extras.getString(SNACK_BAR_MESSAGE);
                extras.remove(SNACK_BAR_MESSAGE);
            }
            if (extras.containsKey(IS_WEBVIEW_CUSTOM_UA)) {
                mIsCustomUA = extras.getBoolean(IS_WEBVIEW_CUSTOM_UA);
            }
        }

        if (getContext() != null) {
            mPrefUtil = new PrefsStore(getContext());
        }
        mScreenshot = ScreenshotHelper.newInstance();
        mScreenshot.setRefreshListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getContext() != null)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mCallbackListener);
    }

    @Override
    public void onBackgroundTaskCompleted(String task, Result result) {
        if (task.equals(mInitTask)) {
            if (result.isSuccess() && getContext() != null) {
                if (!mHasInit) {
                    mHasInit = true;
                    mExtraHeaders = new HashMap<>();
                    if (getContext() != null) {
                        NoticeResponse response = NoticeApi.getNoticeResponse(getContext());
                        if (response != null) {
                            NoticeCredential credential = response.credential;
                            if (credential != null) {
                                if (credential.app_key != null) {
                                    mExtraHeaders.put("App-Key", credential.app_key);
                                }
                            }
                        }

                        mExtraHeaders.put("sdk", "1");

                        mErrorView.setVisibility(View.GONE);
                        mWebView.loadUrl(mUrl, mExtraHeaders);
                    }
                }
            } else {
                mSwipeContainer.setRefreshing(false);
                mWebView.setVisibility(View.GONE);
                mErrorLabel.setText("No internet connection");
                mErrorView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.retry) {
            reloadWebView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mSwipeContainer.setOnRefreshListener(null);
        mRetryBtn.setOnClickListener(null);

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRefresh() {
        reloadWebView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        mScreenshot.onRequestPermissionsResult(requestCode, permissions, grantResults, getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        mScreenshot.onResumeFromSettings(getContext());

        mSwipeContainer.setOnRefreshListener(this);
        mRetryBtn.setOnClickListener(this);

        if (mSnackBarMessage != null) {
            mSnackBarMessage = null;
        }

        if (mIsRemovedFlagSecure) {
            Window window = getActivity().getWindow();
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
            mIsRemovedFlagSecure = false;
        }

        if (getContext() != null && mAppUsageCallback != null) {
            if (mWebView != null && AppUsageStateManager.checkAppUsagePermission(getContext())) {
                mWebView.loadUrl("javascript:" + mAppUsageCallback);
            }
            mAppUsageCallback = null;
        }
    }

    /**
     * Before init this runs initWebView. After init, only http/https URLs are reloaded; for any
     * other mUrl the indicator is turned on but the page is not reloaded.
     */
    public void reloadWebView() {
        if (mErrorView != null) {
            mErrorView.setVisibility(View.GONE);
        }
        if (mHasInit) {
            if (mWebView != null) {
                mSwipeContainer.setRefreshing(true);

                if (URLUtil.isNetworkUrl(mUrl)) {
                    Logger.e("mUrl:" + mUrl);
                    mWebView.reload();
                }
            }
        } else {
            initWebView();
        }
    }

    /**
     * Resets mHasInit so that initWebView goes through the cookie task and a fresh header-carrying
     * load of the new URL.
     */
    public void setUrl(String url) {
        mUrl = url;
        mHasInit = false;
        initWebView();
    }

    /**
     * Used by tab fragments, whose load was skipped in onActivityCreated; it does nothing once the
     * page has been initialised.
     */
    public void startLoading() {
        if (!mHasInit) {
            initWebView();
        }
    }

    /**
     * Name of the page function chosen in openGallery that receives the picked image.
     */
    private String mKitKatUploadFileCallback = null;
    /**
     * Request code kept distinct from FILECHOOSER_RESULTCODE so onActivityResult can tell gallery
     * picks from chooser results.
     */
    private final static int SELECT_PICTURE = 2;

    /**
     * Encodes the bitmap as a base64 JPEG string.
     */
    public String bitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String temp = null;
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            byte[] b = baos.toByteArray();
            temp = Base64.encodeToString(b, Base64.NO_WRAP);
        } catch (Exception e) {
        }

        return temp;
    }

    /**
     * File size in KB.
     */
    private double getImageSize(String filePath) {
        // Integer division runs before widening to double, so 1536 bytes gives 1.0 and anything
        // under 1024 gives 0.0.
        long fileSizeInBytes = new File(filePath).length();
        return fileSizeInBytes / 1024;
    }

    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Pending upload callback for KitKat and below, answered once and then cleared in
     * onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;
    private Uri mCapturedImageURI = null;

    /**
     * Pending upload callback for Lollipop and later; onShowFileChooser answers any earlier one
     * with null before replacing it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Camera target path prefixed with "file:", so Uri.parse gives a file URI in onActivityResult.
     */
    private String mCameraPhotoPath;

    /**
     * Plain substring match against three fixed host names. Only failures on these hosts switch
     * the fragment to its error view.
     */
    private boolean isValidUrl(String failingUrl) {
        if (failingUrl.contains("www.uploadhub.com"))
            return true;
        if (failingUrl.contains("www.torvito.com"))
            return true;

        if (failingUrl.contains("app.getmoocash.com"))
            return true;

        return false;
    }

    /**
     * Builds a timestamped path under a "Gigs" folder in Pictures, creating the folder if needed.
     * Only the path is returned; the file itself is not created here.
     */
    private File createImageFile() {

        // Create an image file name
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Gigs");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        String timeStamp = String.valueOf(System.currentTimeMillis());
        return new File(mediaStorageDir + File.separator + "IMG_" + timeStamp + ".jpg");
    }
}
