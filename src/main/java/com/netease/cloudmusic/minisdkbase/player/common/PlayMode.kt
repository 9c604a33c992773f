/*
 * Four play modes, each paired with a string value.
 */
package com.netease.cloudmusic.minisdkbase.player.common

enum class PlayMode(val value: String) {
    /**
     * 列表循环
     */
    LOOP("loop"),

    /**
     * 顺序播放
     */
    ORDER("order"),

    /**
     * 单曲循环
     */
    ONE_LOOP("singleRepeat"),

    /**
     * 随机播放
     */
    RANDOM("random");

    /**
     * Steps through modes in declaration order, wrapping from RANDOM back to LOOP.
     */
    fun next() = values()[(ordinal + 1) % values().size]
}
