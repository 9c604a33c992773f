/*
 * Selects how WebViewContainer runs a callback script: loadUrl or evaluateJavascript.
 */
package com.netease.cloudmusic.core.jsbridge

class BridgeConstants {
    companion object {
        const val MODE_LOAD_URL = 1
        const val MODE_EVALUATE_JS = 2
    }
}
