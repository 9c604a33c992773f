/*
 * Integer play-error codes kept as compile-time constants in a nested object, so callers compare
 * against names rather than raw numbers. MiniPlayerManager.processSpecialError matches the two
 * audition-limit codes and ignores the rest.
 */
package com.netease.cloudmusic.mini.player.consts

object AudioPlayerErrorCode {
    object PLAY_ERROR_CODE {
        /**
         * Zero is the fallback for an error with no more specific code.
         */
        const val ERROR_UNKNOW = 0
        const val ERROR_NEEDBUY = 10 //需要购买 VIP 可解锁
        const val ERROR_CAN_NOT_PLAY_CAN_DOWNLOAD = 20 //不支持播放，能下载
        const val ERROR_CANTFOUND = 30 //找不到资源
        const val ERROR_RESOURCENOTFOUND = 40 //资源不存在
        const val ERROR_BLACKLIST_SKIPMUSIC_ALL_OVER = 45 //接口返回code ， 收藏夹黑名单续播结束
        const val ERROR_BLACKLIST_SKIPMUSIC_GOTO = 46 //接口返回code,收藏夹黑名单跳下一曲
        const val ERROR_SKIPMUSIC_ALL_OVER = 50 // 跳曲结束，无可播放资源
        const val ERROR_GOTO_MUSIC_ERROR = 51 // 代表跳转具体的歌曲失败
        /**
         * Declared ahead of 60, so the order of lines here does not follow numeric order.
         */
        const val ERROR_SONG_TRAFFIC_OVER = 61 //接口返回的code，单曲不让播放，流量超标
        const val ERROR_SONG_URL_WIFI_ONLY = 60 //接口返回的code，wifi 网络限制
        const val ERROR_SONG_URL_IO_EXCEPTION = 70
        const val ERROR_SONG_URL_EXCEPTION = 80
        /**
         * Codes from 1000 upward cover the audio layer: local file, network, decoder, hardware,
         * focus and DLNA failures, per the notes beside them.
         */
        const val ERROR_AUDIO_IO_FILE = 1000 //本地文件不存在，或者IO错误
        const val ERROR_AUDIO_IO_HTTP = 1010 //网络无法连接,或者在线音乐无法连接
        const val ERROR_AUDIO_FORMAT_NOTSUPPORT = 1020 //解码器无法识别该格式
        const val ERROR_AUDIO_HARDWARE = 1030 //硬解码器异常
        const val ERROR_AUDIO_UNKNOW = 1040 //未知错误
        const val ERROR_AUDIOFOCUS_FAIL = 1050 //获取音频焦点错误
        const val ERROR_AUDIO_DLNA = 1060 // DLNA 异常
        /**
         * Negative codes sit apart from both positive ranges; the two limit codes are the ones
         * that change the stored audition state.
         */
        const val ERROR_PLAY_FAIL = -1004 // 播放失败
        const val ERROR_ALL_MUISC_LIMIT = -2000 // 全部歌曲试听,达到播放上限
        const val ERROR_SINGLE_MUSIC_LIMIT = -2001 // 单曲试听,达到播放上限
    }
}
