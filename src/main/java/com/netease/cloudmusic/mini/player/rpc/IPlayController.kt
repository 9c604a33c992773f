/*
 * Exposes a PlayController from the aidl package, which may be null.
 */
package com.netease.cloudmusic.mini.player.rpc

import com.netease.cloudmusic.mini.player.aidl.PlayController

interface IPlayController {
    val controller: PlayController?
}
