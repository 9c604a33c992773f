/*
 * Holds one song's play-url answer as plain fields that callers fill through setters and read back
 * through getters, with no checks between them. Nothing is computed, so every field stays 0 or
 * null until it is set. The class is Serializable, so the whole record can be written out and read
 * back as one object.
 */
package com.netease.cloudmusic.mini.player.meta;

import java.io.Serializable;

/**
 * Where and how a song's audio is served: the play url with its md5, bitrate (br) and size, the
 * answer's code, the audio's time and the audition (trial) window.
 */
public class UrlInfo implements Serializable {
    /**
     * This value is fixed, so a serialized UrlInfo still matches this class as long as its fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private long id;
    private String url;
    private String md5;
    private int br;
    private long size;
    private int code;
    private int time;
    private int auditionStartPosition;
    private int auditionEndPosition;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getBr() {
        return br;
    }

    public void setBr(int br) {
        this.br = br;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getAuditionStartPosition() {
        return auditionStartPosition;
    }

    public void setAuditionStartPosition(int auditionStartPosition) {
        this.auditionStartPosition = auditionStartPosition;
    }

    public int getAuditionEndPosition() {
        return auditionEndPosition;
    }

    public void setAuditionEndPosition(int auditionEndPosition) {
        this.auditionEndPosition = auditionEndPosition;
    }

    /**
     * Only the seven core fields are printed. The two audition positions are left out, so a log
     * line never shows the trial window.
     */
    @Override
    public String toString() {
        return "UrlInfo{id=" + id + ", url='" + url + "', md5='" + md5 + "', br=" + br + ", size=" + size
                + ", code=" + code + ", time=" + time + "}";
    }
}
