/*
 * Marks which side embeds the identify module; GLIdentifyProfile defaults it to UNI_SDK.
 */
package com.netease.gl.glidentify.constant;

/**
 * Who embeds the identify module: the unified SDK or the game itself.
 */
public enum Source {
    UNI_SDK,
    GAME
}
