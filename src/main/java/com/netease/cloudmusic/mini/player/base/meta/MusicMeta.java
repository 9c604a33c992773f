/*
 * Describes a playable track for the player: its ids, name and duration, an audition window,
 * loudness gain and peak, and the md5, size, bit rate and audio level of the file in use. It
 * extends Serializable and Cloneable, so implementations can be serialized and copied.
 */
package com.netease.cloudmusic.mini.player.base.meta;

import java.io.Serializable;

public interface MusicMeta extends Serializable, Cloneable {
    // 获取歌曲Id，filterid
    long getFilterMusicId();

    // 获取播放时长
    int getDuration();

    // 获取歌名
    String getMusicName();

    default void setTriggerAct(String source){}

    /**
     * Defaults to getId, so implementations that keep a single id need not override it.
     */
    default String getRealMusicId(){return getId();}

    // 获取Id
    String getId();
    /** 获取用户歌曲id */
    long getCloudSongUserId();

    int getFlag();

    // 设置试听起始时间
    void setAuditionStartPosition(int startPosition);

    // 设置试听结束时间
    void setAuditionEndPosition(int endPosition);

    // 获取试听起始时间
    int getAuditionStartPosition();

    // 获取试听结束时间
    int getAuditionEndPosition();

    // 音量增益
    void setGain(float gain);

    // 峰值
    void setPeak(float peak);

    String getCurrentMd5();

    void setCurrentMd5(String currentMd5);

    long getCurrentfilesize();

    void setCurrentfilesize(long currentfilesize);

    int getCurrentBitRate();

    void setCurrentBitRate(int currentBitRate);

    String getCurrentAudioLevel();

    void setCurrentAudioLevel(String currentAudioLevel);

    void setDuration(int duration);

    void setQeDuration(int qeDuration);

    int getQeDuration();

    float getGain();

    float getPeak();
}
