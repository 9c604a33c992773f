/*
 * Abstract base for player song metadata. It adds a prefetch flag and a business meta type that
 * starts as "MUSIC" and can be changed through the setter. It also has an empty hook for resetting
 * business info and a typed getOuterData for subclasses.
 */
package com.netease.cloudmusic.mini.player.meta;

import com.netease.cloudmusic.mini.player.base.meta.MusicMeta;

public abstract class BizMusicMeta<T> implements MusicMeta {

    private static final long serialVersionUID = -494763267717922146L;
    /**
     * 是否是预下载的，默认为否
     */
    public boolean isPrefetch = false;
    /**
     * metaType 这里默认为 MUSIC
     * 各个业务进行扩展
     */
    protected String mMetaType = "MUSIC";

    /**
     * 获取业务meta类型
     * MUSIC   普通music
     */
    public String getMusicBizMetaType() {
        return mMetaType;
    }

    public void setMusicBizMetaType(String type) {
        mMetaType = type;
    }

    /**
     * 由子类继承返回具体的outer object
     */
    public abstract T getOuterData();

    /**
     * 给每个业务提供机会重置BizInfo
     */
    public void resetMetaBizInfo() {

    }

    @Override
    public BizMusicMeta<T> clone() {
        try {
            // Object.clone makes a shallow copy, so clones share field objects such as lists. If
            // it throws CloneNotSupportedException, this method prints the trace and returns null,
            // so callers must handle null.
            return (BizMusicMeta<T>) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }
}
