/*
 * Shows a web page inside the app, either as a pager tab or as a standalone or modal screen, and
 * turns the page's navigation into native screens. onCreate reads the start URL from the
 * arguments, and onCreateView configures the WebView, its clients, cookies and user agent. A
 * standalone screen loads at once, while a pager tab loads on first selection or visibility,
 * tracked by loadState. AppWebViewClient and FileChooserChromeClient intercept link clicks,
 * window.open, file uploads, load errors and offline state, and pass navigation to UrlRouter,
 * ExternalLinkHandler or the navigator. The field url holds the page to return to, and
 * showLocalErrorPage overwrites it with the failing URL so reloadCurrentPage can retry after the
 * offline page.
 */
package com.dorritor.ja.catalogue.components.generic_webview;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.dorritor.de2.catalogue.BuildConfig;
import com.dorritor.de2.catalogue.R;
import com.dorritor.catalogue.BaseBindingResources;
import com.dorritor.catalogue.Config;
import com.dorritor.catalogue.Constants;
import com.dorritor.catalogue.MainActivity;
import com.dorritor.ja.catalogue.components.common.AppPreferences;
import com.dorritor.ja.catalogue.components.common.ConnectivityChecker;
import com.dorritor.ja.catalogue.components.common.Logger;
import com.dorritor.ja.catalogue.components.common.UrlParamUtils;
import com.dorritor.ja.catalogue.managers.cart.CartSession;
import com.dorritor.ja.catalogue.permission.CameraStoragePermission;
import com.dorritor.ja.catalogue.permission.LocationPermission;
import com.dorritor.ja.catalogue.models.api.mobileapp.MobileAppModel;
import com.dorritor.ja.catalogue.models.api.mobileapp.Start;
import com.dorritor.ja.catalogue.models.schemes.WebSchemeHandler;
import com.dorritor.catalogue.lifecycle.WebAnalyticsBridge;
import com.dorritor.ja.catalogue.fragments.pager.PageFragment;
import com.dorritor.ja.catalogue.ui.externallink.ExternalLinkHandler;
import com.dorritor.ja.catalogue.ui.externallink.ExternalLinkPolicy;
import com.dorritor.ja.catalogue.ui.navigation.NavigationController;
import com.dorritor.ja.catalogue.ui.navigation.NavigationState;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Pager children (tabs) defer their first load and send every remaining link to a modal; other
 * instances navigate in place.
 */
public class WebViewFragment extends PageFragment implements
        NavigationController.TabChangeListener {

    /**
     * Fired from onPageFinished only when the page's progress reached 100; the callback set in
     * onCreate marks loadState COMPLETED_LOADING.
     */
    public interface LoadCallback {
        void onLoadCompleted();
    }

    /**
     * NOT_START_LOADING is what lets onPageSelected and onVisible start the first load;
     * onDestroyView resets to it so a recreated view loads again.
     */
    enum LoadState {
        NOT_START_LOADING,
        LOADING,
        COMPLETED_LOADING
    }

    private WebView webView;
    private UrlRouterCallbacks urlRouter;
    private ProgressBar progressBar;

    private WebSettings webSettings;
    private ExternalLinkHandler linkHandler;
    private LocationPermission locationPermission;
    /**
     * Bound to the looper of the thread that creates the fragment; reloadWebView posts to it so
     * the WebView is not touched from the JavaScript bridge thread.
     */
    private Handler handler = new Handler();
    private OfflineChecker offlineChecker;
    private boolean historyClearPending;
    /**
     * Page to load or return to: the argument URL, then whatever loadPage last loaded, or the
     * failing URL recorded by showLocalErrorPage.
     */
    private String url;
    /**
     * Stops onPageStarted from showing the offline page again for every page start while offline;
     * onPageFinished clears it.
     */
    private boolean loadErrorShown = false;
    private LoadCallback loadCallback;

    private FileChooserChromeClient chromeClient;
    private CameraStoragePermission permissionHelper = new CameraStoragePermission(this);
    private LoadState loadState = LoadState.NOT_START_LOADING;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getSupportFragmentManager();
        this.url = "";
        // "scheme:url" takes precedence, "url" is the fallback, and with neither present the URL
        // stays empty.
        if (getArguments() != null) {
            this.url = getArguments().getString("scheme:url", "");
            if (this.url.equals("")) {
                this.url = getArguments().getString("url", "");
            }
        }

        // Requires the host activity to be a BaseActivity, since UrlRouter casts it.
        this.urlRouter = new UrlRouter(getActivity());
        this.locationPermission = new LocationPermission(this);
        this.linkHandler = new ExternalLinkHandler(
                getActivity().getApplicationContext(),
                new ExternalLinkPolicy(),
                locationPermission
        );
        this.setLoadCallback(new LoadCallback() {
            @Override
            public void onLoadCompleted() {
                loadState = LoadState.COMPLETED_LOADING;
            }
        });
    }

    @Nullable
    @Override
    public String getScreenName() {
        return "";
    }

    @NonNull
    @Override
    public String getPageType() {
        return "web";
    }

    @Override
    public void onPageSelected(@NonNull Bundle args) {
        super.onPageSelected(args);
        // A tab loads only the first time it is selected; later selections keep the page already
        // loaded.
        if (isPagerChild() && loadState == LoadState.NOT_START_LOADING) {
            loadPage(url);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Tabs and standalone or modal screens use different layouts, but both must provide the
        // webView and progressBar ids.
        View view = inflater.inflate(isPagerChild() ? R.layout.fragment_web_view : R.layout.fragment_web_view_for_modal, container, false);

        webView = view.findViewById(R.id.webView);
        progressBar = view.findViewById(R.id.progressBar);

        // A 1 percent initial scale, together with useWideViewPort and loadWithOverviewMode below,
        // starts the page zoomed out to fit its width.
        webView.setInitialScale(1);
        // Exposes this fragment's @JavascriptInterface methods, open and reloadWebView, to page
        // scripts as window.activity; the injected window.open script depends on this name.
        webView.addJavascriptInterface(this, "activity");
        webView.addJavascriptInterface(new WebAnalyticsBridge(getContext()), "AnalyticsWebInterface");
        // With multiple windows enabled, window.open reaches onCreateWindow instead of replacing
        // the current page.
        webView.getSettings().setSupportMultipleWindows(true);

        chromeClient = new FileChooserChromeClient();
        webView.setWebChromeClient(chromeClient);

        // Set various WebView options
        webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        CookieManager cookieManager = CookieManager.getInstance();
        Start start = MobileAppModel.getInstance().getCachedStart();
        // Third-party cookies are switched on only when a cached start config exists and its flag
        // equals "1"; otherwise the WebView defaults stay.
        if (start != null && "1".equals(start.get("third_party_cookie_available"))) {
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        Logger.logWarning("CookieManager", "acceptThirdPartyCookies >> " + cookieManager.acceptThirdPartyCookies(webView) + " setAcceptCookie >> " + cookieManager.acceptCookie());
        // getExternalFilesDir returns null when external storage is unavailable, so the database
        // path falls back to a private internal directory.
        File databasePath = inflater.getContext().getExternalFilesDir("localstorage");
        if (databasePath != null) {
            databasePath.mkdir();
        } else {
            databasePath = inflater.getContext().getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE);
        }

        webSettings.setDatabasePath(databasePath.getAbsolutePath());

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Set User agent
        final StringBuilder sb = new StringBuilder(webSettings.getUserAgentString());
        // The user-agent suffix carries the configured country code, plus " inTabBar" when the
        // fragment sits in MainActivity while the catalog tab is selected.
        sb.append(" uq-global-app-")
                .append(Config.getInstance().getCountry())
                .append("-android");

        final FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            final MainActivity main = (MainActivity) activity;
            if (main.isCatalogTabSelected()) {
                sb.append(" inTabBar");
            }
        }
        webSettings.setUserAgentString(sb.toString());

        // Fixes text zoom at 100 percent, so page text does not follow the system font size.
        webSettings.setTextZoom(100);
        webView.setWebViewClient(new AppWebViewClient());
        resetWebView();
        updateToolbar();
        // Standalone screens load at once; tabs wait for onPageSelected or onVisible.
        if (!isPagerChild()) {
            loadPage(url);
        }

        // A static setting, so it applies to every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        // OfflineChecker receives the offline asset URL so that canGoBackInWebView can decide back
        // presses against it.
        offlineChecker = new OfflineChecker(getOfflineUrl());

        return view;
    }

    public String getCurrentUrl() {
        return webView.getUrl();
    }

    public boolean isWebviewMenuHidden() {
        // Reads the flag from url, the page this fragment was opened with or last loaded, not from
        // the URL now on screen.
        return TextUtils.equals("1", new UrlQuery(url).getParam("hide_webview_menu"));
    }

    /**
     * Shows the spinner and optionally swallows touches; after delayMillis hideProgressTask undoes
     * both, unless resetWebView, run on the next page start or onStop, cancels it first.
     */
    public void showWebViewDelayed(boolean preventInput, long delayMillis) {
        setProgressVisibility(View.VISIBLE);
        webView.setOnTouchListener(new TouchBlocker(preventInput));
        hideProgressHandler.postDelayed(hideProgressTask, delayMillis);
    }

    public void reloadCurrentPage() {
        // When the offline page is on screen, reloads url, which showLocalErrorPage set to the
        // failed page, rather than the offline asset itself.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                String loadUrl = webView.getUrl();
                if (TextUtils.equals(getOfflineUrl(), loadUrl))
                    loadPage(url);
                else
                    loadPage(loadUrl);
            }
        });
    }

    public void setLoadCallback(LoadCallback callback) {
        this.loadCallback = callback;
    }

    public void setProgressVisibility(int visibility) {
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    /** Posts hideProgressTask, so that resetWebView can remove it again. */
    private final Handler hideProgressHandler = new Handler(Looper.getMainLooper());

    /**
     * Hides the spinner and lets touches through again once the delay from showWebViewDelayed
     * expires.
     */
    private Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            if (null != progressBar) {
                progressBar.setVisibility(View.GONE);
            }
            if (null != webView) {
                webView.setOnTouchListener(new TouchBlocker(false));
            }
        }
    };

    private String getTransition(final String targetUrl, final WebView view) {
        if (!targetUrl.startsWith("http://") && !targetUrl.startsWith("https://"))
            return null;
        final String cur = view.getUrl();
        final String orig = view.getOriginalUrl();
        if (cur == null || orig == null)
            return null;

        String urlWithoutHashBang = targetUrl.replace("/#!", "");
        // already showing this page
        if (TextUtils.equals(targetUrl, cur) || TextUtils.equals(urlWithoutHashBang, cur))
            return null;

        return new UrlQuery(targetUrl).getParam("uqapp_transition");
    }

    /**
     * Cancels any pending hideProgressTask, so a delayed unblock from an earlier page cannot fire
     * during the next one.
     */
    public void resetWebView() {
        setProgressVisibility(View.GONE);
        if (null != webView) {
            webView.setOnTouchListener(new TouchBlocker(false));
        }
        hideProgressHandler.removeCallbacks(hideProgressTask);
    }

    private boolean isBrowserFlagSet(final String url) {
        return TextUtils.equals("1", new UrlQuery(url).getParam("browser_flg"));
    }

    /**
     * Records the failing URL in url and loads the bundled offline page, except when the offline
     * page itself failed, which would otherwise loop; if anything throws, an empty document is
     * loaded instead.
     */
    private void showLocalErrorPage(final WebView webView, final String failedUrl) {
        Logger.logWarning("WebViewFragment", "WebViewClientEx#showLocalErrorHtml [url]"
                + failedUrl + " [loadUrl]");

        try {
            if (!failedUrl.equals(getOfflineUrl())) {
                this.url = failedUrl;
                webView.loadUrl(getOfflineUrl());
            }
        } catch (Exception e) {
            webView.loadData("", "", "");
            e.printStackTrace();
        }
    }

    @NonNull
    private String getOfflineUrl() {
        String fileName;
        if (BuildConfig.APPLICATION_ID.equals(Constants.packageGlobal)) {
            fileName = "en_offline.html";
        } else if (BuildConfig.APPLICATION_ID.equals(Constants.packageBe)) {
            String locale = Locale.getDefault().getLanguage();
            if (locale.equalsIgnoreCase(Constants.langFr)) {
                fileName = "fr_offline.html";
            } else {
                fileName = "nl_offline.html";
            }
        } else {
            fileName = "offline.html";
        }
        return "file:///android_asset/" + fileName;
    }

    /**
     * Returns true only when offlineChecker handled the back press; false makes the activity run
     * its default back handling.
     */
    public boolean canGoBackInWebView() {
        if (offlineChecker.canHandleBack(webView)) {
            return offlineChecker.handleBack(webView);
        }

        return false;
    }

    /**
     * Returning true from onTouch consumes every touch before the WebView sees it; false lets
     * touches through.
     */
    private class TouchBlocker implements View.OnTouchListener {

        private final boolean blocked;

        private TouchBlocker(final boolean blockTouch) {
            blocked = blockTouch;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return blocked;
        }
    }

    /**
     * Serves file inputs through a system chooser that also offers the camera when both
     * permissions are granted, and turns window.open into in-place or modal navigation. At most
     * one filePathCallback is pending, and its answer arrives through onActivityResult and
     * onFileChooserResult.
     */
    protected class FileChooserChromeClient extends WebChromeClient {

        private ValueCallback<Uri[]> filePathCallback;
        private Uri cameraImageUri;
        /**
         * Every MediaStore entry inserted for a camera capture; deleteAllCameraImages removes them
         * all when the view is destroyed.
         */
        private List<Uri> pendingUris = new ArrayList<>();

        /**
         * Removes the entry of the latest capture after the chooser is cancelled, so the empty row
         * does not stay in the gallery.
         */
        private void deleteCameraImage() {
            if (cameraImageUri != null) {
                getActivity().getContentResolver()
                        .delete(cameraImageUri, null, null);
                pendingUris.remove(cameraImageUri);
                cameraImageUri = null;
            }
        }

        private void launchFileChooser() {
            boolean hasCameraPermission = permissionHelper.hasCameraPermission();
            boolean hasStoragePermission = permissionHelper.hasStoragePermission();
            // Intent for the file picker
            final Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
            chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // The accepted MIME type comes from the cached start config.
            String mime = MobileAppModel.getInstance().getCachedStart().get("webview_upload_mime_type");
            chooserIntent.setType(mime);

            if (hasCameraPermission && hasStoragePermission) {
                // Intent for capturing image from the camera
                final String filename = System.currentTimeMillis() + ".jpg";

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, filename);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                cameraImageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

                pendingUris.add(cameraImageUri);

                // Launch the file picker
                final Intent choiceIntent = Intent.createChooser(
                        chooserIntent,
                        new BaseBindingResources().webview_upload_description);
                // EXTRA_INITIAL_INTENTS adds the camera capture as an extra choice beside the
                // content pickers.
                choiceIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {captureIntent});
                startActivityForResult(choiceIntent, Constants.fileChooserRequestCode);
            } else {
                // Launch the file picker
                final Intent choiceIntent = Intent.createChooser(
                        chooserIntent,
                        new BaseBindingResources().webview_upload_description);
                startActivityForResult(choiceIntent, Constants.fileChooserRequestCode);
            }
        }

        /**
         * When permissions are missing, requests them and launches the chooser on every outcome,
         * granted or not, so the page's pending callback is always answered; launchFileChooser
         * offers the camera only if both permissions end up granted.
         */
        private boolean checkPermissionsThenChoose() {
            if (!permissionHelper.isGranted()) {
                permissionHelper.setListener(new CameraStoragePermission.CameraStorageListener() {
                    @Override
                    public void onGranted() {
                        launchFileChooser();
                    }

                    @Override
                    public void onDenied() {
                        launchFileChooser();
                    }

                    @Override
                    public void onPermanentlyDenied() {
                        launchFileChooser();
                    }
                });
                permissionHelper.requestPermissions();
                return false;
            } else {
                launchFileChooser();
                return true;
            }
        }

        /**
         * Deletes every capture entry still listed, including photos already handed to the page.
         */
        public void deleteAllCameraImages() {
            final Iterator<Uri> iterator = pendingUris.iterator();
            while (iterator.hasNext()) {
                final Uri uri = iterator.next();
                getActivity().getContentResolver().delete(uri, null, null);
            }
        }

        /**
         * On success, returns the picked content URI, or the camera URI when the result intent
         * carries no data string. On cancel or failure, deletes the capture and passes null.
         * Either way the callback is cleared, so hasPendingCallback becomes false.
         */
        public void onFileChooserResult(int resultCode, Intent intent) {
            if (resultCode != Activity.RESULT_OK) {
                // The user choose cancel or failure, we should remove
                // the captured image from the external store.
                deleteCameraImage();
            }

            Uri[] result = null;
            if (resultCode == Activity.RESULT_OK) {
                // If there is not data, then we may have taken a photo
                String dataString = null;
                if (intent != null) {
                    dataString = intent.getDataString();
                }
                result = new Uri[1];
                if (dataString != null) {
                    result[0] = Uri.parse(dataString);
                }
                else {
                    result[0] = cameraImageUri;
                }
            }

            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
        }

        public boolean hasPendingCallback() {
            return filePathCallback != null;
        }

        /***
         * Handles "window.open" calls within the WebView by loading the target
         * in this WebView or opening it as a modal.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The popup is a throwaway: its first onPageStarted reveals the target URL, which then
            // loads in this WebView on a standalone screen for a non-modal URL, or opens as a
            // modal otherwise, and the popup is destroyed.
            final WebView popup = new WebView(view.getContext());
            popup.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String targetUrl, Bitmap favicon) {
                    //handle modal tab or webview tab
                    if (!isPagerChild() && !isModalOpenUrl(targetUrl)) {
                        webView.loadUrl(targetUrl);
                        loadState = LoadState.LOADING;
                    } else {
                        urlRouter.onOpenModal(targetUrl);
                    }
                    popup.stopLoading();
                    popup.setWebViewClient(null);
                    popup.setWebChromeClient(null);
                    popup.destroy();
                }
            });

            // The transport handshake must complete, or WebView never starts loading into the
            // popup and its onPageStarted never fires.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popup);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Double check that we don't have any existing callbacks
            if (this.filePathCallback != null) {
                // Answering the older callback with null cancels that upload, so its page is not
                // left waiting.
                this.filePathCallback.onReceiveValue(null);
            }
            this.filePathCallback = filePathCallback;

            // Always returns true: the callback is owned from here on, even while permissions are
            // still being requested.
            checkPermissionsThenChoose();
            return true;
        }
    }

    /**
     * Routes page loads and navigation inside the WebView.
     */
    protected class AppWebViewClient extends WebViewClient {
        /**
         * Bound to the looper of the thread that creates the client.
         */
        private final Handler handler = new Handler();

        public AppWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // browser_flg=1 sends the URL, with that parameter removed, to onOpenInApp and skips
            // every other check.
            boolean browserFlagSet = isBrowserFlagSet(url);
            String newUrl = UrlParamUtils.removeParam(url, "browser_flg");
            if (browserFlagSet) {
                urlRouter.onOpenInApp(newUrl);
                return true;
            }

            boolean ret = false;
            UrlQuery query = new UrlQuery(newUrl);
            // uqapp_title wins over the second title parameter; the title is set, possibly to
            // null, before any routing decision, even when the link is then handled elsewhere.
            String uqAppTitle = query.getParam("uqapp_title");
            String uniqloAppTitle = query.getParam("uniqloapp_title");
            if (uqAppTitle == null) {
                uqAppTitle = uniqloAppTitle;
            }
            getController().setTitle(uqAppTitle, NavigationState.TitleStatus.DEMANDED);

            // check url match any ExternalLink
            if (linkHandler.handleUrl(WebViewFragment.this, view, newUrl)) {
                return true;
            }

            // "push" or "1" pushes and "modal" opens a modal; any other value falls through to the
            // checks below.
            String transition = getTransition(newUrl, view);
            if (transition != null) {
                switch (transition) {
                    case "push":
                    case "1":
                        urlRouter.onOpenPush(newUrl);
                        return true;
                    case "modal":
                        urlRouter.onOpenModal(newUrl);
                        return true;
                    default:
                        break;
                }
            }

            // Tabs never navigate in place: any link still unhandled opens as a modal.
            if (isPagerChild()) {
                urlRouter.onOpenModal(newUrl);
                return true;
            }

            if (!ret) {
                // Standalone screens then try scheme routing; if it is unhandled, the superclass
                // returns false and the WebView loads the URL itself.
                ret = urlRouter.shouldHandleUrl(view, newUrl);
            }
            if (!ret) {
                ret = super.shouldOverrideUrlLoading(view, newUrl);
            }
            return ret;
        }

        /**
         * Acts only for pages whose host contains cart_domain from the start config and while the
         * cart session is logged in. It scans the cookies of the URL for NOIU and stores the value
         * as cart_num. Example: cookies "a=1; NOIU=3" store 3, while a missing or non-numeric
         * value stores nothing.
         */
        private void syncCartCount(final String url) {
            Start start = MobileAppModel.getInstance().getCachedStart();
            if (start == null) {
                return;
            }
            String cartHost = start.get("cart_domain");
            String webViewHost = Uri.parse(url).getHost();

            if (webViewHost == null || !webViewHost.contains(cartHost)) {
                return;
            }

            final CartSession cartSession = CartSession.getInstance();
            if (cartSession.isLoggedIn()) {
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies == null) {
                    return;
                }

                // store the NOIU cookie value as the cart count
                for (String cookie : cookies.split(";")) {
                    // split drops trailing empty strings, so "NOIU=" yields one element and is
                    // stopped by the length check.
                    String[] c = cookie.trim().split("=");
                    if (c[0].equals("NOIU")) {
                        if (c.length < 2) {
                            return;
                        }
                        int count;
                        try {
                            count = Integer.parseInt(c[1]);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        AppPreferences settings = new AppPreferences(getContext());
                        settings.edit().putInt("cart_num", count).apply();
                        break;
                    }
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the progress bar and clears loadErrorShown, so the offline page can be shown
            // again on a later start.
            super.onPageFinished(view, url);

            if (historyClearPending) {
                webView.clearHistory();
                historyClearPending = false;
            }
            updateToolbar();
            loadErrorShown = false;
            setProgressVisibility(View.GONE);

            //sync the cart count from the cart cookie when online
            if (ConnectivityChecker.isConnected(getActivity())) {
                syncCartCount(url);
            }

            // A finish reported before progress reaches 100 leaves loadState at LOADING.
            if (view.getProgress() == 100) {
                loadCallback.onLoadCompleted();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Cancels any delayed unblock from the previous page, then shows the spinner for this
            // one.
            resetWebView();
            setProgressVisibility(View.VISIBLE);

            if (!ConnectivityChecker.isConnected(getActivity())) {
                // While offline, only the first start shows the offline page; loading it starts
                // another page, which loadErrorShown keeps from redirecting again.
                if (!loadErrorShown) {
                    loadErrorShown = true;
                    showLocalErrorPage(view, url);
                }
            }
            // Loading a javascript: URL runs the script in the current page, replacing window.open
            // for the page that is starting.
            view.loadUrl(getWindowOpenScript());

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Any load error replaces the page with the offline asset and records the failing URL
            // for a later reload.
            showLocalErrorPage(view, failingUrl);
            setProgressVisibility(View.GONE);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                              final HttpAuthHandler handler, String host, String realm) {
            handler.proceed("<http-auth-user>", "<http-auth-password>");
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Only the URL reaches native code, and the window name and features are dropped;
     * location.href is passed so that open can resolve relative targets.
     */
    private String getWindowOpenScript() {
        // redirects window.open to the "activity" JavaScript interface
        return "javascript:" +
                "window.open = function(url, name, features) {" +
                "    activity.open(url, location.href);" +
                "}";
    }

    @JavascriptInterface
    public void open(String urlStr, String currentUrl) {

        if (urlStr == null) {
            return;
        }

        final Uri uri;
        if (!urlStr.contains(":")) {
            Uri currUri = Uri.parse(currentUrl);

            Uri.Builder builder = currUri.buildUpon()
                    .path(currUri.getPath().substring(0, currUri.getPath().lastIndexOf("/") + 1))
                    .appendPath(urlStr);
            uri = builder.build();
        } else {
            uri = Uri.parse(urlStr);
        }

        // Tabs and configured modal URLs go to the navigator as scheme URIs; otherwise the load is
        // posted to the main looper, because the WebView must be driven from its UI thread.
        if (isPagerChild() || isModalOpenUrl(uri.toString())) { //current webview is a tab or url must open in modal
            getNavigator().handleUri(new WebSchemeHandler.UrlBuilder(uri.toString()).build());
        } else {
            String url = uri.toString();
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }
    }

    private boolean isModalOpenUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Start cachedStart = MobileAppModel.getInstance().getCachedStart();
        String modalOpenUrl = cachedStart.get("webview_modal_open_url");
        if (TextUtils.isEmpty(modalOpenUrl)) {
            return false;
        } else {
            String[] domains = modalOpenUrl.split("\n");
            for (String domain : domains) {
                if (url.startsWith(domain)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Does nothing until the view exists; otherwise it records url for reloads and offline
     * recovery, and marks the load as LOADING so that no later lazy load starts it a second time.
     */
    private void loadPage(final String url) {
        if (webView != null) {
            WebViewFragment.this.url = url;
            webView.loadUrl(url);
            loadState = LoadState.LOADING;
        }
    }

    /**
     * JavaScript entry point whose argument is ignored; it posts the reload of url to handler
     * rather than touching the WebView from the bridge thread.
     */
    @JavascriptInterface
    public void reloadWebView(String ignore) {
        if (this.url != null) {
            try {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(WebViewFragment.this.url);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Every result goes to both permission helpers.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, results);
        locationPermission.onRequestPermissionsResult(requestCode, permissions, results);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Consumes the result only for the file chooser request while a page callback is waiting;
        // everything else goes to the superclass.
        if (requestCode == Constants.fileChooserRequestCode &&
                chromeClient != null &&
                chromeClient.hasPendingCallback()) {
            chromeClient.onFileChooserResult(resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ViewGroup) webView.getParent()).removeAllViews();
        webView.destroy();
        webView = null;
        loadState = LoadState.NOT_START_LOADING;
        if (chromeClient != null) {
            chromeClient.deleteAllCameraImages();
        }
    }

    @Override
    public void onPause() {
        // Pauses the page's timers and media before the fragment itself pauses.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Makes the controller visible again whenever this fragment resumes.
        getController().setVisible(true);
        webView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Hides the spinner and cancels a pending delayed unblock, so no touch block or spinner
        // outlives the visible screen.
        resetWebView();
        super.onStop();
    }

    @Override
    public void onVisible() {
        super.onVisible();

        // Starts the first load on becoming visible when nothing has loaded yet, for example after
        // onDestroyView reset loadState.
        if (loadState == LoadState.NOT_START_LOADING)
            loadPage(url);
    }
}
