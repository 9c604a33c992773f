package com.netease.cloudmusic.sdk.NMCommonCache;

/**
 * Handed to the native file manager through SetVirtualFileManagerHandler; no caller sets one.
 */
public interface NMVirtualFileManagerHandler {
}
