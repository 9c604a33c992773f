/*
 * Shows web pages as WebViewFragment instances added over the activity content view, at most one
 * per tag. The fragments are kept in webViewFragments so later calls can find and remove them.
 * Each method casts the context to AppCompatActivity, so any other context fails.
 */
package com.netease.cloudmusic.miniui.webview

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.netease.cloudmusic.miniui.constant.UiConst

object MiniWebViewManager {
    var webViewFragments = mutableMapOf<String, WebViewFragment>()

    fun showWebView(context: Context, tag: String, url: String) {
        // If the tag already has a fragment, nothing happens and the new url is ignored.
        if (webViewFragments[tag] == null) {
            val fragment = WebViewFragment()
            fragment.arguments = buildArguments(tag, url)
            val fragmentManager = (context as AppCompatActivity).supportFragmentManager
            fragmentManager.beginTransaction()
                .add(android.R.id.content, fragment,tag)
                .commitAllowingStateLoss()

            webViewFragments[tag] = fragment
        }

    }

    /**
     * Only the two known tags get show_close, and the common container also gets a transparent
     * background. Every tag gets initial_url and show_load_view true.
     */
    fun buildArguments(tag: String?, url: String?): Bundle {
        val args = Bundle()
        if (tag == UiConst.TAG_WEB_VIEW_MINI_PLAYER) {
            args.putBoolean("show_close", false)
        } else if (tag == UiConst.TAG_WEB_VIEW_COMMON_CONTAINER) {
            args.putBoolean("show_close", true)
            args.putInt("window_background_color", android.R.color.transparent)
        }
        args.putString("initial_url", url)
        args.putBoolean("show_load_view", true)
        return args
    }

    /**
     * A null tag does nothing. The tag is dropped from the map even when no fragment was stored
     * for it.
     */
    fun removeWebView(context: Context, tag: String?) {
        if (tag == null) return
        val frag = webViewFragments[tag]
        if (frag != null) {
            (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                .remove(frag).commitAllowingStateLoss()
        }
        webViewFragments.remove(tag)
    }

    /**
     * The map entry is left in place, so a later showWebView with the same tag still sees it and
     * adds nothing.
     */
    fun removeFragment(context: Context, fragment: WebViewFragment) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
    }

    fun removeAllWebViews(context: Context) {
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        for ((tag, _) in webViewFragments) {
            // Looks up by tag in the fragment manager, so only fragments the manager still holds
            // are removed. The map is cleared regardless.
            val fragment = fragmentManager.findFragmentByTag(tag)
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
            }
        }
        webViewFragments.clear()
    }
}
