/*
 * Holds the integer codes that the player layer uses. MEDIA_* values name player messages and
 * their error and info codes, and kAudioPlayer* values name audio player failures. The groups
 * reuse small numbers, so a code only has meaning together with the field or callback argument it
 * comes with.
 */
package com.netease.cloudmusic.mini.player.core;

/**
 * Common state for player.
 * MEDIA_* constants describe player messages,
 * kAudioPlayer* constants describe audio player errors.
 */
public class CoreAudioPlayerConst {
    /**
     * Zero is the default sub error code, the kind of value IAudioPlayer.setSubErrorCode takes and
     * the callback's onError and onBlocked receive as subCode.
     */
    public static final int DEFAULT_SUB_ERROR_CODE = 0;

    // for data

    /** Unspecified media player error. */
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_NOP = 0; // interface test message

    public static final int MEDIA_ERROR = 100;
    public static final int MEDIA_TIMED_TEXT = 99;
    /**
     * MEDIA_PREPARED shares the value 1 with MEDIA_ERROR_UNKNOWN and kAudioPlayerIOError, so a 1
     * must be read against the message type it came with.
     */
    public static final int MEDIA_PREPARED = 1;
    public static final int MEDIA_PLAYBACK_COMPLETE = 2;
    public static final int MEDIA_BUFFERING_UPDATE = 3;
    public static final int MEDIA_SEEK_COMPLETE = 4;
    public static final int MEDIA_SET_VIDEO_SIZE = 5;
    public static final int MEDIA_STARTED = 6;
    public static final int MEDIA_PAUSED = 7;
    public static final int MEDIA_STOPPED = 8;
    public static final int MEDIA_SKIPPED = 9;
    public static final int MEDIA_INFO = 200;
    public static final int MEDIA_SUBTITLE_DATA = 201;
    public static final int MEDIA_META_DATA = 202;
    /**
     * The errors from -1004 to -1008 are the only negative codes in this range, so they never
     * collide with the positive message codes.
     */
    public static final int MEDIA_ERROR_IO = -1004;
    public static final int MEDIA_FORMAT_NOTSUPPORT = -1005;
    public static final int MEDIA_HARDWARE_ERROR = -1006;
    public static final int MEDIA_ERROR_AUDIOFOCUS_FAIL = -1007;
    public static final int MEDIA_ERROR_DLNA = -1008;
    public static final int MEDIA_TRACK_CHANGED = 1000;
    public static final int MEDIA_POSITION_CHANGED = 2000;

    /**
     * Buffering start and end are paired info codes, 701 then 702, apart from the
     * MEDIA_BUFFERING_UPDATE message value 3.
     */
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    public static final int MEDIA_PLAYER_BLOCKED_CLIENT = 505;
    public static final int MEDIA_PLAYER_BLOCKED_NATIVE_ERROR_CODE = -1163346256;

    public static final int AV_CODEC_ID_EAC3 = 86056;
    public static final int AV_CODEC_ID_AC4 = 88091;

    // for audio player

    // error while taking io.
    public static final int kAudioPlayerIOError = 1;

    // unsupported stream format.
    public static final int kAudioPlayerUnSupportStreamFormat = 2;

    /**
     * The kAudioPlayer error values are positive numbers from 1 to 12 that overlap MEDIA_* values
     * such as MEDIA_PLAYBACK_COMPLETE at 2.
     */
    public static final int kAudioPlayerUnkownOpenStreamError = 3;

    public static final int kAudioPlayerNoAudioStreamInfo = 4;

    // unsupported audio codec.
    public static final int kAudioPlayerUnSupportAuidoCodec = 5;

    public static final int kAudioPlayerOpenAudioCodecError = 6;

    public static final int kAudioPlayerSeekUnkownError = 7;

    public static final int kAudioPlayerAudioDeviceError = 9;

    public static final int kAudioPlayerAudioDecodeUnkown = 10;

    public static final int kAudioPlayerUnkown = 11;

    // please reset first
    public static final int kAudioPlayerErrorState = 12;

    public static final int AB_SOURCE_LIBFLAC_FLAG_POS = 0;

}
