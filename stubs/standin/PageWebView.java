/*
 * Part of the stand-in for the player's web page (see Page): Robolectric's web view, which also
 * keeps the page it was asked to load and every script the app sent to the page since.
 */
package standin;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    String page;
    final List<String> sent = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        // A javascript: url only gets recorded here and leaves the loaded page as it was, while a
        // device's web view runs it in that page.
        if (url.startsWith("javascript:")) {
            sent.add(url);
        } else {
            page = url;
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        sent.add(script);
    }
}
