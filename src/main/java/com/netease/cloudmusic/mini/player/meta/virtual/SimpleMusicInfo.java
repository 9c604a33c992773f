/*
 * Lightweight song record holding ID, match ID, name, artists, album, cover, duration, fee, play
 * flags and a byte of song-state bits. It is built either from a full MusicInfo or from a Parcel,
 * and can travel by Java serialization or as a Parcelable. writeToParcel first writes the type
 * byte from getType and then the fields. CREATOR drops that byte before the Parcel constructor
 * reads the fields back in the same order. The state bits in flag are read through
 * needAuditionSong, isVipSong, isExplicitSong and isFullTrialSong.
 */
package com.netease.cloudmusic.mini.player.meta.virtual;

import android.os.Parcel;
import android.os.Parcelable;

import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.meta.freetrail.FreeTrialPrivilege;

import java.io.Serializable;
import java.util.List;

public class SimpleMusicInfo implements ISimpleMusicInfo, Serializable, Parcelable {
    /**
     * Type tags written as the first Parcel byte by writeToParcel; this class writes
     * TYPE_SIMPLE_MUSICINFO.
     */
    public static final byte TYPE_SIMPLE_MUSICINFO = 1;
    public static final byte TYPE_SIMPLE_AI_MUSICINFO = 2;
    /**
     * Reads the leading type byte without checking its value, so it always builds a plain
     * SimpleMusicInfo; the Parcel constructor relies on that byte already being consumed.
     */
    public static final Parcelable.Creator<SimpleMusicInfo> CREATOR =
            new Parcelable.Creator<SimpleMusicInfo>() {
                @Override
                public SimpleMusicInfo createFromParcel(Parcel source) {
                    // 跳过 writeToParcel 写入的类型字节
                    source.readByte();
                    return new SimpleMusicInfo(source);
                }

                @Override
                public SimpleMusicInfo[] newArray(int size) {
                    return new SimpleMusicInfo[size];
                }
            };
    /**
     * Fixed for Java serialization; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 8754719904912826381L;
    private String id;
    /**
     * Filled from MusicInfo.getFilterMusicId in the copy constructor and kept separate from the
     * string id.
     */
    private long matchId;
    private String musicName;
    private String singerName;
    private List<SimpleArtist> artists;
    private long duration;
    private String coverImgUrl;
    private String albumId;
    private String albumName;
    private boolean vipPlayFlag;
    private boolean liked;
    private int playMaxBr;
    private boolean playFlag;
    private String extraInfo;
    private FreeTrialPrivilege freeTrialPrivilege;
    private int fee;

    /**
     * Holds MASK bits, and only the low four are used, so the byte casts in the setters lose
     * nothing. The MusicInfo constructor never sets it, so such a copy starts with every state
     * off.
     */
    private byte flag; /// 歌曲状态位，见 MASK

    public SimpleMusicInfo(){
    }

    public void setMatchId(long matchId) {
        this.matchId = matchId;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public CharSequence getName() {
        // Returns musicName, the same value as getMusicName.
        return this.musicName;
    }

    /**
     * 获取所有艺人
     */
    @Override
    public List<SimpleArtist> getSimpleArtists() {
        // Returns the stored list itself, the same one getArtists returns, so a change made
        // through either is seen by both.
        return this.artists;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMusicName() {
        return musicName;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    public String getSingerName() {
        return singerName;
    }

    public void setSingerName(String singerName) {
        this.singerName = singerName;
    }

    public long getMatchId() {
        return this.matchId;
    }

    public List<SimpleArtist> getArtists() {
        return artists;
    }

    public void setArtists(List<SimpleArtist> artists) {
        this.artists = artists;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getCoverImgUrl() {
        return coverImgUrl;
    }

    public void setCoverImgUrl(String coverImgUrl) {
        this.coverImgUrl = coverImgUrl;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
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

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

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

    /**
     * Copies fields from a full MusicInfo, which must not be null. singerName is set to an empty
     * string rather than read from musicInfo, and albumId and albumName stay null when the album
     * is null.
     */
    public SimpleMusicInfo(MusicInfo musicInfo) {
        this.id = musicInfo.getId();
        this.matchId = musicInfo.getFilterMusicId();
        this.musicName = musicInfo.getMusicName();
        this.singerName = "";
        this.artists = musicInfo.getSimpleArtists();
        this.coverImgUrl = musicInfo.getCoverImgUrl();
        if (musicInfo.getAlbum() != null) {
            this.albumId = musicInfo.getAlbum().getId();
            this.albumName = musicInfo.getAlbum().getName();
        }
        this.vipPlayFlag = musicInfo.isVipPlayFlag();
        this.liked = musicInfo.isLiked();
        this.playMaxBr = musicInfo.getPlayMaxBr();
        this.playFlag = musicInfo.isPlayFlag();
        this.extraInfo = musicInfo.getExtraInfo();
        this.freeTrialPrivilege = musicInfo.getFreeTrialPrivilege();
        this.fee = musicInfo.getFee();

        this.setDuration(musicInfo.getDuration());
    }

    private void setExplicitSong(boolean val) {
        // Changes one bit and keeps the others: with flag 0b0101, true gives 0b0111 and false
        // gives 0b0101 again.
        flag = (byte) (val ? flag | MASK.EXPLICIT : flag & ~MASK.EXPLICIT);
    }

    private void setNeedAuditionSong(boolean val) {
        flag = (byte) (val ? flag | MASK.Audition : flag & ~MASK.Audition);
    }

    private void setVip(boolean val) {
        flag = (byte) (val ? flag | MASK.VIP : flag & ~MASK.VIP);
    }

    private void setFreeTrialSong(boolean val) {
        // Only sets the bit. Passing false leaves FULL_FREE_TRIAL as it was, unlike the other
        // setters, which clear their bit.
        if (val) {
            flag = (byte) (flag | MASK.FULL_FREE_TRIAL);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly. A new field has to go at the
        // same position in both, after this type byte.
        dest.writeByte(this.getType());
        dest.writeString(this.id);
        dest.writeLong(this.matchId);
        dest.writeString(this.musicName);
        dest.writeString(this.singerName);
        dest.writeByte(this.flag);
        // A null list is written as a marker, and readArrayList reads it back as null.
        dest.writeList(this.artists);
        dest.writeLong(this.duration);
        dest.writeString(this.coverImgUrl);
        dest.writeString(this.albumId);
        dest.writeString(this.albumName);
        // Booleans go out as 1 or 0 bytes and are read back as true for any non-zero byte.
        dest.writeByte((byte) (this.vipPlayFlag ? 1 : 0));
        dest.writeByte((byte) (this.liked ? 1 : 0));
        dest.writeInt(this.playMaxBr);
        dest.writeByte((byte) (this.playFlag ? 1 : 0));
        dest.writeString(this.extraInfo);
        // readParcelable resolves this value with FreeTrialPrivilege's class loader.
        dest.writeParcelable(this.freeTrialPrivilege, flags);
        dest.writeInt(this.fee);
    }

    /**
     * Expects the parcel positioned just after the type byte, as CREATOR leaves it, and reads
     * fields in writeToParcel's order.
     */
    protected SimpleMusicInfo(Parcel in) {
        this.id = in.readString();
        this.matchId = in.readLong();
        this.musicName = in.readString();
        this.singerName = in.readString();
        this.flag = in.readByte();
        this.artists = in.readArrayList(SimpleArtist.class.getClassLoader());
        this.duration = in.readLong();
        this.coverImgUrl = in.readString();
        this.albumId = in.readString();
        this.albumName = in.readString();
        this.vipPlayFlag = in.readByte() != 0;
        this.liked = in.readByte() != 0;
        this.playMaxBr = in.readInt();
        this.playFlag = in.readByte() != 0;
        this.extraInfo = in.readString();
        this.freeTrialPrivilege = in.readParcelable(FreeTrialPrivilege.class.getClassLoader());
        this.fee = in.readInt();
    }

    /**
     * Tag that writeToParcel writes first; being protected, it can be overridden to write another
     * value such as TYPE_SIMPLE_AI_MUSICINFO.
     */
    protected byte getType() {
        return TYPE_SIMPLE_MUSICINFO;
    }

    public boolean needAuditionSong() {
        // Each state getter tests one bit: with flag 0b0101, needAuditionSong and isVipSong are
        // true, while isExplicitSong and isFullTrialSong are false.
        return (flag & MASK.Audition) != 0;
    }

    public boolean isVipSong() {
        return (flag & MASK.VIP) != 0;
    }

    public boolean isExplicitSong() {
        return (flag & MASK.EXPLICIT) != 0;
    }

    public boolean isFullTrialSong() {
        return (flag & MASK.FULL_FREE_TRIAL) != 0;
    }

    /**
     * 歌曲状态
     */
    interface MASK {
        /**
         * One bit per state, values 1, 2, 4 and 8, so all four states combine in a single byte.
         */
        int Audition = 0x1;
        int EXPLICIT = 0x01 << 1;
        int VIP = 0x01 << 2;
        int FULL_FREE_TRIAL = 0x01 << 3;
    }

}
