/*
 * Network-backed data source that getSource creates for songs with no local source. create stores
 * the given song and config on a new instance. Play URLs come from a DefaultPlayerNetRequest held
 * by each instance, and cache files go to the audio file manager sized from the global SDK config.
 * URL results flow back into the song: the SongUrlInfo is kept on its outer data and its
 * free-trial privilege is copied onto it.
 */
package com.netease.cloudmusic.miniplayer;

import com.netease.cloudmusic.mini.player.base.meta.MusicMeta;
import com.netease.cloudmusic.mini.player.buffersource.NMCacheFileManagerHelper;
import com.netease.cloudmusic.mini.player.datasource.ComplexBaseDataSource;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.meta.SongUrlInfo;
import com.netease.cloudmusic.mini.player.meta.UrlInfo;
import com.netease.cloudmusic.mini.player.network.IPlayerNetRequest;
import com.netease.cloudmusic.minisdkbase.config.GlobalConfigsProvider;
import com.netease.cloudmusic.sdk.NMCommonCache.NMVirtualFileManager;

import java.util.HashMap;
import java.util.Map;

public class MusicDataSource extends ComplexBaseDataSource<MusicInfo> {

    public static MusicDataSource create(final MusicInfo musicMeta, ComplexBaseDataSource.ComplexDataSourceConfig config) {
        MusicDataSource musicDataSource = new MusicDataSource();
        // Keeps the caller's MusicInfo object itself, so the URL updates below change that same
        // song.
        musicDataSource.mMusicMeta = musicMeta;
        musicDataSource.mConfig = config;
        return musicDataSource;
    }

    public DefaultPlayerNetRequest netRequest = new DefaultPlayerNetRequest();
    /**
     * One map per instance. A repeated key overwrites the old value, and getExtraInfo returns null
     * for a key never set.
     */
    public Map<String, Object> extraInfoMap = new HashMap<>();

    @Override
    public boolean changeSongNeedStop() {
        return super.changeSongNeedStop();
    }

    @Override
    public Object getExtraInfo(String key) {
        return extraInfoMap.get(key);
    }

    @Override
    public NMVirtualFileManager getNMVirtualFileManager() {
        // Looks up the file manager on every call, using the cache directory name and maximum size
        // from the global SDK config.
        return NMCacheFileManagerHelper.INSTANCE.getAudioFileManager(GlobalConfigsProvider.sdkConfig.getCacheDirName(), GlobalConfigsProvider.sdkConfig.getCacheMaxSize());
    }

    @Override
    public UrlInfo getPlayUrlInfo(String songId, int bitrate) {
        return netRequest.getSongUrlInfo(songId, bitrate);
    }

    @Override
    public IPlayerNetRequest getPlayerNetRequest() {
        return netRequest;
    }

    @Override
    public String getSourceId() {
        return super.getSourceId();
    }


    // urlInfo 转成业务自己的类型，然后把属性赋值给音乐信息
    @Override
    public void mergeUrlInfoToMusicInfo(UrlInfo urlInfo, MusicMeta mInnerDataSourceMeta) {
        // Both the URL info and the meta must be the song-specific types, and a null privilege
        // leaves the song's current value in place.
        if (urlInfo instanceof SongUrlInfo && mInnerDataSourceMeta instanceof MusicInfo) {
            if (((SongUrlInfo) urlInfo).getFreeTrialPrivilege() != null) {
                ((MusicInfo) mInnerDataSourceMeta).setFreeTrialPrivilege(((SongUrlInfo) urlInfo).getFreeTrialPrivilege());
            }
        }
    }

    @Override
    public void putBizUrlData(UrlInfo urlInfo) {
        super.putBizUrlData(urlInfo);
        if (urlInfo instanceof SongUrlInfo) {
            // Runs after the base class has handled the URL, and keeps the latest SongUrlInfo on
            // the song's outer data.
            mMusicMeta.getOuterData().setSu((((SongUrlInfo) urlInfo)));
        }
    }

    @Override
    public boolean supportCacheFile() {
        return super.supportCacheFile();
    }

    @Override
    public void setExtraInfo(String key, Object obj) {
        extraInfoMap.put(key, obj);
    }
}
