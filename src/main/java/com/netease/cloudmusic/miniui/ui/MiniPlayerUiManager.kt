/*
 * Opens the mini player UI. showMiniPlayer first checks the build and the enableUi flag. If the
 * player is enabled and the service is not running, the first call in the main process starts and
 * connects the play service. The load URL is then passed to MiniWebViewManagerV2. The object also
 * keeps the last requested theme and a set of player page lifecycle callbacks that callers add and
 * remove.
 */
package com.netease.cloudmusic.miniui.ui

import android.content.Context
import com.netease.cloudmusic.mini.player.manager.GlobalPlayConnectionInfoManager
import com.netease.cloudmusic.mini.player.manager.MiniPlayerManager
import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdkbase.bean.MiniPlayerSDKException
import com.netease.cloudmusic.minisdkbase.config.GlobalConfigsProvider
import com.netease.cloudmusic.minisdkbase.init.CMInitErrorCode
import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR
import com.netease.cloudmusic.minisdkbase.utils.DeviceUtils
import com.netease.cloudmusic.miniui.api.PlayerPageLifecycleCallback
import com.netease.cloudmusic.miniui.constant.SDKTheme
import com.netease.cloudmusic.miniui.constant.UiConst
import com.netease.cloudmusic.miniui.utils.UiConfigUtils
import com.netease.cloudmusic.miniui.webview.MiniWebViewManagerV2
import java.util.concurrent.CopyOnWriteArraySet

object MiniPlayerUiManager {
    /**
     * Adding the same callback twice keeps one entry, and iteration works on a snapshot, so
     * callbacks can register or unregister while the set is being walked.
     */
    internal val playerPageLifecycleCallbacks = CopyOnWriteArraySet<PlayerPageLifecycleCallback>()
    /**
     * Every showMiniPlayer call overwrites this, even one that then returns early.
     */
    var currTheme :Int? = SDKTheme.LIGHT
    /**
     * Only cleared once a call reaches the end of showMiniPlayer, so calls rejected by the build
     * or UI checks leave it true.
     */
    private var isFirstLoad = true


    fun registerPlayerPageLifecycleCallback(callback: PlayerPageLifecycleCallback) {
        playerPageLifecycleCallbacks.add(callback)
    }

    fun unregisterPlayerPageLifecycleCallback(callback: PlayerPageLifecycleCallback) {
        playerPageLifecycleCallbacks.remove(callback)
    }

    fun showMiniPlayer(context: Context, theme :Int? = SDKTheme.LIGHT) {
        val sdkConfig = GlobalConfigsProvider.sdkConfig
        // The theme is stored before the checks, so a rejected call still changes currTheme.
        currTheme = theme

        if (!DeviceUtils.checkBuild(sdkConfig)) {
            return
        }

        // Without UI enabled, the init callback, if any, gets the error with its init error code,
        // and nothing is shown.
        if (!sdkConfig.enableUi) {
            sdkConfig.sdkInitCallback?.onError(
                ERROR(MiniPlayerSDKException(ERROR_UN_ENABLE_SHOW_UI), CMInitErrorCode.ERROR_CODE_INIT_SDK_WITHOUT_ENABLE_UI, ERROR_UN_ENABLE_SHOW_UI)
            )
            return
        }

        // Start and bind the play service once, on first load in the main process
        if (isFirstLoad && sdkConfig.enablePlayer && MiniPlayerSDK.isMainProcess && !MiniPlayerManager.isPlayServiceAlive()) {
            GlobalPlayConnectionInfoManager.getInstance().startService();
            GlobalPlayConnectionInfoManager.getInstance().connectServices();
        }

        val loadUrl = UiConfigUtils.getLoadUrl()
        MiniWebViewManagerV2.showWebView(context, UiConst.TAG_WEB_VIEW_MINI_PLAYER, loadUrl)
        // After this, later calls never try to start the service again, even if it has stopped
        // since.
        isFirstLoad = false
    }

    private const val ERROR_CONTEXT_UN_SUPPORT = "Current context is unSupport, need AppCompatActivity!"

    private const val ERROR_UN_ENABLE_SHOW_UI = "SDK init withOut enable show UI!"

    const val TAG = "MiniPlayerUiManager"
}
