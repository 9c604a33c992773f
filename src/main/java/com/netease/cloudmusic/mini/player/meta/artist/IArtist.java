/*
 * Minimal artist contract: an id and a display name.
 */
package com.netease.cloudmusic.mini.player.meta.artist;

public interface IArtist {
    String getId();

    String getName();
}
