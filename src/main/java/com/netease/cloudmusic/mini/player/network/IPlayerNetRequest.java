/*
 * Network entry point that resolves a song's URL info for a bitrate and builds stream requests
 * from a start point.
 */
package com.netease.cloudmusic.mini.player.network;

import com.netease.cloudmusic.mini.player.meta.UrlInfo;

public interface IPlayerNetRequest {
    /**
     * 获取歌曲地址的方法
     */
    UrlInfo getSongUrlInfo(String songId, int br);

    IDataRequest newPlayRequest(String url, String startFrom);
}
