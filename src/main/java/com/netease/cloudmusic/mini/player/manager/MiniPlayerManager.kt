/*
 * Acts as a facade over the play service. Transport and playlist commands go out as PLAY_COMMAND
 * messages through GlobalPlayConnectionInfoManager, while state, mode and volume are read from
 * PlayHelper's bound controller. Mode and volume are also written to PlayerConfig before being
 * sent, so getPlayMode can fall back on it when no controller is attached. State and music-info
 * updates are forwarded to the SDK's playStateCallback, audition limits are kept in memory, and a
 * recent-play history lives in an MMKV store: an ordered id list under one key and each song's
 * JSON under its own id.
 */
package com.netease.cloudmusic.mini.player.manager

import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.netease.cloudmusic.mini.player.config.PlayerConfig
import com.netease.cloudmusic.mini.player.consts.AudioPlayerErrorCode
import com.netease.cloudmusic.mini.player.consts.NeteaseMusicConst.PLAY_COMMAND
import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.mini.player.rpc.mapRPCSongToJson
import com.netease.cloudmusic.mini.player.rpc.mapRpcPlayMode
import com.netease.cloudmusic.mini.player.rpc.mapToInt
import com.netease.cloudmusic.mini.player.rpc.RpcSong
import com.netease.cloudmusic.mini.player.service.PlayService
import com.netease.cloudmusic.miniplayer.PlayHelper
import com.netease.cloudmusic.minisdkbase.config.GlobalConfigsProvider
import com.netease.cloudmusic.minisdkbase.player.common.PlayMode
import com.netease.cloudmusic.minisdkbase.player.common.PlayerState
import com.tencent.mmkv.MMKV
import org.json.JSONObject
import kotlin.jvm.JvmStatic

object MiniPlayerManager {

    const val TAG = "MiniPlayerManager"
    /**
     * Set only by processPlayMusicInfo and never cleared in this object.
     */
    var hasListenVIPSong = false;//听过Vip歌曲

    /**
     * Set together with songLimit by saveAuditionLimit; it stays empty unless the limit is
     * per-song.
     */
    private var oneSongLimitId = ""
    private var songLimit = false //是否到达试听限制
    private const val RECENT_PLAY = "recent_play"
    private const val RECENT_PLAY_IDS = "ids_2"
    /**
     * Once the history holds 300 or more ids, the oldest are dropped until fewer than 280 remain.
     */
    private const val MAX_SAVE_COUNT = 300
    private const val SAVE_COUNT_THRESHOLD = 280
    @JvmStatic
    fun play() {
        GlobalPlayConnectionInfoManager.getInstance()
            .sendMessageToService(PLAY_COMMAND.PLAY, 0, 0, null)
    }

    @JvmStatic
    fun pause() {
        GlobalPlayConnectionInfoManager.getInstance()
            .sendMessageToService(PLAY_COMMAND.PAUSE, 0, 0, null)
    }

    fun playNext() {
        GlobalPlayConnectionInfoManager.getInstance()
            .sendMessageToService(PLAY_COMMAND.NEXT, 0, 0, null)
    }

    fun playPrev() {
        GlobalPlayConnectionInfoManager.getInstance()
            .sendMessageToService(PLAY_COMMAND.PREV, 0, 0, null)
    }

    /**
     * The position travels as the message's first int argument.
     */
    fun seek(position: Int) {
        GlobalPlayConnectionInfoManager.getInstance()
            .sendMessageToService(PLAY_COMMAND.SEEK, position, 0, null)
    }

    fun stop() {
        GlobalPlayConnectionInfoManager.getInstance()
            .sendMessageToService(PLAY_COMMAND.STOP, 0, 0, null)
    }

    fun isPlayServiceAlive(): Boolean {
        return PlayService.isPlayServiceRunning()
    }

    fun setPlayList(intent: Intent) {
        GlobalPlayConnectionInfoManager.getInstance()
            .sendMessageToService(PLAY_COMMAND.SET_PLAY_LIST, 0, 0, intent)
    }

    /**
     * startPos must be a valid index, or musicIds[startPos] throws before anything is sent; the
     * current PlayerConfig.playMode travels with the list.
     */
    fun setPlayList(startPos: Int, musicIds: List<String>, refer: String?) {
        setPlayList(Intent().apply {
            putExtra("position", startPos)
            putExtra("playType", 2)
            putExtra("fromAll", true)
            putExtra("targetToSeek", 0)
            putExtra("music_ids", ArrayList(musicIds))
            putExtra("song_refer", refer)
            putExtra("play_song_id", musicIds[startPos])
            putExtra("need_play", true)
            putExtra("playMode", PlayerConfig.playMode)
        })
    }

    fun addSongsToPlaylist(intent: Intent) {
        GlobalPlayConnectionInfoManager.getInstance()
            .sendMessageToService(PLAY_COMMAND.ADD_SONGIDS_TO_PLAYLIST, 0, 0, intent)
    }

    fun resetPlayer() {
        GlobalPlayConnectionInfoManager.getInstance()
            .sendMessageToService(PLAY_COMMAND.RESET_PLAYER, 0, 0, null)
    }

    fun musicLiked(id: String, musicLiked: Boolean) {
        val intent = Intent()
        intent.putExtra("music_id", id)
        intent.putExtra("music_liked", musicLiked)
        GlobalPlayConnectionInfoManager.getInstance()
            .sendMessageToService(PLAY_COMMAND.MUSIC_LIKE, 0, 0, intent)
    }

    /**
     * 获取正在播放的音乐
     */
    fun getPlayingMusicInfo(): MusicInfo? {
        return GlobalPlayConnectionInfoManager.getInstance().musicInfo
    }

    fun getPlayerState(): Int {
        // The controller's raw playbackState is converted by mapRpcPlayState; for example, 3
        // becomes STATE_PLAYING.
        return mapRpcPlayState(PlayHelper.bindController(null).playbackState)
    }

    /**
     * 获取播放模式
     */
    fun getPlayMode(): PlayMode {
        // With no playController bound, the mode last stored in PlayerConfig is reported instead.
        return if (PlayHelper.bindController(null).playController != null){
            mapRpcPlayMode(PlayHelper.bindController(null).playMode)
        }else {
            mapRpcPlayMode(PlayerConfig.playMode)
        }
    }


    fun setPlayMode(mode: PlayMode) {
        // The mode is stored locally first, so getPlayMode can answer without a controller; its
        // int form is sent as the first message argument.
        PlayerConfig.playMode = mode.mapToInt()
        GlobalPlayConnectionInfoManager.getInstance()
            .sendMessageToService(PLAY_COMMAND.PLAYMODE_CHANGE, PlayerConfig.playMode, 0, null)
    }


    fun setPlayerVolume(playerVolume: Int) {
        // Clamps to 0..100 and then scales to 0.0..1.0, so 150 becomes 1.0f, 45 becomes 0.45f and
        // -5 becomes 0.0f.
        val volume: Int = Math.max(Math.min(playerVolume, 100), 0)
        PlayerConfig.playerVolume = volume / 100.0f
        GlobalPlayConnectionInfoManager.getInstance()
            .sendMessageToService(PLAY_COMMAND.CHANGE_VOLUME, 0, 0, PlayerConfig.playerVolume)
    }

    /**
     * 获取音量
     */
    fun getPlayerVolume(): Int {
        // Scales back to 0..100 and truncates, so a volume of 0.459 reads as 45.
        return (PlayHelper.bindController(null).audioVolume * 100).toInt()
    }

    /**
     * The callback is optional, so nothing happens when sdkConfig has none.
     */
    fun processPlayState(type: Int) {
        (GlobalConfigsProvider.sdkConfig.playStateCallback)?.onStateChange(mapRpcPlayState(type))
    }

    fun processSpecialError(errorCode: Int, musicId: String) {
        when (errorCode) {
            AudioPlayerErrorCode.PLAY_ERROR_CODE.ERROR_SINGLE_MUSIC_LIMIT -> {
                // Per-song limit: songLimit becomes false and the song id is kept.
                saveAuditionLimit(false, musicId)
            }
            AudioPlayerErrorCode.PLAY_ERROR_CODE.ERROR_ALL_MUISC_LIMIT -> {
                // All-songs limit: songLimit becomes true and the id resets to empty.
                saveAuditionLimit(true)
            }

        }
    }

    /**
     * 3 maps to playing, 2 to paused, 1 and 7 to stopped, and any other value to idle.
     */
    private fun mapRpcPlayState(type: Int): Int {
        return when (type) {
            3 -> {
                PlayerState.STATE_PLAYING
            }

            2 -> {
                PlayerState.STATE_PAUSE
            }

            7, 1 -> {
                PlayerState.STATE_STOP
            }

            else -> {
                PlayerState.STATE_IDLE
            }

        }
    }

    fun processPlayMusicInfo(info: MusicInfo) {
        (GlobalConfigsProvider.sdkConfig.playStateCallback)?.onMusicInfo(info)
        if (info.isVipPlayFlag) {
            hasListenVIPSong = true
        }
    }

    /**
     * Both fields are overwritten on each call, so a later all-songs call clears an earlier
     * per-song id.
     */
    fun saveAuditionLimit(reachedSongLimit: Boolean, oneSongLimitId: String = "") {
        Log.e(TAG, "reaaa=${reachedSongLimit} , limitId=${oneSongLimitId}")
        this.songLimit = reachedSongLimit
        this.oneSongLimitId = oneSongLimitId
    }

    /**
     * The first value is the all-songs flag and the second is the per-song id.
     */
    fun getAuditionLimit(): Pair<Boolean, String> {
        return Pair(songLimit, oneSongLimitId)
    }


    /**
     *
     * 记录播放歌曲信息
     *
     */
    fun addRecentPlayInfo(rpcSong: RpcSong) {
        try {
            Log.e("sss", "记录播放信息 " + rpcSong.songId)
            val sp = MMKV.mmkvWithID(RECENT_PLAY)

            var ids = sp.getString(RECENT_PLAY_IDS, null)
            // The stored list runs oldest first; a missing key gives an empty list.
            val list = ids?.split(",")?.toMutableList() ?: mutableListOf<String>()

            var removeIds = mutableListOf<String>()

            // 超过上限时移除最早的记录，直到低于阈值
            var curNum = list.size
            // Trace: with 300 ids, ids are taken from the front until curNum reaches 279, so the
            // 21 oldest are removed; adding the new song then gives 280.
            if (curNum >= MAX_SAVE_COUNT) {
                for (id in list) {
                    removeIds.add(id)
                    --curNum
                    if (curNum < SAVE_COUNT_THRESHOLD) {
                        break
                    }
                }
            }
            if (removeIds.size > 0) {
                list.removeAll(removeIds)
            }
            // Each dropped id's JSON entry is deleted as well, so no orphaned song data remains.
            for (id in removeIds) {
                sp.remove(id)
            }

            // A replayed song moves to the end, which keeps ids unique and puts the most recent
            // last.
            if (list.contains(rpcSong.songId)) {
                list.remove(rpcSong.songId)
            }
            list.add(rpcSong.songId)
            sp.putString(RECENT_PLAY_IDS, list.joinToString(","))
            sp.putString(rpcSong.songId, rpcSong.mapRPCSongToJson().toString())
            sp.clearMemoryCache()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only rewrites a song that already has an entry; it never adds an id to the history list.
     */
    fun updateRecordPlayInfo(rpcSong: RpcSong) {
        val sp = MMKV.mmkvWithID(RECENT_PLAY)
        val songInfo = sp.getString(rpcSong.songId, "")
        if (!TextUtils.isEmpty(songInfo)) {
            sp.edit().putString(rpcSong.songId, rpcSong.mapRPCSongToJson().toString()).commit()
        }
    }

    fun getRecentPlayInfos(): List<JSONObject> {
        val list = mutableListOf<JSONObject>()
        try {
            val sp = MMKV.mmkvWithID(RECENT_PLAY)
            // With no stored id list, the result is empty.
            val ids = sp.getString(RECENT_PLAY_IDS, null) ?: return list
            val idList = ids.split(",").toMutableList()
            for (id in idList) {
                val songInfo = sp.getString(id, "")
                try {
                    val jsonInfo = JSONObject(songInfo)
                    // Inserting at index 0 reverses the stored order, so the newest song comes
                    // first.
                    list.add(0, jsonInfo)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }
}
