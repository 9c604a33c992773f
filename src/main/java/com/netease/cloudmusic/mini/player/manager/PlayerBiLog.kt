/*
 * Builds BI log payloads from the bound player's current song and pause flag and from the user's
 * login status, turns them into JSON with toJson, and passes them to BiLogger under a scene or
 * entry name.
 */
package com.netease.cloudmusic.mini.player.manager

import com.google.gson.JsonParseException
import com.netease.cloudmusic.mini.net.retrofit2.toJson
import com.netease.cloudmusic.miniplayer.PlayHelper
import com.netease.cloudmusic.minisdkbase.log.bilog.BiLogConst
import com.netease.cloudmusic.minisdkbase.log.bilog.BiLogger
import com.netease.cloudmusic.minisdkbase.log.bilog.EnterLogEntity
import com.netease.cloudmusic.minisdkbase.utils.LoginUtils

object PlayerBiLog {

    /**
     * 上报播放相关的 BI 日志，extMap 中的字段会追加到通用字段中
     */
    fun logBI(action: BiLogConst.LogAction, scene: BiLogConst.LogScene, extMap: Map<String, Any?>?) {
        // With no music info, the resource id is reported as empty.
        val musicId = PlayHelper.bindController(null).getMusicInfo()?.id ?: ""

        // playtype is "play" when isPausedByUser is true and "pause" otherwise; logintype is 1
        // when logged in and 0 when not.
        val map = mutableMapOf<String, Any?>(
            "resourceid" to musicId,
            "resourcetype" to "song",
            "playtype" to if (PlayHelper.bindController(null).isPausedByUser) "play" else "pause",
            "logintype" to if (LoginUtils.isUserLogin()) 1 else 0,
            "actiontype" to action.value
        )
        // Extra entries are added after the common ones, so an extMap key with a matching name
        // replaces the common value.
        if (!extMap.isNullOrEmpty()) {
            map.putAll(extMap)
        }
        // Only JsonParseException is caught here; other failures reach the caller.
        try {
            BiLogger.logBi(scene.value, toJson(map))
        } catch (e: JsonParseException) {
            e.printStackTrace()
        }
    }

    /**
     * 进入
     * @param enter 入口类型，100 记为点击，其余记为曝光
     */
    fun logEnter(enter: Int) {
        val playtype: String = if (PlayHelper.bindController(null).isPausedByUser) "play" else "pause"
        val logintype: Int = if (LoginUtils.isUserLogin()) 1 else 0
        // 100 gives click, and any other value, including 0, gives impress.
        val actiontype: String = if (enter == 100) "click" else "impress"

        val musicId = PlayHelper.bindController(null).getMusicInfo()?.id ?: ""
        val enterLogEntity = EnterLogEntity(
            "song",
            playtype,
            logintype,
            actiontype,
            musicId
        )
        // This call has no try block, unlike logBI.
        BiLogger.logBi("app_entr", toJson(enterLogEntity))
    }

}
