/*
 * Same circular stepping as CirculationPlayList, only reporting play mode 3.
 */
package com.netease.cloudmusic.miniplayer;

import com.netease.cloudmusic.mini.player.meta.MusicInfo;

import java.util.List;

public class SingleLoopPlayList extends CirculationPlayList {

    public SingleLoopPlayList(List<MusicInfo> refs, MusicInfo current) {
        super(refs, current);
    }

    @Override
    public int getPlayMode() {
        return 3;
    }
}
