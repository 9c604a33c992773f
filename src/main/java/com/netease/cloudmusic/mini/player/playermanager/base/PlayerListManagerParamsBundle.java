/*
 * Carries the arguments a play-list manager needs in one immutable object, built through the
 * nested Builder. Callers chain the Builder's setters, each of which stores one value and returns
 * the same Builder, then call build(), which passes the Builder to the constructor. The
 * constructor copies all eleven Builder fields into the bundle's fields, and the bundle exposes
 * them only through getters. Any field never set keeps Java's default: null for references, 0 for
 * ints and false for booleans.
 */
package com.netease.cloudmusic.mini.player.playermanager.base;

import com.netease.cloudmusic.mini.player.playermanager.PlayExtraInfo;
import com.netease.cloudmusic.mini.player.service.IPlayService;

import java.io.Serializable;

/**
 * 播放列表管理器参数包
 */
public class PlayerListManagerParamsBundle {

    private IPlayService service;

    /**
     * Typed only as Serializable, so any serializable play payload fits here; readers must check
     * its runtime type before casting.
     */
    private Serializable content;

    private PlayExtraInfo currentPlayExtraInfo;

    private int playType;

    private int playMode;

    private int position;

    /**
     * Filled by Builder.setTargetSeek, whose name differs from this field's; it stays 0 when that
     * setter is never called.
     */
    private int targetToSeek;

    private boolean fromNewPlaySource;

    private boolean fromPlayAll;

    private int lastPlayType;

    private boolean needHistoryCache;

    public IPlayService getService() {
        return service;
    }

    public Serializable getContent() {
        return content;
    }

    public PlayExtraInfo getCurrentPlayExtraInfo() {
        return currentPlayExtraInfo;
    }

    public int getPlayType() {
        return playType;
    }

    public int getPlayMode() {
        return playMode;
    }

    public int getPosition() {
        return position;
    }

    public int getTargetToSeek() {
        return targetToSeek;
    }

    public boolean isFromNewPlaySource() {
        return fromNewPlaySource;
    }

    public boolean isFromPlayAll() {
        return fromPlayAll;
    }

    public int getLastPlayType() {
        return lastPlayType;
    }

    public boolean isNeedHistoryCache() {
        return needHistoryCache;
    }

    /**
     * Reads the Builder once, at construction. Later setter calls on the same Builder do not
     * change a bundle that was already built, but references such as service and content point to
     * the same objects the Builder held.
     */
    public PlayerListManagerParamsBundle(Builder builder) {
        this.service = builder.service;
        this.content = builder.content;
        this.fromPlayAll = builder.fromPlayAll;
        this.lastPlayType = builder.lastPlayType;
        this.currentPlayExtraInfo = builder.currentPlayExtraInfo;
        this.needHistoryCache = builder.needHistoryCache;
        this.playMode = builder.playMode;
        this.playType = builder.playType;
        this.position = builder.position;
        this.fromNewPlaySource = builder.fromNewPlaySource;
        this.targetToSeek = builder.targetToSeek;
    }

    /**
     * Fields here mirror the bundle's one for one. If a field is added, it must also be copied in
     * the outer constructor, or it will always read as its default.
     */
    public static final class Builder {
        private IPlayService service;
        private Serializable content;
        private PlayExtraInfo currentPlayExtraInfo;
        private int position;
        private int playMode;
        private int playType;
        private int targetToSeek;
        private boolean fromNewPlaySource;
        private boolean needHistoryCache;
        private boolean fromPlayAll;
        private int lastPlayType;

        public Builder() {
        }

        public Builder setFromNewPlaySource(boolean fromNewPlaySource) {
            this.fromNewPlaySource = fromNewPlaySource;
            return this;
        }

        public Builder setFromPlayAll(boolean fromPlayAll) {
            this.fromPlayAll = fromPlayAll;
            return this;
        }

        public Builder setLastPlayType(int lastPlayType) {
            this.lastPlayType = lastPlayType;
            return this;
        }

        public Builder setNeedHistoryCache(boolean needHistoryCache) {
            this.needHistoryCache = needHistoryCache;
            return this;
        }

        public Builder setService(IPlayService service) {
            this.service = service;
            return this;
        }

        public Builder setContent(Serializable content) {
            this.content = content;
            return this;
        }

        /**
         * Stores into currentPlayExtraInfo, which the bundle returns from getCurrentPlayExtraInfo.
         */
        public Builder setPlayExtraInfo(PlayExtraInfo currentPlayExtraInfo) {
            this.currentPlayExtraInfo = currentPlayExtraInfo;
            return this;
        }

        public Builder setPlayType(int playType) {
            this.playType = playType;
            return this;
        }

        public Builder setPlayMode(int playMode) {
            this.playMode = playMode;
            return this;
        }

        public Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        public Builder setTargetSeek(int targetToSeek) {
            this.targetToSeek = targetToSeek;
            return this;
        }

        /**
         * Can be called more than once on the same Builder; each call returns a new bundle holding
         * the Builder's current values.
         */
        public PlayerListManagerParamsBundle build() {
            return new PlayerListManagerParamsBundle(this);
        }
    }
}
