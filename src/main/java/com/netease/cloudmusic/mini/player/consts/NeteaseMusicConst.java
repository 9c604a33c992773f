/*
 * Defines integer codes for player commands and events in one nested interface whose fields are
 * implicitly public, static and final, so they are compile-time constants usable as switch case
 * labels. Values are assigned by hand in loose numeric bands, and declaration order does not
 * follow numeric order. No two codes share a value. A new code must be checked against the whole
 * list, because a duplicate makes two commands indistinguishable and is a compile error wherever
 * both appear as labels in one switch.
 */
package com.netease.cloudmusic.mini.player.consts;

public class NeteaseMusicConst {

	/**
	 * The low codes 1 to 36 are nearly consecutive, with 7, 32 and 33 left unassigned.
	 */
	public static interface PLAY_COMMAND {
		int PLAY = 1; // 播放命令
		int SEEK = 2; // seek命令
		int STOP = 3; // 停止播放
		int NEXT = 4; // 下一首
		int PREV = 5; // 上一首
		int PAUSE = 6; //暂停播放
		int RESUME = 8; // 恢复播放

		int PLAYMODE_CHANGE = 9; // 更改播放模式
		int UPDATE_COVER = 10; // 更新封面
		int CACHING = 11; // 通知UI在缓冲
		int UPDATE_LOCALMUSIC_IMAGE_AND_LRC = 12; // 更新本地歌曲的封面和歌词
		int TOGGLE_PAUSE_PLAY = 13; // 如果暂停播放，开始播放；如果播放，暂停播放
		int CHANGE_VOLUME = 14; // 更新音量
		int SET_SMALLCOVER = 15; // 更新小封面

		int GET_PROGRAM_INFO = 16;
		int GET_MUSIC_IMAGE_LYRIC_BY_FINGERPRINT = 17; // 从指纹识别获取的轨道获取歌词和图片
		int GET_MUSIC_IMAGE_LYRIC_BY_FINGERPRINT_CANCEL = 18; // 从指纹识别获取的轨道获取歌词和图片，取消
		int GET_MUSIC_IMAGE_LYRIC_BY_FINGERPRINT_FAIL = 19; // 从指纹识别获取的轨道获取歌词和图片，失败
		int GET_MUSIC_IMAGE_LYRIC_BY_FINGERPRINT_SUCCESS = 20; // 从指纹识别获取的轨道获取歌词和图片，成功

		//歌曲命令
		int RADIO_LIKE = 21; // 红心
		int RADIO_TRASH = 22; // 不喜欢，切歌
		int RADIO_LIKE_RESULT = 23; // 红心后结果
		/**
		 * Deprecated codes keep their values and no other constant reuses them, so references
		 * still compile and cannot collide with another code.
		 */
		@Deprecated
		int RADIO_WAITING = 24;
		int STAR_MUSIC = 25; // 歌曲加心
		int UNSTAR_MUSIC = 26; // 歌曲取消加心
		int TOGGLE_STAR = 27; // 歌曲的加心状态切换
		int LIKE_PROGRAM = 28; // 节目加心
		int LIKED_PROGRAM = 29; // 节目已加心
		int RADIO_SUB_STATE_CHANGE = 30;
		@Deprecated
		int STOP_PREPARE = 31;
		int DOWNLOAD_CHANGE = 34; // 本地下载列表发生变化
		int REFRESH_PRIVILEGE = 35; // 有地方更新了privilge的信息。
		int REFRESH_PRIVILEGE_WHEN_SPEXCEPTION = 36; // 某一个正在播放的歌曲的权限出现问题需要刷新
		int SWITCH_BUT_NOT_PLAY = 41;
		int REGISTER_RECENT_MUSIC_LISTEN = 47;
		// 播放器的绑定、解绑
		int CONNECT_PLAYER = 49;
		/**
		 * Numbered 48, one below CONNECT_PLAYER's 49, so this pair is not in numeric declaration
		 * order.
		 */
		int UNCONNECT_PLAYER = 48;
		// 更新播放进度
		int MUSIC_SEEKBAR_CHANGE = 50;
		/**
		 * The only code in the 500s, numbered apart from MUSIC_SEEKBAR_CHANGE's 50.
		 */
		int MUSIC_SEEKBAR_CHANGE_FOR_UI = 501;
		// 歌曲基本信息
		int MUSIC_INFO = 51;
		int MUSIC_SEEKBAR_FAIL = 52;
		// 剩余缓冲
		int MUSIC_DOWNLOAD_PROGRESS = 53;
		@Deprecated
		int UPDATE_PROGRAM = 54;
		@Deprecated
		int PRIVATECLOUD_NOTFOUND_MSG = 55;
		int FLOW_FREE_GUIDE = 56;

		// DLNA
		int DLNA_DEVICE_CHANGE = 160;
		int DLNA_DEVICE_QUERY = 170;
		int DLNA_SELECT_DEVICE = 180;
		int DLNA_CHANGE_VOLUME = 190;
		int DLNA_CHANGE_VOLUME_DELAY = 200;
		int DLNA_QUERY_VOLUME = 210;
		int DLNA_LOST_CONNECTION = 220;
		int DLNA_GET_POSITION = 230;
		int DLNA_SWITCH = 240;
		int DLNA_FASTSEARCH = 250;

		int SET_BIGCOVER = 140;
		int FOCUS_MODE_LOADING = 1100;
		int SET_PLAY_LIST = 163;
		int PLAY_POSITION_CHANGED = 164;
		int PREPARED_PLAY = 165;
		int SEEK_COMPLETE = 166;
		int ADD_SONGIDS_TO_PLAYLIST = 167;
		int MUSIC_LIKE = 168;
		int RESET_PLAYER = 169;

		int SHOW_PROGRAM_PURCHASE_HINT = 700;
		int VIDEOCACHE_ADD = 701;
		int PLAY_SHARE_MUSIC = 800;
		int PLAY_NEXT_PROGRAM = 801;
		int AIPALYMODE_LOADING = 802;
		int AIPLAYMODE_REFRESH = 803;
		int AIPALYMODE_LOADING_REAL = 804;
		int UPDATE_PROGRAM_PLAY_RECORD = 806;
		/**
		 * PLAY_COMPLETE (1000), MUSIC_END (1010) and ON_MUSIC_END (464) are three separate codes,
		 * so a case for one does not catch the others.
		 */
		int PLAY_COMPLETE = 1000; // 播放完成
		int MUSIC_END = 1010;
		int ON_MUSIC_END = 464;
		@Deprecated
		int MUSIC_MD5_GOT = 61;
		int SOUND_STICKER_SEEK_BAR_CHANGE = 1200;
		// 音效命令
		int SOUND_STICKER_VOLUME_FADE_OUT = 1201;
		int SOUND_STICKER_VOLUME_FADE_IN = 1202;

		// 计步fm相关
		int SPORT_FM_GET_STEP_RATE = 341;
		int STEP_DETECT_READY = 350;
		int SPORT_FM_BEGIN_DETECT_STEP = 340;
		int SPORT_FM_FINISH_DETECT_STEP = 360;
		int SPORT_FM_CHECK_LISTENED_NUMBER = 134;
		int SPORT_RADIO_LIKE_RESULT = 370;
		int STEP_RATE_UPDATE = 380;
		int PAUSE_FOR_AUDIO_CLIP = 5200;
		int PLAY_FROM_AUDIO_CLIP = 5201;
		int ENTER_VIP_FOCUS_MODE = 5202; // 进入专注模式播放
		int HAS_NEXT = 5205;
		int SPORT_FM_HINT = 411;
		int SPORT_FM_USING_OFFLINE = 412;
		int CLEAR_RADIO_LEFT_MUSICS = 390;
		int SPORT_FM_OFFLINE_DATA = 413;

		// 更新媒体 SESSION 的状态信息
		int UPDATE_MEDIASESSION = 261;
		// 更换码率
		int CHANGE_QUALITY = 260;
		// 弹出DIALOG 处理。
		int CANCEL_NETWORK_PREVENT_DIALOG = 262;
		/**
		 * Codes 260 to 267 run consecutively across the bitrate, media-session and dialog entries,
		 * leaving 268 and 269 as the only free values before the list codes at 270.
		 */
		int SHOW_NETWORK_PREVENT_DIALOG = 263;
		int CLICK_DIALOG = 264;
		int SHOW_NETWORK_ERROR_DIALOG = 265;
		int SHOW_TRAFFIC_OVER_DIALOG = 266;
		int CANCEL_TRAFFIC_OVER_DIALOG = 267;

		// 列表相关命令
		int ADD_NEXT_PLAY = 270;
		int ADD_LIST_NEXT_PLAY = 271;
		int ADD_LIST_HEAD = 272;
		int SWITCH_LIST_WITH_CURRENT_MUSIC = 273;
		int SWITCH_SONG_FINISH = 274;
		/**
		 * Jumps to 280 after the consecutive 270 to 274, leaving 275 to 279 unassigned.
		 */
		int ADD_NEXT_PLAY_NOW = 280;

		// 网易设备相关常量
		int NETEASE_DEVICE_CONNECT_STATE_CHANGE = 410;
		int HARMONY_TRASFER_CLOSE = 2003;

		int CLOSE_LYRIC = 330;
		int OPEN_LYRIC = 320;
		int OPEN_LYRIC_LOCK = 321;
		int MUTE_OPEN = 2001;
		int MUTE_CLOSE = 2002;
		/**
		 * The error and hint codes sit at 100, 101, 150 and 151, while the connection, blocking,
		 * auth and network codes between them use 110, 111, 120 and 130.
		 */
		int ERROR_CODE_PLAY = 100;
		@Deprecated
		int ERROR_RETRY_PLAY = 150;
		int HINT_CODE_PLAY = 101;
		/**
		 * Set to 87, with no other code between 70 and 99.
		 */
		int ON_SONG_URL_INFO_GOT = 87;
		//无网络播放
		int PLAYER_BLOCKED = 111;
		//连接失败
		int CONNECT_FAIL = 110;
		//授权失败
		int AUTH_FAIL = 120;
		int NETWORK_CHANGE = 130;
		int ERROR_MUSIC_PLAY_DOLBY = 151;
		int MORE_RECOMMEND_CLOSE = 905;

		int NM_PLAYLIST_REFRESH = 900;
		int SMARTPLAY_OPEN = 901;
		int SMARTPLAY_CLOSE = 902;
		int SMARTPLAY_LOADING = 903;
		int SMARTPLAY_LOADING_COMPLETED = 904;
		//AI 随机播放
		int AI_RANDOM = 5000;
		int REFRESH_AIDJ = 5224;
		int LIST_PLAYLIST_KSONG_REFRESH = 314;
		int LIST_PLAYLIST_VIDEO_REFRESH = 313;
		int REMOVE_INDEX = 290;
		/**
		 * Takes 5226 inside the 5220 to 5228 block that the AIDJ codes otherwise use, so that
		 * block is not AIDJ-only.
		 */
		int ON_PLAY_BACK_STATUS_CHANGED = 5226;
		// AIDJ开始播放
		int AIDJ_AUDIO_START = 5221;

		// AIDJ声音播放完毕
		int AIDJ_AUDIO_END = 5222;
		int AIDJ_AUDIO_COMPLETION = 5223;
		// AIDJ剩余时间变化
		int AIDJ_AUDIO_SEEKBAR_CHANGE = 5220;

		// AIDJ准备下一首
		int AIDJ_AUDIO_NEXT = 5225;
		// AIDJ过期 进入正常FM
		int AIDJ_EXIT_TO_FM = 5227;
		// AIDJ过期
		int AIDJ_AUDIO_EXPIRE = 5228;
		/**
		 * The AI random codes are 5000 to 5004, declared out of order; nothing else is assigned
		 * from 5005 up to 5099.
		 */
		int AI_RANDOM_SWITCH_TO_ORIGIN_ORDER = 5003;
		int AI_RANDOM_SHUFFLE_FROM_HICAR = 5004;
		int SONG_CHANGED = 68;
		int AI_RANDOM_SHUFFLE_FROM_WIDGET = 5002;
		int AUDIO_EFFECT_ON = 5212;
		// AI随机播放更新歌单
		int AI_RANDOM_MUSICS_UPDATE = 5001;
		int AUDIO_EFFECT_OFF = 5213;

		// 一起听
		int LISTEN_TOGETHER_PLAY_COMMAND_SYNC = 452;
		/**
		 * Declared among the listen-together codes but numbered 5100, far outside their 451 to 465
		 * band. That band also holds ON_MUSIC_END (464), with ON_MUSIC_PLAY_TIME_REFRESH (466)
		 * just past its end.
		 */
		int PLAY_MONITOR_DETECT = 5100;
		int LISTEN_TOGETHER_PLAYLIST_SYNC = 454;
		int LISTEN_TOGETHER_HEART_BEAT = 455;
		int LISTEN_TOGETHER_INVALID_ROOM = 456;
		int LISTEN_TOGETHER_ENTER_CHATROOM_FAIL = 457;
		int LISTEN_TOGETHER_MATCH_SONG_UNLOCK = 460;
		int LISTEN_TOGETHER_PLAY_BEEP = 458;
		int LISTEN_TOGETHER_REFRESH_PLAYLIST = 459;
		int LISTEN_TOGETHER_HEART_BEAT_PLAYLIST = 461;
		int LISTEN_TOGETHER_MULTI_MATCH_SYNC = 462;
		int ON_MUSIC_PLAY_TIME_REFRESH = 466;
		int LISTEN_TOGETHER_LOG_CURRENT_STATE = 463;
		int PLAYLIST_LOADER_COMPLETE = 4001;
		int LISTEN_TOGETHER_RELOAD_PLAYLIST = 465;
		int LRC_CHANGE = 600;
		int FLUSH_PLAYER_LOG = 3000;
		int FLUSH_PLAYER_LOG_ONLY = 3001;
		int PLAYLIST_LOADER = 4000;
		int LRC_MSG = 601;
		int REVERSE_PLAYLIST_CALLBACK = 316;
		int GO_TO_PLAY = 300;
		int EXIT_VIP_FOCUS_MODE = 5203;
		int EXTERNAL_PLAY_CONTROLLER = 5209;
		int EXTERNAL_PLAY_NEXT = 5210;
		/**
		 * Playlist clearing and reversal take 310 to 316 consecutively, sharing that run with the
		 * KSong and video refresh codes at 313 and 314.
		 */
		int CLEAR_PLAYLIST = 310;
		int ON_PLAY_LIST_CHANGE = 5211;
		int CLEAR_PLAYLIST_SATI = 312;
		int CLEAR_PLAYLIST_AND_STOP = 311;
		int REVERSE_PLAYLIST = 315;
		int PLAY_PLAYLIST = 301;
		int NEW_FM_MODE_CHANGE = 5204;
		int LISTEN_TOGETHER_REPLACE_PLAYLIST_UPLOAD = 451;
		int START_GPS_COLLECTION = 5206;
		int FORD_SWITCH = 241;
		int HARMONY_HOP_REMOVE_TIME_OUT_CALLBACK = 2004;
		// MUSIC_CAN_NOT_PLAY,MUSIC_NEEDBUY,MUSIC_MD5_GOT已过时
		@Deprecated
		int MUSIC_CAN_NOT_PLAY = 60;
		// 播放小冰的歌曲信息
		int MUSIC_INFO_XIAO_ICE = 64;
		// 进入歌曲需要购买的提示
		@Deprecated
		int MUSIC_NEEDBUY = 59;
		// 小组件切换
		int WIDGET_CHANGED = 63;

		/**
		 * Every value from 57 to 69 is assigned, mixing deprecated, widget, sati, speed, timer and
		 * resource-preparation codes, so no value in this band is free.
		 */
		int SATI_SCENE_INFO = 66;
		int CHANGE_SATI_MODE = 65;
		// 播放速度变更
		int CHANGE_PLAY_SPEED = 67;
		int PREPARE_PLAY_RESOURCE_FROM_NEW = 57;
		int PREPARE_PLAY_RESOURCE_FROM_CACHE = 58;
		int PREPARE_PLAY_RESOURCE_FROM_HISTORY_CACHE = 69;
		int TIMER = 62;

		/**
		 * The vehicle radio codes 135 to 139 sit directly after SPORT_FM_CHECK_LISTENED_NUMBER
		 * (134) and before SET_BIGCOVER (140).
		 */
		int QUIT_VEHICLE_RADIO_PLAYER = 137;
		int START_VEHICLE_RADIO_PLAYER = 138;
		int START_VEHICLE_RADIO = 135;
		int PROGRAM_WAITING = 139;

		int STOP_VEHICLE_RADIO = 136;
		int PLAY_LIST_COUNT = 5230;
		int ON_RADIO_PLAYER_MANAGER_CHANGE = 5231;
		int VEHICLE_DEVICE_NOTIFY_NEW = 401;
		int PODCAST_IMMERSIVE_UPDATE = 5229;
		int VEHICLE_DEVICE_NOTIFY = 400;

		/**
		 * Completes the 2001 to 2005 block together with the mute and Harmony codes declared
		 * earlier in the interface.
		 */
		int HARMONY_PODCAST_SCENE = 2005;
	}
}
