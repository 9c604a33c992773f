/*
 * Circular play order in mode 1: stepping forward past the last entry returns to the first, and
 * stepping back from the first goes to the last while canLoop is true. The peek methods compute
 * the neighbour without moving currentIndex, while getNextRef and getPrevRef store it. Every
 * method that reads or changes the index locks on the instance.
 */
package com.netease.cloudmusic.miniplayer;

import com.netease.cloudmusic.mini.player.meta.MusicInfo;

import java.util.List;

public class CirculationPlayList extends AbstractPlayList {

    /**
     * setRefs must come first, since seeking looks the start song up in refs; a start song not in
     * the list leaves currentIndex unchanged.
     */
    public CirculationPlayList(List<MusicInfo> musics, MusicInfo startAt) {
        super.setRefs(musics);
        this.setPlayList(musics, startAt);
        this.onReset();
    }



    public void setPlayList(List<MusicInfo> musics, MusicInfo startAt) {
        this.seekToMusic(startAt);
        this.cacheMusics(musics);
    }

    @Override
    public int getPlayMode() {
        return 1;
    }

    @Override
    public synchronized String getPlayTypeName() {
        MusicInfo music = this.getCurrentRef();
        return music == null ? "NOT" : music.getId();
    }

    @Override
    public synchronized int getCurrentIndex() {
        return this.currentIndex;
    }

    @Override
    public synchronized MusicInfo getCurrentRef() {
        // Integer.MIN_VALUE or an index outside the list yields null instead of throwing.
        return this.currentIndex == Integer.MIN_VALUE?null:(this.currentIndex >= 0 && this.currentIndex <= this.refs.size() - 1?this.refs.get(this.currentIndex):null);
    }

    @Override
    public MusicInfo peekNextRef() {
        synchronized(this) {
            return this.stepNext(false);
        }
    }

    /**
     * Unlike stepNext, an out-of-range index is not reset first. Example: 4 entries at index 3
     * give 0.
     */
    public int getNextIndex() {
        int nextIndex = 0;
        synchronized(this) {
            if(this.refs.size() == 0){
                return Integer.MIN_VALUE;
            }
            nextIndex = (getCurrentIndex() + 1) % this.refs.size();
        }
        return nextIndex;
    }

    @Override
    public MusicInfo peekPrevRef() {
        synchronized(this) {
            return this.stepPrev(false);
        }
    }

    @Override
    public MusicInfo getNextRef() {
        synchronized(this) {
            return this.stepNext(true);
        }
    }

    @Override
    public MusicInfo getPrevRef() {
        synchronized(this) {
            return this.stepPrev(true);
        }
    }


    @Override
    public MusicInfo findRef(MusicInfo musicInfo) {
        return this.seekToMusic(musicInfo);
    }

    public MusicInfo seekToMusic(MusicInfo music) {
        synchronized (this) {
            return switchToMusic(music,false);
        }
    }

    public void resetPlayList(List listType, Object start) {
        this.setPlayList(listType, (MusicInfo) start);
    }

    /**
     * An out-of-range index is reset to 0 and stored even when only peeking. From index 0 it wraps
     * to the last entry while canLoop is true, and otherwise returns null: 4 entries at index 0
     * give 3.
     */
    public final MusicInfo stepPrev(boolean stepIndex) {
        int num;
        synchronized(this) {
            if(this.refs.size() == 0){
                return null;
            }
            if(this.currentIndex < 0 || this.currentIndex > this.refs.size() - 1){
                this.currentIndex = 0;
            }
            if(this.currentIndex != 0 || this.canLoop()) {
                num = this.currentIndex == 0 ? this.refs.size() : this.currentIndex;
                int prevIndex = num - 1;
                if (stepIndex) {
                    this.currentIndex = prevIndex;
                }

                return this.refs.get(prevIndex);
            }
        }
        return null;
    }

    /**
     * Wraps without consulting canLoop: 4 entries at index 3 give 0.
     */
    public final MusicInfo stepNext(boolean acceptIndex) {
        synchronized(this) {
            if(this.refs.size() == 0){
                return null;
            }
            if(this.currentIndex < 0 || this.currentIndex > this.refs.size() - 1) {
                this.currentIndex = 0;
            }
            int nextIndex = (this.currentIndex + 1) % this.refs.size();
            if (acceptIndex) {
                this.currentIndex = nextIndex;
            }
            return this.refs.get(nextIndex);
        }
    }

    /**
     * Inserts after the current entry under the lock, without collecting moved duplicates, then
     * calls onReset.
     */
    @Override
    public List<MusicInfo> filterRefs(List<MusicInfo> ref){
        synchronized (this){
            List<MusicInfo> newRef = super.insertMusicsAfterCurrent(ref, null, null);
            this.onReset();
            return newRef;
        }
    }

    @Override
    public void setLastPlayTime(Long lastPlayTime){
        //do nothing
    }

    @Override
    public long getPlayedDuration(Long playerPos){
        return 0L;//do nothing
    }

    /**
     * Only stepPrev consults this.
     */
    public boolean canLoop() {
        return true;
    }
}
