/*
 * Player states, each with a lowercase string value.
 */
package com.netease.cloudmusic.mini.player.rpc

enum class PlayState(val value: String) {
    IDLE("idle"), BUFFERING("buffering"), PAUSED("paused"), PLAYING("playing"), ERROR("error"), STOPPED(
        "stopped"
    );

    // value = ["idle","playing","paused","stopped","buffering" 等]
}
