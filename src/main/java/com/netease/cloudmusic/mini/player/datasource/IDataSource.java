/*
 * Extends the base data source with typed access to the track meta and a type-returning clone, and
 * gives defaults that report an HTTP source, no decoding, no stop on song change and cache-file
 * support.
 */
package com.netease.cloudmusic.mini.player.datasource;

import com.netease.cloudmusic.mini.player.meta.BizMusicMeta;
import com.netease.cloudmusic.module.player.datasource.IBaseDataSource;

public interface IDataSource<T> extends IBaseDataSource {

    enum DataSourceType {
        HTTP, LOCAL
    }

    default void setExtraInfo(String key, Object val) {
    }

    default Object getExtraInfo(String key) {
        return null;
    }

    BizMusicMeta<T> getBizMusicMeta();

    default DataSourceType getDataSourceType() {
        return DataSourceType.HTTP;
    }

    // 是否加密文件
    default boolean isCacheNeedDecode() {
        return false;
    }

    default boolean changeSongNeedStop() {
        return false;
    }

    IDataSource<T> clone();

    default boolean supportCacheFile() {
        return true;
    }
}
