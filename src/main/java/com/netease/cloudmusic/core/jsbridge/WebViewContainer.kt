/*
 * Sends a native RPC result back to the H5 page by building a call to window.MNBCallback. The call
 * carries the seq, the error, the result and an extra JSON holding objectId, keepLive, class and
 * event. The script runs on the main thread: directly if the caller is already there, otherwise
 * posted to the UI.
 */
package com.netease.cloudmusic.core.jsbridge

import android.os.Looper
import android.text.TextUtils
import android.webkit.WebView
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcResult
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcUtils
import com.netease.cloudmusic.core.rpc.webcontainer.base.IWebContainer
import com.netease.cloudmusic.core.rpc.webcontainer.base.WebType
import com.netease.cloudmusic.mini.common.MiniPlayerThreadPool
import java.util.Locale

class WebViewContainer(val webView: WebView) : IWebContainer {

    override fun callbackWithAction(action: Int, result: NativeRpcResult) {
        val run = Runnable {
            var res = result.compatData.resultString

            val objectId = result.objectId
            val keepLive = result.keepLive()
            val module = result.module
            val event = result.event

            val extra = NativeRpcUtils.json("objectId", objectId, "keepLive", keepLive, "class", module, "event", event)
            val extraString = extra.toString()

            var err = result.compatData.errString

            // An empty error string is replaced by null, so the formatted script passes the
            // literal null as its error argument.
            if (TextUtils.isEmpty(err)) {
                err = null
            }

            // err and res are inserted raw through %s, so they must already be valid JS
            // expressions. For example, seq 7 with no error gives MNBCallback(7, null, <res>,
            // {...}).
            val executableJs = String.format(Locale.US, "javascript:window.MNBCallback && window.MNBCallback(%d, %s, %s, %s)",
                    result.seq,
                    err,
                    res,
                    extraString)

            if (action == BridgeConstants.MODE_EVALUATE_JS) {
                webView.evaluateJavascript(executableJs, null)
            } else {
                webView.loadUrl(executableJs)
            }
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run()
        } else {
            MiniPlayerThreadPool.postOnUI(run)
        }
    }


    override val webType = WebType.H5
}
