/*
 * Sets up and fronts a small music player SDK: `init` records which process it runs in, stores the
 * `SDKConfig` and wires up preferences, logging, OAuth checks and network token handlers, plus the
 * web resource cache in the main process only. `initConfigInfo` then registers device info and
 * starts user setup, where an anonymous login and, for signed-in users, a token refresh run on IO
 * and report through the config's `SDKInitCallback`. Playback calls forward to
 * `MiniPlayerManager`. Recommended playlists either load at once or wait for the play service to
 * connect first. All coroutines run in one main scope, also exposed as `sdkScope`.
 */
package com.netease.cloudmusic.minisdk

import android.app.Application
import com.netease.cloudmusic.core.load.LoadConfig
import com.netease.cloudmusic.core.load.LoadManager
import com.netease.cloudmusic.core.webcache.WebResConfig
import com.netease.cloudmusic.core.webcache.res.WebResAgent
import com.netease.cloudmusic.mini.common.MiniSDKContext
import com.netease.cloudmusic.mini.common.MiniSDKLogUtils
import com.netease.cloudmusic.mini.player.manager.GlobalPlayConnectionInfoManager
import com.netease.cloudmusic.mini.player.manager.MiniPlayerManager
import com.netease.cloudmusic.mini.player.manager.OneShotServiceConnectedListener
import com.netease.cloudmusic.mini.player.manager.PlayerBiLog
import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.minisdk.api.OnGetPlayStateListener
import com.netease.cloudmusic.minisdk.api.PlayRecommendPlayListCallback
import com.netease.cloudmusic.minisdk.api.PlayStateCallback
import com.netease.cloudmusic.minisdk.login.LoginManager
import com.netease.cloudmusic.minisdk.login.TokenManager
import com.netease.cloudmusic.minisdk.playlist.PlayListDataSource
import com.netease.cloudmusic.minisdkbase.bean.MiniPlayerSDKException
import com.netease.cloudmusic.minisdkbase.config.DeviceInfo
import com.netease.cloudmusic.minisdkbase.config.GlobalConfigsProvider
import com.netease.cloudmusic.minisdkbase.config.SDKConfig
import com.netease.cloudmusic.minisdkbase.init.CMInitErrorCode
import com.netease.cloudmusic.minisdkbase.init.InternalPlayStateCallback
import com.netease.cloudmusic.minisdkbase.init.SDKInitCallback
import com.netease.cloudmusic.minisdkbase.log.bilog.BiLogConst
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.network.config.CMNetworkConfig
import com.netease.cloudmusic.minisdkbase.network.interceptor.IAccessTokenRefreshHandler
import com.netease.cloudmusic.minisdkbase.network.interceptor.INoAccessTokenHandler
import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import com.netease.cloudmusic.minisdkbase.player.common.PlayMode
import com.netease.cloudmusic.minisdkbase.player.common.PlayerControlCommand
import com.netease.cloudmusic.minisdkbase.utils.DeviceUtils
import com.netease.cloudmusic.minisdkbase.utils.LoginUtils
import java.io.File
import java.util.Random
import kotlin.Triple
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

object MiniPlayerSDK {

    const val TAG = "MiniPlayerSDK"

    /** The setting that points the web-resource host elsewhere (the stand-in server in tests). */
    const val KEY_WEB_CACHE_DOMAIN = "sp_test_web_cache_domain"

    /**
     * Launches here start on the main dispatcher, and `sdkScope` hands out this same instance, so
     * work started by callers shares its lifetime.
     */
    private val scope = MainScope()
    /**
     * Seeded from the clock and built only on first use, which is the first random-mode playlist
     * load.
     */
    private val randomLazy = lazy {
        Random(System.currentTimeMillis())
    }
    private val random by randomLazy
    /**
     * Set only as the last step of `setup`, so any early return there (failed build check or
     * failed OAuth config check) leaves it false.
     */
    private var initDone = false

    /**
     * Defaults to the main process until `init` resolves the real type, so `isMainProcess` reads
     * true before `init` is called.
     */
    private var processType: Int = ProcessType.mainProcess

    val appId: String
        get() {
            return OAuthConst.appId
        }

    val appSecret: String
        get() {
            return OAuthConst.appSecret
        }

    val sdkScope: CoroutineScope = scope

    /**
     * 获取/设置播放模式
     */
    var playMode: PlayMode
        get() = MiniPlayerManager.getPlayMode()
        set(mode) = MiniPlayerManager.setPlayMode(mode)

    /**
     * 获取/设置播放器音量
     */
    var playerVolume: Int
        get() = MiniPlayerManager.getPlayerVolume()
        set(volume) = MiniPlayerManager.setPlayerVolume(volume)

    fun initConfigInfo(deviceInfo: DeviceInfo) {
        // `initDeviceInfo` returns a success triple; on failure the error goes to the init
        // callback and user setup is skipped.
        if (handleTransResult(OAuthConst.initDeviceInfo(deviceInfo))) {
            initUserInfo()
        }
    }

    fun initUserInfo() {
        // 初始化用户信息，包括登陆信息，主要是access_token，供网络层使用
        val callback = GlobalConfigsProvider.sdkConfig.sdkInitCallback
        // Any exception escaping the launched block reaches the init callback as
        // `ERROR_CODE_INIT_USER` instead of crashing the main scope.
        scope.launch(InitExceptionHandler(callback)) {
            initOnIo(callback)
        }
    }

    @JvmStatic
    fun logBI(action: BiLogConst.LogAction, scene: BiLogConst.LogScene, content: Map<String, Any>? = null) {
        PlayerBiLog.logBI(action, scene, content)
    }

    /**
     * @param type 进入类型
     */
    @Deprecated(
        message = "不再推荐使用",
        replaceWith = ReplaceWith("logBI(action, scene, content)")
    )
    fun logEnter(type: Int) {
        PlayerBiLog.logEnter(type)
    }

    fun playRecommendPlayListComplete(callback: PlayRecommendPlayListCallback?) {
        val sdkConfig = GlobalConfigsProvider.sdkConfig
        if (!DeviceUtils.checkBuild(sdkConfig)) {
            return
        }
        val needPlayer = sdkConfig.enablePlayer
        // The service is started and connected only when the player is enabled, this is the main
        // process and the service is not alive. The one-shot listener then loads the list once
        // connected. In every other case, such as the play process or a disabled player, the list
        // loads directly.
        if (needPlayer && isMainProcess && !MiniPlayerManager.isPlayServiceAlive()) {
            val listener = PlayListServiceConnectedListener(callback)
            GlobalPlayConnectionInfoManager.getInstance().setOneShotServiceConnectedListener(listener)
            GlobalPlayConnectionInfoManager.getInstance().startService()
            GlobalPlayConnectionInfoManager.getInstance().connectServices()
        } else {
            loadRecommendPlayList(callback)
        }
    }

    fun release() {
        // Only the play state callback is dropped; the init callback and the rest of the
        // configuration stay in place.
        GlobalConfigsProvider.sdkConfig.playStateCallback = null
    }

    fun setPlayState(playType: Int) {
        // Only play and pause are acted on. Any other command is reported as unsupported through
        // the init callback, or ignored when none is set.
        when (playType) {
            PlayerControlCommand.COMMAND_PLAY -> MiniPlayerManager.play()
            PlayerControlCommand.COMMAND_PAUSE -> MiniPlayerManager.pause()
            else -> GlobalConfigsProvider.sdkConfig.sdkInitCallback?.let { callback ->
                MiniPlayerSDKException(OAuthConst.ERROR_MSG_UN_SUPPORT_PLAY_COMMAND).let {
                    callback.onError(ERROR(it, CMInitErrorCode.ERROR_CODE_UN_SUPPORT_PLAY_COMMAND, OAuthConst.ERROR_MSG_UN_SUPPORT_PLAY_COMMAND))
                }
            }
        }
    }

    fun setPlayStateListener(playStateCallback: PlayStateCallback?) {
        if (playStateCallback == null) {
            GlobalConfigsProvider.sdkConfig.playStateCallback = null
        } else {
            // Wraps the app callback so internal `MusicInfo` is converted with `toSdkMusicInfo`
            // before it reaches the app.
            GlobalConfigsProvider.sdkConfig.playStateCallback = PlayStateCallbackForwarder(playStateCallback)
        }
    }

    private class PlayStateCallbackForwarder(val callback: PlayStateCallback) : InternalPlayStateCallback {
        override fun onMusicInfo(musicInfo: MusicInfo?) {
            callback.onMusicInfo(musicInfo?.toSdkMusicInfo())
        }

        override fun onStateChange(playState: Int) {
            callback.onStateChange(playState)
        }
    }

    fun getPlayState(onGetPlayStateListener: OnGetPlayStateListener) {
        scope.launch {
            // Both reads run on IO, and the listener is then called back on the main dispatcher.
            val (playState, musicInfo) = withContext(Dispatchers.IO) {
                Pair(MiniPlayerManager.getPlayerState(), MiniPlayerManager.getPlayingMusicInfo())
            }
            onGetPlayStateListener.onGetPlayState(
                musicInfo?.toSdkMusicInfo(),
                playState
            )
        }
    }

    private fun setup(application: Application, sdkConfig: SDKConfig) {
        if (!DeviceUtils.checkBuild(sdkConfig)) {
            return
        }
        // The context and config are stored before `CMSharedPreferences.init`, which is given the
        // config, and prefs are ready before `WebResAgent` reads the domain override from them.
        MiniSDKContext.attachApplication(application)
        GlobalConfigsProvider.sdkConfig = sdkConfig

        CMSharedPreferences.init(application, sdkConfig)
        MiniSDKLogUtils.enableLog(sdkConfig.enableSdkLog)
        // The directory name is replaced by an absolute path. For example, an external cache dir
        // of /x/cache and a name of music give /x/cache/music.
        val cachePath = application.externalCacheDir?.absolutePath + "/" + sdkConfig.cacheDirName
        sdkConfig.cacheDirName = cachePath
        // On failure the network token handlers are never registered and `initDone` stays false.
        if (!handleTransResult(OAuthConst.checkOAuthConfig())) {
            return
        }
        // 注册无access token时的回调
        CMNetworkConfig.noAccessTokenHandler = NoAccessTokenHandler()
        // 注册accesstoken刷新回调
        CMNetworkConfig.accessTokenRefreshHandler = AccessTokenRefreshHandler()

        when {
            isMainProcess -> {
                // The web resource cache, stored under filesDir/sailfish, is set up and preloaded
                // only in the main process. It uses the stored domain override when one exists and
                // the default host otherwise.
                WebResAgent.init(
                    application,
                    WebResConfig(
                        application.filesDir.path + File.separator + "sailfish",
                        "unisdk",
                        CMSharedPreferences.getString(KEY_WEB_CACHE_DOMAIN) ?: "https://webres.example/"
                    ),
                    true,
                    urlReplacements
                )
                LoadManager.initialize(application, LoadConfig.Builder().build())
                WebResAgent.preload()
            }

            isPlayProcess -> {
            }
        }
        initDone = true
    }

    /**
     * 获取推荐播放队列
     *
     * @param callback 推荐播放队列结果回调
     */
    fun loadRecommendPlayList(callback: PlayRecommendPlayListCallback?) {
        scope.launch {
            // On success, items are reduced to their ids. Play starts at index 0, except in random
            // mode: with 5 ids the index is drawn from 0 to 4. The play mode is read on IO before
            // `setPlayList`, and only then is the caller told of success.
            PlayListDataSource.loadRecommendPlayList({ list ->
                val playList = list.map { it.id }
                var startIndex = 0

                withContext(Dispatchers.IO) {
                    if (playMode == PlayMode.RANDOM) {
                        startIndex = random.nextInt(playList.size)
                    }
                }
                MiniPlayerManager.setPlayList(startIndex, playList,
                    MiniSDKContext.getAppContext().getString(R.string.rcmd_playlist_refer))
                callback?.onSuccess()
            }) {
                // The load failure is handed to the caller unchanged.
                callback?.onError(it)
            }
        }
    }

    /**
     * The triple is (success, error code, message). For example, (false, c, m) sends an `ERROR`
     * with code c and an exception carrying m, or an empty string when m is null, to the init
     * callback. It returns false even when no callback is set.
     */
    private fun handleTransResult(transResult: Triple<Boolean, Int, String?>): Boolean {
        if (!transResult.first) {
            val errorCode = transResult.second
            val errorMsg = transResult.third
            GlobalConfigsProvider.sdkConfig.sdkInitCallback?.let { callback ->
                val e = MiniPlayerSDKException(errorMsg.orEmpty())
                val errorBean = ERROR(e, errorCode, errorMsg)
                callback.onError(errorBean)
            }
            return false
        }
        return true
    }

    private suspend fun initOnIo(callback: SDKInitCallback?) {
        withContext(Dispatchers.IO) {
            // `supervisorScope` keeps a failing token refresh from cancelling the anonymous login.
            // The callback fires once login is awaited, possibly before the refresh finishes, and
            // it is called on an IO thread.
            supervisorScope {
                val anonymousLoginDeferred = async {
                    LoginManager.anonymousLoginJob(scene = 1001)
                }
                // A token refresh is started only for a user who is already signed in; the
                // anonymous login runs every time.
                if (LoginUtils.isUserLogin()) launch {
                    TokenManager.refreshTokenAsync()
                }
                val (result, errorBean) = anonymousLoginDeferred.await()
                if (result) {
                    callback?.onSuccess()
                } else callback?.onError(ERROR(errorBean?.error, CMInitErrorCode.ERROR_CODE_INIT_USER, errorBean?.message, errorBean?.code))
            }
        }
    }

    private class PlayListServiceConnectedListener(private val callback: PlayRecommendPlayListCallback?) : OneShotServiceConnectedListener {
        override fun onConnected() {
            loadRecommendPlayList(callback)
        }
    }

    private class NoAccessTokenHandler : INoAccessTokenHandler {
        /**
         * Called by the network layer when a request has no access token; it starts an anonymous
         * login with forced logout.
         */
        override fun onNoAccessTokenHandle() {
            MiniSDKLogUtils.i(TAG, "onNoAccessTokenHandle")
            LoginManager.anonymousLogin(isForceLogout = true, 1003)
        }
    }

    private class AccessTokenRefreshHandler : IAccessTokenRefreshHandler {
        override fun onAccessTokenRefreshHandle() {
            MiniSDKLogUtils.i(TAG, "onAccessTokenRefreshHandle")
            // Runs synchronously, so the network layer gets control back only after the refresh
            // call returns.
            TokenManager.refreshTokenSync(1002)
        }

        override fun needCheckAccessTokenRefresh(url: String): Boolean {
            // The URL is ignored; refresh checks apply to signed-in users only.
            return LoginUtils.isUserLogin()
        }
    }

    private class InitExceptionHandler(val callback: SDKInitCallback?) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            callback?.let {
                val errorBean = ERROR(exception, CMInitErrorCode.ERROR_CODE_INIT_USER, exception.message)
                it.onError(errorBean)
            }
        }
    }

    /**
     * 初始化
     * @param application app的全局对象
     * @param sdkConfig 初始化需要的配置
     */
    fun init(application: Application, sdkConfig: SDKConfig) {
        // The process type must be known before `setup`, which branches on `isMainProcess` to
        // decide whether the web cache is set up.
        processType = ProcessHelper.getProcessType(application)
        setup(application, sdkConfig)
    }

    /**
     * 是否主进程执行
     */
    val isMainProcess: Boolean
        get() = processType == ProcessType.mainProcess

    val isPlayProcess: Boolean
        get() = processType == ProcessType.playProcess

    fun isInitDone(): Boolean {
        return initDone
    }
}
