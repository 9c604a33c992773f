/*
 * Uploads BI records through BiLogApi, launching each upload in an IO coroutine so callers return
 * without waiting for the network. logBi sends content exactly as given. logPlay first drops a
 * call that repeats the previous action for the same song. It then builds a play JSON whose start
 * time is saved to preferences on a start and consumed on a play end. Upload failures are logged
 * and never rethrown.
 */
package com.netease.cloudmusic.minisdkbase.log.bilog

import com.netease.cloudmusic.mini.common.MiniSDKLogUtils
import com.netease.cloudmusic.mini.net.retrofit2.toJson
import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.minisdkbase.log.bean.PlayerBiEntity
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicLong

object BiLogger {

    private const val TAG = "BiLogger"

    /**
     * Shared across all play records, this counter is incremented once per built record, so the
     * first record carries count 1.
     */
    private val logCount = AtomicLong(0)

    /**
     * These hold the last accepted logPlay call and are used only for duplicate suppression.
     */
    private var lastPlayAction: String? = null
    private var lastMusicId: String? = null

    private val logApi: BiLogApi

    private var scope: CoroutineScope = MainScope()

    init {
        logApi = CMRetrofit.retrofit.create(BiLogApi::class.java)
    }

    private fun buildPlayJson(action: String, musicInfo: MusicInfo, map: HashMap<String, Any?>): String {
        // A missing or non-Int "file" entry defaults to level 4.
        val fileLevel = map["file"] as? Int ?: 4
        val initStart: Long

        // A play end reads back the start saved for this song, or 0 if none is saved or it belongs
        // to another song. Any other action stamps the current time and overwrites the stored
        // start.
        if (action == BiLogConst.LogScene.SCENE_PLAY_END.value) {
            initStart = consumeStartTime(musicInfo.id)
        } else {
            initStart = System.currentTimeMillis()
            saveStartTime("${musicInfo.id}-${initStart}")
        }
        val count = logCount.incrementAndGet()

        // The value is divided by 1000.0, so a "time" of 2500 becomes 2.5. A missing or non-Int
        // entry gives 0.0.
        val delta = (map["time"] as? Int ?: 0) / 1000.0 // 播放时间
        val endReason = map["end"] as? String ?: ""
        val playMode = map["mode"] as? String ?: ""
        val entity = PlayerBiEntity(
            resourcetype = "song",
            resourceid = musicInfo.id,
            res_id_type = "-",
            disctype = 1,
            filesize = musicInfo.currentBitRate,
            file = fileLevel,
            initstart = initStart,
            count = count,
            time = delta,
            end = endReason,
            resourcePosition = BiLogConst.Scene.SCENE_ID,
            timestamp = OAuthConst.getDeviceInfo()?.channel ?: "",
            taskId = musicInfo.refer ?: "",
            subActivityId = musicInfo.fee,
            pageSource = playMode,
        )
        return entity.toJson()
    }

    private fun saveStartTime(time: String?) {
        CMSharedPreferences.putString(BiLogConst.SP_KEY_LOG_START_TIME, time)
    }

    /**
     * Nothing is deduplicated or reshaped here, unlike logPlay.
     */
    fun logBi(action: String, content: String) {
        MiniSDKLogUtils.i(TAG, "logBi action : $action, content: $content")
        this.scope.launch(Dispatchers.IO) {
            try {
                logApi.logBi(action = action, content = content)
            } catch (throwable: Throwable) {
                MiniSDKLogUtils.e(TAG, "logStart error", throwable)
                throwable.printStackTrace()
            }
        }
    }

    fun logPlay(action: String, musicInfo: MusicInfo, map: HashMap<String, Any?>) {

        MiniSDKLogUtils.i(TAG, "logPlayBi action : $action, musicInfo : $musicInfo，lastPlayAction : $lastPlayAction, lastMusicId : $lastMusicId")
        // A call is dropped only when both the action and the song id match the previous call. The
        // pair is updated before the upload runs, so the next identical call is dropped even if
        // this upload fails.
        if (action == lastPlayAction && musicInfo.id == lastMusicId) {
            return
        }
        lastPlayAction = action
        lastMusicId = musicInfo.id
        this.scope.launch(Dispatchers.IO) {
            try {
                // The JSON is built inside the coroutine, so the start-time read and write happen
                // after logPlay has returned.
                val json = buildPlayJson(action, musicInfo, map)
                MiniSDKLogUtils.i(TAG, "uploadMusicInfo= $json")
                logApi.logBi(action = action, content = json)
            } catch (throwable: Throwable) {
                MiniSDKLogUtils.e(TAG, "logStart error", throwable)
                throwable.printStackTrace()
            }
        }
    }

    private fun consumeStartTime(musicId: String): Long {
        //读取时间, 时间以'-'分开，[musicId]-['long']
        var time = 0L
        val startTimeCache = CMSharedPreferences.getString(BiLogConst.SP_KEY_LOG_START_TIME, "")
        if (startTimeCache.isNullOrEmpty()) return time
        // For example, "123-5000" gives id "123" and start 5000. A value without '-' gives 0.
        val array = startTimeCache.split("-")
        //取值不合法
        if (array.size < 2) return time
        //取出值与当前音乐ID相同时, 获取缓存时间, 并清空缓存时间
        if (array[0] == musicId) {
            val timeStr = array[1]
            time = timeStr.toLongOrNull() ?: 0
            // Clearing after a match means a second play end for the same song gets 0.
            saveStartTime(null)
        }
        return time
    }
}
