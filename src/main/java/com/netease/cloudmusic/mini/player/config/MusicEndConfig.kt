/*
 * Serializable settings object holding a single flag, byUserSelf, that starts false.
 */
package com.netease.cloudmusic.mini.player.config

import java.io.Serializable

class MusicEndConfig : Serializable {
    companion object {
        private const val serialVersionUID: Long = -90000080
    }

    var byUserSelf = false
}
