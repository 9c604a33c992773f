/*
 * Plays songs in shuffled order, held as a list of groups that are each a shuffled pass, with the
 * position stored as a group index and an item index. Stepping forward past the last group either
 * wraps to group 0 or appends a new shuffle of refs, and stepping back from group 0 wraps to the
 * last group. Steps made by getNextInternal, getPreviousInternal and findRef go through
 * setPosition, which calls switchToMusic before storing the indexes. Queue edits in filterRefs,
 * appendQueue and pickRef first strip songs with removeMusics, then merge new songs with
 * shuffleFrom while tracking where the current song lands.
 */
package com.netease.cloudmusic.miniplayer;

import android.util.Log;

import com.netease.cloudmusic.mini.player.meta.MusicInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

public class ShufflePlayList
        extends AbstractPlayList {

    /**
     * Each group is one shuffled pass over the songs; playback runs through a group and then into
     * the next, and new groups are appended at the end.
     */
    public List<List<MusicInfo>> groups = new ArrayList<List<MusicInfo>>();

    /**
     * The position is the pair currentGroupIndex and currentItemIndex; Integer.MIN_VALUE in either
     * means there is no current song.
     */
    public int currentGroupIndex;

    public int currentItemIndex;
    /**
     * Set when stepping back from the start of group 0 to the last group, so that the next step
     * forward off the end of the last group returns to group 0 instead of appending a new shuffle.
     */
    public boolean wrapped;

    /**
     * refs is set first because passes appended later by getNextInternal shuffle refs.
     */
    public ShufflePlayList(List<MusicInfo> infoList, MusicInfo currentRef) {
        super.setRefs(infoList);
        resetPlaylist(infoList, currentRef);
        onReset();
    }

    public void resetPlaylistWith(List infoList, Object currentRef) {
        resetPlaylist(infoList, (MusicInfo) currentRef);
    }

    /**
     * A non-empty list replaces all groups with one shuffle that starts with currentRef and is
     * positioned at its start; a null or empty list only clears the position and leaves the groups
     * as they were.
     */
    public void resetPlaylist(List<MusicInfo> infoList, MusicInfo currentRef) {
        wrapped = false;
        if (infoList != null && infoList.size() > 0) {
            groups.clear();
            groups.add(shuffleList(infoList, currentRef, false ,null));
            setPosition(0, 0);

        } else {
            setPosition(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
        cacheMusics(infoList);
    }

    /**
     * Returns the current song's id, or "NOT_FOUND" when there is no current song.
     */
    @Override
    public synchronized String getPlayTypeName() {
        String playTypeName = "NOT_FOUND";
        MusicInfo musicInfo = getCurrentRef();
        if (musicInfo != null) {
            playTypeName = musicInfo.getId();
        }
        return playTypeName;
    }

    /**
     * The index is within the superclass refs, not within the shuffled group.
     */
    @Override
    public synchronized int getCurrentIndex() {
        return super.indexOfMusic(getCurrentRef());
    }

    @Override
    public long getPlayedDuration(Long currentTimeStemp) {
        return 0;
    }

    @Override
    public void setLastPlayTime(Long playTimeStemp) {

    }

    /**
     * Clears the superclass state and drops all groups, leaving no position.
     */
    @Override
    public void reset() {
        super.reset();
        currentGroupIndex = Integer.MIN_VALUE;
        currentItemIndex = Integer.MIN_VALUE;
        wrapped = false;
        groups.clear();
    }

    @Override
    public void onReset() {
        for (MusicInfo m : getCurrentGroupList()) {
            Log.e("IPlayerList", ">>>>>>integer:" + m.getMusicName());
        }
        Log.e("IPlayerList", ">>>>>> curIndex:" + currentIndex + " curMusic:" + (getCurrentRef() == null ? "null" : getCurrentRef().getMusicName())
                        + "cuX:" + currentGroupIndex + "cuY:" + currentItemIndex);


    }

    /**
     * Keeps only the last group, which becomes group 0. The position moves to the current song in
     * it, or to none when that group does not hold it.
     */
    public final List<MusicInfo> getCurrentGroup() {
        // current is read before the trim because getCurrentRef uses the indexes that the trim
        // rewrites.
        if (groups.size() > 1) {
            MusicInfo current = getCurrentRef();
            List<MusicInfo> curGroup = groups.remove(groups.size() - 1);
            groups.clear();
            groups.add(curGroup);
            currentGroupIndex = groups.size() - 1;
            currentItemIndex = indexInCurrentGroup(current);
        }
        return groups.get(currentGroupIndex);
    }


    @Override
    public synchronized MusicInfo getCurrentRef() {
        if (currentGroupIndex == Integer.MIN_VALUE || currentItemIndex == Integer.MIN_VALUE) {
            return null;
        }
        if (currentGroupIndex >= groups.size()) {
            return null;
        } else if (currentItemIndex >= groups.get(currentGroupIndex).size()) {
            return null;
        } else {
            return groups.get(currentGroupIndex).get(currentItemIndex);
        }
    }

    /**
     * Returns the live group list, so callers that add or remove items change the group itself;
     * without a current group a new empty list is returned, and changes to it are lost.
     */
    public List<MusicInfo> getCurrentGroupList() {
        if (currentGroupIndex <= groups.size() && currentGroupIndex >= 0) {
            return groups.get(currentGroupIndex);
        } else {
            return new ArrayList<MusicInfo>();
        }
    }

    @Override
    public MusicInfo peekNextRef() {
        synchronized (this) {
            return getNextInternal(false);
        }
    }

    @Override
    public MusicInfo peekPrevRef() {
        synchronized (this) {
            return getPreviousInternal(false);
        }
    }

    @Override
    public MusicInfo getNextRef() {
        synchronized (this) {
            return getNextInternal(true);
        }
    }


    @Override
    public MusicInfo getPrevRef() {
        synchronized (this) {
            return getPreviousInternal(true);
        }
    }

    public Object moveToNext(Object object) {
        return moveToNextPlay((MusicInfo) object);
    }

    @Override
    public int getPlayMode() {
        return 2;
    }

    /**
     * 将歌曲移到播放队列中下一首播放
     */
    public MusicInfo moveToNextPlay(MusicInfo music) {
        // Only the current group is rearranged, matching songs by id. Example: with group
        // [A,B,C,D] at C (index 2), moving A removes it, which shifts C to index 1, then inserts A
        // at 2, giving [B,C,A,D]; getNextRef then moves to A. A song absent from the group stays
        // where it is, and the method still advances to whatever comes next.
        synchronized (this) {
            if (music == null || refs.size() == 0) {
                return null;
            }
            String id = music.getId();
            if (getCurrentRef() != null && Objects.equals(id, getCurrentRef().getId())) {
                return getCurrentRef();
            }
            // peekNextRef looks at the following item without moving. If music is already next,
            // it is not moved.
            MusicInfo next = peekNextRef();
            if (next != null && !Objects.equals(id, next.getId())) {
                int index = indexInCurrentGroup(music);
                if (index != Integer.MIN_VALUE) {
                    MusicInfo m = getCurrentGroupList().remove(index);
                    if (index < currentItemIndex) {
                        currentItemIndex = currentItemIndex - 1;
                    }
                    if (currentItemIndex + 1 >= getCurrentGroupList().size()) {
                        getCurrentGroupList().add(m);
                    } else {
                        getCurrentGroupList().add(currentItemIndex + 1, m);
                    }
                }
            }
            return getNextRef();
        }
    }

    /**
     * Makes music, when the current pass holds it, the current song.
     */
    @Override
    public MusicInfo findRef(MusicInfo music) {
        // Without a match the position is unchanged and the current song is returned.
        synchronized (this) {
            int index = indexInCurrentGroup(music);
            if (index != Integer.MIN_VALUE) {
                setPosition(currentGroupIndex, index);
            }
            return getCurrentRef();
        }
    }

    public int indexInCurrentGroup(MusicInfo music) {
        if (music != null) {
            for (int i = 0; i < getCurrentGroupList().size(); i++) {
                if (getCurrentGroupList().get(i) != null && Objects.equals(getCurrentGroupList().get(i).getId(), music.getId())) {
                    return i;
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * The first pass removes matching ids from every group and moves the current item index left
     * for each removal before it. If the current song itself is removed, the index is kept and so
     * points at the song that followed. Example: with group [A,B,C,D] at C (2), removing A and B
     * lowers the index to 1 and then 0, which is C in [C,D].
     */
    public MusicInfo removeMusics(List<MusicInfo> musicList) {
        if (musicList == null || musicList.size() == 0 ) {
            return getCurrentRef();
        }
        int g = 0;
        // 先从各个group中移除
        for (; g < groups.size(); g++) {
            List<MusicInfo> group = groups.get(g);
            int i = 0;
            Iterator<MusicInfo> iterator = group.iterator();
            while (iterator.hasNext()) {
                MusicInfo info = iterator.next();
                for (MusicInfo c : musicList) {
                    if (Objects.equals(c.getId(), info.getId())) {
                        iterator.remove();
                        if (g == currentGroupIndex && i < currentItemIndex) {
                            currentItemIndex = currentItemIndex - 1;
                        }
                        // i stays the item's index in the shortened group, as currentItemIndex is.
                        i--;
                        break;
                    }
                }
                i++;
            }
        }

        // 清理各个group：去掉与后一组开头重复的末尾歌曲，并移除空的group
        MusicInfo lastNextItem = null;
        // Groups are walked from last to first, with g counting down their original indexes. Each
        // group's last song is compared with the first song of the group after it and dropped on a
        // match, so the same song does not play twice across the boundary.
        Collections.reverse(groups);

        g = groups.size() - 1;
        Iterator<List<MusicInfo>> iterator = groups.iterator();
        while(iterator.hasNext()){
            List<MusicInfo> group = iterator.next();
            if(lastNextItem != null && group.size() > 0 && Objects.equals(group.get(group.size() - 1).getId(), lastNextItem.getId())){
                group.remove(group.size() - 1);
            }
            if(group.size() == 0){
                if(currentGroupIndex > g){
                    currentGroupIndex = currentGroupIndex - 1;
                } else if(currentGroupIndex == g){
                    // The current group is removed; its unchanged index now names the group that
                    // followed it, and item 0 is that group's start.
                    currentItemIndex = 0;
                }
                iterator.remove();
            }else{
                lastNextItem = group.get(0);
            }
            g--;

        }
        Collections.reverse(groups);

        // An index equal to the group count means the removed current group was the last, so no
        // song is current. An item index past its group's end is set to the last item and then
        // advanced with getNextRef, which may wrap or append a new pass.
        if(currentGroupIndex == groups.size()){
            currentGroupIndex = Integer.MIN_VALUE;
            currentItemIndex = Integer.MIN_VALUE;
        }else if(currentGroupIndex == Integer.MIN_VALUE){
            return getCurrentRef();
        } else if(currentItemIndex > groups.get(currentGroupIndex).size() -1){
            currentItemIndex = groups.get(currentGroupIndex).size() -1;
            return getNextRef();
        }
        return getCurrentRef();
    }

    /**
     * groupIndex and itemIndex must be valid indexes unless either is MIN_VALUE. The switch
     * happens before the indexes are stored.
     */
    public void setPosition(int groupIndex, int itemIndex) {
        synchronized (this) {
            if (groupIndex != Integer.MIN_VALUE && itemIndex != Integer.MIN_VALUE) {
                switchToMusic(groups.get(groupIndex).get(itemIndex), true);
            } else {
                switchToMusic(null, true);
            }
            currentGroupIndex = groupIndex;
            currentItemIndex = itemIndex;
        }
    }

    @Override
    public List<MusicInfo> filterRefs(List<MusicInfo> infos) {
        synchronized (this) {
            if (infos == null || infos.size() == 0) {
                return refs;
            }

            List<MusicInfo> currentQueue = new ArrayList<MusicInfo>();

            List<MusicInfo> musics = new ArrayList<MusicInfo>();
            // The superclass fills currentQueue and musics from infos; songs in currentQueue are
            // taken out of the groups, and songs in musics are shuffled in.
            super.insertMusicsAfterCurrent(infos, currentQueue, musics);

            removeMusics(currentQueue);

            if (musics.size() == 0 ) {
                return refs;
            }

            // New songs are merged into the current group after the current item and into each
            // later group after its first item, while earlier groups stay as they are. Only in the
            // current group is the first new song placed right after the current one. Without a
            // position, all groups are merged and then position (0,0) is set.
            int i = currentGroupIndex ==  Integer.MIN_VALUE ? 0 : currentGroupIndex;
            for (; i < groups.size(); i++) {
                int j = i == currentGroupIndex ? currentItemIndex : 0;
                List<MusicInfo> records = groups.get(i);
                List<MusicInfo> shufflePlaylist = shuffleFrom(musics, records, j, i == currentGroupIndex, i == currentGroupIndex);
                if (shufflePlaylist.size() > 0) {
                    groups.get(i).clear();
                    groups.get(i).addAll(shufflePlaylist);

                    if (currentGroupIndex == Integer.MIN_VALUE
                            || currentItemIndex == Integer.MIN_VALUE) {
                        setPosition(0, 0);
                    }
                }
            }

            onQueueChanged(musics);
            onReset();
            return refs;
        }
    }

    public List<MusicInfo> appendQueue(List<MusicInfo> infos, int index) {
        synchronized (this) {
            if (infos == null || infos.isEmpty()) {
                return refs;
            }

            List<MusicInfo> currentQueue = new ArrayList<MusicInfo>();

            List<MusicInfo> musics = new ArrayList<MusicInfo>();
            super.insertMusicsAt(infos, index, currentQueue, musics);

            removeMusics(currentQueue);
            // With no group left (after reset or removing every song), the songs start a new one.
            if (groups.isEmpty()) {
                groups.add(new ArrayList<MusicInfo>());
            }
            // Only the last group takes the new songs. If it is the current group, songs up to the
            // current item are kept and the rest is reshuffled with the new ones; otherwise the
            // whole group is reshuffled with them.
            int n = groups.size() - 1 == currentGroupIndex ? currentItemIndex : Integer.MIN_VALUE;
            List<MusicInfo> shufflePlaylist = shuffleFrom(musics, groups.get(groups.size() - 1), n, groups.size() - 1 == currentGroupIndex, false);
            if (shufflePlaylist.size() > 0) {
                groups.remove(groups.size() - 1);
                groups.add(shufflePlaylist);
                if (currentGroupIndex == Integer.MIN_VALUE
                        || currentItemIndex == Integer.MIN_VALUE) {
                    setPosition(0, 0);
                }
            }

            return refs;
        }
    }

    /**
     * Returns a new list: tail up to index unchanged, then the rest of tail and toMerge shuffled
     * together. With index MIN_VALUE or at tail's last item, all of tail is shuffled. tail itself
     * also changes, because the sublist view writes through. needToStart swaps the first song of
     * toMerge to just after index, and isPlayingInPlaylist stores the current song's new index.
     */
    public List<MusicInfo> shuffleFrom(List<MusicInfo> toMerge, List<MusicInfo> tail, int index, boolean isPlayingInPlaylist, boolean needToStart) {
        synchronized (this) {
            if (toMerge == null || tail == null) {
                return refs;
            }

            MusicInfo currentRef = getCurrentRef();
            List<MusicInfo> tailQueue = new ArrayList<>();
            if (index == Integer.MIN_VALUE || index == tail.size() - 1) {
                tail.addAll(toMerge);
                Collections.shuffle(tail);
                tailQueue.addAll(tail);
            } else {
                // Example: tail [A,B,C], index 0 and toMerge [X,Y] shuffle [B,C,X,Y] to, say,
                // [C,Y,B,X], giving [A,C,Y,B,X]; with needToStart, X swaps into index 1, giving
                // [A,X,Y,B,C].
                List<MusicInfo> remaining = tail.subList(index + 1, tail.size());
                remaining.addAll(toMerge);
                Collections.shuffle(remaining);
                tailQueue.addAll(tail.subList(0, index + 1));
                tailQueue.addAll(remaining);
            }
            if (needToStart) {
                int n = 0;
                for (; n < tailQueue.size(); n++) {
                    MusicInfo m = tailQueue.get(n);
                    if (m != null && Objects.equals(m.getId(), toMerge.get(0).getId())) {
                        break;
                    }
                }
                if (n == tailQueue.size()) {
                    n = 0;
                }
                Collections.swap(tailQueue, n, index == Integer.MIN_VALUE ? 0 : index + 1);
            }
            // The current song has to be found again because shuffling all of tail can move it.
            if (isPlayingInPlaylist) {
                for (int k = 0; k < tailQueue.size(); k++) {
                    MusicInfo m = tailQueue.get(k);
                    if (m != null && Objects.equals(m.getId(), currentRef.getId())) {
                        currentItemIndex = k;
                        break;
                    }
                }
            }
            return tailQueue;
        }
    }


    /**
     * From item 0 it steps to the last item of the previous group, or from group 0 to the last
     * group, setting wrapped only when mutating. Example: with group sizes [3,4], position (1,0)
     * gives (0,2).
     */
    public final MusicInfo getPreviousInternal(boolean mutation) {
        synchronized (this) {

            if (currentGroupIndex == Integer.MIN_VALUE || currentIndex == Integer.MIN_VALUE) {
                return null;
            }
            int itemIndex = currentItemIndex;
            int groupIndex = currentGroupIndex;
            if (itemIndex == 0) {
                if (groupIndex == 0) {
                    groupIndex = groups.size() - 1;
                    if (mutation) {
                        wrapped = true;
                    }
                } else {
                    groupIndex = groupIndex - 1;
                }
                itemIndex = groups.get(groupIndex).size();
            }
            MusicInfo prevMusic = groups.get(groupIndex).get(itemIndex - 1);
            if (mutation) {
                setPosition(groupIndex, itemIndex - 1);
            }

            return prevMusic;
        }
    }


    /**
     * At the end of the last group, playback either returns to group 0 (when wrapped or looping)
     * or appends a fresh shuffle of refs whose first song differs from the one just played. A
     * peek with mutation false also appends that group. Later peeks reuse it because the current
     * group is then no longer the last.
     */
    public final MusicInfo getNextInternal(boolean mutation) {
        synchronized (this) {
            if (currentGroupIndex == Integer.MIN_VALUE || currentItemIndex == Integer.MIN_VALUE) {
                return null;
            }
            int groupIndex = currentGroupIndex;
            int itemIndex = currentItemIndex;
            List<MusicInfo> currentGroup = groups.get(currentGroupIndex);
            if (currentItemIndex == currentGroup.size() - 1) {
                if (currentGroupIndex == groups.size() - 1) {
                    if (wrapped || isLoopEnabled()) {
                        groupIndex = 0;
                        if (mutation) {
                            wrapped = false;
                        }
                        itemIndex = 0;
                    } else {
                        // The song just played is passed as avoid, so the new pass does not start
                        // with it.
                        groups.add(
                                shuffleList(refs, null, false, currentGroup.get(currentGroup.size() - 1)));
                        groupIndex = groupIndex + 1;
                        itemIndex = 0;
                    }
                } else {
                    groupIndex = groupIndex + 1;
                    itemIndex = 0;
                }
            } else {
                itemIndex = itemIndex + 1;
            }
            MusicInfo nextMusic = groups.get(groupIndex) != null
                    ? groups.get(groupIndex).get(itemIndex) : null;

            if (mutation) {
                setPosition(groupIndex, itemIndex);
            }
            return nextMusic;
        }
    }


    /**
     * Returns a shuffled copy, or null for null or empty input, with currentItem moved to the
     * front when given. When the first song is the same object as avoid, it is swapped with a
     * random later position k in 1..len-1; for example, with len 4, nextInt(3)+1 gives 1, 2 or 3.
     */
    public List<MusicInfo> shuffleList(List<MusicInfo> musicsToAdjust, MusicInfo currentItem, boolean needToStart, MusicInfo avoid) {
        if (musicsToAdjust == null || musicsToAdjust.isEmpty()) {
            return null;
        }

        int len = musicsToAdjust.size();

        List<MusicInfo> shuffle = new ArrayList<MusicInfo>();
        shuffle.addAll(musicsToAdjust);
        Collections.shuffle(shuffle);

        if (currentItem != null && shuffle.get(0) != currentItem) {
            shuffle.remove(currentItem);
            shuffle.add(0, currentItem);
        }

        if (avoid != null && len > 1 && shuffle.size() > 1 &&  shuffle.get(0) == avoid) {
            int k = new Random().nextInt(len - 1) + 1;
            MusicInfo t = shuffle.get(k);
            shuffle.remove(0);
            shuffle.add(0, t);
            shuffle.remove(k);
            shuffle.add(k, avoid);
        }

        return shuffle;
    }

    public void onQueueChanged(List<MusicInfo> res) {
    }

    /**
     * A hook; when it returns true, pickRef leaves the groups unchanged.
     */
    public boolean isQueueLocked() {
        return false;
    }

    public void onListChanged(List<MusicInfo> res) {
    }

    /**
     * When the queue is not locked, the songs in infos are removed from the groups, and the player
     * is switched to the song removeMusics settles on, which may be null.
     */
    @Override
    public MusicInfo pickRef(List<MusicInfo> infos) {
        synchronized (this) {
            super.pickRef(infos);
            if (isQueueLocked()) {
                return getCurrentRef();
            }

            MusicInfo newCurrent = removeMusics(infos);
            onListChanged(infos);

            switchToMusic(newCurrent, true);
            onReset();

            return newCurrent;
        }

    }


    /**
     * A hook; when it returns true, the end of the last group returns to group 0 instead of
     * appending a new pass.
     */
    public boolean isLoopEnabled() {
        return false;
    }
}
