/*
 * Translates numeric player commands into calls on a list of PlayEventCallback listeners.
 * dispatchPlayCommand branches on the command code, reads arg1, arg2 and obj in the shape that
 * command expects, and calls the matching callback method on every listener in order. Error
 * commands are first reduced to an error code and message pair. The listener list is the only
 * state, and replaceCallbackList can swap it between dispatches.
 */
package com.netease.cloudmusic.mini.player.rpc

import android.content.Context
import android.os.Message
import com.netease.cloudmusic.mini.player.config.PlayerConfig
import com.netease.cloudmusic.mini.player.consts.NeteaseMusicConst.PLAY_COMMAND
import com.netease.cloudmusic.mini.player.meta.MusicInfo

/**
 * 播放回调集中分发处理
 *
 * @param playEventCallbackList 输出callback
 */
class RpcPlayCommandDispatcher(private var playEventCallbackList: List<PlayEventCallback>?) :
        IPlayCommandDispatcher {

    /**
     * A null or empty listener list produces no callbacks, but casts done outside the forEach
     * still run. Command codes not listed below produce no callback.
     */
    override fun dispatchPlayCommand(
        context: Context?,
        what: Int,
        arg1: Int,
        arg2: Int,
        obj: Any?
    ) {
        when (what) {
            // Each of the four state commands passes a fixed raw number through mapRpcPlayState
            // before notifying listeners.
            PLAY_COMMAND.STOP -> {
                playEventCallbackList?.forEach { callback ->
                    callback?.onPlayStateChange(mapRpcPlayState(1))
                }
            }
            PLAY_COMMAND.PAUSE -> {
                playEventCallbackList?.forEach { callback ->
                    callback?.onPlayStateChange(mapRpcPlayState(2))
                }
            }
            PLAY_COMMAND.CACHING -> {
                playEventCallbackList?.forEach { callback ->
                    callback?.onPlayStateChange(mapRpcPlayState(6))
                }
            }
            PLAY_COMMAND.RESUME -> {
                playEventCallbackList?.forEach { callback ->
                    callback?.onPlayStateChange(mapRpcPlayState(3))
                }
            }
            // All five queue and mode commands give the same argument-free onPlayListChanged, so
            // listeners must re-read the list themselves.
            PLAY_COMMAND.PLAYMODE_CHANGE, PLAY_COMMAND.ADD_NEXT_PLAY, PLAY_COMMAND.ADD_LIST_NEXT_PLAY, PLAY_COMMAND.ADD_NEXT_PLAY_NOW, PLAY_COMMAND.REMOVE_INDEX -> {
                playEventCallbackList?.forEach { callback ->
                    callback?.onPlayListChanged()
                }
            }
            PLAY_COMMAND.CHANGE_PLAY_SPEED -> {
                // The hard cast sits inside the loop, so it fails only when at least one listener
                // exists and obj is not a Float.
                playEventCallbackList?.forEach { callback ->
                    callback?.onRateChanged(obj as Float)
                }
            }
            PLAY_COMMAND.MUSIC_DOWNLOAD_PROGRESS -> {
                // obj must be an array of at least three elements, holding current length, total
                // length and song id. A non-array obj or a shorter array throws here.
                val args = obj as Array<*>
                val currentBufferLength = args[0] as? Long ?: 0L
                // A missing or non-Long total becomes 1, so the reported ratio is then the raw
                // current length. A present total of 0 yields Infinity or NaN under float
                // division. Example: 512000 of 1024000 gives 0.5.
                val totalBufferLength = args[1] as? Long ?: 1L
                val id = args[2] as? String
                playEventCallbackList?.forEach { callback ->
                    callback?.onBufferChange(id ?: "", currentBufferLength.toFloat() / totalBufferLength)
                }
            }
            PLAY_COMMAND.PLAY_POSITION_CHANGED -> {
                // arg1 carries the position and is widened to Long.
                playEventCallbackList?.forEach { callback ->
                    callback?.onProgressChange(arg1.toLong())
                }
            }
            // let is not safe-called, so the block also runs when obj is not a MusicInfo and
            // passes null to mapSimpleMusic. Any null result becomes RpcSong("", null), so
            // listeners never receive a null song.
            PLAY_COMMAND.PREPARED_PLAY -> {
                (obj as? MusicInfo)?.toSimpleMusicInfo().let { music ->
                    playEventCallbackList?.forEach { callback ->
                        callback?.onPrepared(RpcSong.mapSimpleMusic(music) ?: RpcSong("", null))
                    }
                }
            }
            PLAY_COMMAND.SWITCH_SONG_FINISH -> {
                (obj as? MusicInfo)?.toSimpleMusicInfo().let { music ->
                    playEventCallbackList?.forEach { callback ->
                        callback?.onSongChange(RpcSong.mapSimpleMusic(music) ?: RpcSong("", null))
                    }
                }
            }
            // Same fallback as PREPARED_PLAY, but the song is taken from the array slot given by
            // PlayerConfig.MUSIC_INFO_INDEX_CONTENT.
            PLAY_COMMAND.MUSIC_INFO -> {
                // 参数为数组，歌曲信息位于 MUSIC_INFO_INDEX_CONTENT 处
                val args = obj as Array<*>
                (args[PlayerConfig.MUSIC_INFO_INDEX_CONTENT] as? MusicInfo)?.toSimpleMusicInfo().let { music ->
                    playEventCallbackList?.forEach { callback ->
                        callback?.onSongChange(RpcSong.mapSimpleMusic(music) ?: RpcSong("", null))
                    }
                }
            }
            PLAY_COMMAND.SEEK_COMPLETE -> {
                (obj as? MusicInfo)?.toSimpleMusicInfo().let { music ->
                    playEventCallbackList?.forEach { callback ->

                        val musicId = music?.id ?: ""
                        // The position is always reported as 0, and the id falls back to "" when
                        // no MusicInfo is given.
                        callback?.onSeekComplete(0, musicId)
                    }
                }
            }
            PLAY_COMMAND.ERROR_CODE_PLAY -> {
                val args = obj as Array<*>
                val eid = args[0] as? String ?: ""
                // The flag is true only when args[1] is the Int 1. Any other value or type counts
                // as false.
                val hasFixedListenSong = (args[1] as? Int ?: 0) == 1

                val errorMsg: String
                // -30000 is kept only for raw codes 30 and 40. Every other branch overwrites it.
                var errorCode = -30000
                // arg1 is the raw player error. Example: 60 maps to -20001 with
                // "ERROR_SONG_URL_WIFI_ONLY", while 30 keeps -30000 with "ERROR_CANTFOUND".
                when (arg1) {
                    -1004 -> {
                        // Only -1004 uses arg2, forwarding it when it is non-zero. Example: arg2 =
                        // -7 reports -7, and arg2 = 0 reports -10000.
                        errorCode = if (arg2 != 0) arg2 else -10000
                        errorMsg = "ERROR_PLAY_FAIL"
                    }
                    0, 1040, 1060 -> {
                        errorCode = -10000
                        errorMsg = "unknown error"
                    }
                    10 -> {
                        errorCode = -10000
                        errorMsg = "ERROR_NEEDBUY"
                    }
                    20 -> {
                        errorCode = -10000
                        errorMsg = "ERROR_CAN_NOT_PLAY_CAN_DOWNLOAD"
                    }
                    30 -> {
                        errorMsg = "ERROR_CANTFOUND"
                    }
                    40 -> {
                        errorMsg = "ERROR_RESOURCENOTFOUND"
                    }
                    45 -> {
                        errorCode = -10000
                        errorMsg = "ERROR_BLACKLIST_SKIPMUSIC_ALL_OVER"
                    }
                    46 -> {
                        errorCode = -10000
                        errorMsg = "ERROR_BLACKLIST_SKIPMUSIC_GOTO"
                    }
                    50 -> {
                        errorCode = -10000
                        errorMsg = "ERROR_SKIPMUSIC_ALL_OVER"
                    }
                    51 -> {
                        errorCode = -10000
                        errorMsg = "ERROR_GOTO_MUSIC_ERROR"
                    }
                    60 -> {
                        errorCode = -20001
                        errorMsg = "ERROR_SONG_URL_WIFI_ONLY"
                    }
                    61 -> {
                        errorCode = -20002
                        errorMsg = "ERROR_SONG_TRAFFIC_OVER"
                    }
                    70 -> {
                        errorCode = -10000
                        errorMsg = "ERROR_SONG_URL_IO_EXCEPTION"
                    }
                    80 -> {
                        errorCode = -10000
                        errorMsg = "ERROR_SONG_URL_EXCEPTION"
                    }
                    1000 -> {
                        errorCode = -10000
                        errorMsg = "ERROR_AUDIO_IO_FILE"
                    }
                    1010 -> {
                        errorCode = -20000
                        errorMsg = "ERROR_AUDIO_IO_HTTP"
                    }
                    1020 -> {
                        errorCode = -10000
                        errorMsg = "ERROR_AUDIO_FORMAT_NOTSUPPORT"
                    }
                    1030 -> {
                        errorCode = -10000
                        errorMsg = "ERROR_AUDIO_HARDWARE"
                    }
                    1050 -> {
                        errorCode = -10000
                        errorMsg = "ERROR_AUDIOFOCUS_FAIL"
                    }
                    else -> {
                        errorCode = -10000
                        errorMsg = "ERROR_CODE_PLAY"
                    }
                }

                // Each listener gets onPlayError before the ERROR state change, so error details
                // are already delivered when the state switches.
                playEventCallbackList?.forEach { callback ->
                    callback?.onPlayError(errorCode, errorMsg, eid, hasFixedListenSong)

                    callback?.onPlayStateChange(PlayState.ERROR)
                }
            }
        }

        // The Message comes from the platform's shared pool, and its four fields mirror the
        // dispatch arguments one for one.
        val message = Message.obtain()
        message.what = what
        message.arg1 = arg1
        message.arg2 = arg2
        message.obj = obj
    }

    private fun showToast(msg: () -> Int) {
    }

    /**
     * 替换回调列表，传入null时保持原列表不变
     */
    fun replaceCallbackList(_playEventCallbackList: List<PlayEventCallback>?) {
        _playEventCallbackList ?: return
        // Later dispatches iterate the new list. Because null is ignored, this method cannot set
        // the list back to null.
        playEventCallbackList = _playEventCallbackList
    }

    companion object {
        private const val TAG = "RpcPlayCommandDispatcher"
    }
}
