/*
 * Declares an empty marker interface that adds a type but no methods.
 */
package com.netease.cloudmusic.miniplayer;

public interface PlayerListMarker {
}
