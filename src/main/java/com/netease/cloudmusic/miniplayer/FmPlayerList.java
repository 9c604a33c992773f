/*
 * Keeps a radio-style play queue in which position 0 is the current song and position 1 the next
 * one, and refreshRefs copies those two positions into currentRef and nextRef after every change.
 * When two or fewer songs remain, prepareCurrent runs loadPendingMusics on a pool thread. That
 * method first takes the songs held in the static cachedMusics, which onSwitchPlayerManager fills
 * when this manager is switched away, and then adds a fetched batch. The loaded songs are merged
 * back inside a runOnPlayerThread callback, and addNewMusics drops any song whose ID is already
 * queued. advance removes the head, and on a user skip loadMusicsByMode replaces everything after
 * the new head with a fresh batch. Backward navigation, indexing and removal return null or do
 * nothing.
 */
package com.netease.cloudmusic.miniplayer;

import android.content.Intent;
import android.os.Message;

import com.netease.cloudmusic.mini.common.MiniPlayerThreadPool;
import com.netease.cloudmusic.mini.player.config.MusicEndConfig;
import com.netease.cloudmusic.mini.player.consts.NeteaseMusicConst.PLAY_COMMAND;
import com.netease.cloudmusic.mini.player.datasource.IDataSource;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.playermanager.IPlayerManager;
import com.netease.cloudmusic.mini.player.playermanager.PlayAnalyseHelper;
import com.netease.cloudmusic.mini.player.playermanager.PlayExtraInfo;
import com.netease.cloudmusic.mini.player.playermanager.base.PlayerListManagerParamsBundle;
import com.netease.cloudmusic.mini.player.service.PlayService;
import com.netease.cloudmusic.minisdkbase.song.SongDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class FmPlayerList extends DelegatingPlayerManager<MusicInfo> {

    /**
     * loadMusicsByMode uses these modes. MODE_REFRESH filters the batch through passThrough and
     * MODE_APPEND through filterFetched. In either mode the songs after the head are then
     * replaced.
     */
    public static final int MODE_APPEND = 1;
    public static final int MODE_REFRESH = 0;
    /**
     * Every batchFMMusicInfos call in this class asks for this many songs, whatever size argument
     * the fetch methods receive.
     */
    public static final int BATCH_SIZE = 5;
    /**
     * This cache is shared by all instances and is guarded by synchronizing on the list itself.
     * onSwitchPlayerManager fills it and loadPendingMusics empties it.
     */
    public static final List<MusicInfo> cachedMusics = new ArrayList<>();

    /**
     * The head is the current song and index 1 the next one. The list is changed both directly and
     * inside runOnPlayerThread callbacks.
     */
    public List<MusicInfo> musicList;
    public PlayExtraInfo playExtraInfo;
    public MusicInfo currentRef;

    /**
     * Set only when prepareCurrent starts a load on an empty queue, and cleared in that load's
     * callback. While it is set, prepareCurrent returns null at once.
     */
    public boolean loading;
    /**
     * Cleared after the first load that returns a non-null list, even an empty one. While it is
     * still set, a load that leaves the queue empty sends a progress message carrying a blank
     * MusicInfo.
     */
    public boolean autoLoad;
    public MusicInfo nextRef;

    public FmPlayerList(PlayerListManagerParamsBundle params) {
        super(params);
        loading = false;
        autoLoad = true;
        playExtraInfo = new PlayExtraInfo();
        musicList = new ArrayList<>();
        // The queue is empty here, so this call sets loading. Because forcePlay is true and there
        // is no head yet, playFromStart runs once the first batch arrives.
        prepareCurrent(true);
    }

    // A null message is treated as ignored as well
    public static boolean isIgnoredMessage(Message message) {
        return message == null || (message.what == PLAY_COMMAND.GO_TO_PLAY || message.what == PLAY_COMMAND.ADD_NEXT_PLAY_NOW || message.what == PLAY_COMMAND.PLAYMODE_CHANGE || message.what == PLAY_COMMAND.ADD_NEXT_PLAY);
    }

    @Override
    public void onMessageObject(Object obj) {
    }

    @Override
    public void onSwitchPlayerManager(PlayerListManagerParamsBundle params, MusicEndConfig config) {
        super.onSwitchPlayerManager(params, config);
        // getPlayType returns 6 in this class, so unless a subclass overrides it, the queue is
        // saved before being cleared.
        if (this.getPlayType() == 6) {
            List<MusicInfo> cached = cachedMusics;
            // A pool thread may be reading the cache in loadPendingMusics.
            synchronized (cached) {
                cached.clear();
                // The whole queue is saved, including the current song. The next loadPendingMusics
                // puts these songs ahead of any fetched ones.
                cached.addAll(this.musicList);
            }
        }

        this.musicList.clear();
        // With the list emptied, this leaves currentRef and nextRef null.
        this.refreshRefs();
    }

    @Override
    public MusicInfo getCurrentMusic() {
        return getCurrentRef();
    }

    @Override
    public IDataSource createDataSource(MusicInfo music, MusicInfo originMusic, int bitrate, boolean switchSource) {
        return super.createDataSource(music, originMusic, bitrate, switchSource);
    }


    /**
     * Returns an empty map when there is no current song. Otherwise the map holds the file type,
     * the played time of the current song, the stop reason and the mode "fm".
     */
    public final HashMap<String, Object> buildLogMap(Boolean isUserAction, int type) {
        MusicInfo currentMusic = this.getCurrentMusic();
        HashMap<String, Object> map = new HashMap<>();
        if (currentMusic == null) {
            return map;
        }

        map.put("file", this.getDataSourceFileType());
        map.put("time", PlayService.getPlayedTimeWithSpeed(currentMusic.getRealMusicId()));
        // goNextDataSource passes type -1, so the reason there comes from isUserAction alone.
        map.put("end", FmPlayerList.getStopReason(isUserAction, type));
        map.put("mode", "fm");
        return map;
    }

    @Override
    public void checkToUpdateMusicPlayRecord(int time) {
    }

    @Override
    public boolean canSwitchByUser() {
        return true;
    }

    /**
     * Returns the same list object, so callers that reassign musicList from it keep the same list.
     */
    public final List<MusicInfo> passThrough(List<MusicInfo> input) {
        return input;
    }

    public final List<MusicInfo> filterFetched(List<MusicInfo> input) {
        return input;
    }


    public List<MusicInfo> fetchNewMusics(int size) {
        return this.passThrough(SongDataSource.batchFMMusicInfos(BATCH_SIZE, false));
    }

    @Override
    public IDataSource getDataSource() {
        // prepareCurrent returns null while a load is running or when the queue is empty, so the
        // data source is then built for a null song.
        MusicInfo music = this.prepareCurrent(true);
        return createDataSource(music, music, this.getDefaultBitrate(), this.shouldSwitchSource());
    }

    @Override
    public IDataSource getNextDataSource() {
        // nextRef is null when fewer than two songs are queued.
        return createDataSource(nextRef, nextRef, this.getDefaultBitrate(), this.shouldSwitchSource());
    }


    @Override
    public IDataSource getPrevDataSource() {
        return null;
    }

    @Override
    public MusicInfo getNextMusic() {
        return this.getNextRef();
    }

    @Override
    public MusicInfo getPrevMusic() {
        return null;
    }

    @Override
    public IDataSource goNextDataSource(boolean fromUser, MusicEndConfig config) {
        // The end is reported before advance so that the report and its played time refer to the
        // finished song. After advance, currentRef is the new head.
        this.onMusicEnd(fromUser, -1, config);
        this.advance(fromUser);
        return createDataSource(this.currentRef, currentRef, this.getDefaultBitrate(), this.shouldSwitchSource());
    }

    @Override
    public void goToPlayRef(MusicInfo ref, int index, MusicEndConfig config) {
    }

    @Override
    public MusicInfo goNextMusic() {
        // Passes false, so this move never triggers the replacement load that a user skip does.
        return this.getDataSourceWithFlag(false);
    }

    @Override
    public MusicInfo goPriviousMusic() {
        return null;
    }

    @Override
    public void logMusicEnd(Boolean isUserAction, int type, MusicEndConfig config) {
        PlayAnalyseHelper.INSTANCE.reportPlayEnd(this.getCurrentMusic(), this.buildLogMap(isUserAction, type));
    }

    @Override
    public List<MusicInfo> getRefs() {
        return this.musicList;
    }

    @Override
    public MusicInfo getCurrentRef() {
        return currentRef;
    }

    @Override
    public MusicInfo getNextRef() {
        return nextRef;
    }

    @Override
    public MusicInfo getPrevRef() {
        return null;
    }

    @Override
    public int getCurrentIndex() {
        // The current song is kept at position 0 of the queue.
        return 0;
    }

    @Override
    public String getCacheKey(MusicInfo musicInfo, int defaultBitrate) {
        return null;
    }

    @Override
    public int getPlayType() {
        return 6;
    }

    public MusicInfo getDataSourceWithFlag(boolean fromUser) {
        return this.advance(fromUser);
    }

    @Override
    public List<MusicInfo> getMusics() {
        return this.getRefs();
    }

    /**
     * Runs on a pool thread. The network fetch happens before the lock is taken, so the cache is
     * never locked during a request. Example: with one cached song and five fetched, the result
     * holds six songs with the cached one first; with three cached, nothing is fetched and three
     * are returned. The result is null when the cache was empty and the fetch returned null.
     */
    public List<MusicInfo> loadPendingMusics() {
        List pending = null;
        List<MusicInfo> cached = cachedMusics;
        if (cached.size() < 2) {
            pending = SongDataSource.batchFMMusicInfos(BATCH_SIZE, false);
        }

        synchronized (cached) {
            if (!cached.isEmpty()) {
                if (pending == null) {
                    pending = new ArrayList();
                }

                // Inserting at index 0 makes the songs saved before a switch play before the newly
                // fetched ones.
                pending.addAll(0, cached);
                cached.clear();
            }
        }

        return this.passThrough(this.filterFetched(pending));
    }

    /**
     * Returns null while loading or when the queue is empty, and otherwise returns the head. A
     * null forcePlay is treated as false, except on an empty queue, where it becomes true.
     * Example: with three songs, the refs are refreshed and no load starts; with two songs, the
     * head is returned and a background refill starts.
     */
    public final MusicInfo prepareCurrent(Boolean forcePlay) {
        if (this.loading) {
            return null;
        }

        boolean shouldPlay = forcePlay == null ? false : forcePlay.booleanValue();

        MusicInfo firstMusic = null;

        if (this.musicList.size() <= 2) {
            if (this.musicList.size() == 0) {
                this.onListEmpty();
                if (forcePlay == null) {
                    shouldPlay = true;
                }

                // loading is set only for an empty queue, so refills started with one or two songs
                // left do not block later calls.
                this.loading = true;
            }
            else {
                firstMusic = this.musicList.get(0);
            }

            MusicInfo finalFirstMusic = firstMusic;
            // Playback after the load is requested only when the queue was empty, because
            // otherwise a song is already available.
            boolean playAfterLoad = firstMusic == null ? shouldPlay : false;
            MiniPlayerThreadPool.submitTask(() -> {
                List<MusicInfo> loaded;
                try {
                    loaded = FmPlayerList.this.loadPendingMusics();
                } catch(Exception e) {
                    e.printStackTrace();
                    loaded = null;
                }

                final List<MusicInfo> finalLoaded = loaded;
                runOnPlayerThread(() -> {
                    if (finalLoaded != null) {
                        FmPlayerList.this.addNewMusics(finalLoaded);
                        FmPlayerList.this.refreshRefs();
                        FmPlayerList.this.autoLoad = false;
                    }

                    FmPlayerList.this.loading = false;
                    // If the queue is still empty, refreshIfAutoLoad decides whether to notify the
                    // client. Otherwise the client is either started on the new head, or, when the
                    // queue was empty and play was not forced, told its position is 0.
                    if (FmPlayerList.this.musicList.size() == 0) {
                        FmPlayerList.this.refreshIfAutoLoad();
                    } else if (playAfterLoad) {
                        FmPlayerList.this.playFromStart();
                    } else if (finalFirstMusic == null) {
                        FmPlayerList.this.onMusicProgress(FmPlayerList.this.getCurrentMusic(), 0);
                    }
                });
            });
        } else {
            this.refreshRefs();
            firstMusic = this.getCurrentMusic();
        }

        return firstMusic;
    }

    /**
     * Example: with [A, B, C], a user skip leaves [B, C]. prepareCurrent(false) returns B and
     * starts a refill because two songs remain, and loadMusicsByMode then replaces C with a fresh
     * batch. When the queue is already empty, the method returns null if a load is running and
     * otherwise starts one with forced play.
     */
    public MusicInfo advance(boolean fromUser) {
        if (this.musicList.size() == 0) {
            if (loading) {
                this.onListEmpty();
                return null;
            }

            return this.prepareCurrent(true);
        }

        String finishedId = this.musicList.get(0).getId();
        this.musicList.remove(0);
        this.musicList = this.filterFetched(this.musicList);
        this.refreshRefs();
        // After refreshRefs, currentRef is null only if removing the head emptied the queue, so
        // play is forced just in that case.
        boolean noCurrent = this.currentRef == null;
        MusicInfo next = this.prepareCurrent(noCurrent);
        if (fromUser) {
            this.loadMusicsByMode(MODE_REFRESH, finishedId);
        }

        return next;
    }

    public void onListEmpty() {
    }

    /** Tells the client the song the FM list is at and how far it has played (164). */
    public void onMusicProgress(MusicInfo music, int progress) {
        this.playService.sendMessageToClient(PLAY_COMMAND.PLAY_POSITION_CHANGED, progress, 0, music);
    }

    /** The next batch of FM songs from the server. */
    public List<MusicInfo> loadMusicsFromSource() {
        return SongDataSource.batchFMMusicInfos(BATCH_SIZE, false);
    }

    /**
     * source must be non-null; the callers check this first. Songs are compared by getId through
     * Objects.equals. Because musicList grows during the loop, duplicates inside source are also
     * dropped and the first copy is kept.
     */
    public final void addNewMusics(List<MusicInfo> source) {
        for (MusicInfo musicInfo : source) {
            boolean notQueued = true;
            for(MusicInfo m: musicList) {
                if(Objects.equals(m.getId(), musicInfo.getId())) {
                    notQueued = false;
                    break;
                }
            }
            if(notQueued) {
                musicList.add(musicInfo);
            }
        }
    }

    public void refreshIfAutoLoad() {
        if (this.autoLoad) {
            // A blank MusicInfo at position 0 tells the client there is no song to show.
            this.onMusicProgress(new MusicInfo(), 0);
        }
    }

    public void refreshRefs() {
        this.currentRef = this.musicList.size() > 0 ? this.musicList.get(0) : null;
        this.nextRef = this.musicList.size() > 1 ? this.musicList.get(1) : null;
    }

    /**
     * Both modes fetch one batch on a pool thread. An exception, a null batch or an empty batch
     * leaves the queue untouched. Otherwise the callback keeps the head, drops the rest and
     * appends the batch with duplicates removed.
     */
    public final void loadMusicsByMode(int mode, String musicId) {
        MiniPlayerThreadPool.submitTask(() -> {
            List<MusicInfo> loaded = null;
            try {
                if (mode == MODE_REFRESH) {
                    loaded = FmPlayerList.this.passThrough(FmPlayerList.this.loadMusicsFromSource());
                } else if (mode == MODE_APPEND) {
                    loaded = FmPlayerList.this.filterFetched(FmPlayerList.this.loadMusicsFromSource());
                } 
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            if (loaded == null) {
                return;
            } else if (loaded.size() == 0) {
                return;
            }

            List<MusicInfo> finalLoaded = loaded;
            runOnPlayerThread(() -> {
                // keep only the current song before appending the new batch
                if (FmPlayerList.this.musicList.size() > 1) {
                    // Cleared in place, so no view keeps the dropped songs behind it.
                    FmPlayerList.this.musicList.subList(1, FmPlayerList.this.musicList.size()).clear();
                }

                FmPlayerList.this.addNewMusics(finalLoaded);
                FmPlayerList.this.refreshRefs();
            });
        });
    }

    @Override
    public void handleMessage(Message message) {
        // The four ignored commands and null never reach the superclass handler.
        if (FmPlayerList.isIgnoredMessage(message)) {
            return;
        }

        super.handleMessage(message);

        // Only MUSIC_LIKE is handled after the superclass, and its obj must be an Intent. The
        // liked flag is set on the first queued song whose ID matches; when none matches, nothing
        // changes.
        if(message.what != PLAY_COMMAND.MUSIC_LIKE) {
            return;
        }

        Intent intent = (Intent) message.obj;
        String musicId = intent.getStringExtra("music_id");
        boolean like = intent.getBooleanExtra("music_liked", false);

        Iterator<MusicInfo> iterator = this.musicList.iterator();

        MusicInfo normalMusicInfo;
        while(true) {
            if (!iterator.hasNext()) {
                return;
            }

            normalMusicInfo = iterator.next();
            if (Objects.equals(normalMusicInfo.getId(), musicId)) {
                break;
            }
        }

        normalMusicInfo.setLiked(like);
    }

    @Override
    public PlayerList createRefSource(PlayerListManagerParamsBundle params, MusicEndConfig config) {
        return null;
    }

    public final int getDataSourceFileType() {
        IDataSource dataSource = this.playService.getPlayBackDataSource();
        // Having no playback source is reported with the same code as an HTTP source.
        if (dataSource == null) {
            return 4;
        }

        if (dataSource.getDataSourceType() == IDataSource.DataSourceType.HTTP) {
            return 4;
        }

        return 2;
    }

    /**
     * Like fetchNewMusics, this ignores size and always requests BATCH_SIZE songs.
     */
    public List<MusicInfo> fetchMoreMusics(int size) {
        return this.passThrough(SongDataSource.batchFMMusicInfos(BATCH_SIZE, false));
    }

    @Override
    public MusicInfo removeMusic(MusicInfo target) {
        return null;
    }

    @Override
    public void onStartCommand(Intent intent, int startFlag, int startId) {
    }

    @Override
    public void logMusicStart() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // The start is always reported with file 1, zero time and an empty end reason, whatever
        // the real source is.
        map.put("file", 1);
        map.put("time", 0.0);
        map.put("end", "");
        map.put("mode", "fm");
        PlayAnalyseHelper.INSTANCE.reportPlayStart(this.getCurrentMusic(), map);
    }

    @Override
    public void onDestroy() {
        this.unRegisterReceiver();
        this.musicList.clear();
        this.refreshRefs();
        this.currentRef = null;
        this.nextRef = null;
    }

    @Override
    public IPlayerManager updatePlayerManager(PlayerListManagerParamsBundle params, MusicEndConfig reportMusicEnd) {
        // The same instance is kept instead of building a new manager.
        return this;
    }

    public static String getStopReason(Boolean isUserAction, int type) {
        String reason;
        // Any type other than -1 gives "exception", whatever isUserAction is. Otherwise null gives
        // "interrupt", true gives "ui" and false gives "playend".
        if(type != -1) {
            reason = "exception";
        }
        else if(isUserAction == null) {
            reason = "interrupt";
        }
        else {
            reason = isUserAction.booleanValue() ? "ui" : "playend";
        }

        return reason;
    }

    public boolean isLoading() {
        return this.loading;
    }

}
