/*
 * Declares a dispatcher's contract. parseMessage turns a page's string into a Message,
 * dispatchJSMessage routes a raw string, dispatchMessage routes an already built NativeRpcMessage,
 * and the attach overloads bind the dispatcher to an Activity or a Fragment.
 */
package com.netease.cloudmusic.core.jsbridge;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage;

/**
 * The page-facing side of a dispatcher: parses the page's messages, routes them and answers.
 */
public interface IJSBridgeDispatcher {

    Message parseMessage(String message);

    @Deprecated
    void callbackResult(int code, long seq, String objectId);

    void dispatchJSMessage(String message);

    void dispatchMessage(NativeRpcMessage message);

    void attach(Activity activity);

    void attach(Fragment fragment);
}
