/*
 * Keeps a queue of MusicInfo in the inherited refs list with a currentIndex into it, where
 * Integer.MIN_VALUE means no entry is current, and matches songs by getId() throughout. Removal
 * goes through pickRef and insertion through insertMusicsAt. Both keep currentIndex on the same
 * song. Insertion also drops duplicates, moves songs already queued to the new spot and trims the
 * list to LIMIT entries. musicsById caches songs by id next to the queue. pickRef, switchToMusic
 * and mergeRefs lock on the instance, while insertMusicsAt and insertMusicsAfterCurrent leave
 * locking to their callers.
 */
package com.netease.cloudmusic.miniplayer;

import com.netease.cloudmusic.mini.player.meta.MusicInfo;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public abstract class AbstractPlayList extends RefListPlayerManager<MusicInfo> {

    /**
     * Filled by cacheMusics and insertMusicsAt and never emptied by pickRef, so it can still hold
     * songs that have left refs.
     */
    public HashMap<String, MusicInfo> musicsById = new HashMap<>();


    /**
     * False for a null or empty list; otherwise true only when every song's id is a cached key,
     * whether or not the song is still in refs.
     */
    public boolean hasAllMusics(List<MusicInfo> musics){
        if (musics == null || musics.isEmpty()){
            return false;
        }
        for (int i = 0; i < musics.size(); i++){
            if (!musicsById.containsKey(musics.get(i).getId())){
                return false;
            }
        }
        return true;
    }

    /**
     * Null entries are skipped, and a later song with an id already cached replaces the earlier
     * one.
     */
    public void cacheMusics(List<MusicInfo> musics){

        for (MusicInfo music : musics){
            if (music != null){
                musicsById.put(music.getId(), music);
            }
        }
    }

    /**
     * Removes every entry whose id matches a song in musics. When the current song itself goes,
     * the index is not lowered, so the song after it becomes current. Example: refs [A,B,C,D],
     * currentIndex 2, musics [B,C]. B lowers the index to 1, and C is then removed at index 1
     * without a change, leaving [A,D] with D current.
     */
    @Override
    public MusicInfo pickRef(List<MusicInfo> musics) {
        int count = 0;
        synchronized (this) {
            for (Iterator<MusicInfo> iterator = this.refs.iterator(); iterator.hasNext(); ++count) {
                MusicInfo ref = iterator.next();
                if (this.containsMusic(musics, ref)){
                    if (count < this.currentIndex) {
                        --this.currentIndex;
                    }

                    iterator.remove();
                    // count stays the entry's index in the shortened list, as currentIndex is.
                    --count;
                }
            }

            // Removing the last entry while it was current wraps to the first; an index of
            // Integer.MIN_VALUE is left as it is.
            if (this.refs.size() == 0) {
                this.currentIndex = Integer.MIN_VALUE;
            } else if (this.currentIndex > this.refs.size() - 1) {
                this.currentIndex = 0;
            }

            this.onReset();
            return this.getCurrentRef();
        }

    }

    @Override
    public MusicInfo removeMusic(MusicInfo musicInfo){
        return removeRef(musicInfo);
    }

    /**
     * Removes one song by id through pickRef and returns the entry current afterwards.
     */
    @Override
    public MusicInfo removeRef(MusicInfo music){
        List<MusicInfo> singleMusics= new ArrayList<>(1);
        singleMusics.add(music);
        return pickRef(singleMusics);
    }

    /**
     * Puts target right after the current entry; a copy already in the list is moved into
     * sourceList.
     */
    @Override
    public void insertRef(List<MusicInfo> sourceList, MusicInfo target) {
        List<MusicInfo> musics = new ArrayList<>(1);
        musics.add(target);
        insertMusicsAfterCurrent(musics, sourceList, null);
    }

    /**
     * Keys come from getId(), so this finds a song only when its id is the decimal text of the
     * number.
     */
    public MusicInfo getMusicById(long id){
        return  musicsById.get(String.valueOf(id));
    }

    /**
     * Returns refs, which is a new list object after trimming. The passed musics list is changed:
     * nulls and the current song are removed from it. Duplicates by id keep their first
     * occurrence. Songs already in refs are taken out first and appended to source when source is
     * not null.
     */
    public List<MusicInfo> insertMusicsAt(List<MusicInfo> musics,int pos, List<MusicInfo> source, List<MusicInfo> pickedMusics) {
        if (musics == null || musics.size() == 0) {
            return this.refs;
        }

        int currentIndex = this.getCurrentIndex();
        MusicInfo currentRef = this.getCurrentRef();
        String currentMusicId = currentRef != null?currentRef.getId():"NOT_FOUND";
        LinkedHashMap<String, MusicInfo> addedMusicsMap = new LinkedHashMap<>();
        Iterator<MusicInfo> iterator = musics.iterator();

        while (iterator.hasNext()) {

            MusicInfo musicInfo = iterator.next();
            //过滤当前正在播放的音乐
            if (musicInfo == null || Objects.equals(musicInfo.getId(), currentMusicId)) {
                iterator.remove();
            } else {
                String musicId = musicInfo.getId();
                if (!addedMusicsMap.containsKey(musicId) && !Objects.equals(musicId, currentMusicId)) {
                    addedMusicsMap.put(musicId, musicInfo);
                }
            }
        }

        //过滤歌曲后，可能没有音乐了
        if (addedMusicsMap.size() == 0) {
            return this.refs;
        } else {
            int currentMoved = 0;
            int posMoved = 0;
            int nEntry = 0;

            // nEntry is the index in the list as it was, since it is not lowered on removal; the
            // counts let pos and currentIndex shift down afterwards.
            for (Iterator<MusicInfo> backupIterator = this.refs.iterator(); backupIterator.hasNext(); ++nEntry) {
                MusicInfo ref = backupIterator.next();
                if (addedMusicsMap.containsKey(ref.getId())) {
                    backupIterator.remove();
                    if (source != null) {
                        source.add(ref);
                    }

                    if (nEntry < pos) {
                        ++posMoved;
                    }

                    if (nEntry < currentIndex) {
                        ++currentMoved;
                    }
                }
            }

            pos -= posMoved;
            this.currentIndex = currentIndex - currentMoved;
            // If the moves emptied refs and pos is not 0, nothing is inserted.
            if (this.refs.size() == 0 && pos != 0) {
                return this.refs;
            } else {
                // An out-of-range pos becomes size - 1, which inserts before the last entry: with
                // 5 entries and pos 9 the songs go in at index 4.
                if (pos < 0 || pos > this.refs.size()) {
                    pos = this.refs.size() - 1;
                }

                // New songs at or before the current entry push it up by their count, so current
                // 3, pos 2 and 2 songs give 5. Integer.MIN_VALUE is never shifted, because pos is
                // not negative here.
                if (this.refs.addAll(pos, addedMusicsMap.values())&&
                        pos <= this.currentIndex && this.currentIndex + 1 + addedMusicsMap.size() < LIMIT) {
                    this.currentIndex += addedMusicsMap.size();
                }

                musicsById.putAll(addedMusicsMap);
                // pickedMusics receives the inserted songs only when source is also given.
                if (pickedMusics != null && source != null) {
                    pickedMusics.clear();
                    pickedMusics.addAll(addedMusicsMap.values());
                }

                // 列表最多保留 10000 首，超出时从当前位置开始截取
                if (this.refs.size() > LIMIT) {
                    int removedmusicsSize;
                    // With nothing current the first 10000 are kept, and nothing stays current.
                    boolean hasCurrent = this.currentIndex != Integer.MIN_VALUE;
                    if (!hasCurrent) {
                        this.currentIndex = 0;
                    }
                    // With at least 10000 entries from the current one on, keep exactly those as a
                    // new list, so the dropped entries are not kept behind a view.
                    if (this.refs.size() - this.currentIndex > LIMIT) {
                        removedmusicsSize = this.currentIndex + LIMIT;
                        this.refs = new ArrayList<>(this.refs.subList(this.currentIndex, removedmusicsSize));
                    } else {
                        // The tail from the current entry is topped up from the list's start.
                        // Example: size LIMIT + 3 and currentIndex 5 keep LIMIT - 2 tail entries
                        // plus entries 0 and 1, and drop entries 2 to 4.
                        removedmusicsSize = this.refs.size() - this.currentIndex;
                        List<MusicInfo> keptMusics = new ArrayList<>();
                        keptMusics.addAll(this.refs.subList(this.currentIndex, this.refs.size()));
                        keptMusics.addAll(this.refs.subList(0, LIMIT - removedmusicsSize));
                        this.refs = keptMusics;
                    }
                    // The kept list starts at the current song.
                    this.currentIndex = hasCurrent ? 0 : Integer.MIN_VALUE;
                }

                return this.refs;
            }
        }
    }

    /**
     * When the song is not found, force makes nothing current, while without force the index is
     * left alone.
     */
    public MusicInfo switchToMusic(MusicInfo music,boolean force) {
        synchronized (this) {
            int position = this.indexOfMusic(music);
            if(position != Integer.MIN_VALUE || force)
                this.currentIndex = position;
            return this.getCurrentRef();
        }
    }

    /**
     * Linear search by id that skips null entries. It returns Integer.MIN_VALUE for a null song,
     * for no match, or when a ConcurrentModificationException stops the scan.
     */
    public int indexOfMusic(MusicInfo music) {
        if (music != null) {
            try {
                for (int i = 0; i < this.refs.size(); ++i) {
                    if (this.refs.get(i) == null) {
                        continue;
                    }
                    if (Objects.equals(this.refs.get(i).getId(), music.getId())) {
                        return i;
                    }
                }
            } catch (ConcurrentModificationException ignored) {
            }
        }

        return Integer.MIN_VALUE;
    }

    @Override
    public List<MusicInfo> mergeRefs(List<MusicInfo> refs, int index, List<MusicInfo> shinkedRefs, List<MusicInfo> unshinkedRefs) {
        synchronized (this) {
            return this.insertMusicsAt(refs, index, shinkedRefs, unshinkedRefs);
        }
    }

    /**
     * Nothing current inserts at the front; otherwise right after the current entry.
     */
    public List<MusicInfo> insertMusicsAfterCurrent(List<MusicInfo> addMusics, List<MusicInfo> shrinkedRefs, List<MusicInfo> unshrinkedRefs) {
        int currentIndex = this.currentIndex != Integer.MIN_VALUE ? this.currentIndex + 1 : 0;
        MusicInfo ref = this.getCurrentRef();
        return this.insertMusicsAt(addMusics, currentIndex, shrinkedRefs, unshrinkedRefs);
    }


    /**
     * Matches by id only; a null song, a null or empty list and null items never match.
     */
    public final boolean containsMusic(List<MusicInfo> musics, MusicInfo music){
        if (musics == null || musics.size() == 0 || music == null){
            return false;
        }
        for (MusicInfo item : musics){
            if (item == null){
                continue;
            }
            if (Objects.equals(item.getId(), music.getId())){
                return true;
            }
        }
        return false;
    }

}
