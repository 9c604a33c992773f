/*
 * Routes a play command given as a code, two ints and an object.
 */
package com.netease.cloudmusic.mini.player.rpc

import android.content.Context

interface IPlayCommandDispatcher {
    fun dispatchPlayCommand(context: Context?, what: Int, arg1: Int, arg2: Int, obj: Any?)
}
