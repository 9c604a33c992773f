/*
 * Converts between the numeric and string codes used with the remote player and the local
 * PlayerType, PlayMode and PlayState enums, and turns an RpcSong into a JSONObject. It also runs
 * calls on a nullable PlayController. sendMessageToService and both wrapPlayController overloads
 * pass their work to catchRemote, where a RemoteException becomes a null result. The mappers keep
 * no state and can be called in any order.
 */
package com.netease.cloudmusic.mini.player.rpc

import android.os.RemoteException

import com.netease.cloudmusic.mini.net.retrofit2.toJson
import com.netease.cloudmusic.mini.player.aidl.PlayControllCallbackObject
import com.netease.cloudmusic.mini.player.aidl.PlayController
import com.netease.cloudmusic.minisdkbase.player.common.PlayMode

import java.io.Serializable

import org.json.JSONArray
import org.json.JSONObject

/**
 * @Description: 在这个方法里处理 try catch
 */
inline fun <T> catchRemote(task: () -> T, noinline onRemoteException: ((r: RemoteException) -> Unit)? = null): T? {
    // The task runs inline. Only RemoteException is caught, so other exceptions still reach the
    // caller. A task that returns null on its own looks the same as a failed call.
    try {
        return task()
    } catch (e: RemoteException) {
        e.printStackTrace()
        onRemoteException?.invoke(e)
        return null
    }
}

/**
 * This goes through the generic toJson string and then parses it again, so its keys follow that
 * serializer rather than the hand-built mapping below.
 */
fun getJSONWithRpcSong(rpcSong: RpcSong): JSONObject {
    return JSONObject(rpcSong.toJson())
}

fun RpcSong.mapRPCSongToJson(): JSONObject {
    val rpcSong = this
    // Any exception while building gives an empty object instead of a partly filled one.
    try {
        val json = JSONObject()
        // In org.json, putting a null value removes the key, so null scalar fields are simply
        // absent from the output.
        json.put("songId", rpcSong.songId)
        json.put("songName", rpcSong.songName)
        json.put("coverImgUrl", rpcSong.coverImgUrl)
        // The duration field is published under the key playbackDuration.
        json.put("playbackDuration", rpcSong.duration)
        json.put("vipPlayFlag", rpcSong.vipPlayFlag)
        json.put("liked", rpcSong.liked)
        rpcSong.album?.let { album ->
            json.put("album", JSONObject().put("id", album.id).put("name", album.name))
        }
        rpcSong.artists?.let { artists ->
            val jsonArray = JSONArray()
            artists.forEach { artist ->
                val artistJsonObject = JSONObject()
                artistJsonObject.put("id", artist.id)
                artistJsonObject.put("name", artist.name)
                jsonArray.put(artistJsonObject)
            }
            json.put("artists", jsonArray)
        }
        json.put("playMaxBr", rpcSong.playMaxBr)
        json.put("playFlag", rpcSong.playFlag)
        json.put("extraInfo", rpcSong.extraInfo)
        rpcSong.freeTrailPrivilegeVO?.let { freeTrialPrivilege ->
            val trialJson = JSONObject()
            trialJson.put("cannotListenReason", freeTrialPrivilege.cannotListenReason)
            trialJson.put("resConsumable", freeTrialPrivilege.resConsumable)
            trialJson.put("userConsumable", freeTrialPrivilege.userConsumable)
            json.put("freeTrialPrivilege", trialJson)
        }
        // A null songFee is written as 0. put returns the same object, so this returns json.
        return json.put("songFee", rpcSong.songFee?.toInt() ?: 0)
    } catch (e: Exception) {
        return JSONObject()
    }
}

// rpc player type codes: 2 = music, 6 = preset radio
fun String.mapRpcPlayType(): Int {
    return when (this) {
        // Any other string, including the unknown value, also maps to 6.
        PlayerType.MUSIC.value -> 2
        PlayerType.PR_RADIO.value -> 6
        else -> 6
    }
}

/**
 * Codes outside 2 and 6 give UNKNOWN, for example 3 gives UNKNOWN.
 */
fun mapRpcPlayerType(type: Int): PlayerType {
    return when (type) {
        2 -> PlayerType.MUSIC
        6 -> PlayerType.PR_RADIO
        else -> PlayerType.UNKNOWN
    }
}

fun mapRpcPlayerType(type: String): PlayerType {
    return when (type) {
        PlayerType.MUSIC.value -> PlayerType.MUSIC
        PlayerType.PR_RADIO.value -> PlayerType.PR_RADIO
        else -> PlayerType.UNKNOWN
    }
}

// rpc play mode codes: 1 = order, 2 = random, 3 = single loop, 6 = list loop
fun mapRpcPlayMode(mode: Int): PlayMode {
    // Unrecognized codes fall back to LOOP, the same as code 6. For example, 5 gives LOOP.
    return when (mode) {
        1 -> PlayMode.ORDER
        2 -> PlayMode.RANDOM
        3 -> PlayMode.ONE_LOOP
        6 -> PlayMode.LOOP
        else -> PlayMode.LOOP
    }
}

/**
 * There is no else branch, so a new PlayMode entry breaks compilation until it is mapped here.
 * RANDOM gives 2, and mapRpcPlayMode(2) gives RANDOM back.
 */
fun PlayMode.mapToInt(): Int {
    return when (this) {
        PlayMode.LOOP -> 6
        PlayMode.RANDOM -> 2
        PlayMode.ORDER -> 1
        PlayMode.ONE_LOOP -> 3
    }
}

/**
 * Compares the string with each mode's value string. Unmatched strings give LOOP.
 */
fun String.mapToPlayMode(): PlayMode {
    return when (this) {
        PlayMode.LOOP.value -> PlayMode.LOOP
        PlayMode.ORDER.value -> PlayMode.ORDER
        PlayMode.ONE_LOOP.value -> PlayMode.ONE_LOOP
        PlayMode.RANDOM.value -> PlayMode.RANDOM
        else -> PlayMode.LOOP
    }
}

// rpc play state codes: 0 = idle, 1 = stopped, 2 = paused, 3 = playing, 6/7/8 = buffering
fun mapRpcPlayState(type: Int): PlayState = when (type) {
    // No code maps to ERROR. Codes 4, 5 and any other unlisted code fall to IDLE.
    0 -> PlayState.IDLE
    1 -> PlayState.STOPPED
    2 -> PlayState.PAUSED
    3 -> PlayState.PLAYING
    6,
    7,
    8 -> PlayState.BUFFERING
    else -> PlayState.IDLE
}

fun sendMessageToService(
    playController: PlayController?, what: Int, arg1: Int, arg2: Int,
    obj: Serializable?
) {
    // A null controller makes this a silent no-op. No handler is passed, so a RemoteException is
    // only printed.
    playController?.let { controller ->
        catchRemote({
            controller.call(what, arg1, arg2, PlayControllCallbackObject(obj))
        })
    }
}

/**
 * 用安全的方式运行函数，只有远程playController不为null的时候，执行task，否则什么都不干
 */
inline fun <T> wrapPlayController(
    playController: PlayController?,
    isOperation: Boolean, // 自己加上个标记，为了方便看
    task: (PlayController) -> T,
    noinline onRemoteException: ((r: RemoteException) -> Unit)? = null
): T? {
    // isOperation is not used. The call goes straight to the overload without it.
    return wrapPlayController(playController, task, onRemoteException)
}

inline fun <T> wrapPlayController(
    playController: PlayController?,
    task: (PlayController) -> T,
    noinline onRemoteException: ((r: RemoteException) -> Unit)? = null
): T? {
    // A null controller returns null without running task or onRemoteException.
    if (playController == null) {
        return null
    } else {
        return catchRemote({ task(playController) }, onRemoteException)
    }
}
