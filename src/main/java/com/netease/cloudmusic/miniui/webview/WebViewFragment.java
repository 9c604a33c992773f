/*
 * Hosts a web page in a centered, themed card inside a fragment, driving a
 * WebViewContainerDelegate through the fragment lifecycle. onCreateView reads the launch
 * arguments, finds the views, sizes and themes the card, starts cookie sync and hands the WebView
 * and initial URL to the delegate. createWebConfig builds the config whose callbacks feed load
 * errors, loaded URLs and the created view back into this fragment. The inner chrome client drives
 * the progress bar, loading overlay, title, fullscreen video and bridge prompts, while the inner
 * view client tracks the page URL and reveals the page when loading ends. Errors set failedUrl,
 * which keeps the page hidden and the close button shown until a reload clears it, and back
 * presses are routed by backMode and closeMode.
 */
package com.netease.cloudmusic.miniui.webview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.netease.cloudmusic.core.jsbridge.Dispatcher;
import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher;
import com.netease.cloudmusic.core.webview.WebViewHelperKt;
import com.netease.cloudmusic.core.webview.base.BaseWebViewConfig;
import com.netease.cloudmusic.core.webview.base.BaseWebViewWrapper;
import com.netease.cloudmusic.core.webview.base.container.IWebViewContainerDelegateHost;
import com.netease.cloudmusic.core.webview.base.container.WebViewContainerDelegate;
import com.netease.cloudmusic.mini.common.AppUtilsKt;
import com.netease.cloudmusic.mini.common.MiniSDKContext;
import com.netease.cloudmusic.mini.common.OnBackPressCallback;
import com.netease.cloudmusic.minisdk.utils.BroadcastUtils;
import com.netease.cloudmusic.miniui.R;
import com.netease.cloudmusic.miniui.WebViewBridge;
import com.netease.cloudmusic.miniui.constant.SDKTheme;
import com.netease.cloudmusic.miniui.constant.UiConst;
import com.netease.cloudmusic.miniui.ui.MiniPlayerUiManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

public class WebViewFragment extends WebViewFragmentBase implements IWebViewContainerDelegateHost<BaseWebViewConfig>, OnBackPressCallback {
    public static final int ALPHA_THRESHOLD = 32;
    public static final int BACK_MODE_EVENT = 3;
    public static final int BACK_MODE_JS = 1;
    public static final int BACK_MODE_ACTIVITY = 2;
    public static final int BACK_MODE_NONE = 0;
    public static final int CLOSE_MODE_NONE = 0;
    public static final int CLOSE_MODE_FINISH = 1;
    public static final int CLOSE_MODE_BACK_TITLE = 2;
    public static final String DATA_REPORT_KEY = "is_data_report_key";
    public static final String EVENT_PAGE_BACK = "event_page_back";
    public static final String HIDE_LOADING_ACTION = "local_broad_hide_loading";
    public static final int ITEM_TYPE_NONE = 0;
    public static final int ITEM_TYPE_SHOWN = 1;
    public static final int LOAD_TIMEOUT_MS = 5000;
    public static final int MAX_PROGRESS = 100;
    /**
     * Set in onCreateView before anything else, because the receiver registration, the view setup
     * and the fullscreen and back handling all use it.
     */
    public Activity activity;
    public String backTitle;
    public String channel = "";
    public String channelId = "";
    public FrameLayout containerView;
    /**
     * Built with this fragment as host; it owns the wrapped WebView and receives loads, lifecycle
     * calls, back presses and activity results.
     */
    public WebViewContainerDelegate<BaseWebViewConfig> containerDelegate = new WebViewContainerDelegate<>(this);
    public long createTime = System.currentTimeMillis();
    public String cacheKey;
    /**
     * One of the CLOSE_MODE_ values; handleBackPress reads it only when backMode is neither JS nor
     * activity.
     */
    public int closeMode;
    public View closeView;
    /**
     * Last URL passed through the load callback in createWebConfig, unlike pageUrl, which
     * onPageStarted records.
     */
    public String currentUrl;
    public int errorCode;
    /**
     * Non-null only while the chrome client shows a custom fullscreen view; handleBackPress checks
     * it so fullscreen is left first.
     */
    public ViewGroup fullscreenContainer;
    public String defaultTitle;
    public boolean isFirstShow;
    public String lastUrl;
    public View loadView;
    public TextView loadingText;
    public TextView loadingViewText;
    /**
     * When true, the next onPageFinished clears the history once and resets the flag.
     */
    public boolean needClearHistory;
    public View reloadView;
    /**
     * When false, a load error hides the page without offering the reload view.
     */
    public boolean showReloadOnError = true;
    public boolean reportRealTime;
    public boolean useCache;
    public int progress;
    public ProgressBar progressBar;
    public int pendingRequestCode;
    public LinkedHashMap<Integer, Object[]> pendingJsCalls;
    /**
     * URL of the page that most recently started loading; reloadPage reloads this one.
     */
    public String pageUrl;
    /**
     * Set by onLoadError and cleared by reloadPage and retryLoad; while non-null the page stays
     * hidden and the close button stays visible.
     */
    public String failedUrl;
    public ValueCallback uploadCallback;
    public boolean isInitialized = false;
    public boolean needsInitialLoad = true;
    public WebChromeClient webChromeClient;
    public FrameLayout webRootView;
    /**
     * Fallback WebView, set from the layout in initWebViews and from the factory callback;
     * getWebView prefers the delegate's wrapper view.
     */
    public WebView webView;
    /**
     * Filled from the "extra" argument bundle and passed on to the web config.
     */
    public Map<String, String> extraData = new HashMap<>();
    public boolean updateTitleEnabled = true;
    public boolean httpErrorEnabled = false;
    public boolean isDestroyed;
    public boolean isAnimated;
    public int loadErrorCount;
    public String initialUrl;
    public boolean showProgressBar = true;
    /**
     * Read from the arguments only when showProgressBar is true, so a hidden progress bar also
     * means no loading overlay.
     */
    public boolean showLoadView;
    public int proxyType = 0;
    /**
     * One of the BACK_MODE_ values; it picks the first branch of handleBackPress.
     */
    public int backMode;

    public boolean showCloseButton;
    public int windowBackgroundColor = Color.parseColor("#B3000000");

    /**
     * Listens for HIDE_LOADING_ACTION on the local broadcast manager so other code can dismiss the
     * loading overlay; registered in onCreateView and unregistered in onDestroyView.
     */
    public BroadcastReceiver hideLoadingReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            hideLoadView();
        }
    };

    /**
     * Called by the web layer with the created WebView; it stores a new bridge in jsBridge and
     * returns that bridge's dispatcher, so getJsDispatcher returns null until this has run.
     */
    public final Function3<Fragment, WebView, BaseWebViewWrapper, JSBridgeDispatcher> jsBridgeFactory =
            (fragment, view, wrapper) -> {
        jsBridge = new WebViewBridge(WebViewFragment.this, view);
        return getJsDispatcher();
    };
    public static boolean isHuawei() {
        return Build.MANUFACTURER.equalsIgnoreCase("huawei");
    }

    public final void unregisterHideLoadingReceiver() {
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.hideLoadingReceiver);
    }

    public String getCurrentUrl() {
        return this.currentUrl;
    }

    /**
     * Null before the bridge factory has run, so callers such as handleBackPress check the result.
     */
    public JSBridgeDispatcher getJsDispatcher() {

        WebViewBridge webViewBridge = this.jsBridge;

        return webViewBridge != null ? webViewBridge.getDispatcher() : null;
    }

    public int getLayoutId() {
        return R.layout.fragment_webview;
    }

    public int getBackMode() {
        return this.backMode;
    }

    /**
     * Prefers the delegate wrapper's WebView and falls back to the field when there is no wrapper
     * or the wrapper has no view yet.
     */
    public WebView getWebView() {
        WebView webView;
        BaseWebViewWrapper<BaseWebViewConfig> currentWebViewWrapper = this.containerDelegate.getWebViewWrapper();
        if (!(currentWebViewWrapper == null || currentWebViewWrapper.getWebView() == null)) {
            webView = currentWebViewWrapper.getWebView();
        } else {
            webView = this.webView;
        }
        return webView;
    }

    public final void hideLoadView() {
        View loadView = this.loadView;
        if (loadView != null) {
            loadView.setVisibility(View.GONE);
        }
    }

    /**
     * Fragments tagged as the mini player keep their loading overlay here; in this class it is
     * then hidden only by the hide-loading broadcast.
     */
    public final void hideLoadViewIfNotMiniPlayer() {
        if (!getTag().equals(UiConst.TAG_WEB_VIEW_MINI_PLAYER) && this.loadView != null) {
            this.loadView.setVisibility(View.GONE);
        }
    }

    /**
     * Width is a fixed share of the screen width and height follows from the width-to-height
     * ratio, both truncated to whole pixels; for instance a 1000 px screen with a share of 0.9 and
     * a ratio of 1.5 gives 900 by 600. Taps that reach the root outside the card send the
     * edge-touch broadcast.
     */
    public final void setupContainerLayout() {

        webRootView.setBackgroundColor(windowBackgroundColor);
        webRootView.setOnClickListener(v -> BroadcastUtils.INSTANCE.sendEdgeTouchBroadcast());

        double width = getResources().getDisplayMetrics().widthPixels * UiConst.WIDTH_TO_SCREEN;


        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.width = (int) width;
        params.height = (int) (width / UiConst.WIDTH_TO_HEIGHT);
        params.gravity = Gravity.CENTER;

        containerView.setLayoutParams(params);
    }

    /**
     * Only LIGHT and DARK are handled; any other theme value leaves the layout defaults in place.
     */
    public final void applyTheme() {
        int currTheme = MiniPlayerUiManager.INSTANCE.getCurrTheme();

        if (currTheme == SDKTheme.LIGHT) {

            containerView.setBackgroundResource(R.drawable.bg_web_view_container_light);
            closeView.setBackgroundResource(R.mipmap.ic_close_black);
            loadingText.setTextColor(getResources().getColor(R.color.tv_loading_light));
            loadingViewText.setTextColor(getResources().getColor(R.color.tv_loading_light));

        } else if (currTheme == SDKTheme.DARK) {

            containerView.setBackgroundResource(R.drawable.bg_web_view_container_dark);
            closeView.setBackgroundResource(R.mipmap.ic_close_white);
            loadingText.setTextColor(getResources().getColor(R.color.tv_loading_dark));
            loadingViewText.setTextColor(getResources().getColor(R.color.tv_loading_dark));
        }
    }

    public final void initLayout() {
        onConfigureViews();
        onConfigureUi();
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void onWebConfig(BaseWebViewConfig config) {
    }

    public final void onConfigureViews() {
    }

    public final void onConfigureUi() {
    }

    @Override
    public boolean onBackPressed() {
        return handleBackPress();
    }

    /**
     * The activity is captured first because initViews and the receiver registration use it;
     * initViews reads the arguments and sets up the views before the receiver is registered.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = getActivity();
        View root = inflater.inflate(getLayoutId(), container, false);
        initViews(root);
        registerHideLoadingReceiver();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterHideLoadingReceiver();
        destroyBridge();
        containerDelegate.onDestroy();
        try {
            CookieSyncManager.getInstance().stopSync();
        } catch (IllegalStateException e) {
            Log.e("WebViewFragment", e.getMessage());
        }
    }

    @Override
    public void onHalfVisibleChanged(boolean visible) {
        containerDelegate.onHalfVisibleChanged(visible);
    }

    @Override
    public void onPause() {
        super.onPause();
        containerDelegate.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        containerDelegate.onResume();
    }

    /**
     * Returns true when the press was handled. An open fullscreen video is closed first; then
     * backMode JS asks the page through window.api.backaction() and ACTIVITY forwards the press to
     * the activity. For any other backMode, closeMode FINISH finishes the activity, even when
     * backMode is EVENT. Example: backMode 0 with closeMode 0 returns false so the caller handles
     * the press.
     */
    public boolean handleBackPress() {
        if (this.fullscreenContainer != null && this.fullscreenContainer.getVisibility() == View.VISIBLE) {
            this.webChromeClient.onHideCustomView();
        } else {
            if (this.backMode == BACK_MODE_JS) {
                runJs("javascript:window.api.backaction()");
            } else if (this.backMode == BACK_MODE_ACTIVITY) {
                this.activity.onBackPressed();
            } else {
                if (this.closeMode == CLOSE_MODE_FINISH) {
                    this.activity.finish();
                } else if (this.closeMode != CLOSE_MODE_BACK_TITLE || TextUtils.isEmpty(this.backTitle)) {

                    // With no finish and no back title, only backMode EVENT is taken: the
                    // page-back event goes to the bridge, is dropped if there is no dispatcher,
                    // and the press still counts as handled.
                    if (this.backMode != BACK_MODE_EVENT) {
                        return false;
                    }

                    Dispatcher dispatcher = getJsDispatcher();
                    if (dispatcher != null) dispatcher.dispatchEvent(EVENT_PAGE_BACK, "");
                } else {
                    // A back title leads back through the page's history, else the press is not taken.
                    return containerDelegate.onBackPressed();
                }
            }
        }
        return true;
    }

    /**
     * Hides the reload view only when an error was recorded; reloadPage then clears failedUrl and
     * reloads the last started page.
     */
    public void retryLoad() {
        if (this.failedUrl != null) {
            this.reloadView.setVisibility(View.GONE);
            this.failedUrl = null;
        }
        reloadPage();
    }

    public final void registerHideLoadingReceiver() {
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.hideLoadingReceiver, new IntentFilter(HIDE_LOADING_ACTION));
    }

    public final void destroyBridge() {

        WebViewBridge webViewBridge = this.jsBridge;

        if (webViewBridge != null) {
            webViewBridge.release();
        }
    }

    /**
     * Reloads pageUrl, which onPageStarted sets, rather than the URL the fragment was opened with.
     */
    public void reloadPage() {
        this.failedUrl = null;
        loadUrl(getPageUrl());
    }

    /**
     * Called when the loading overlay gives way to the page, so the page background follows the
     * current theme; other theme values leave it unchanged.
     */
    public final void applyWebBackground() {

        int currTheme = MiniPlayerUiManager.INSTANCE.getCurrTheme();

        if (currTheme == SDKTheme.LIGHT) {

            getWebView().setBackgroundColor(getResources().getColor(R.color.bg_web_view_light));

        } else if (currTheme == SDKTheme.DARK) {

            getWebView().setBackgroundColor(getResources().getColor(R.color.bg_web_view_dark));

        }
    }

    /**
     * Must run before any CookieSyncManager.getInstance call; onDestroyView stops the sync.
     */
    public final void startCookieSync() {
        CookieSyncManager.createInstance(MiniSDKContext.INSTANCE.getAppContext());
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Runs the script in whichever WebView getWebView returns.
     */
    public void runJs(String javaScript) {
        WebViewHelperKt.loadLocalJs(getWebView(), javaScript);
    }

    public void setPageTitle(String title) {
        this.activity.setTitle(title);
    }

    public void setBackTitle(String title) {
        this.backTitle = title;
    }

    public final void tintProgressBar() {
        float[] hsv = new float[3];
        // Converts the fixed base color to HSV and raises its value component by a factor of 1.2,
        // then tints a mutated copy of the progress drawable so other bars sharing that drawable
        // keep their color.
        Color.colorToHSV(-10658461, hsv);
        hsv[2] = hsv[2] * 1.2f;
        this.progressBar.getProgressDrawable().mutate().setColorFilter(Color.HSVToColor(hsv), PorterDuff.Mode.SRC_ATOP);
    }

    public int getCloseMode() {
        return this.closeMode;
    }

    public void loadUrl(String url) {
        containerDelegate.loadUrl(url);
    }

    /**
     * Called by the delegate. The suffix combines a fixed SDK tag with the host app's versionName,
     * or is empty when the package lookup fails; WebView content debugging is turned on only in
     * debug builds.
     */
    @Override
    public BaseWebViewConfig createWebConfig() {
        String suffix;
        try {
            suffix = String.format(" CloudMusic/%s MiniPlayer/%s", "0.1.2", this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            suffix = "";
        }
        if (AppUtilsKt.isAppDebug()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        BaseWebViewConfig config = new BaseWebViewConfig(this, jsBridgeFactory, suffix);

        // Kept in a field because handleBackPress calls its onHideCustomView to leave fullscreen.
        webChromeClient = new MiniWebChromeClient();
        config.setWebChromeClient(webChromeClient);

        // A new MiniWebViewClient is made for each WebView the config creates.
        config.setWebViewClientProvider(new Function1<WebView, WebViewClient>() {
            public WebViewClient invoke(WebView webView) {
                return new MiniWebViewClient();
            }
        });

        config.setChannel(channel);
        config.setChannelId(channelId);
        config.setExtraData(extraData);
        config.setReportRealTime(reportRealTime);
        config.setHttpErrorEnable(httpErrorEnabled);

        // Load failures go to onLoadError, which shows the close button and the reload view.
        config.setFailedCallback(new Function3<Integer, String, String, Unit>() {
            @Override public Unit invoke(Integer code, String desc, String url) {
                WebViewFragment.this.onLoadError(code, desc, url);
                return Unit.INSTANCE;
            }
        });

        // Each loaded URL passes through resolveUrl, which returns it unchanged, is recorded as
        // currentUrl, and the same value is handed back to the web layer.
        config.setLoadCallback(new Function1<String, String>() {
            @Override
            public String invoke(String url) {
                WebViewFragment.this.currentUrl = resolveUrl(url);
                initLayout();
                return WebViewFragment.this.currentUrl;
            }
        });

        config.setDealRenderProcessGone(true);
        config.setWebViewFactory(() -> new NeteaseMusicWebView(
                getContext()));
        // Keeps the field in step with the view the factory created, so getWebView's fallback
        // points at it.
        config.setWebViewCallback(view -> {
            this.webView = view;
            return Unit.INSTANCE;
        });
        // Hide the close button unless stage flag 4 is set, closing is enabled or a load failed
        config.setWebLifecycleObserver((stage, url, message) -> {
            if ((stage & 4) == 0) {
                // A recorded failure keeps the close button visible so the user can leave an error
                // page.
                if (!this.showCloseButton && this.failedUrl == null) {
                    this.closeView.setVisibility(View.GONE);
                }
            }
        });

        return config;
    }

    public final String resolveUrl(String url) {
        return url;
    }

    public final String getSimpleClassName() {
        return getClass().getSimpleName();
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getPageUrl() {
        return this.pageUrl;
    }

    /**
     * Defaults: progress bar shown, load view off, close button hidden, background color kept,
     * proxy type 0 and empty channel fields. Values in the "extra" bundle are read as strings, so
     * non-string entries are stored as null. The initial URL may be null, and initWebViews then
     * parses an empty string.
     */
    public void initViews(View root) {

        Bundle arguments = getArguments();
        String url = null;

        if (arguments != null) {
            this.showProgressBar = arguments.getBoolean("show_progress_bar", true);
            if (this.showProgressBar) {
                this.showLoadView = arguments.getBoolean("show_load_view", false);
            }

            this.showCloseButton = arguments.getBoolean("show_close", false);
            this.windowBackgroundColor = arguments.getInt("window_background_color", this.windowBackgroundColor);
            this.proxyType = arguments.getInt("proxy_type", 0);
            url = arguments.getString("initial_url");
            this.channel = arguments.getString("channel", "");
            this.channelId = arguments.getString("channel_id", "");
            Bundle extra = arguments.getBundle("extra");
            if (extra != null) {
                for (String key : extra.keySet()) {
                    this.extraData.put(key, extra.getString(key));
                }
            }
        }

        initWebViews(root, url);
    }

    /**
     * The close button is always shown, but the page is hidden and failedUrl recorded only when a
     * reload view exists; without one the page is left as it is.
     */
    public final void onLoadError(int errorCode, String description, String failingUrl) {

        closeView.setVisibility(View.VISIBLE);

        if (this.reloadView != null) {

            this.failedUrl = failingUrl;
            getWebView().setVisibility(View.GONE);

            if (this.showReloadOnError) {
                this.reloadView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setBackMode(int backMode) {
        this.backMode = backMode;
    }

    /**
     * Views are found before setupContainerLayout and applyTheme, which use the container, close
     * view and loading texts; the delegate gets the layout WebView before the bgcolor query
     * parameter is applied to it.
     */
    public final void initWebViews(View root, String url) {

        webRootView = root.findViewById(R.id.webRootView);
        containerView = root.findViewById(R.id.container);

        progressBar = root.findViewById(R.id.progress);
        loadView = root.findViewById(R.id.load);
        reloadView = root.findViewById(R.id.reload);
        closeView = root.findViewById(R.id.iv_close);
        loadingText = root.findViewById(R.id.tv_loading);
        loadingViewText = root.findViewById(R.id.loading_view_text);

        setupContainerLayout();
        applyTheme();
        startCookieSync();

        webView = root.findViewById(R.id.webView);
        containerDelegate.onCreateView(webView, url, useCache);

        Uri uri = Uri.parse(url == null ? "" : url);
        if (uri != null) {
            // A bgcolor value without '#' gets one prefixed, so "ff0000" becomes "#ff0000"; values
            // Color.parseColor rejects, such as "zz", throw IllegalArgumentException and are
            // logged and ignored.
            String queryParameter = uri.getQueryParameter("bgcolor");
            if (!TextUtils.isEmpty(queryParameter)) {
                if (!TextUtils.isEmpty(queryParameter) && !queryParameter.contains("#")) {
                    queryParameter = "#" + queryParameter;
                }
                try {
                    containerDelegate.changeWebViewBackground(Color.parseColor(queryParameter));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        if (this.showProgressBar) {
            tintProgressBar();
        }

        // With the load view on, the page stays hidden until onProgressChanged reaches 100.
        if (this.showLoadView) {
            getWebView().setVisibility(View.GONE);
            loadView.setVisibility(View.VISIBLE);
        }


        // Tapping reload reloads the last started page and hides the reload view.
        reloadView.setOnClickListener(view -> {
            reloadPage();
            reloadView.setVisibility(View.GONE);
        });

        // The close button asks the manager by broadcast to hide the window under this fragment's
        // tag instead of closing the fragment itself.
        closeView.setOnClickListener(view -> {
            MiniWebViewManagerV2.INSTANCE.sendHideWindowBroadcast(activity, getTag());
        });
    }

    /**
     * Only the "initial_url" key is read; a missing bundle or key loads nothing.
     */
    public void loadInitialUrl(Bundle bundle) {
        if (bundle != null) {
            String initialUrl = bundle.getString("initial_url");
            if (initialUrl != null) {
                loadUrl(initialUrl);
            }
        }
    }

    public void addJsInterface(Object object, String name) {
        getWebView().addJavascriptInterface(object, name);
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        containerDelegate.onActivityResult(requestCode, resultCode, data);
    }

    public void setCloseMode(int closeMode) {
        this.closeMode = closeMode;
    }

    public boolean canGoBack() {
        return containerDelegate.canGoBack();
    }

    /**
     * Adds bridge dispatch, progress display, title updates and fullscreen custom views to the
     * chrome client; fullscreen state lives in customView and the outer fullscreenContainer.
     */
    public class MiniWebChromeClient extends WebChromeClient {
        public View customView;
        public CustomViewCallback customViewCallback;
        public int originalOrientation;
        public View customViewHolder;

        // Prompt messages carry JS bridge calls
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // The prompt is always confirmed with no value and marked handled, so the page never
            // sees a native prompt dialog.
            WebViewFragment.this.jsBridge.dispatchJsMessage(message);
            result.confirm();
            return true;
        }

        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.i("WebViewFragment", "SourceID:" + consoleMessage.sourceId() + "\nLineNumber:" + consoleMessage.lineNumber() + "\nMessage:" + consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }

        /**
         * While the loading overlay shows, the bar is not updated and at 100 the themed page is
         * revealed instead. Otherwise the bar tracks progress and hides at 100; for example 40
         * shows the bar at 40, and 100 hides it.
         */
        public void onProgressChanged(WebView view, int newProgress) {

            WebViewFragment.this.progress = newProgress;

            if (showProgressBar) {

                if (loadView.getVisibility() == View.VISIBLE) {

                    if (progress >= MAX_PROGRESS) {

                        applyWebBackground();
                        getWebView().setVisibility(View.VISIBLE);
                        hideLoadViewIfNotMiniPlayer();

                    }

                } else {

                    progressBar.setMax(MAX_PROGRESS);
                    progressBar.setProgress(progress);

                    if (progress >= MAX_PROGRESS) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

            }
        }

        public void onReceivedTitle(WebView view, String title) {

            if (updateTitleEnabled && !TextUtils.isEmpty(title) && !title.startsWith("https://") && !title.startsWith("http://")) {
                setPageTitle(title);
            }
        }

        /**
         * A second custom view while one is shown is refused by calling its callback at once. The
         * view goes into a black container appended to the decor view, the page is hidden and the
         * activity forced to landscape fullscreen; the previous orientation is saved for
         * onHideCustomView.
         */
        public void onShowCustomView(View view, CustomViewCallback callback) {

            if (this.customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            this.originalOrientation = activity.getRequestedOrientation();

            ViewGroup decor = (FrameLayout) activity.getWindow().getDecorView();
            fullscreenContainer = new FrameLayout(activity);
            fullscreenContainer.setBackgroundColor(Color.BLACK);
            fullscreenContainer.addView(view, -1);
            decor.addView(fullscreenContainer, -1);

            this.customView = view;
            this.customViewCallback = callback;

            getWebView().setVisibility(View.GONE);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            WindowManager.LayoutParams attr = activity.getWindow().getAttributes();
            attr.flags = attr.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attr);
        }

        /**
         * Undoes onShowCustomView: removes the container, clears the state, notifies the callback,
         * restores orientation, clears the fullscreen flag and shows the page. Nulling
         * fullscreenContainer makes handleBackPress stop treating presses as fullscreen exits.
         */
        public void onHideCustomView() {
            if (this.customView != null) {
                ((FrameLayout) activity.getWindow().getDecorView()).removeView(fullscreenContainer);
                fullscreenContainer = null;
                this.customView = null;
                this.customViewCallback.onCustomViewHidden();
                activity.setRequestedOrientation(this.originalOrientation);
                WindowManager.LayoutParams attr = activity.getWindow().getAttributes();
                attr.flags = attr.flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                activity.getWindow().setAttributes(attr);
                getWebView().setVisibility(View.VISIBLE);
            }
        }
    }

    public class MiniWebViewClient extends WebViewClient {

        /**
         * URLs starting with "orpheus" are swallowed: returning true keeps the WebView from
         * loading them.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.startsWith("orpheus")) {
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Records the URL that reloadPage and retryLoad will load again.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            WebViewFragment.this.pageUrl = url;
        }

        /**
         * The page is shown only when no error is recorded, so a failed load stays hidden behind
         * the reload view.
         */
        public void onPageFinished(WebView view, String url) {

            if (WebViewFragment.this.needClearHistory) {
                view.clearHistory();
                WebViewFragment.this.needClearHistory = false;
            }

            if (WebViewFragment.this.reloadView != null && WebViewFragment.this.failedUrl == null) {
                getWebView().setVisibility(View.VISIBLE);
            }

            progressBar.setVisibility(View.GONE);
            hideLoadViewIfNotMiniPlayer();

            if (updateTitleEnabled) {
                String title = view.getTitle();
                if (!TextUtils.isEmpty(title) && !title.startsWith("https://") && !title.startsWith("http://")) {
                    // Titles that look like a host and path are skipped too: if the text before
                    // the first '/' contains a dot, as in "example.com/page", it is not used,
                    // while "Songs/Albums" or a title with no slash is.
                    int index = title.indexOf("/");
                    if (index == -1 || !title.substring(0, index).contains(".")) {
                        WebViewFragment.this.setPageTitle(title);
                    }
                }
            }
        }
    }
}
