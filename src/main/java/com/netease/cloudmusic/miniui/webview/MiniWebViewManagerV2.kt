/*
 * Opens web pages by tag. The mini player tag starts MiniPlayerActivity with an intent, and the
 * common container tag sends a local broadcast. Hide requests also go out as local broadcasts.
 * buildIntent puts the same extras that the fragment-based manager puts in its arguments.
 */
package com.netease.cloudmusic.miniui.webview

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.netease.cloudmusic.core.webcache.res.WebResAgent
import com.netease.cloudmusic.miniui.activity.MiniPlayerActivity
import com.netease.cloudmusic.miniui.constant.UiConst

object MiniWebViewManagerV2 {

    /**
     * True only until the first mini player launch in this process, and passed to the page as the
     * isFirst query value.
     */
    var firstLoad = true


    fun showWebView(context: Context, tag: String, url: String) {
        if (tag == UiConst.TAG_WEB_VIEW_MINI_PLAYER) {
            WebResAgent.preload()
            // For example, url "a/index.html" becomes "a/index.html?isFirst=true" on the first
            // launch and "a/index.html?isFirst=false" afterwards.
            val intent = buildIntent(tag, "$url?isFirst=$firstLoad")
            intent.setClass(context, MiniPlayerActivity::class.java)
            context.startActivity(intent)
            firstLoad = false
        } else if (tag == UiConst.TAG_WEB_VIEW_COMMON_CONTAINER) {
            // Any tag other than these two is ignored.
            LocalBroadcastManager.getInstance(context).sendBroadcast(buildIntent(tag, url))
        }
    }

    fun buildIntent(tag: String, url: String): Intent {
        val intent = Intent()
        if (tag == UiConst.TAG_WEB_VIEW_MINI_PLAYER) {
            intent.putExtra("show_close", false)
        } else if (tag == UiConst.TAG_WEB_VIEW_COMMON_CONTAINER) {
            // Only the container intent carries an action, which a local broadcast needs to reach
            // a receiver.
            intent.setAction(MiniPlayerActivity.ACTION_OPEN_WINDOW)
            intent.putExtra("show_close", true)
            intent.putExtra("window_background_color", android.R.color.transparent)
        }
        intent.putExtra("initial_url", url)
        intent.putExtra("show_load_view", true)
        return intent
    }

    /**
     * The tag is sent as given, null included.
     */
    fun sendHideWindowBroadcast(context: Context, tag: String?) {
        val intent = Intent(MiniPlayerActivity.ACTION_HIDE_WINDOW)
        intent.putExtra(MiniPlayerActivity.EXTRA_TAG_KEY, tag)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Same as sendHideWindowBroadcast with the mini player tag.
     */
    fun hideMiniPlayWebView(context: Context) {
        val intent = Intent(MiniPlayerActivity.ACTION_HIDE_WINDOW)
        intent.putExtra(MiniPlayerActivity.EXTRA_TAG_KEY, UiConst.TAG_WEB_VIEW_MINI_PLAYER)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
