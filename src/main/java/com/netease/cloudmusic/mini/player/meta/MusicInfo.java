/*
 * Concrete song metadata that the player reads through MusicMeta and that returns itself as outer
 * data. It holds id, name, durations, file size, MD5, bitrate, audition window, artists, album,
 * cover URL, flags, fee and a SongUrlInfo that carries trial data. Equality and hashing use only
 * the id, so two instances with the same id count as the same song whatever else differs. The
 * artist setter and getSingerName are synchronized on the instance. Gain, peak, audio level, flag,
 * cloud user id and filter id are fixed here: their setters discard the value and their getters
 * return zero or null.
 */
package com.netease.cloudmusic.mini.player.meta;

import android.text.TextUtils;

import com.netease.cloudmusic.mini.player.meta.album.Album;
import com.netease.cloudmusic.mini.player.meta.artist.Artist;
import com.netease.cloudmusic.mini.player.meta.artist.IArtist;
import com.netease.cloudmusic.mini.player.meta.freetrail.FreeTrialPrivilege;
import com.netease.cloudmusic.mini.player.meta.virtual.SimpleArtist;
import com.netease.cloudmusic.mini.player.meta.virtual.SimpleMusicInfo;
import com.netease.cloudmusic.mini.player.utils.AudioLevelConvertUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MusicInfo extends BizMusicMeta<MusicInfo> implements Serializable {
    /**
     * File-status codes 0 to 4; no method in this class reads or sets them.
     */
    public static final int FILESTATUS_DOWNLOAD = 0;
    public static final int FILESTATUS_LOCAL = 1;
    public static final int FILESTATUS_CACHE = 2;
    public static final int FILESTATUS_CLOUD = 3;
    public static final int FILESTATUS_ONLINE = 4;
    private String id;
    private int duration;
    private int qeDuration;
    private long currentfilesize;
    private String currentMd5;
    private int currentBitRate;
    /**
     * 试听音乐起始位置
     */
    private int auditionStartPosition;
    /**
     * 试听音乐结束位置
     */
    private int auditionEndPosition;
    private String coverImgUrl;
    protected String musicName;
    /**
     * 歌曲自带的url信息字段
     */
    private SongUrlInfo su = new SongUrlInfo();
    /**
     * Starts empty with capacity 1. setArtistsForIArtistList stores the caller's list reference
     * without copying, so later changes to that list show through here.
     */
    protected List<IArtist> artists = new ArrayList<>(1);
    private boolean vipPlayFlag;
    private boolean liked;
    private int playMaxBr;
    private boolean playFlag;

    private String refer;

    private String extraInfo;

    /**
     * 试听权限信息
     */
    private FreeTrialPrivilege freeTrialPrivilege;
    private int fee;

    protected Album album;

    /**
     * Stays false unless setErrorSingleMusicLimit changes it.
     */
    private boolean errorSingleMusicLimit = false;

    public MusicInfo() {
    }

    public SimpleMusicInfo toSimpleMusicInfo() {
        return new SimpleMusicInfo(this);
    }

    @Override
    public String toString() {
        // Leaves out fee, freeTrialPrivilege, errorSingleMusicLimit, the prefetch flag and the
        // meta type, so two strings can match while those fields differ.
        return "MusicInfo{" +
                "musicName='" + musicName + '\'' +
                ", id='" + id + '\'' +
                ", duration=" + duration +
                ", qeDuration=" + qeDuration +
                ", su=" + su +
                ", currentfilesize=" + currentfilesize +
                ", currentMd5='" + currentMd5 + '\'' +
                ", currentBitRate=" + currentBitRate +
                ", auditionStartPosition=" + auditionStartPosition +
                ", auditionEndPosition=" + auditionEndPosition +
                ", album=" + album +
                ", artists=" + artists +
                ", coverImgUrl='" + coverImgUrl + '\'' +
                ", vipPlayFlag=" + vipPlayFlag +
                ", liked=" + liked +
                ", playMaxBr=" + playMaxBr +
                ", playFlag=" + playFlag +
                ", refer='" + refer + '\'' +
                ", extraInfo='" + extraInfo + '\'' +
                '}';
    }

    public boolean isErrorSingleMusicLimit() {
        return errorSingleMusicLimit;
    }

    public void setErrorSingleMusicLimit(boolean errorSingleMusicLimit) {
        this.errorSingleMusicLimit = errorSingleMusicLimit;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    @Override
    public String getMusicName() {
        return musicName;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public long getCurrentfilesize() {
        return currentfilesize;
    }

    @Override
    public void setCurrentfilesize(long currentfilesize) {
        this.currentfilesize = currentfilesize;
    }

    @Override
    public String getCurrentMd5() {
        return currentMd5;
    }

    @Override
    public void setCurrentMd5(String currentMd5) {
        this.currentMd5 = currentMd5;
    }

    @Override
    public int getCurrentBitRate() {
        // Passes the converter the level from getCurrentAudioLevel, which this class always
        // returns as null, plus the stored currentBitRate. The value read back therefore depends
        // on the converter and on any subclass override, not only on what setCurrentBitRate
        // stored.
        return AudioLevelConvertUtils.INSTANCE.convertLevelToBitrate(getCurrentAudioLevel(),
                currentBitRate);
    }

    @Override
    public void setCurrentBitRate(int currentBitRate) {
        this.currentBitRate = currentBitRate;
    }

    @Override
    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public void setQeDuration(int qeDuration) {
        this.qeDuration = qeDuration;
    }

    @Override
    public int getQeDuration() {
        return qeDuration;
    }

    @Override
    public int getAuditionStartPosition() {
        return auditionStartPosition;
    }

    @Override
    public int getAuditionEndPosition() {
        return auditionEndPosition;
    }

    @Override
    public void setAuditionStartPosition(int auditionStartPosition) {
        this.auditionStartPosition = auditionStartPosition;
    }

    @Override
    public void setAuditionEndPosition(int auditionEndPosition) {
        this.auditionEndPosition = auditionEndPosition;
    }

    /**
     * Starts as a new empty SongUrlInfo, but setSu accepts null, so callers reading trial data
     * through it should not assume it is non-null.
     */
    public SongUrlInfo getSu() {
        return su;
    }

    public void setSu(SongUrlInfo su) {
        this.su = su;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // MusicInfo even with the same id.
        if (o == null || getClass() != o.getClass()) return false;
        MusicInfo musicInfo = (MusicInfo) o;
        // Objects.equals treats two null ids as equal, so unset songs of the same class all
        // compare equal.
        return Objects.equals(id, musicInfo.id);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0, and equal ids give equal hashes, which keeps
        // HashSet and HashMap lookups consistent.
        return Objects.hashCode(id);
    }

    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public String getCoverImgUrl() {
        return coverImgUrl;
    }

    public void setCoverImgUrl(String coverImgUrl) {
        this.coverImgUrl = coverImgUrl;
    }

    public boolean isVipPlayFlag() {
        return vipPlayFlag;
    }

    public void setVipPlayFlag(boolean vipPlayFlag) {
        this.vipPlayFlag = vipPlayFlag;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getPlayMaxBr() {
        return playMaxBr;
    }

    public void setPlayMaxBr(int playMaxBr) {
        this.playMaxBr = playMaxBr;
    }

    public boolean isPlayFlag() {
        return playFlag;
    }

    public void setPlayFlag(boolean playFlag) {
        this.playFlag = playFlag;
    }

    public String getRefer() {
        return refer;
    }

    public void setRefer(String refer) {
        this.refer = refer;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Separate from the privilege inside su; setting one does not update the other.
     */
    public FreeTrialPrivilege getFreeTrialPrivilege() {
        return freeTrialPrivilege;
    }

    public void setFreeTrialPrivilege(FreeTrialPrivilege freeTrialPrivilege) {
        this.freeTrialPrivilege = freeTrialPrivilege;
    }

    public int getFee() {
        return fee;
    }

    public void setFee(int fee) {
        this.fee = fee;
    }

    public synchronized void setArtistsForIArtistList(List<IArtist> artistInfos) {
        // A null argument is ignored, so the previous artist list stays in place rather than
        // becoming null.
        if (artistInfos == null) {
            return;
        }
        this.artists = artistInfos;
    }

    public List<SimpleArtist> getSimpleArtists() {
        List<SimpleArtist> list = new ArrayList<>();
        // Reads the field once into a local because this method is not synchronized, so a
        // concurrent setter swap cannot switch lists mid-loop.
        List<IArtist> artistList = this.artists;
        if (artistList == null) {
            return list;
        }
        // Each entry copies only id and name into a new SimpleArtist, so editing the returned list
        // never changes this song's artists.
        for (IArtist simpleArtist : artistList) {
            SimpleArtist artist = new SimpleArtist();
            artist.setId(simpleArtist.getId());
            artist.setName(simpleArtist.getName());
            list.add(artist);
        }
        return list;
    }

    /**
     * 默认值使用通用的未知歌手
     *
     * @return 歌手名字拼接的字符串
     */
    public String getSingerName() {
        return getSingerName(true);
    }

    /**
     * @param defaultValue 未使用，歌手为空时总是返回 “未知歌手“
     * @return 歌手名字拼接的字符串
     */
    public synchronized String getSingerName(boolean defaultValue) {
        // If the joined names come back null or empty, for example with an empty artist list, the
        // fixed unknown-singer text below is returned instead.
        String singerName = Artist.getMultiArtistNames(artists);
        if (!TextUtils.isEmpty(singerName)) {
            return singerName;
        }

        return "未知歌手";
    }

    @Override
    public MusicInfo getOuterData() {
        // Returning this makes MusicInfo its own outer data type, matching the
        // BizMusicMeta<MusicInfo> parameter.
        return this;
    }

    @Override
    public long getCloudSongUserId() {
        return 0;
    }

    @Override
    public void setGain(float newValue) {

    }

    @Override
    public float getGain() {
        return 0;
    }

    @Override
    public void setPeak(float newValue) {

    }

    @Override
    public float getPeak() {
        return 0;
    }

    /**
     * Discards the value, so getCurrentAudioLevel keeps returning null and getCurrentBitRate
     * always converts from a null level.
     */
    @Override
    public void setCurrentAudioLevel(String currentAudioLevel) {

    }

    @Override
    public String getCurrentAudioLevel() {
        return null;
    }

    @Override
    public int getFlag() {
        return 0;
    }

    @Override
    public long getFilterMusicId() {
        return 0;
    }
}
