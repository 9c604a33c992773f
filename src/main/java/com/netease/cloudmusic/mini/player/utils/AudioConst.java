/*
 * Holds shared constants for audio effects, sound quality and playback messaging: effect ids and
 * default checksums, preference and file names, path segments, bitrate tiers and quality-level
 * strings. Nested classes and interfaces group keys by purpose. Static final primitives and
 * Strings set from constant expressions are inlined into callers at compile time, so changing a
 * value here needs every user recompiled.
 */
package com.netease.cloudmusic.mini.player.utils;

public class AudioConst {

    /**
     * Both effect ids are negative, which keeps them apart from any non-negative id space.
     * SMART_AE_ID is -110 and SPATIAL_AE_ID is -102.
     */
    public static final long SPATIAL_AE_ID = -102;
    public static final String SPATIAL_AE_MD5 = "e602fee103de055ad888b024142b7a43";
    public static final String SPATIAL_AE_NAME = "";

    public static final long SMART_AE_ID = -110 ;
    public static final String SMART_AE_MD5_DEFAULT = "81f3b6dfa9b6052500be01120678bbeb";
    public static final String SMART_AE_NAME = "";

    public static final String KEY_SMART_AE_MD5 = "KEY_SMART_AE_MD5";// 智能音效 MD5

    public static final String DEFALUT_AUDIOEFFECT = "preinstall";

    /**
     * These are bare folder-name segments with no separators, and are meant to be joined onto a
     * base directory.
     */
    public static final String CLOUDMUSIC_AE_PATH = "cloudmusic";
    public static final String CLOUDMUSIC_AE_PATH_SMART_AE = "smartae";
    public static final String CLOUDMUSIC_AE_PATH_SPATIAL = "spatial";
    public static final String DEVICE_AE_PATH = "device";

    public static final String KEY_DEVICE_AE_DEFALUT = "device_ae_default";
    public static final String KEY_CUSTOM_EQ_AE_DEFALUT = "custom_eq_ae_default";
    public static final String KEY_CLOUDMUSIC_AE_DEFAULT = "cloudmusic_ae_default";

    public static final String KEY_SMART_AE_HAS_USED = "key_smart_ae_used";
    public static final String KEY_LAST_AE_TYPE = "last_ae_type";
    public static final String KEY_LAST_AE_MD5 = "curr_ae_md5";
    public static final String KEY_SPATIAL_AE_MD5 = "md5";
    public static final String KEY_LAST_AE_VIP = "last_ae_vip";

    /**
     * These switch keys carry a suffix that the deprecated *_OLD keys below lack, so a value
     * stored under an old key is not read through the new one.
     */
    public static final String OPEN_PROGRAM_VOICE_BALANCE = "program_volume_balance_switch_230626";
    public static final String OPEN_MUSIC_VOICE_BALANCE = "music_volume_balance_switch_230626";
    public static final String OPEN_MUSIC_VOICE_BALANCE_MAX_VOLUME = "open_music_voice_balance_max_volume";
    @Deprecated
    public static final String OPEN_MUSIC_VOICE_BALANCE_OLD = "open_music_voice_balance2";
    @Deprecated
    public static final String OPEN_PROGRAM_VOICE_BALANCE_OLD = "open_dj_voice_balance2";
    // 获取"声音平衡（均衡响度）"的响度值
    public static final String VOICE_BALANCE_CONFIG_230626="voice_balance_config_230626";

    public static final String OPEN_PLAYER_LOUDNESS = "open_player_loudness";

    public static final String SETTING_SUBTITLE = "user#setting_musicQuality_subTitle";
    public static final String SONG_QUALITY_INFO = "song_qualityInfo_v2";
    public static final String SONG_SPATIAL_AUDIO_DOLBY = "song_spatialAudioNormal";
    public static final String SONG_SPATIAL_AUDIO = "song_spatialAudio";
    /**
     * A separate literal that equals HQ_BITRATE (320000), not a reference to it, so changing
     * HQ_BITRATE does not change this value.
     */
    public static final int UPGRADE_DEFAULT_BITRATE = 320000;

    public static final String DEF_MD5 = "0";
    /**
     * Values are ints. Two pairs collide: LQ_AAC_BITRATE and LLQ_BITRATE are both 96000, and
     * HQ_BITRATE equals UPGRADE_DEFAULT_BITRATE, so mapping a number back to one name is
     * ambiguous. AUTO_BITRATE is 0, below every real tier.
     */
    public static final int SQ_BITRATE = 999000;
    public static final int HQ_BITRATE = 320000;
    public static final int LQ_BITRATE = 128000;
    public static final int AUDITION_BITRATE = 64000;
    public static final int HQ_AAC_BITRATE = 256000;
    public static final int MQ_AAC_BITRATE = 160000;
    public static final int LQ_AAC_BITRATE = 96000;
    public static final int LLQ_BITRATE = 96000;
    public static final int MQ_BITRATE = 192000;
    public static final int AUTO_BITRATE = 0;
    /**
     * The tiers from HIRES_BITRATE onward all exceed SQ_BITRATE (999000) and rise in declaration
     * order: 1999000, 2999000, 3999000, 4099000, 4999000. A greater-than comparison therefore
     * ranks them. Any new tier must keep that order.
     */
    public static final int HIRES_BITRATE = 1999000;
    public static final int DOLBY_BITRATE = 2999000;
    public static final int JY_EFFECT_BITRATE = 3999000;
    public static final int IMMERSE_BITRATE = 4099000;
    public static final int JY_MASTER_BITRATE = 4999000;

    /**
     * At 1000 it is far below AUDITION_BITRATE (64000), so it cannot be confused with that tier in
     * a range check.
     */
    public static final int AUDITION_SPECIAL_BITRATE = 1000;

    /**
     * Preference keys for the current effect, animation and theme entries, grouped apart from the
     * top-level keys.
     */
    public static final class AeVip {
        public static final String KEY_CURR_AE_VIP = "curr_ae_vip";
        public static final String KEY_CURR_AE_NAME = "curr_ae_name";
        public static final String KEY_CURR_ANIM_VIP = "curr_anim_vip";
        public static final String KEY_CURR_THEME_VIP = "curr_theme_vip";
        public static final String KEY_CURR_ANIM_NAME = "curr_anim_name";
    }

    /**
     * Each switch key stores one on/off state. KEY_AE_SWITCH_LAST is a separate key from
     * KEY_AE_SWITCH, so both states can be kept at once.
     */
    public static final class AeSwitch {
        public static final String KEY_AE_SWITCH = "ae_switch";
        public static final String KEY_THEME_SWITCH = "theme_switch";
        public static final String KEY_ANIM_SWITCH = "anim_switch";
        public static final String KEY_AE_SWITCH_LAST = "ae_switch_last";

        public static final String KEY_SPATIAL_AE_SWITCH = "spatial_ae_switch";
        public static final String KEY_SPATIAL_AE_SWITCH_WIFI = "spatial_ae_switch_wifi";

    }

    public static final class SP {
        public static final String DOWNLOAD_QUALITY_UN_SHOW_HIRES = "download_quality_un_show_hires";
        public static final String AUDIO_QUALITY_UN_SHOW_HIRES = "audio_quality_un_show_hires";
    }

    /**
     * These strings name shared-preferences files and keys. lastAudioSessionId breaks the
     * upper-case naming pattern, but its value equals its name, and renaming the value would
     * orphan data stored under the old key.
     */
    public static final class SHARED_PREFS {
        public static final String AUDIO_EFFECT_PREF = "audio_effect";
        public static final String SPATIAL_AUDIO_PREF = "spatial_audio";
        public static final String SPATIAL_AUDIO_GUIDE_PREF = "spatial_audio_guide";
        public static final String lastAudioSessionId = "lastAudioSessionId";//存储音频会话id
        public static final String KEY_ENTER_NEW_AB = "volumeBalanceIsEnterNewAb";

        public static final String KEY_EQUALIZER_DEFAULT = "equalizer_default";
        public static final String KEY_CUSTOM_EQ_DEFAULT = "custom_eq_default";
        public static final String KEY_CUSTOM_EQ_ID_DEFAULT = "custom_eq_id_default";

        public static final String KEY_AUDIO_IMMERSION_SUPPORT = "audioImmersion2Support";
        public static final String KEY_AUDIO_IMMERSION_DETECT_LAST_TIME = "audioImmersion2DetectLastTime";
        public static final String IGNORE_AUDIOFOCUS = "IGNORE_AUDIOFOCUS";
    }

    /**
     * AUDIO_EFFECT here is the same string as SHARED_PREFS.AUDIO_EFFECT_PREF, but one names a
     * directory under the app files dir and the other a preferences file, so they can be changed
     * independently.
     */
    public static final class FILES_DIR {

        public static final String AUDIO_EFFECT = "audio_effect";
    }

    /**
     * Fields in an interface are implicitly public static final, so the explicit modifiers here
     * and in the next interface change nothing.
     */
    public interface BROADCAST_ACTIONS {
        public static final String AUDIOEFFECT_CHANGE = "com.netease.cloudmusic.action.AUDIOEFFECT_CHANGE";
    }

    public interface NETEASE_MUSIC_INTENT_KEY {

        public static final String AUDIOEFFECT = "audioEffect";
        public static final String PATH = "path";
        public static final String ON = "on";
    }

    /**
     * Integer command codes. Each pair sits next to each other (PAUSE_PREPARE 32 and PLAY_PREPARE
     * 33; VOLUME_FADE_OUT 60 and VOLUME_FADE_IN 61), and any new code must not reuse a value
     * already here.
     */
    public interface PLAY_COMMAND {
        /* 音频焦点的变化 */
        int AUDIOFOCUS_CHANGE = 500;
        /* 音频焦点提示 */
        int AUDIOFOCUS_TOAST = 805;
        /* 暂停播放开始准备 */
        int PAUSE_PREPARE = 32;
        /* 开始播放开始准备 */
        int PLAY_PREPARE = 33;
        /* 淡入 */
        int VOLUME_FADE_IN = 61;
        /* 淡出 */
        int VOLUME_FADE_OUT = 60;
    }

    /**
     * Lower-case level strings, compared as exact values. AQ_IMMERSIVE's value does not match its
     * constant name, so search by value and not by name.
     */
    public static final class AudioQualityLevel {
        public static final String AQ_STANDARD = "standard";
        public static final String AQ_HIGHER = "higher";
        public static final String AQ_EXHIGH = "exhigh";
        public static final String AQ_LOSSLESS = "lossless";
        public static final String AQ_HIRES = "hires";
        public static final String AQ_DOLBY = "dolby";
        public static final String AQ_IMMERSIVE = "sky";
        public static final String AQ_JY_EFFECT = "jyeffect";
        public static final String AQ_JY_MASTER = "jymaster";
        /**
         * 智能
         */
        public static final String AQ_AUTO = "auto";
        /**
         * 省流模式
         */
        public static final String AQ_64ACC = "64aac";

        /**
         * 默认品质
         */
        public static final String UPGRADE_DEFAULT_LEVEL = AudioQualityLevel.AQ_EXHIGH;

    }

}
