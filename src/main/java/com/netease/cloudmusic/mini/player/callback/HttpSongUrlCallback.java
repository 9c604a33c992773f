/*
 * Receives the results of fetching a song's playable URL: success, errors, network failures,
 * download progress and the request lifecycle. Only three methods are abstract; every other hook
 * has an empty or forwarding default, so implementers override just what they need.
 */
package com.netease.cloudmusic.mini.player.callback;

import com.netease.cloudmusic.mini.player.datasource.IDataSource;
import com.netease.cloudmusic.mini.player.meta.BizMusicMeta;
import com.netease.cloudmusic.mini.player.meta.UrlInfo;
import com.netease.cloudmusic.mini.player.network.IPlayerNetRequest;

public interface HttpSongUrlCallback<T> {

	@Deprecated
	default void onSongUrlInfoGot(BizMusicMeta<T> result, boolean isAutoPlay) {
	}

	default void onSongUrlInfoGot2(IDataSource<T> result, boolean bitrateChanged) {
	}

    /**
     * Unless overridden, drops the UrlInfo and forwards to the abstract two-argument form, so
     * implementers that ignore UrlInfo still receive every error.
     */
    default void onSongUrlInfoError(long songId, int level, UrlInfo urlInfo) {
		onSongUrlInfoError(songId, level);
    }

	void onSongUrlInfoError(long songId, int level);

	void networkExceptionHappened(long songId, long reason, int httpCode);

	void updateDownloadPercent(long songId, String msg, int allSize, long downloadSize);

	default void onUrlInfoRequest(IPlayerNetRequest request) {

	}

	default void closeSongUrlInfoRequest() {
	}

	default void onErrorWithSubCode(long songId, int mainCode, int subCode) {
	}

	default void onFirstReadCallBack(BizMusicMeta bizMusicMeta) {
	}
}
