/*
 * Declares one callback that receives an activity result with the bridge dispatcher and reports
 * whether it was consumed.
 */
package com.netease.cloudmusic.core.webview

import android.content.Intent
import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher

interface ActivityResultListener {
    // 返回true代表拦截需要结束，否则继续处理
    fun onActivityResult(dispatcher: JSBridgeDispatcher, requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
