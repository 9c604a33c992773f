/*
 * Holds a list of refs and a current index, with static factories that pick a play-order strategy
 * from a play-mode number. Each shorter createPlayStrategy overload fills default arguments and
 * forwards to the nine-argument one. setRefs and reset both set currentIndex to Integer.MIN_VALUE
 * rather than to a list index, and reset also empties the list and then calls the onReset hook.
 */
package com.netease.cloudmusic.miniplayer;

import android.os.Message;

import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.playermanager.PlayExtraInfo;
import com.netease.cloudmusic.mini.player.service.IPlayService;

import java.util.ArrayList;
import java.util.List;

public abstract class RefListPlayerManager<T> implements PlayerList<T> {

    public List<T> refs = new ArrayList<>();
    /**
     * Starts at 0 and becomes Integer.MIN_VALUE after setRefs or reset.
     */
    public int currentIndex;

    public static AbstractPlayList createPlayStrategy(IPlayService playService, final List<MusicInfo> list, final int playMode, final MusicInfo info) {
        // Defaults are needPlay false, playFromUser true, no extra or trace, and freePlayer true.
        return createPlayStrategy(playService, list, playMode, info, false, true, null, null,true);
    }

    public static AbstractPlayList createPlayStrategy(IPlayService playService, final List<MusicInfo> list, final int playMode, final MusicInfo info, Boolean free) {
        return createPlayStrategy(playService, list, playMode, info, false, true, null, null,free);
    }

    public static AbstractPlayList createPlayStrategy(IPlayService playService, final List<MusicInfo> list, final int playMode, final MusicInfo info, boolean needPlay, boolean playFromUser, PlayExtraInfo extra, Object sourceTrace) {
        return createPlayStrategy(playService,list,playMode,info,needPlay,playFromUser, extra,sourceTrace,true);
    }

    /**
     * Only playMode chooses the strategy: 2 gives shuffle, 3 single loop, and 1, 6 or any other
     * value circulation. The other arguments do not change the result.
     */
    public static AbstractPlayList createPlayStrategy(IPlayService playService, final List<MusicInfo> list, final int playMode, final MusicInfo info, boolean needPlay, boolean playFromUser, PlayExtraInfo extra, Object sourceTrace, Boolean freePlayer) {
        int size = list != null ? list.size() : 0;
        switch (playMode) {
            case 2:
                return new ShufflePlayList(list, info);
            case 1:
            case 6:
                return new CirculationPlayList(list, info);
            case 3:
                return new SingleLoopPlayList(list, info);
            default:
                return new CirculationPlayList(list, info);
        }
    }

    public void onReset() {

    }

    @Override
    public void moveTo(int index, boolean manual) {

    }

    @Override
    public void bindPlayerList(PlayerList playerList) {

    }

    @Override
    public boolean canSwitchByUser() {
        return false;
    }

    @Override
    public int getPlayType() {
        // Returns the number of refs, and 0 when the list is null.
        return refs != null ? refs.size() : 0;
    }

    @Override
    public List<T> getAllRefs() {
        return getRefs();
    }

    @Override
    public List<T> getRefs() {
        return refs;
    }

    public void setRefs(List<T> refs) {
        // Stores the caller's list itself, without copying it, so a later reset clears the
        // caller's list as well.
        currentIndex = Integer.MIN_VALUE;
        this.refs = refs;
    }

    @Override
    public void handleMessage(Message message) {

    }

    @Override
    public void reset() {
        // The check is needed because setRefs can store null.
        if (refs != null) {
            refs.clear();
        }
        currentIndex = Integer.MIN_VALUE;
        // onReset runs after the list and index are cleared, so overrides see the emptied state.
        onReset();
    }

}
