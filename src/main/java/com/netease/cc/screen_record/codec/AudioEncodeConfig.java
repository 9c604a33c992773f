/*
 * Holds an audio encoder's settings as immutable package-visible fields, and toFormat turns the
 * format-related ones into a MediaFormat for MediaCodec.
 */
package com.netease.cc.screen_record.codec;

import android.media.MediaFormat;

/**
 * The audio encoder's settings: the preferred codec by name, mime type, bitrate, sample rate,
 * channels, AAC profile (an AACObject value of MediaCodecInfo.CodecProfileLevel) and whether the
 * sound comes from the game's voice buffer rather than the microphone.
 */
public class AudioEncodeConfig {
    final String codecName;
    final String mimeType;
    final int bitRate;
    final int sampleRate;
    final int channelCount;
    final int profile;
    final boolean useGameVoice;

    public AudioEncodeConfig(String codecName, String mimeType, int bitRate, int sampleRate,
                             int channelCount, int profile, boolean useGameVoice) {
        this.codecName = codecName;
        this.mimeType = mimeType;
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.profile = profile;
        this.useGameVoice = useGameVoice;
    }

    MediaFormat toFormat() {
        // The codec name and useGameVoice stay on this object; only the mime type, rate, channels,
        // AAC profile and bitrate go into the format.
        MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        return format;
    }
}
