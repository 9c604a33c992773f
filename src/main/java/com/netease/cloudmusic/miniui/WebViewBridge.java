/*
 * Wraps a JS bridge dispatcher for one WebViewFragment and its WebView, forwarding page messages,
 * results, errors and events to it. Most calls lazily build a MiniUiJsBridgeDispatcher from the
 * stored fragment and view if none was passed in, so those fields must hold the right values
 * before the first such call. The public fields are shared state that callers may replace
 * directly.
 */
package com.netease.cloudmusic.miniui;

import android.webkit.WebView;

import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher;
import com.netease.cloudmusic.core.jsbridge.Message;
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage;
import com.netease.cloudmusic.miniui.webview.WebViewFragment;

public class WebViewBridge {

    public JSBridgeDispatcher dispatcher;
    public WebView webView;
    public WebViewFragment fragment;

    public WebViewBridge(WebViewFragment fragment, WebView webView) {
        this.fragment = fragment;
        this.webView = webView;
    }

    public WebViewBridge(WebViewFragment fragment, WebView webView, JSBridgeDispatcher dispatcher) {
        this.fragment = fragment;
        this.webView = webView;
        this.dispatcher = dispatcher;
    }

    /**
     * Returns the injected dispatcher if there is one; otherwise it creates one once and keeps it
     * for every later call.
     */
    public JSBridgeDispatcher getDispatcher(){
        if(dispatcher == null){
            dispatcher = new MiniUiJsBridgeDispatcher(fragment ,webView);
        }
        return dispatcher;
    }

    public Message parseJsMessage(String message) {
        if(dispatcher == null){
            dispatcher = new MiniUiJsBridgeDispatcher(fragment ,webView);
        }
        return dispatcher.parseMessage(message);
    }

    public void dispatchJsMessage(String message) {
        if(dispatcher == null){
            dispatcher = new MiniUiJsBridgeDispatcher(fragment ,webView);
        }
        dispatcher.dispatchJSMessage(message);
    }

    public void callbackResult(int id, long nativeCallback, String result) {
        if(dispatcher == null){
            dispatcher = new MiniUiJsBridgeDispatcher(fragment ,webView);
        }
        dispatcher.callbackResult(id, nativeCallback, result);
    }

    /**
     * Routes the result by callback name rather than by numeric id, using the dispatcher's
     * name-based callbackResult overload.
     */
    public void callbackResultByName(String name, long id, String data){
        if(dispatcher == null){
            dispatcher = new MiniUiJsBridgeDispatcher(fragment ,webView);
        }
        dispatcher.callbackResult(name, id, data);
    }

    public void callbackError(int id, long nativeCallback, String result) {
        if(dispatcher == null){
            dispatcher = new MiniUiJsBridgeDispatcher(fragment ,webView);
        }
        dispatcher.callbackError(id, nativeCallback, result);
    }

    public void callbackErrorWithArgs(long nativeCallback, String errMsg, Object... args){
        if(dispatcher == null){
            dispatcher = new MiniUiJsBridgeDispatcher(fragment ,webView);
        }
        dispatcher.callbackError(nativeCallback, errMsg, args);
    }

    /**
     * Unlike the methods above, this never creates a dispatcher, so if none exists yet the event
     * is dropped.
     */
    public void dispatchEvent(String name,
                              String params) {
        if(dispatcher != null){
            dispatcher.dispatchEvent(name, params);
        }

    }

    /**
     * The same rule applies here: with no dispatcher, the native message is discarded.
     */
    public void dispatchNativeEvent(NativeRpcMessage message){
        if(dispatcher != null)
            dispatcher.dispatchEvent(message);
    }

    /**
     * Does nothing, so the dispatcher, view and fragment references all stay in place.
     */
    public void release(){
    }

}
