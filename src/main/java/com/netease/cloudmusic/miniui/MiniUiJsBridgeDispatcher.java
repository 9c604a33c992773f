/*
 * Extends the core JS bridge dispatcher so that web pages can reach two more native handler
 * namespaces, one for the mini player and one for audio.
 */
package com.netease.cloudmusic.miniui;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher;
import com.netease.cloudmusic.core.rpc.webcontainer.base.IWebContainer;
import com.netease.cloudmusic.miniui.webview.rpc.AudioPlayerHandler;
import com.netease.cloudmusic.miniui.webview.rpc.MiniPlayerHandler;

public class MiniUiJsBridgeDispatcher extends JSBridgeDispatcher {
    public MiniUiJsBridgeDispatcher(Fragment fragment, WebView webView) {
        super(fragment, webView);
    }



    public MiniUiJsBridgeDispatcher(IWebContainer container) {
        super(container);
    }

    @Override
    public void initHandler() {
        super.initHandler();
        // These names are registered after the base call, so they sit alongside the base class's
        // handlers.
        mHandlerClassMap.put("nm.miniPlayer", MiniPlayerHandler.class);
        mHandlerClassMap.put("nm.audio", AudioPlayerHandler.class);
    }

    @Override
    public void initReceiver() {
        super.initReceiver();

    }

}
