/*
 * Adapts a remote player controller to IRPCPlayManager: each property read and playback command
 * looks up the current PlayController through PlayHelper and runs through wrapPlayController, and
 * the getters use `?:` to supply a fallback when no result comes back. Commands reach
 * sendMessageToService as a PLAY_COMMAND code, two ints and an optional payload. Registered
 * PlayEventCallbacks live in one list, which is handed to the command dispatcher again whenever it
 * changes. clean() detaches the controller source.
 */
package com.netease.cloudmusic.mini.player.rpc

import android.os.RemoteException
import com.netease.cloudmusic.mini.player.aidl.PlayController
import com.netease.cloudmusic.mini.player.config.PlayerConfig
import com.netease.cloudmusic.mini.player.consts.NeteaseMusicConst.PLAY_COMMAND
import com.netease.cloudmusic.mini.player.playermanager.PlayExtraInfo
import com.netease.cloudmusic.miniplayer.PlayHelper
import com.netease.cloudmusic.minisdkbase.player.common.PlayMode

class RPCPlayManager(playEventCallback: PlayEventCallback?) : IRPCPlayManager {
    /**
     * Given to the dispatcher at construction; addPlayEventCallback never adds null or an entry
     * that is already present.
     */
    var playEventCallbackList: MutableList<PlayEventCallback> = mutableListOf()
    var playController: IPlayController? = null
    var playCommandDispatcher: IPlayCommandDispatcher?

    init {
        // The constructor callback, if any, is added before the dispatcher is built, so the
        // dispatcher starts with it.
        playEventCallback?.let {
            playEventCallbackList.add(it)
        }
        playCommandDispatcher = RpcPlayCommandDispatcher(playEventCallbackList)

        // Each read of controller calls PlayHelper.bindController(null) anew, so the
        // PlayController is looked up on every getter and command and never cached here.
        playController =  object : IPlayController {
            override val controller: PlayController? get() {
                return PlayHelper.bindController(null).playController
            }

        }

    }

    /**
     * Null and already-registered callbacks are ignored. After an add, the list is passed to the
     * dispatcher again, but only when it is an RpcPlayCommandDispatcher.
     */
    fun addPlayEventCallback(callback: PlayEventCallback?) {
        if (callback == null) {
            return
        }
        if (playEventCallbackList.contains(callback)) {
            return
        }
        playEventCallbackList.add(callback)
        (playCommandDispatcher as? RpcPlayCommandDispatcher)?.replaceCallbackList(playEventCallbackList)
    }

    fun clean() {
        // After this, playController?.controller yields null. Every getter then returns its
        // fallback (UNKNOWN, IDLE, 0L, an empty song), and every command does nothing.
        playController = null
    }

    /**
     * Runs task and returns its result when the container is present; otherwise returns null
     * without calling task.
     */
    private fun <T> wrapperContainer(
        playContainer: IPlayController?,
        task: (IPlayController) -> T
    ): T? {
        if (playContainer != null) {
            return task(playContainer)
        }
        return null
    }

    override val currentPlayerType: PlayerType get() {
        return wrapPlayController(playController?.controller, { controller ->
            mapRpcPlayerType(controller.playType)
        }) ?: PlayerType.UNKNOWN
    }



    /**
     * With no controller result, the mode comes from PlayerConfig.playMode, mapped the same way as
     * the remote value.
     */
    override var playerMode: PlayMode get() {
        return wrapPlayController(playController?.controller, { controller ->
            mapRpcPlayMode(controller.playMode)
        }) ?: mapRpcPlayMode(PlayerConfig.playMode)
    }

    set(mode) {
        wrapPlayController(playController?.controller, true, { controller ->
        })
    }

    /**
     * A missing controller and a song that mapSimpleMusic cannot map both yield the same
     * placeholder RpcSong, whose first argument is an empty string.
     */
    override val currentSong: RpcSong get() {
        return wrapPlayController(playController?.controller, { controller ->
            RpcSong.mapSimpleMusic(controller.playingSimpleMusic) ?: RpcSong("", null)
        }) ?: RpcSong("", null)
    }

    override val playerProgress: Long get() {
        return wrapPlayController(playController?.controller, { controller ->
            controller.currentTime.toLong()
        }) ?: 0L
    }

    override var playerRate: Float get() {
        return wrapPlayController(playController?.controller, {
            1.0f
        }) ?: 1.0f
    }


    set(rate) {
        // The rate travels as the payload argument, and both int arguments stay 0.
        wrapPlayController(playController?.controller, true, { controller ->
           sendMessageToService(controller, PLAY_COMMAND.CHANGE_PLAY_SPEED, 0, 0, rate)
        })
    }

    override val playerState: PlayState get() {
        return wrapPlayController(playController?.controller, { controller ->
            mapRpcPlayState(controller.playbackState)
        }) ?: PlayState.IDLE
    }

    override val nextSong: RpcSong get() {
        return RpcSong("", null)
    }

    override val previousSong: RpcSong get() {
        return RpcSong("", null)
    }

    /**
     * Commands pass isOperation = true and use no result. The int arguments are 0 unless the
     * command carries a value, as seek does.
     */
    override fun playerPlay() {
        wrapPlayController(playController?.controller, true, { controller ->
            sendMessageToService(controller, PLAY_COMMAND.PLAY, 0, 0, null)
        })
    }

    override fun playerPause() {
        wrapPlayController(playController?.controller, true, { controller ->
            sendMessageToService(controller, PLAY_COMMAND.PAUSE, 0, 0, null)
        })
    }

    override fun playerStop() {
        wrapPlayController(playController?.controller, true, { controller ->
            sendMessageToService(controller, PLAY_COMMAND.STOP, 0, 0, null)
        })
    }
    /**
     * progress is narrowed with toInt(), so values outside the Int range wrap: 3000000000L becomes
     * -1294967296.
     */
    override fun playerSeek(progress: Long) {
        wrapPlayController(playController?.controller, true, { controller ->
            sendMessageToService(controller, PLAY_COMMAND.SEEK, progress.toInt(), 0, null)
        })
    }

    override fun playerNextSong() {
        wrapPlayController(playController?.controller, true, { controller ->
            sendMessageToService(controller, PLAY_COMMAND.NEXT, 0, 0, null)
        })

    }

    override fun playerPreviousSong() {
        wrapPlayController(playController?.controller, true, { controller ->
            sendMessageToService(controller, PLAY_COMMAND.PREV, 0, 0, null)
        })
    }
    override fun playResources(
        resource: Long,
        resourceType: ResourceType,
        playBaseParams: PlayBaseParams
    ) {
        wrapperContainer(playController) { container ->
            PlayExtraInfo(

            )
            when (resourceType) {
                ResourceType.PLAY_LIST -> {
                }

                else -> {
                }
            }

            Unit
        }
    }

    override fun playSongs(
        songIds: List<Long>,
        songIndex: Int,
        playBaseParams: PlayBaseParams
    ) {
        wrapperContainer(playController) { container ->
            val playExtraInfo = PlayExtraInfo(
            )

        }
    }

    override fun switchPlayerIfNeededAndAddToPlaylist(
        songIds: List<Long>,
        songIndex: Int,
        playBaseParams: PlayBaseParams
    ) {
        wrapperContainer(playController) { container ->
            val playExtraInfo = PlayExtraInfo(
            )

        }
    }

    /**
     * Null is ignored. Removing an unregistered callback leaves the list unchanged, yet the list
     * is still passed to the dispatcher again.
     */
    fun removePlayEventCallback(callback: PlayEventCallback?) {
        if (callback == null) {
            return
        }
        if (playEventCallbackList.contains(callback)) {
            playEventCallbackList.remove(callback)
        }
        (playCommandDispatcher as? RpcPlayCommandDispatcher)?.replaceCallbackList(playEventCallbackList)
    }

    /**
     * Shared entry for the getters and commands above. Its nullable result is what callers replace
     * with their fallbacks.
     */
    fun <T> wrapPlayController(
        playController: PlayController?,
        isOperation: Boolean,
        task: (PlayController) -> T,
        onRemoteException: ((RemoteException) -> Unit)? = null
    ): T? {
        // The full package qualification makes the call reach the package-level wrapPlayController
        // rather than this member.
        return com.netease.cloudmusic.mini.player.rpc.wrapPlayController(playController, task, onRemoteException)
    }
}
