/*
 * Holds process-wide player settings as mutable statics, plus the slot numbers used to read fields
 * out of a full or a reduced music-info record.
 */
package com.netease.cloudmusic.mini.player.config;

public class PlayerConfig {

	public static float playerVolume = 1.0f;
	public static int playMode = 1;
	/**
	 * These non-final statics hold the same numbers as MusicInfoIndex, but any assignment at
	 * runtime changes them for every reader.
	 */
	public static int MUSIC_INFO_INDEX_POSITION = 1;
	public static int MUSIC_INFO_INDEX_DURATION = 2;
	public static int MUSIC_INFO_INDEX_DOWNLOAD_STATE = 3;
	public static int MUSIC_INFO_INDEX_PLAYER_STATE = 4;
	public static int MUSIC_INFO_INDEX_IS_REALLY_PLAYING = 5;
	public static int MUSIC_INFO_INDEX_CONTENT = 6;

	/**
	 * Shares the DURATION and DOWNLOAD_STATE slots with the full layout, but PLAYER_STATE is 6,
	 * the slot where the full layout keeps CONTENT.
	 */
	public static interface ReducedMusicInfoIndex{
		int DOWNLOAD_STATE = 3;
		int DURATION = 2;
		int PLAYER_STATE = 6;
	}

	public static interface MusicInfoIndex{
		int POSITION = 1;
		int DURATION = 2;
		int DOWNLOAD_STATE = 3;
		int PLAYER_STATE = 4;
		int IS_REALLY_PLAYING = 5;
		int CONTENT = 6;
	}
}
