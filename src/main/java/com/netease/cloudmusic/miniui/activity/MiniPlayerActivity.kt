/*
 * Hosts the mini player as a WebViewFragment inside a landscape activity, and can stack a second
 * "common container" WebViewFragment into the same container view. onCreate adds the main fragment
 * using the launch intent's extras, registers two in-process broadcast receivers, then notifies
 * the shared page callbacks. An open broadcast switches the keyboard to RESIZE and adds the
 * container fragment. A hide broadcast either finishes the activity or removes the container and
 * restores PAN. Each resume refreshes profile data off the main thread, and new intents carry auth
 * login URIs.
 */
package com.netease.cloudmusic.miniui.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.netease.cloudmusic.minisdk.login.auth.CloudMusicAuthLoginManager
import com.netease.cloudmusic.minisdkbase.user.ProfileHelper
import com.netease.cloudmusic.miniui.R
import com.netease.cloudmusic.miniui.constant.UiConst
import com.netease.cloudmusic.miniui.ui.MiniPlayerUiManager
import com.netease.cloudmusic.miniui.utils.UiConfigUtils
import com.netease.cloudmusic.miniui.webview.WebViewFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("SourceLockedOrientationActivity")
internal class MiniPlayerActivity : AppCompatActivity() {

    companion object {

        /**
         * HideWindowReceiver reads this extra and acts only when it equals one of the two fragment
         * tags in UiConst; a missing or other value is ignored.
         */
        const val EXTRA_TAG_KEY = "local_broad_extras_tag"

        /**
         * Both actions go through LocalBroadcastManager, so only broadcasts sent inside this app
         * process through that manager reach the receivers.
         */
        const val ACTION_HIDE_WINDOW = "com.miniplayer.hideWindow"
        const val ACTION_OPEN_WINDOW = "com.miniplayer.openWindow"
    }

    /**
     * Tags are appended on every add, and removeFragment leaves them in place, so the container
     * tag repeats after each hide and reopen.
     */
    var addedFragmentTags: MutableList<String> = mutableListOf()

    /**
     * Kept as fields so the same instances passed to registerReceiver are later passed to
     * unregisterReceiver.
     */
    private val hideWindowReceiver = HideWindowReceiver()
    private val openWindowReceiver = OpenWindowReceiver()

    @SuppressLint("DiscouragedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation and keyboard mode are set before super.onCreate; PAN fits the first state,
        // where only the main player fragment is shown.
        lockOrientation()
        applySoftInputMode(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mini_player)
        // Runs after super.onCreate has restored any saved fragments, so its tag lookup finds a
        // restored player and avoids adding a duplicate.
        addMiniPlayerFragment()
        registerReceivers()
        notifyPageCreate()
    }

    override fun onDestroy() {
        // Callbacks hear about destruction before super.onDestroy; receivers are removed after it.
        notifyPageDestroy()
        super.onDestroy()
        unregisterReceivers()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent is not called, so getIntent still returns the launch intent.
        handleAuthIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // lifecycleScope cancels this coroutine if the activity is destroyed.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                ProfileHelper.refreshUserData()
            }
        }
    }

    private fun lockOrientation() {
        // On API 26 (Android O) orientation is left unspecified; elsewhere it follows the sensor
        // between both landscape directions.
        requestedOrientation =
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
    }

    private fun registerReceivers() {
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(hideWindowReceiver, IntentFilter(ACTION_HIDE_WINDOW))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(openWindowReceiver, IntentFilter(ACTION_OPEN_WINDOW))
    }

    private fun unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(hideWindowReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(openWindowReceiver)
    }

    /**
     * 处理授权登录 URI 回调
     */
    private fun handleAuthIntent(intent: Intent?) {
        // An intent without a data URI is ignored.
        intent?.data?.let { uri ->
            CloudMusicAuthLoginManager.parseCodeByUrl(uri.toString())
        }
    }

    /**
     * 构建 WebViewFragment 所需的参数
     */
    private fun buildArguments(currIntent: Intent): Bundle {
        // With no extras the result is show_close=false, initial_url from
        // UiConfigUtils.getLoadUrl(), show_load_view=true and no colour key; the colour is copied
        // only when the intent has it.
        return Bundle().apply {
            putBoolean("show_close", currIntent.getBooleanExtra("show_close", false))
            if (currIntent.hasExtra("window_background_color")) {
                putInt(
                    "window_background_color",
                    currIntent.getIntExtra(
                        "window_background_color",
                        android.R.color.transparent
                    )
                )
            }
            // A missing initial_url falls back to UiConfigUtils.getLoadUrl().
            putString("initial_url", currIntent.getStringExtra("initial_url") ?: UiConfigUtils.getLoadUrl())
            putBoolean("show_load_view", currIntent.getBooleanExtra("show_load_view", true))
        }
    }

    /**
     * 添加主播放器 WebViewFragment
     */
    private fun addMiniPlayerFragment() {
        if (supportFragmentManager.findFragmentByTag(UiConst.TAG_WEB_VIEW_MINI_PLAYER) == null) {
            val fragment = WebViewFragment().apply {
                arguments = buildArguments(intent)
            }
            supportFragmentManager.beginTransaction()
                .add(R.id.container, fragment, UiConst.TAG_WEB_VIEW_MINI_PLAYER)
                .commitAllowingStateLoss()
            addedFragmentTags.add(UiConst.TAG_WEB_VIEW_MINI_PLAYER)
        }
    }

    /**
     * 添加通用容器 WebViewFragment
     */
    private fun addCommonContainerFragment(intent: Intent) {
        // Uses the broadcast intent's extras; if the container already exists, a second open adds
        // nothing and its extras are dropped.
        if (supportFragmentManager.findFragmentByTag(UiConst.TAG_WEB_VIEW_COMMON_CONTAINER) == null) {
            val fragment = WebViewFragment().apply {
                arguments = buildArguments(intent)
            }
            supportFragmentManager.beginTransaction()
                .add(R.id.container, fragment, UiConst.TAG_WEB_VIEW_COMMON_CONTAINER)
                .commitAllowingStateLoss()
            addedFragmentTags.add(UiConst.TAG_WEB_VIEW_COMMON_CONTAINER)
        }
    }

    /**
     * 移除指定 tag 的 Fragment
     */
    private fun removeFragment(tag: String) {
        // An unknown or already removed tag does nothing.
        supportFragmentManager.findFragmentByTag(tag)?.let {
            supportFragmentManager.beginTransaction()
                .remove(it)
                .commitAllowingStateLoss()
        }
    }

    /**
     * 设置软键盘布局模式
     * @param isMainPlayer true-主播放器模式（PAN），false-通用容器模式（RESIZE）
     */
    private fun applySoftInputMode(isMainPlayer: Boolean) {
        // PAN shifts the window above the keyboard; RESIZE shrinks the layout so the container
        // page can reflow.
        if (isMainPlayer) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    /**
     * 接收隐藏窗口广播的接收器
     */
    private inner class HideWindowReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getStringExtra(EXTRA_TAG_KEY)) {
                // Finishing closes the whole activity, including any container fragment on top.
                UiConst.TAG_WEB_VIEW_MINI_PLAYER -> finish()
                UiConst.TAG_WEB_VIEW_COMMON_CONTAINER -> {
                    // PAN is restored before the container is removed, leaving the main player as
                    // the only fragment.
                    applySoftInputMode(true)
                    removeFragment(UiConst.TAG_WEB_VIEW_COMMON_CONTAINER)
                }
            }
        }
    }

    /**
     * 接收打开窗口广播的接收器
     */
    private inner class OpenWindowReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The mode switches to RESIZE even when the add below is skipped because the container
            // already exists.
            applySoftInputMode(false)
            addCommonContainerFragment(intent)
        }
    }

    /**
     * 通知小程序页面创建完毕
     */
    private fun notifyPageCreate() {
        // Iterates the shared callback list in MiniPlayerUiManager, so every registered listener
        // is notified in list order.
        MiniPlayerUiManager.playerPageLifecycleCallbacks.forEach {
            it.onPageCreate()
        }
    }

    /**
     * 通知小程序页面已销毁
     */
    private fun notifyPageDestroy() {
        MiniPlayerUiManager.playerPageLifecycleCallbacks.forEach {
            it.onPageDestroy()
        }
    }
}
