/*
 * Holds the JS bridge that WebViewFragment creates, uses and releases.
 */
package com.netease.cloudmusic.miniui.webview;

import androidx.fragment.app.Fragment;

import com.netease.cloudmusic.miniui.WebViewBridge;

public abstract class WebViewFragmentBase extends Fragment {

    public WebViewBridge jsBridge;

}
