/*
 * Collects the SDK's startup settings: credentials, client type, optional storage, feature and
 * logging switches, cache settings, an init callback and extra info. Callers chain Builder setters
 * and call build(), which copies the builder's current values into SDKConfig's properties. Two
 * properties stay writable after building: cacheDirName, and playStateCallback, which always
 * starts null because no builder method sets it. GlobalConfigsProvider declares a lateinit holder
 * of this type, which must be assigned before it is read or Kotlin throws.
 */
package com.netease.cloudmusic.minisdkbase.config

import com.netease.cloudmusic.minisdkbase.init.InternalPlayStateCallback
import com.netease.cloudmusic.minisdkbase.init.SDKInitCallback
import com.netease.cloudmusic.minisdkbase.mmkv.MultiProcessSp

/**
 * 配置类
 */
class SDKConfig private constructor(builder: Builder) {

    /**
     * 唯一appId
     */
    val appId = builder.appId

    /**
     * app获取用户层认证数据的密钥
     */
    val appSecret = builder.appSecret

    /**
     * rsa私钥
     */
    val rsaPriKey = builder.rsaPriKey

    /**
     * 客户端类型
     */
    val clientType = builder.clientType

    /**
     * 可选 - 本地持久化存储
     */
    val localPersistentStorage = builder.localPersistentStorage

    /**
     * 可选 - 是否启动播放能力
     */
    val enablePlayer = builder.enablePlayer

    /**
     * 可选 - 是否开启ui能力
     */
    val enableUi = builder.enableUi

    /**
     * 可选 - 是否开启播放器的native debug日志
     */
    val enablePlayerNativeLog = builder.enablePlayerNativeLog

    /**
     * 可选 - 是否开启sdk相关日志
     */
    val enableSdkLog = builder.enableSdkLog

    /**
     * 可选 - 自定义sdk缓存路径
     */
    var cacheDirName = builder.cacheDirName


    /**
     * 可选 - 自定义sdk数据缓存大小
     */
    val cacheMaxSize = builder.cacheMaxSize

    /**
     * 可选 - 忽略音频焦点
     */
    val ignoreAudioFocusChange = builder.ignoreAudioFocusChange

    /**
     * sdk初始化进度回调
     */
    val sdkInitCallback = builder.sdkInitCallback

    /**
     * 其他参数信息
     */
    val extInfo = builder.extInfo

    /**
     * 播放状态监听
     */
    var playStateCallback: InternalPlayStateCallback? = null

    /**
     * The properties have private setters, so the chained methods below are the only way to change
     * them, and each returns this.
     */
    class Builder {

        /**
         * appId, appSecret, rsaPriKey and clientType default to empty strings, and build()
         * performs no check, so missing credentials are not rejected at this point.
         */
        var appId: String = ""
            private set
        var appSecret: String = ""
            private set
        var rsaPriKey: String = ""
            private set
        var clientType: String = ""
            private set
        /**
         * Null means no storage was supplied; the setter accepts only a non-null MultiProcessSp,
         * so once storage is set it cannot be cleared back to null.
         */
        var localPersistentStorage: MultiProcessSp? = null
            private set
        /**
         * All four switches from enablePlayer through enableSdkLog default to true, so a caller
         * must turn them off explicitly.
         */
        var enablePlayer = true
            private set
        var enableUi = true
            private set
        var enablePlayerNativeLog = true
            private set
        var enableSdkLog = true
            private set
        /**
         * Used as the directory name whenever cacheDirName() is never called.
         */
        var cacheDirName = "miniPlayer"
            private set
        /**
         * Starts at -1L; cacheMaxSize() stores any Long without a range check, and its doc gives
         * the unit as bytes.
         */
        var cacheMaxSize: Long = -1L
            private set
        /**
         * Defaults to false, so by the builder's doc audio focus changes are handled unless this
         * is set to true.
         */
        var ignoreAudioFocusChange = false
            private set
        /**
         * sdkInitCallback and extInfo stay null unless set, and their setters take only non-null
         * values.
         */
        var sdkInitCallback: SDKInitCallback? = null
            private set
        var extInfo: String? = null
            private set

        /**
         * 唯一appId
         *
         * @param appId appId
         * @return
         */
        fun appId(appId: String?): Builder {
            // appId is the only setter that accepts null; a null is stored as an empty string, so
            // appId(null) leaves appId equal to "".
            this.appId = appId ?: ""
            return this
        }

        /**
         * app获取用户层认证数据的密钥
         *
         * @param appSecret 密钥
         * @return
         */
        fun appSecret(appSecret: String): Builder {
            this.appSecret = appSecret
            return this
        }

        /**
         * rsa私钥
         *
         * @param rsaPriKey 密钥
         * @return
         */
        fun rsaPriKey(rsaPriKey: String): Builder {
            this.rsaPriKey = rsaPriKey
            return this
        }

        /**
         * 客户端类型
         *
         * @param clientType 客户端类型
         * @return
         */
        fun clientType(clientType: String): Builder {
            this.clientType = clientType
            return this
        }

        /**
         * 可选 - 本地持久化存储
         */
        fun localPersistentStorage(localPersistentStorage: MultiProcessSp): Builder {
            this.localPersistentStorage = localPersistentStorage
            return this
        }

        /**
         * 可选 - 是否使能播放能力
         * 默认开启
         */
        fun enablePlayer(enablePlayer: Boolean): Builder {
            this.enablePlayer = enablePlayer
            return this
        }

        /**
         * 可选 - 是否使能ui
         * 默认开启
         */
        fun enableUi(enableUi: Boolean): Builder {
            this.enableUi = enableUi
            return this
        }

        /**
         * 可选 - 是否开启播放器的native debug日志
         * 默认开启
         */
        fun enablePlayerNativeLog(enablePlayerNativeLog: Boolean): Builder {
            this.enablePlayerNativeLog = enablePlayerNativeLog
            return this
        }

        /**
         * 可选 - 是否开启sdk相关日志
         * 默认开启
         */
        fun enableSdkLog(enableSdkLog: Boolean): Builder {
            this.enableSdkLog = enableSdkLog
            return this
        }

        /**
         * 可选 - 自定义sdk缓存路径
         * 默认miniPlayer,可以不传
         */
        fun cacheDirName(cacheDirName: String): Builder {
            this.cacheDirName = cacheDirName
            return this
        }


        /**
         * 可选 -缓存目录缓存大小，单位为byte
         *
         */
        fun cacheMaxSize(cacheMaxSize: Long): Builder {
            this.cacheMaxSize = cacheMaxSize
            return this
        }

        /**
         * 可选 -是否忽略音频焦点,sdk内部默认不忽略音频交互，需要进行音频焦点变化处理逻辑，该参数用于跳过处理音频焦点
         *
         */
        fun ignoreAudioFocusChange(ignoreAudioFocusChange: Boolean): Builder {
            this.ignoreAudioFocusChange = ignoreAudioFocusChange
            return this
        }

        /**
         * sdk初始化进度回调
         *
         */
        fun sdkInitCallback(sdkInitCallback: SDKInitCallback): Builder {
            this.sdkInitCallback = sdkInitCallback
            return this
        }

        /**
         * 附加信息
         *
         */
        fun extInfo(extInfo: String): Builder {
            this.extInfo = extInfo
            return this
        }

        /**
         * 构建
         *
         * @return
         */
        fun build(): SDKConfig {
            // Each call creates a new SDKConfig from the builder's current values. Later builder
            // changes affect only later builds, but the storage and callback objects are shared by
            // reference between the builder and every config built from it.
            return SDKConfig(this)
        }

    }
}
