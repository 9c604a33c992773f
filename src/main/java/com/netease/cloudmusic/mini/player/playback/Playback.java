package com.netease.cloudmusic.mini.player.playback;

import com.netease.cloudmusic.mini.player.datasource.IDataSource;
import com.netease.cloudmusic.mini.player.meta.BizMusicMeta;

/**
 * T is the song payload type shared by data sources, providers and callbacks.
 */
public interface Playback<T> {
    /**
     * Start/setup the playback.
     */
    void start();

    /**
     * Stop the playback.
     *
     * @param releasePlayResource true if we should release current player
     */
    void stop(boolean releasePlayResource, boolean quit);

    void setState(int state);

    /**
     * Get the current state of the playback.
     */
    int getState();

    /**
     * @return true if the playback is connected.
     */
    boolean isConnected();

    /**
     * @return boolean indicating whether the player is playing.
     */
    boolean isPlaying();

    boolean isPausing();

    boolean isRealPlaying();

    boolean isBuffering();

    /**
     * @return pos if currently playing a song
     */
    int getCurrentStreamPosition();

    /**
     * Set the latest playback position of the current song.
     */
    void setCurrentStreamPosition(int pos);

    float getVolume();

    void setVolume(float volume);

    String getPlayBufferLogs();

    int getPlayedTimeWithSpeed(String musicId);

    /**
     * 获取当前播放实际走过的时间
     */
    int getPlayedTime(String musicId);

    /**
     * Default returns 0, so implementations that don't override report position zero.
     */
    default int getPlayerCurrentPosition() {
        return 0;
    }

    void setPlaySpeed(float speed);

    void play(IDataSource<T> dataSource, BizProvider<T> provider);

    /**
     * Works with switchToNextDataSource and getNextDataSource, which take the same IDataSource<T>.
     */
    void prepareNextPlay(IDataSource<T> dataSource, BizProvider<T> provider);

    void switchToNextDataSource();

    void setCallback(Callback<T> callback);

    /**
     * Returns raw Callback, unlike setCallback's Callback<T>, so callers lose the type argument.
     */
    Callback getCallback();

    IDataSource<T> getCurrentDataSource();

    IDataSource<T> getNextDataSource();

    void resume();

    void pause();

    void seekTo(int position);

    interface BizProvider<T> {
        String getSingerName(); // 业务相关
        String getAlbumName();
        String getAlbumImage();//专辑图片，业务相关
        boolean isCurrentMusicPlayingAudition();
        /**
         * Default does nothing; only providers that need it override it.
         */
        default void sendXiaoIceMusicInfoToClient(T text, int type, String singer, String title, int duration) {}
    }

    interface Callback<T> {
        void onCompletion();

        void onPlaybackStatusChanged(int state);

        default void onPositionChanged(long position) {
        }

        default void onPrepared() {

        }

        void onMetadataChanged(BizMusicMeta<T> metadata);

        void onTrackChanged(long newTrackId);

        /**
         * Default no-op overload; only the two-argument onError has to be implemented.
         */
        default void onError(int type, int fileId, int error, String msg, Object... args) {
        }

        void onError(int error, String errorMessage);

        void onAudioBecomingNosiy();

        default void onSeekComplete() {
        }

        void onBlock(int position, int blockTimes, int duration);

        void onBizCallback(String type, int value, Object... values);
    }
}
