/*
 * Three web type constants with no fields or behavior attached.
 */
package com.netease.cloudmusic.core.rpc.webcontainer.base

enum class WebType {
    NONE, H5, WEBSOCKET
}
