/*
 * Declares the contract for a play queue of element type T, covering its current, next and
 * previous entries, moving, inserting, removing, filtering and merging of refs, and play mode,
 * type and play time.
 */
package com.netease.cloudmusic.miniplayer;

import android.os.Message;

import com.netease.cloudmusic.mini.player.meta.MusicInfo;

import java.util.List;

public interface PlayerList<T> {

    public static final int LIMIT = 10000;

    /**
     * Equal to Integer.MIN_VALUE.
     */
    public static final int MIN_INDEX = -2147483648;

    public static final int NO_INDEX = -1;

    public static final String NAME = "IPlayerList";


    int getCurrentIndex();

    int getPlayMode();

    List<T> getRefs();

    int getPlayType();

    void reset();

    T peekNextRef();

    T findRef(T target);

    T pickRef(List<T> sourceList);

    List<T> getAllRefs();

    List<T> filterRefs(List<T> sourceList);

    List<T> mergeRefs(List<T> originRefs, int maxLength, List<T> deletedRefs, List<T> renewRefs);

    /**
     * Unlike the other members, this takes and returns MusicInfo rather than T.
     */
    MusicInfo removeMusic(MusicInfo musicInfo);

    T getCurrentRef();

    void moveTo(int target, boolean playOnNewList);

    T peekPrevRef();

    void insertRef(List<T> sourceList, T target);

    T removeRef(T target);

    void setLastPlayTime(Long play);

    long getPlayedDuration(Long time);

    void bindPlayerList(PlayerList playerList);

    boolean canSwitchByUser();

    String getPlayTypeName();

    T getNextRef();

    T getPrevRef();

    void handleMessage(Message message);
}
