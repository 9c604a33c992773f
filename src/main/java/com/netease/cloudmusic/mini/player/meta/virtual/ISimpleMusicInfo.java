/*
 * Minimal serializable view of a song: its ID, its name and its list of artists.
 */
package com.netease.cloudmusic.mini.player.meta.virtual;

import java.io.Serializable;
import java.util.List;

public interface ISimpleMusicInfo extends Serializable {

    /**
     * 获取歌曲ID
     */
    String getId();

    /**
     * 获取歌名
     */
    CharSequence getName();

    /**
     * 获取所有艺人
     */
    List<SimpleArtist> getSimpleArtists();

}
