/*
 * Resource kinds, each matched by its string value.
 */
package com.netease.cloudmusic.mini.player.rpc

enum class ResourceType(val value: String) {
    PLAY_LIST("playList"),
    ALBUM("album"),
    DJ_RADIO("djRadio"),
    RECOMMEND("recommend"),
    UNKNOWN("unknown")
}
