/*
 * Contract for a play-list manager over items of type T, exposing the list both as raw refs and as
 * MusicInfo and moving the playing position back and forward. It extends IPlayServiceComponent, so
 * the same object also receives service lifecycle and playback-state events. Playback-facing
 * methods hand out IDataSource objects for the current, previous, next or target item. Some of
 * them move the position, and the ones marked as not switching only peek. The start and end of
 * each song are reported through onMusicStart and onMusicEnd, the latter with a MusicEndConfig.
 */
package com.netease.cloudmusic.mini.player.playermanager;

import com.netease.cloudmusic.mini.player.config.MusicEndConfig;
import com.netease.cloudmusic.mini.player.datasource.IDataSource;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.playermanager.base.PlayerListManagerParamsBundle;

import java.util.List;

public interface IPlayerManager<T> extends IPlayServiceComponent {
    //region 上下首歌曲
    MusicInfo getPrevMusic(); // 上一首歌曲信息
    MusicInfo goPriviousMusic(); // 向上切歌 上一首歌曲
    MusicInfo getNextMusic(); // 下一首歌的信息
    MusicInfo goNextMusic();  // 向下切歌 下一首歌曲

    /**
     * Defaults to getNextMusic; an implementation whose actual next song differs from that can
     * override it.
     */
    default MusicInfo getRealNextMusicInfo() {
        return getNextMusic();
    }

    //endregion

    //region cursor和position相关
    int getPlayType(); // 获取 playType
    int getCurrentIndex(); // 获取当前播放列表的index
    int getPlayMode(); // 获取播放模式
    //endregion

    //region 歌曲播放相关
    // 播放当前歌曲
    void goToPlayRef(MusicInfo info, int pos, MusicEndConfig config);

    void onSwitchPlayerManager(PlayerListManagerParamsBundle bundle, MusicEndConfig config);

    boolean checkIfStopWhenPlayComplete();// 播放完成时是否停止
    void onMusicStart();
    void onMusicEnd(Boolean isUserAction, int reason, MusicEndConfig config);

    void logMusicStart();
    void logMusicEnd(Boolean isUserAction, int reason, MusicEndConfig config);

    boolean canSwitchByUser();
    //endregion

    //region 临时播放列表相关
    void registerReceiver();
    void unRegisterReceiver();
    //endregion

    // 检查并更新歌曲播放记录
    void checkToUpdateMusicPlayRecord(int position);

    //region 歌曲列表数据相关
    List<T> getRefs();
    List<MusicInfo> getMusics();
    /**
     * Takes the same bundle and end config as onSwitchPlayerManager but returns a manager, so
     * callers should keep using the returned object.
     */
    IPlayerManager updatePlayerManager(PlayerListManagerParamsBundle bundle, MusicEndConfig config);
    MusicInfo removeMusic(MusicInfo musicInfo);
    //endregion

    //region 当前歌曲相关
    MusicInfo getCurrentMusic();
    T getCurrentRef();
    T getPrevRef();
    T getNextRef();
    //endregion


    //region 播放源数据相关
    IDataSource<MusicInfo> getTargetBitrateDataSource(int quality, boolean nextPlay);
    /**
     * Overload taking only a bitrate, without the nextPlay choice of the two-argument form.
     */
    IDataSource<MusicInfo> getTargetBitrateDataSource(final int bitrate);
    /**
     * 获取当前的[DataSource]信息，但是不跳转
     */
    IDataSource<MusicInfo> getDataSource(boolean isUserAction);
    /**
     * 获取上一个[DataSource]的信息，但是不跳转
     */
    IDataSource<MusicInfo> getPrevDataSourceWithoutSwitch();
    /**
     * 获取下一个[DataSource]的信息，但是不跳转
     */
    IDataSource<MusicInfo> getNextDataSourceWithoutSwitch();
    /**
     * 向下切歌 下一首歌曲
     */
    IDataSource<MusicInfo> goNextDataSource(boolean isUserAction, MusicEndConfig endConfig);
    /**
     * 向上切歌 上一首歌曲
     */
    IDataSource<MusicInfo> goPrevDataSource(boolean isUserAction, MusicEndConfig endConfig);
    /**
     * 获取播放中的dataSource
     */
    IDataSource<MusicInfo> getDataSource();
    /**
     * 跳转播放[DataSource]
     */
    IDataSource<MusicInfo> goToDataSource();
    /**
     * 获取下一个[DataSource]
     */
    IDataSource<MusicInfo> getNextDataSource();
    /**
     * 获取上一个[DataSource]
     */
    IDataSource<MusicInfo> getPrevDataSource();
    /**
     * 获取当前目标的[DataSource]信息，但是不跳转
     */
    IDataSource<MusicInfo> getTargetDataSource();

    //endregion
    default void onPrepared() {
        // 默认空实现
    }

}
