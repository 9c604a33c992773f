/*
 * Sends two broadcasts from the SDK's application context: a throttled edge-tap signal, and a
 * login refresh carrying the token as JSON and a scene code, limited to this app's package.
 */
package com.netease.cloudmusic.minisdk.utils

import android.content.Intent
import com.netease.cloudmusic.mini.common.MiniSDKContext
import com.netease.cloudmusic.mini.net.retrofit2.toJson
import com.netease.cloudmusic.minisdk.login.bean.AccessToken

object BroadcastUtils {
    private const val ACTION_EDGE_TOUCH = "com.miniplayer.edgeDidTap"
    private const val ACTION_REFRESH_LOGIN = "com.miniplayer.refreshLoginInfo"
    private var lastClickTime: Long = 0
    private const val CLICK_INTERVAL=1000
    fun sendEdgeTouchBroadcast(){
        // Sends only if more than 1000 ms have passed since the previous call, whether or not that
        // call sent.
        if(System.currentTimeMillis() - lastClickTime > CLICK_INTERVAL){
            val intent = Intent()
            intent.action = ACTION_EDGE_TOUCH
            MiniSDKContext.getAppContext().sendBroadcast(intent)
        }
        // Updated on every call, so after the first, taps spaced 600 ms apart never send.
        lastClickTime = System.currentTimeMillis()
    }

    fun sendRefreshLoginBroadcast(loginInfo : AccessToken?, scene: Int){
        val intent = Intent()
        intent.action = ACTION_REFRESH_LOGIN
        intent.putExtra("loginInfo", loginInfo?.toJson())
        intent.putExtra("scene",scene)
        val context = MiniSDKContext.getAppContext()
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }
}
