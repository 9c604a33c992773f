/*
 * Queues the game's 16-bit PCM between a producer thread that pushes it and an encoder that polls
 * it, through a synchronized ring buffer. init must be called first and sizes the ring from the
 * format; push and poll are no-ops until then and again after release. Debug files, when enabled,
 * get copies of both streams.
 */
package com.netease.cc.screen_record.codec;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The game's own sound for the recording: the game pushes PCM as it plays it, the recorder's
 * audio encoder polls it. A ring buffer of two seconds; when the game pushes faster than the
 * recorder polls, the oldest sound is dropped. With debugging on, what is pushed and what is
 * polled are also written to two files.
 */
public class GameVoiceBuffer {
    private static final String TAG = "[GVB]";

    /**
     * mHead is the index of the oldest byte and mSize the count of stored bytes; the stored bytes
     * run from mHead, wrapping at the end of the ring.
     */
    private byte[] mRing;
    private int mHead;
    private int mSize;
    private int mSampleRate;
    private int mChannels;
    private OutputStream mPushDebug;
    private OutputStream mPollDebug;

    /** PCM of sampleRate Hz, 1 or 2 channels, 16 bits a sample; 0 when accepted, else -1. */
    public synchronized int init(int sampleRate, int channels, int bitsPerSample) {
        if (sampleRate <= 0 || (channels != 1 && channels != 2) || bitsPerSample != 16) {
            Log.e(TAG, "unsupported voice format " + sampleRate + "/" + channels + "/" + bitsPerSample);
            return -1;
        }
        mSampleRate = sampleRate;
        mChannels = channels;
        // Two seconds of 16-bit PCM: rate x channels x 2 bytes x 2 s, e.g. 44100 Hz stereo gives
        // 352800 bytes.
        mRing = new byte[sampleRate * channels * 2 * 2];
        mHead = 0;
        mSize = 0;
        return 0;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getChannels() {
        return mChannels;
    }

    public synchronized void pushGameVoiceBufferData(byte[] data, int len) {
        if (mRing == null || data == null) {
            return;
        }
        // A len larger than the array is clamped to its length.
        len = Math.min(len, data.length);
        debug(mPushDebug, data, len);
        // A chunk larger than the ring skips all but its last mRing.length bytes. Once the ring is
        // full, each byte overwrites the oldest and moves mHead on one.
        for (int i = Math.max(0, len - mRing.length); i < len; i++) {
            mRing[(mHead + mSize) % mRing.length] = data[i];
            if (mSize < mRing.length) {
                mSize++;
            } else {
                mHead = (mHead + 1) % mRing.length;
            }
        }
    }

    /** Takes up to len bytes of the buffered sound into dst; returns how many it took. */
    public synchronized int poll(byte[] dst, int len) {
        if (mRing == null) {
            return 0;
        }
        // Rounded down to an even count so a 16-bit sample is never split: len 5 with 9 bytes
        // stored takes 4. dst must hold at least that many bytes.
        int n = Math.min(len, mSize) & ~1;
        for (int i = 0; i < n; i++) {
            dst[i] = mRing[(mHead + i) % mRing.length];
        }
        mHead = (mHead + n) % mRing.length;
        mSize -= n;
        debug(mPollDebug, dst, n);
        return n;
    }

    /** Writes what is pushed to pushPath and what is polled to pollPath while enabled. */
    public synchronized void enableDebug(boolean enable, String pushPath, String pollPath) {
        // Any earlier debug files are closed first; if either file fails to open, both are closed
        // again and debugging stays off.
        closeDebug();
        if (enable) {
            try {
                mPushDebug = new FileOutputStream(pushPath);
                mPollDebug = new FileOutputStream(pollPath);
            } catch (IOException e) {
                Log.e(TAG, "debug files: " + e);
                closeDebug();
            }
        }
    }

    /** Drops the buffered sound and ends debugging; init is needed before the next push. */
    public synchronized void release() {
        // The sample rate and channel count stay as they were; only the buffer and debug files go.
        mRing = null;
        mSize = 0;
        closeDebug();
    }

    private void debug(OutputStream out, byte[] data, int len) {
        if (out != null && len > 0) {
            try {
                out.write(data, 0, len);
            } catch (IOException e) {
                Log.e(TAG, "debug write: " + e);
            }
        }
    }

    private void closeDebug() {
        // A failure closing one stream is ignored, so the other is still closed.
        for (OutputStream out : new OutputStream[] {mPushDebug, mPollDebug}) {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
        mPushDebug = null;
        mPollDebug = null;
    }
}
