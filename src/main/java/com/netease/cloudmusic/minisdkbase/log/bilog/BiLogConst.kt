/*
 * Holds the preference key, page scene id, and the scene, action and enter-type codes used by the
 * BI logging code.
 */
package com.netease.cloudmusic.minisdkbase.log.bilog

object BiLogConst {
    /**
     * BiLogger keeps a single pending play start under this key as "musicId-millis", so each new
     * start overwrites the previous one.
     */
    const val SP_KEY_LOG_START_TIME = "log_start_time"

    /**
     * bi 点, 页面ID定义
     */
    object Scene {
        const val SCENE_ID = "7-2"
    }


    /**
     * 场景
     */
    enum class LogScene(val value: String) {
        SCENE_APP_ENTER(value = "app_enter"), // APP进入
        SCENE_RCMD_PLAYLIST(value = "rcmd_playlist"), // 推荐列表
        SCENE_PLAY_CONTROL(value = "play_control"), // 播放控制
        SCENE_SONG_INFO(value = "song_info"), // 歌曲信息
        SCENE_PLAY_MODE(value = "play_mode"), // 播放模式
        SCENE_PLAY_START(value = "startplay"), // 开始播放
        /**
         * BiLogger treats an action equal to this value as a play end and reads back the stored
         * start.
         */
        SCENE_PLAY_END(value = "play"), // 播放结束
        SCENE_CUSTOM(value = "custom"), // 自定义
    }


    enum class LogAction(val value: String) {
        ACTION_CLICK("click"), // 点击
        ACTION_IMPRESS("impress"), // 展示
        ACTION_SLIDE("slide"), // 滑动
    }

    object EnterLogType {
        const val ENTER_CLICK = 100

        const val ENTER_IMPRESS = 200
    }
}
