/*
 * Offers an activity result to each listener in list order and stops at the first that consumes
 * it. The chain is itself a listener, so chains can nest.
 */
package com.netease.cloudmusic.core.webview

import android.content.Intent
import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher

class ActivityResultHandlerChain : ActivityResultListenerChain {
    override val list: DeliveryList<ActivityResultListener> = DeliveryList()

    override fun onActivityResult(
        dispatcher: JSBridgeDispatcher,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        var result: Boolean = false
        // The result stays false when the list is empty or no listener returns true.
        for (listener: ActivityResultListener in list) {
            if (listener.onActivityResult(dispatcher, requestCode, resultCode, data)) {
                result = true
                break
            }
        }
        return result
    }
}
