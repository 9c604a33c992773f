/*
 * Stand-in for the player's web page, which is outside code: no page script runs under
 * Robolectric. It loads as a browser would, asking the web view's client for the page (the offline
 * cache answers) and telling the client the page has finished; and it calls the page's prompt(json)
 * through the web view's chrome client, as the page's bridge script does. What the app sends back
 * to the page (window.MNBCallback(...) and events) is kept by the web view's shadow, PageWebView.
 */
package standin;

import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Page {
    private Page() {
    }

    /** Loads the web view's page; returns "url mime bytes" of what the client answered, or "url". */
    public static String load(WebView view) throws IOException {
        String url = url(view);
        // The client is asked for the page on the calling thread, while a device's web view calls
        // shouldInterceptRequest on a thread other than the UI thread.
        WebResourceResponse response = view.getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        });
        view.getWebViewClient().onPageStarted(view, url, null);
        view.getWebViewClient().onPageFinished(view, url);
        if (response == null || response.getData() == null) {
            return url;
        }
        try (InputStream in = response.getData()) {
            return url + " " + response.getMimeType() + " " + in.readAllBytes().length;
        }
    }

    /** The page the web view was asked to load. */
    private static String url(WebView view) {
        return ((PageWebView) Shadow.extract(view)).page;
    }

    /** The scripts the app sent to the page since the last call. */
    public static List<String> sent(WebView view) {
        List<String> sent = ((PageWebView) Shadow.extract(view)).sent;
        List<String> copy = new ArrayList<>(sent);
        sent.clear();
        return copy;
    }

    /** The page's prompt(json): the bridge message handed to the chrome client. */
    public static void prompt(WebView view, String json) {
        // Whatever onJsPrompt returns, and any answer confirmed on the result, is dropped here; in
        // a browser they become the return value of the page's prompt().
        view.getWebChromeClient().onJsPrompt(view, url(view), json, "", new JsPromptResult(result -> { }));
    }
}
