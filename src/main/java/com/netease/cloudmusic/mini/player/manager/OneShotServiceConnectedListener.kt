/*
 * Callback type whose single method, onConnected, takes no arguments.
 */
package com.netease.cloudmusic.mini.player.manager

interface OneShotServiceConnectedListener {

    fun onConnected()
}
