/*
 * Connects a web page's audio calls to a native mini player and sends player events back to the
 * page. In initHandler, AudioPlayerHandler fills a map from method names to inner handler classes.
 * Each handler reads its params from a NativeRpcMessage, calls MiniPlayerManager or reads
 * rpcPlayManager, and usually answers through the dispatcher with a success result or an error
 * code such as 400 or 500. In the other direction, playEventCallback is given to
 * RPCPlayManagerFactory.init when an instance is built, and it turns player callbacks into JSON
 * events sent through dispatchEvent. release detaches that callback, so after it the page gets no
 * more events from this instance.
 */
package com.netease.cloudmusic.miniui.webview.rpc

import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcResult
import com.netease.cloudmusic.core.jsbridge.rpc.handler.base.RpcInnerHandler
import com.netease.cloudmusic.core.jsbridge.rpc.handler.base.RpcModuleHandler
import com.netease.cloudmusic.core.rpc.webcontainer.base.WebType
import com.netease.cloudmusic.mini.player.config.PlayerConfig
import com.netease.cloudmusic.mini.player.manager.MiniPlayerManager
import com.netease.cloudmusic.mini.player.rpc.PlayEventCallback
import com.netease.cloudmusic.mini.player.rpc.PlayState
import com.netease.cloudmusic.mini.player.rpc.RPCPlayManager
import com.netease.cloudmusic.mini.player.rpc.RPCPlayManagerFactory
import com.netease.cloudmusic.mini.player.rpc.RpcSong
import com.netease.cloudmusic.mini.player.rpc.mapRPCSongToJson
import com.netease.cloudmusic.mini.player.rpc.mapRpcPlayType
import com.netease.cloudmusic.mini.player.rpc.mapToPlayMode
import com.netease.cloudmusic.minisdkbase.player.common.PlayMode
import com.netease.cloudmusic.minisdkbase.user.Session
import java.util.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AudioPlayerHandler(dispatcher: JSBridgeDispatcher) : RpcModuleHandler(dispatcher) {
    /**
     * Only song change, prepared, seek, play state, progress, buffer and error callbacks reach the
     * page; the rest are only logged. A null song or state drops the event, while a null id is
     * sent as an empty string.
     */
    private val playEventCallback = object : PlayEventCallback {
        override fun onSongChange(rpcSong: RpcSong?) {
            // The elvis return leaves onSongChange early, so a null song produces no onSongChanged
            // event at all.
            callbackSong(rpcSong ?: return)
        }

        override fun onNextSongChange(rpcSong: RpcSong?) {
            Log.i(TAG, "onNextSongChange")
        }

        override fun onSongSwitch(rpcSong: RpcSong?) {
            Log.i(TAG, "onSongSwitch")
        }

        override fun onPrepared(song: RpcSong?) {
            val rpcSong = song ?: return
            // The page gets onCanPlay first, and only then is the song recorded as a recent play.
            callbackCanPlay(rpcSong)
            MiniPlayerManager.addRecentPlayInfo(rpcSong)
        }

        override fun onSeekComplete(pos: Int, songId: String?) {
            callbackSeekComplete(songId.orEmpty())
        }

        override fun onModeChange(playMode: PlayMode?) {
            Log.i(TAG, "onModeChange")
        }

        override fun onPlayStateChange(playState: PlayState?) {
            // The event is skipped when either the state or its value is null; otherwise the page
            // receives the value string under "state".
            callbackPlayState(playState?.value ?: return)
        }

        override fun onProgressChange(progress: Long) {
            callbackPosition(progress)
        }

        override fun onBufferChange(songId: String?, progress: Float) {
            callbackBuffer(songId.orEmpty(), progress)
        }

        override fun onPlayError(errorCode: Int, errorMessage: String?, musicId: String?, byUser: Boolean) {
            callbackError(errorCode, errorMessage.orEmpty(), musicId.orEmpty(), byUser)
        }

        override fun onPlayListChanged() {
            Log.i(TAG, "onPlayListChanged")
        }

        override fun onRateChanged(rate: Float) {
            Log.i(TAG, "onRateChanged")
        }
    }

    private fun generateSongRPCMsg(rpcSong: RpcSong): JSONObject {
        return rpcSong.mapRPCSongToJson()
    }

    /**
     * Kotlin initializes properties in declaration order, so playEventCallback above is already
     * set when init runs. Moving this line above it would hand init a null callback.
     */
    val rpcPlayManager: RPCPlayManager = RPCPlayManagerFactory.init(playEventCallback)

    companion object {
        // Module name put on every outgoing event in dispatchEvent; the event names below are the
        // ones the page listens for.
        const val PLAY_MODULE = "nm.audio"

        const val ON_BUFFER_UPDATE = "onBufferUpdate"
        const val ON_CAN_PLAY = "onCanPlay"
        const val ON_ERROR = "onError"
        const val ON_PLAY_STATE_CHANGED = "onPlayStateChanged"
        const val ON_SEEKED = "onSeeked"
        const val ON_SONG_CHANGED = "onSongChanged"
        const val ON_TIME_UPDATE = "onTimeUpdate"

        /**
         * 二级方法
         */
        const val GET_PLAY_SCENE = "playScene" // 获取场景
        const val GET_PLAYER_MODE = "playMode" // 获取播放模式
        const val ADD_SONGS_TO_PLAYLIST = "addSongsToPlayList"
        const val GET_PLAY_STATE = "playState"
        const val SET_LIKED = "setLiked"
        const val FREE_TRAIL = "freeTrial"
        const val RESET_PLAYER = "resetPlayer"
        const val SET_PLAYER_MODE = "setPlayMode"
        const val SET_PLAY_SCENE = "setPlayScene"

        // simpleName can be null in Kotlin, which is why getTag returns String?.
        private val TAG = AudioPlayerHandler::class.simpleName

        fun getTag() : String? = TAG
    }

    /**
     * The module and each inner handler accept only the H5 web type.
     */
    override fun supportWebType(webType: WebType): Boolean {
        return webType == WebType.H5
    }

    inner class InfoHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            val rpcSong = rpcPlayManager.currentSong
            val progress: Long = rpcPlayManager.playerProgress
            // The song JSON gets an extra "progress" key, read just before from playerProgress, so
            // one reply holds both the song and the position.
            val rpcResult = NativeRpcResult.configSuccess(rpcMessage, rpcSong.mapRPCSongToJson().apply {
                put("progress", progress)
            })
            mDispatcher.callbackResult(rpcResult)
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

    }

    inner class PlayHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Play, pause, stop, next and previous send no callbackResult; any outcome reaches the
            // page only through later events such as onPlayStateChanged.
            MiniPlayerManager.play()
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

    }

    inner class PauseHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            MiniPlayerManager.pause()
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

    }

    inner class StopHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            MiniPlayerManager.stop()
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

    }

    inner class NextTrackHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            MiniPlayerManager.playNext()
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

    }

    inner class PrevTrackHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            MiniPlayerManager.playPrev()
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

    }

    /**
     * Keys are the method names the page calls under this module. The map stores handler classes,
     * not instances, so adding a method means adding an inner class and one entry here.
     */
    override fun initHandler() {
        mHandlerClassMap["setupIds"] = SetUpIdsHandler::class.java
        mHandlerClassMap["info"] = InfoHandler::class.java
        mHandlerClassMap["play"] = PlayHandler::class.java
        mHandlerClassMap["pause"] = PauseHandler::class.java
        mHandlerClassMap["stop"] = StopHandler::class.java
        mHandlerClassMap["seek"] = SeekHandler::class.java
        mHandlerClassMap["nextTrack"] = NextTrackHandler::class.java
        mHandlerClassMap["previousTrack"] = PrevTrackHandler::class.java
        // 播放模式
        mHandlerClassMap[SET_PLAYER_MODE] = SetPlayerModeHandler::class.java
        mHandlerClassMap[GET_PLAYER_MODE] = GetPlayerModeHandler::class.java
        // 播放场景
        mHandlerClassMap[SET_PLAY_SCENE] = SetPlaySceneHandler::class.java
        mHandlerClassMap[GET_PLAY_SCENE] = GetPlaySceneHandler::class.java

        mHandlerClassMap[ADD_SONGS_TO_PLAYLIST] = AddSongsToPlayListHandler::class.java
        mHandlerClassMap[GET_PLAY_STATE] = GetPlayStateHandler::class.java
        mHandlerClassMap[SET_LIKED] = SetLikedHandler::class.java
        mHandlerClassMap["getRecentPlay"] = GetRecentPlayInnerHandler::class.java
        mHandlerClassMap[FREE_TRAIL] = GetFreeTrailHandler::class.java
        mHandlerClassMap[RESET_PLAYER] = ResetPlayerHandler::class.java
    }

    /**
     * After the callback is removed, player events no longer reach dispatchEvent on this instance.
     */
    override fun release() {
        super.release()
        rpcPlayManager.removePlayEventCallback(playEventCallback)
    }

    /**
     * Only this callback catches exceptions. JSONObject.put with a double throws for NaN or
     * infinity, so a NaN percent is logged here and no onBufferUpdate is sent.
     */
    fun callbackBuffer(songId: String, bufferPercent: Float) {
        try {
            val rpcResult = JSONObject().apply {
                put("songId", songId)
                put("bufferPercent", bufferPercent)
            }

            dispatchEvent(ON_BUFFER_UPDATE, rpcResult)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun callbackCanPlay(rpcSong: RpcSong) {
        dispatchEvent(ON_CAN_PLAY, generateSongRPCMsg(rpcSong))
    }

    /**
     * byUser defaults to false; the musicId argument goes out under the "songId" key.
     */
    fun callbackError(errorCode: Int, errorMessage: String, musicId: String, byUser: Boolean = false) {
        val rpcResult = JSONObject().apply {
            put("code", errorCode)
            put("message", errorMessage)
            put("byUser", byUser)
            put("songId", musicId)
        }

        dispatchEvent(ON_ERROR, rpcResult)
    }

    fun callbackPlayState(state: String) {
        val rpcResult = JSONObject().apply {
            put("state", state)
        }

        dispatchEvent(ON_PLAY_STATE_CHANGED, rpcResult)
    }

    fun callbackPosition(position: Long) {
        val rpcResult = JSONObject().apply {
            put("progress", position)
        }

        dispatchEvent(ON_TIME_UPDATE, rpcResult)
    }

    /**
     * The seek event names the song "id", unlike the "songId" key used by the buffer and error
     * events.
     */
    fun callbackSeekComplete(songId: String) {
        val rpcResult = JSONObject().apply {
            put("id", songId)
        }

        dispatchEvent(ON_SEEKED, rpcResult)
    }

    fun callbackSong(rpcSong: RpcSong) {
        dispatchEvent(ON_SONG_CHANGED, generateSongRPCMsg(rpcSong))
    }

    /**
     * Every outgoing event passes through here, tagged with PLAY_MODULE and the given event name,
     * with the JSON object as its params.
     */
    fun dispatchEvent(event: String, param: JSONObject) {
        val rpcMessage = NativeRpcMessage.configEvent(PLAY_MODULE, event, "")
        rpcMessage.params = param

        mDispatcher.dispatchEvent(rpcMessage)
    }

    /**
     * Only JSONException is caught; it is logged, the error lambda runs with its return value
     * discarded, and null is returned. Any other exception passes on to the caller. Inside a task,
     * return@catchJson ends only the lambda, after that branch has already sent its own result.
     */
    fun <T> catchJson(task: () -> T, error: () -> Any?): T? {
        return try {
            task()
        } catch (e: JSONException) {
            e.printStackTrace()
            Log.e("catchJson", "JSONException e: $e")
            error()
            null
        }
    }

    inner class SetUpIdsHandler(val dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        /**
         * Created on first use and seeded with the current time; each handler instance keeps its
         * own generator.
         */
        private val random: Random by lazy { Random(System.currentTimeMillis()) }
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            catchJson({
                val nParams = rpcMessage.params
                // isNull is true both for a missing key and for a JSON null, and either one gets a
                // 400 reply.
                if (nParams.isNull("ids")) {
                    dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 400))
                    return@catchJson
                }
                val ids = nParams.optString("ids")
                // optString turns a JSON array into its text, and JSONArray re-parses it; for
                // example ["11","22"] becomes the list 11, 22. Text that is not an array throws
                // JSONException, which catchJson turns into a 500 reply.
                val idsList = convertJsonArrayToList(JSONArray(ids))
                if (idsList.isEmpty()) {
                    dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 400))
                    return@catchJson
                }
                val songRefer = nParams.optString("refer", "")
                val songExtraInfo = nParams.optString("extraInfo", "")
                var playSongId = nParams.optString("playSongId", "")
                val needPlay = nParams.optBoolean("needPlay", true)
                var startIndex = 0
                // A random start applies only when no playSongId is given and the player is in
                // RANDOM mode. With 5 ids, nextInt(5) returns 0 to 4; if it returns 3, position is
                // 3 and playSongId becomes the fourth id. In every other case position stays 0,
                // even when playSongId is given.
                if (TextUtils.isEmpty(playSongId) && rpcPlayManager.playerMode == PlayMode.RANDOM) {
                    startIndex = random.nextInt(idsList.size)
                    playSongId = idsList[startIndex]
                }
                // The Intent only carries extras for setPlayList. playType, fromAll and
                // targetToSeek are fixed here; only the ids, refer, extra info, song id and
                // needPlay come from the page.
                val intent = Intent().apply {
                    putExtra("position", startIndex)
                    putExtra("playType", 2)
                    putExtra("fromAll", true)
                    putExtra("targetToSeek", 0)
                    putExtra("music_ids", idsList)
                    putExtra("song_refer", songRefer)
                    putExtra("song_extra_info", songExtraInfo)
                    putExtra("play_song_id", playSongId)
                    putExtra("need_play", needPlay)
                }
                MiniPlayerManager.setPlayList(intent)
                dispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
            }) {
                dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
            }
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class SeekHandler(val dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            catchJson({
                val nParams = rpcMessage.params
                // A missing progress gets 500, while a negative or non-numeric value gets 400,
                // because optDouble then returns the -1.0 default.
                if (nParams.isNull("progress")) {
                    dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
                    return@catchJson
                }
                val seekToProgress = nParams.optDouble("progress", -1.0)
                if (seekToProgress >= 0) {
                    // toInt truncates, so a progress of 12.9 seeks to 12.
                    MiniPlayerManager.seek(seekToProgress.toInt())
                    dispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
                    return@catchJson
                } else {
                    dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 400))
                    return@catchJson
                }
            }) {
                dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
            }
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

    }

    inner class SetPlayerModeHandler(val dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            catchJson({
                val nParams = rpcMessage.params
                // A missing mode gets 500 and an empty mode gets 400; any other string goes to
                // mapToPlayMode unchecked.
                if (nParams.isNull("mode")) {
                    dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
                    return@catchJson
                }
                val playerMode = nParams.optString("mode", "")
                if (TextUtils.isEmpty(playerMode)) {
                    dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 400))
                    return@catchJson
                }
                MiniPlayerManager.setPlayMode(playerMode.mapToPlayMode())
                dispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
            }) {
                dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
            }
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class GetPlayerModeHandler(val dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // ORDER is reported as LOOP. A player in ORDER mode therefore answers with LOOP's
            // value, and setPlayMode followed by playMode may not return the same string.
            var playerMode = rpcPlayManager.playerMode
            if (playerMode == PlayMode.ORDER) {
                playerMode = PlayMode.LOOP
            }
            val rpcResult = NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                put("mode", playerMode.value)
            })
            mDispatcher.callbackResult(rpcResult)
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class SetPlaySceneHandler(val dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            catchJson({
                val nParams = rpcMessage.params
                // Only a missing scene is rejected; any string, including an empty one, is passed
                // to mapRpcPlayType.
                if (nParams.isNull("scene")) {
                    dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
                    return@catchJson
                }
                val scene = nParams.optString("scene", "")
                val rpcPlayType = scene.mapRpcPlayType()
                val intent = Intent().apply {
                    putExtra("position", 0)
                    putExtra("playType", rpcPlayType)
                    putExtra("fromAll", true)
                    putExtra("targetToSeek", 0)
                    // The playMode extra is 1 when the mapped play type equals 6; otherwise the
                    // stored PlayerConfig.playMode is used.
                    putExtra("playMode", if (rpcPlayType == 6) 1 else PlayerConfig.playMode)
                }
                MiniPlayerManager.setPlayList(intent)
                // The reply echoes the scene string as the page sent it, not the mapped play type.
                val rpcResult = NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                    put("scene", scene)
                })
                mDispatcher.callbackResult(rpcResult)
            }) {
                dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
            }

        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

    }

    inner class GetPlaySceneHandler(val dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Reads the player's current type, so the answer can differ from the string last sent
            // to setPlayScene.
            val playerType = rpcPlayManager.currentPlayerType
            val rpcResult = NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                put("scene", playerType.value)
            })
            mDispatcher.callbackResult(rpcResult)
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

    }

    /**
     * Keeps the array order, and an empty array gives an empty list. Each element is read with
     * getString, which throws JSONException when no value exists at that index. The ArrayList type
     * lets putExtra take the list as a Serializable extra.
     */
    fun convertJsonArrayToList(jsonArray: JSONArray): ArrayList<String> {
        val list = ArrayList<String>()
        for (index in 0 until jsonArray.length()) {
            list.add(jsonArray.getString(index))
        }
        return list
    }

    inner class AddSongsToPlayListHandler(val dispatcher: JSBridgeDispatcher) :
        RpcInnerHandler(dispatcher) {

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            catchJson({
                val nParams = rpcMessage.params
                if (nParams.isNull("ids")) {
                    dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 400))
                    return@catchJson
                }
                val ids = nParams.optString("ids")
                val idsList = convertJsonArrayToList(JSONArray(ids))
                if (idsList.isEmpty()) {
                    dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 400))
                    return@catchJson
                }
                // Checks ids in the same way as setupIds, but sends no position or start song;
                // needPlay defaults to true when absent.
                val needPlay = nParams.optBoolean("needPlay", true)
                val songRefer = nParams.optString("refer", "")
                val songExtraInfo = nParams.optString("extraInfo", "")
                val intent = Intent().apply {
                    putExtra("music_ids", idsList)
                    putExtra("need_play", needPlay)
                    putExtra("song_refer", songRefer)
                    putExtra("song_extra_info", songExtraInfo)
                }
                MiniPlayerManager.addSongsToPlaylist(intent)
                dispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
            }) {
                dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
            }
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class GetPlayStateHandler(val dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            val playerState = rpcPlayManager.playerState
            val rpcResult = NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                put("state", playerState.value)
            })
            mDispatcher.callbackResult(rpcResult)
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

    }

    inner class SetLikedHandler(val dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            catchJson({
                val nParams = rpcMessage.params
                // Either key missing gets 500. optBoolean reads the boolean true or false or the
                // matching strings, and any other value counts as false.
                if (nParams.isNull("id") || nParams.isNull("liked")) {
                    dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
                    return@catchJson
                }
                val songId = nParams.optString("id")
                val liked = nParams.optBoolean("liked")
                MiniPlayerManager.musicLiked(songId, liked)
                // The success reply goes out before the record update. The update uses the
                // player's current song, which need not be the songId that was just liked.
                dispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
                val rpcSong = rpcPlayManager.currentSong
                MiniPlayerManager.updateRecordPlayInfo(rpcSong)
            }) {
                dispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, 500))
            }
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class GetRecentPlayInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        private fun transformToJsonArray(rpcSongs: List<JSONObject>): JSONArray {
            // The list of song JSON objects is wrapped as-is in a JSONArray for the "recentPlays"
            // key.
            return JSONArray(rpcSongs)
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            val rpcResult = NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                put("recentPlays", transformToJsonArray(MiniPlayerManager.getRecentPlayInfos()))
            })
            mDispatcher.callbackResult(rpcResult)
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class GetFreeTrailHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // The error lambda is empty, so if a JSONException occurs while building the reply, no
            // result is sent to the page.
            catchJson({
                val rpcResult = NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                    // getAuditionLimit() is destructured into whether the song limit is reached and the
                    // id of the limited song.
                    val (isReachedSongLimit, songLimitId) = MiniPlayerManager.getAuditionLimit()
                    put("reachedSongLimit", isReachedSongLimit)
                    put("oneSongLimitId", songLimitId)
                    val nJsonObject = JSONObject()
                    // When getUserId returns null, uid is sent as an empty string.
                    nJsonObject.put("uid", Session.getUserId() ?: "")
                    nJsonObject.put("hasListenVIPSong", MiniPlayerManager.hasListenVIPSong)
                    put("auditionSong", nJsonObject)
                })
                mDispatcher.callbackResult(rpcResult)
            }) {

            }
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

    }

    inner class ResetPlayerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Like the playback handlers, reset sends no result back to the page.
            MiniPlayerManager.resetPlayer()
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }
}
