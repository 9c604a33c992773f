/*
 * A callback with no arguments and no return value.
 */
package com.netease.cloudmusic.mini.player.rpc

interface IResultCallback {
    fun callback()
}
