/*
 * Turns a position in a song list into a playable data source and reports song start and end to
 * overridable hooks. The switch methods all lead into getSourceForSwitch, which moves through the
 * list and calls getSource on each candidate until one yields a source. getSource first asks
 * createLocalSource, then builds a network MusicDataSource when the song has an id and serial
 * loading is allowed. List navigation (getCurrentMusic, goNextMusic, goPriviousMusic,
 * getCurrentIndex, getCurrentRef) is left to subclasses, while playback control goes to the
 * IPlayService taken from the constructor bundle.
 */
package com.netease.cloudmusic.miniplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.netease.cloudmusic.mini.player.config.MusicEndConfig;
import com.netease.cloudmusic.mini.player.consts.NeteaseMusicConst.PLAY_COMMAND;
import com.netease.cloudmusic.mini.player.datasource.ComplexBaseDataSource;
import com.netease.cloudmusic.mini.player.datasource.IDataSource;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.playermanager.IPlayerManager;
import com.netease.cloudmusic.mini.player.playermanager.base.PlayerListManagerParamsBundle;
import com.netease.cloudmusic.mini.player.service.IPlayService;
import com.netease.cloudmusic.mini.player.service.PlayService;

import java.io.Serializable;

public abstract class BasePlayerManager<T> extends BroadcastReceiver implements IPlayerManager<T> {
    /**
     * resume and playFromStart do nothing when this is null, but runOnPlayerThread calls it
     * directly and so needs a non-null service.
     */
    public IPlayService playService;
    public static final int INVALID_INDEX = -1;

    /**
     * PRESENT and GOTO both read the current music without moving, NEXT advances and PREVIOUS
     * steps back. In getSourceForSwitch, GOTO gets a single try, while PRESENT falls through to
     * NEXT when the current song has no source.
     */
    public enum SwitchType {
        NEXT, GOTO, PRESENT, PREVIOUS
    }

    public BasePlayerManager(PlayerListManagerParamsBundle playerListManagerParamsBundle) {
        playService = playerListManagerParamsBundle.getService();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        unRegisterReceiver();
    }

    public abstract String getCacheKey(MusicInfo target, int targetBitrate);

    @Override
    public int getPlayMode() {
        // getSourceForSwitch treats mode 3 as "stop after the first miss". With this default of 1,
        // a failed lookup keeps moving through the list.
        return 1;
    }

    @Override
    public boolean checkIfStopWhenPlayComplete() {
        return false;
    }

    @Override
    public void checkToUpdateMusicPlayRecord(int timeEndSec) {

    }

    @Override
    public void onMusicEnd(Boolean isUserAction, int reason, MusicEndConfig config) {
        // onPlayEvent does nothing in this class, so the MUSIC_END event, with the player's
        // position and the list position, reaches only overriding subclasses. Logging follows it.
        onPlayEvent(PLAY_COMMAND.MUSIC_END,getPlayerCurrentPosition(), getPlayPosition(), getCurrentMusic());
        logMusicEnd(isUserAction, reason, config);
    }

    public void onPlayEvent(int command, int arg1, int arg2, Serializable currentMusic) {

    }

    @Override
    public void onMusicStart() {
        logMusicStart();
    }

    @Override
    public void handleMessage(Message message) {
        int what = message.what;
    }

    public IDataSource<MusicInfo> getDataSourceForType(SwitchType switchType) {
        return getSourceForSwitch(switchType, 0);
    }

    public int getPlayerCurrentPosition() {
        return PlayService.getPlayerCurrentPosition();
    }

    public int getPlayPosition() {
        return PlayService.getPlayPosition();
    }

    /**
     * 按切换类型获取音源，获取不到时继续尝试后续歌曲
     */
    public IDataSource<MusicInfo> getSourceForSwitch(SwitchType switchType, int switchSource) {
        int targetBitrate = getDefaultBitrate();
        boolean serialLoad = shouldSwitchSource();

        // 记录起始位置，用于判断是否已经遍历回原处
        int currentIndex = getCurrentIndex();

        while (true) {
            // NEXT and PREVIOUS move the list position as a side effect, so every pass of the loop
            // lands on a different song.
            MusicInfo target = switchType == SwitchType.PRESENT || switchType == SwitchType.GOTO ? getCurrentMusic() : (switchType == SwitchType.NEXT ? goNextMusic() : goPriviousMusic());
            getPlayType();
            // A null source means this song has no local source and either has no id or serial
            // loading is off.
            IDataSource<MusicInfo> source = getSource(getCurrentRef(), target, targetBitrate, serialLoad);
            if (source != null) {
                // The tag is 1 for getDataSource(true), goToDataSource and user-driven
                // goPrevDataSource, and 0 for the other callers.
                source.setExtraInfo("switch_source", switchSource);
                return source;
            }
            if (getPlayMode() == 3) {
                break;
            }
            if (switchType == SwitchType.GOTO) {
                break;
            } else if (switchType != SwitchType.PRESENT && getCurrentIndex() == currentIndex) {
                break;
            }
            // 当前歌曲没有可用音源时改为尝试下一首
            if (switchType == SwitchType.PRESENT) {
                // Later passes run as NEXT, so the wrap-around check above then limits the search
                // to one full pass of the list.
                switchType = SwitchType.NEXT;
            }
        }
        return null;
    }

    public boolean shouldSwitchSource() {
        return true;
    }

    public final boolean checkMusic(MusicInfo info) {
        return false;
    }

    public void onMusicEvent(MusicInfo info, int code) {

    }

    @Override
    public void registerReceiver() {

    }

    @Override
    public void unRegisterReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }

    @Override
    public void onPlaybackStatusChanged(int state) {

    }

    @Override
    public void onSwitchPlayerManager(PlayerListManagerParamsBundle playerListManagerParamsBundle, MusicEndConfig config) {
        // The outgoing song is always ended with isUserAction true, even when the play type is
        // unchanged. The receiver is unregistered only when the play type changes.
        onMusicEnd(true, -1, config);
        //引擎模式没有改变
        if (playerListManagerParamsBundle.getPlayType() == getPlayType()) {
            return;
        }
        unRegisterReceiver();
    }

    @Override
    public IDataSource<MusicInfo> getDataSource(boolean currentSource) {
        // A currentSource of true tags the source with switch_source 1, false with 0.
        return getSourceForSwitch(SwitchType.PRESENT, currentSource ? 1 : 0);
    }

    @Override
    public IDataSource getDataSource() {
        return getDataSourceForType(SwitchType.PRESENT);
    }

    @Override
    public IDataSource getTargetBitrateDataSource(int targetBitrate) {
        boolean serialLoad = shouldSwitchSource();
        // Makes one attempt for the current song at the requested bitrate, with no fallback to
        // other songs, so it can return null.
        return getSource(getCurrentRef(), getCurrentMusic(), targetBitrate, serialLoad);
    }

    @Override
    public IDataSource<MusicInfo> getTargetBitrateDataSource(int targetBitrate, boolean currentSource) {
        boolean serialLoad = shouldSwitchSource();
        return getSourceWithFlag(getCurrentRef(), getCurrentMusic(), targetBitrate, serialLoad, currentSource);
    }

    /**
     * The currentSource flag is not used here, so the result matches getSource unless a subclass
     * overrides this method.
     */
    public IDataSource<MusicInfo> getSourceWithFlag(final T currentRef, MusicInfo target, int targetBitrateToRecord, boolean serialLoad, boolean currentSource) {
        return getSource(currentRef, target, targetBitrateToRecord, serialLoad);
    }

    /**
     * 内部获取上一首跟下一首会调用
     *
     * @param currentRef            当前的ref
     * @param target                目标music
     * @param targetBitrateToRecord 目标音质
     * @param serialLoad            是否允许创建线上音源
     */
    public IDataSource<MusicInfo> getSource(final T currentRef, MusicInfo target, int targetBitrateToRecord, boolean serialLoad) {
        // getSourceForSwitch counts this null as a miss and moves on to the next candidate.
        if (target == null) {
            return null;
        }
        //可能存在本地音源，可以复写，为null时会尝试创建线上的音源
        IDataSource<MusicInfo> source = createLocalSource(currentRef, target, targetBitrateToRecord, serialLoad);
        if (source != null) {
            return source;
        }
        // A network source needs a positive filter music id or a non-empty id, and serialLoad must
        // be true. Otherwise the null from createLocalSource is returned.
        if ((target.getFilterMusicId() > 0 || !TextUtils.isEmpty(target.getId())) && serialLoad) {
            ComplexBaseDataSource.ComplexDataSourceConfig config = new ComplexBaseDataSource.ComplexDataSourceConfig();
            config.loadType = 0;
            source = MusicDataSource.create(target, config);
        }
        return source;
    }

    public IDataSource<MusicInfo> createDataSource(final T currentRef, MusicInfo target, int targetBitrateToRecord, boolean serialLoad) {
        return getSource(currentRef, target, targetBitrateToRecord, serialLoad);
    }

    /**
     * This default returns null, so every song is routed to the network source.
     */
    public IDataSource createLocalSource(final T currentRef, MusicInfo target, int targetBitrateToRecord, boolean serialLoad) {
        return null;
    }

    @Override
    public IDataSource getNextDataSource() {
        return getSourceForSwitch(SwitchType.NEXT, 0);
    }

    @Override
    public IDataSource<MusicInfo> getNextDataSourceWithoutSwitch() {
        // In this class it behaves exactly like getNextDataSource, including moving the list
        // position.
        return getSourceForSwitch(SwitchType.NEXT, 0);
    }

    @Override
    public IDataSource getPrevDataSource() {
        return getSourceForSwitch(SwitchType.PREVIOUS, 0);
    }

    @Override
    public IDataSource<MusicInfo> getPrevDataSourceWithoutSwitch() {
        return getSourceForSwitch(SwitchType.PREVIOUS, 0);
    }

    @Override
    public IDataSource getTargetDataSource() {
        return goToDataSource();
    }


    @Override
    public IDataSource goNextDataSource(boolean userStop, MusicEndConfig endConfig) {
        // Ends the current song with reason -1 before advancing, so end logging sees the outgoing
        // song and its position.
        onMusicEnd(userStop, -1, endConfig);
        return getSourceForSwitch(SwitchType.NEXT, 0);
    }

    @Override
    public IDataSource goPrevDataSource(boolean userInput, MusicEndConfig endConfig) {
        onMusicEnd(userInput, -1, endConfig);
        // Only a user-driven step back tags the source with switch_source 1.
        return getSourceForSwitch(SwitchType.PREVIOUS, userInput ? 1 : 0);
    }

    @Override
    public IDataSource goToDataSource() {
        // GOTO reads the current music and tries once, so the caller must set the target position
        // before calling.
        return getSourceForSwitch(SwitchType.GOTO, 1);
    }

    public void resume() {
        if (playService != null) {
            playService.gotoPlay();
        }

    }

    public void playFromStart() {
        if (playService != null)
            playService.play(0);
    }

    public int getDefaultBitrate() {
        // getSourceForSwitch passes this through getSource to createLocalSource. The network
        // source built there does not receive it.
        return 128;
    }

    /**
     * 在播放器线程中执行
     */
    public void runOnPlayerThread(Runnable runnable) {
        playService.runOnPlayerHandler(runnable);
    }
}
