/*
 * Records a MediaProjection's screen and optional sound into one MP4 on a background thread. start
 * spawns the thread that runs record, which calls prepare to build the muxer, encoders,
 * microphone, image reader and virtual display. It then repeats drawFrame, feedAudio and drain
 * once per frame period until quit or the projection's stop sets mQuit. Afterwards it ends both
 * encoder inputs, drains them to end of stream and hands everything to release, which stops the
 * muxer and picks the error given to onStop. The fields below the recording-thread note are
 * touched only by that thread, while mQuit, mRecording and mRect are volatile because other
 * threads write or read them.
 */
package com.netease.cc.screen_record.codec;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Records what the projection's virtual display shows into an MP4 on its own thread: each frame,
 * cut to the record rectangle and with the watermarks drawn over it, goes to the video encoder's
 * input surface; the sound of the microphone (or the game's voice buffer) goes to the audio
 * encoder; MediaMuxer writes both. The callback hears onStart once recording runs and onStop with
 * the error, if any, when it has ended and the file is closed.
 */
public class ScreenRecorder {
    private static final String TAG = "[SR]";

    /**
     * All three methods are called on the recording thread. onStart comes only after prepare
     * succeeded, and onStop always comes, even when prepare failed.
     */
    public interface Callback {
        void onStart();

        void onStop(Throwable error);

        /**
         * Gets the microseconds since prepare finished, once for every frame drawn.
         */
        void onRecording(long presentationTimeUs);
    }

    private final VideoEncodeConfig mVideo;
    private final AudioEncodeConfig mAudio;
    private final int mDisplayWidth;
    private final int mDisplayHeight;
    private final MediaProjection mProjection;
    private final String mPath;
    /** 0..1 of the screen, bottom-up as CCRecorder gives it; null records the whole screen. */
    private volatile RectF mRect;
    private Callback mCallback;
    private GameVoiceBuffer mGameVoice;
    private Bitmap mWaterMark;
    private int mWaterMarkWidth;
    private Bitmap mExternalWaterMark;
    private int mExternalWaterMarkWidth;
    /**
     * Set by quit from any thread and by the projection's stop callback on the main thread, and
     * read by the recording loop.
     */
    private volatile boolean mQuit;
    private volatile boolean mRecording;

    // used on the recording thread only
    private MediaMuxer mMuxer;
    private MediaCodec mVideoEncoder;
    private MediaCodec mAudioEncoder;
    private Surface mInput;
    private ImageReader mReader;
    private VirtualDisplay mDisplay;
    private AudioRecord mMic;
    /**
     * Stays -1 until that encoder's output format has been added to the muxer.
     */
    private int mVideoTrack = -1;
    private int mAudioTrack = -1;
    /**
     * True once the muxer has started. It gates writing samples, calling stop in release and
     * keeping the file after an error.
     */
    private boolean mMuxing;
    /**
     * Holds the last screen image, so a still screen with no new image still yields frames. It is
     * made anew only when the row width changes.
     */
    private Bitmap mFrame;
    private long mStartUs;
    /**
     * Counts samples per channel queued so far; the audio timestamps are computed from it, not
     * from the clock.
     */
    private long mAudioSamples;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();

    public ScreenRecorder(VideoEncodeConfig video, AudioEncodeConfig audio, int width, int height,
                          RectF rect, MediaProjection projection, String path) {
        mVideo = video;
        mAudio = audio;
        mDisplayWidth = width;
        mDisplayHeight = height;
        // Copied so later changes to the caller's RectF don't move the recorded area.
        mRect = rect == null ? null : new RectF(rect);
        mProjection = projection;
        mPath = path;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setGameVoiceBuffer(GameVoiceBuffer buffer) {
        mGameVoice = buffer;
    }

    /** The built-in watermark, drawn at the top left, width pixels wide. */
    public void setWaterMark(Bitmap bitmap, int width) {
        mWaterMark = bitmap;
        mWaterMarkWidth = width;
    }

    /** The game's watermark, drawn at the top right, width pixels wide. */
    public void setExternalWaterMark(Bitmap bitmap, int width) {
        mExternalWaterMark = bitmap;
        mExternalWaterMarkWidth = width;
    }

    public void setRecordRect(RectF rect) {
        mRect = rect == null ? null : new RectF(rect);
    }

    public void start() {
        // Returns at once; record runs on a new thread named ScreenRecorder.
        new Thread(this::record, "ScreenRecorder").start();
    }

    /** Ends the recording; the file is closed and onStop called on the recording thread. */
    public void quit() {
        // Only sets the flag. The loop sees it after the current pass and its sleep, so recording
        // ends within about one frame period.
        mQuit = true;
    }

    public boolean isRecording() {
        return mRecording;
    }

    private void record() {
        Throwable error = null;
        try {
            prepare();
            mRecording = true;
            if (mCallback != null) {
                mCallback.onStart();
            }
            // The frame period is in whole milliseconds, e.g. 30 fps gives 33 ms; a rate of 0 or
            // less is treated as 1 fps.
            long frameMs = 1000 / Math.max(1, mVideo.framerate);
            long next = SystemClock.uptimeMillis();
            while (!mQuit) {
                drawFrame();
                feedAudio(frameMs, false);
                drain(mVideoEncoder, true, false);
                drain(mAudioEncoder, false, false);
                // Adding to next keeps a fixed schedule. When a pass runs late, wait is 0 or less,
                // no sleep happens, and the following passes catch up.
                next += frameMs;
                long wait = next - SystemClock.uptimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
            // The video input is a surface, so its end is signalled on the codec; the audio end
            // goes in as a flagged last input buffer from feedAudio.
            mVideoEncoder.signalEndOfInputStream();
            feedAudio(frameMs, true);
            drain(mVideoEncoder, true, true);
            drain(mAudioEncoder, false, true);
        } catch (Throwable e) {
            Log.e(TAG, "recording failed", e);
            error = e;
        }
        mRecording = false;
        error = release(error);
        if (mCallback != null) {
            mCallback.onStop(error);
        }
    }

    private void prepare() throws Exception {
        mMuxer = new MediaMuxer(mPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mVideoEncoder = createEncoder(mVideo.codecName, mVideo.mimeType);
        mVideoEncoder.configure(mVideo.toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec needs this order: configure, then createInputSurface, then start.
        mInput = mVideoEncoder.createInputSurface();
        if (mInput == null) {
            throw new IllegalStateException("the video encoder gives no input surface");
        }
        mVideoEncoder.start();
        if (mAudio != null) {
            mAudioEncoder = createEncoder(mAudio.codecName, mAudio.mimeType);
            mAudioEncoder.configure(mAudio.toFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mAudioEncoder.start();
            // The microphone is used unless game voice is asked for and a buffer was set, so
            // useGameVoice without a buffer falls back to the microphone.
            if (!mAudio.useGameVoice || mGameVoice == null) {
                int mask = mAudio.channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
                int min = AudioRecord.getMinBufferSize(mAudio.sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT);
                mMic = new AudioRecord(MediaRecorder.AudioSource.MIC, mAudio.sampleRate, mask,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 4096) * 2);
                if (mMic.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IllegalStateException("the microphone is not available");
                }
                mMic.startRecording();
            }
        }
        // Stopping the projection from outside ends the loop just as quit does; the callback runs
        // on the main thread.
        mProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                mQuit = true;
            }
        }, new Handler(Looper.getMainLooper()));
        // The virtual display renders into this reader's surface at display size.
        // acquireLatestImage needs room for at least two images.
        mReader = ImageReader.newInstance(mDisplayWidth, mDisplayHeight, PixelFormat.RGBA_8888, 2);
        mDisplay = mProjection.createVirtualDisplay("ScreenRecorder-display", mDisplayWidth, mDisplayHeight,
                Resources.getSystem().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                mReader.getSurface(), null, null);
        // Taken after the display exists; audio timestamps and onRecording both count from it.
        mStartUs = System.nanoTime() / 1000;
    }

    /** The codec by its name where the device has it, else the device's encoder for the type. */
    private static MediaCodec createEncoder(String name, String mime) throws Exception {
        try {
            // Any exception here, such as an unknown name, leads to the type's default encoder.
            return MediaCodec.createByCodecName(name);
        } catch (Exception e) {
            Log.i(TAG, name + " not here, taking the " + mime + " encoder");
            return MediaCodec.createEncoderByType(mime);
        }
    }

    /** Draws the screen's latest frame (or the last one again) and the watermarks to the encoder. */
    private void drawFrame() {
        // Skips older queued images. It returns null when no new image came since the last pass,
        // and then the previous mFrame is drawn again.
        Image image = mReader.acquireLatestImage();
        if (image != null) {
            Image.Plane plane = image.getPlanes()[0];
            // Rows may be padded. For example, rowStride 4352 and pixelStride 4 give a
            // 1088-pixel-wide bitmap for a 1080-wide display; the source rectangle below uses the
            // display width, so the padding columns are never drawn.
            int rowPixels = plane.getRowStride() / plane.getPixelStride();
            if (mFrame == null || mFrame.getWidth() != rowPixels) {
                mFrame = Bitmap.createBitmap(rowPixels, image.getHeight(), Bitmap.Config.ARGB_8888);
            }
            mFrame.copyPixelsFromBuffer(plane.getBuffer());
            // Closed right after copying so the reader's slot is free for the next image.
            image.close();
        }
        // On API 23 and up the canvas is hardware-accelerated.
        Canvas canvas = Build.VERSION.SDK_INT >= 23 ? mInput.lockHardwareCanvas() : mInput.lockCanvas(null);
        try {
            // Cleared on each pass; until the first screen image arrives, only black and the
            // watermarks are encoded.
            canvas.drawColor(Color.BLACK);
            if (mFrame != null) {
                // Read once so a concurrent setRecordRect can't mix two rectangles in one frame.
                RectF r = mRect;
                // Flips the bottom-up fractions to bitmap rows. On a 1080x1920 display, top 0.25
                // and bottom 0.75 give rows 480 to 1440, and left 0, right 1 give columns 0 to
                // 1080.
                Rect source = r == null ? new Rect(0, 0, mDisplayWidth, mDisplayHeight)
                        : new Rect((int) (r.left * mDisplayWidth), (int) ((1 - r.bottom) * mDisplayHeight),
                        (int) (r.right * mDisplayWidth), (int) ((1 - r.top) * mDisplayHeight));
                // The source is scaled to the whole video size, so a rectangle whose aspect
                // differs from the video's is stretched.
                canvas.drawBitmap(mFrame, source, new Rect(0, 0, mVideo.width, mVideo.height), mPaint);
            }
            drawMark(canvas, mWaterMark, mWaterMarkWidth, false);
            drawMark(canvas, mExternalWaterMark, mExternalWaterMarkWidth, true);
        } finally {
            // In finally so the canvas is posted and the surface unlocked even when drawing
            // throws.
            mInput.unlockCanvasAndPost(canvas);
        }
        if (mCallback != null) {
            mCallback.onRecording(System.nanoTime() / 1000 - mStartUs);
        }
    }

    private void drawMark(Canvas canvas, Bitmap mark, int width, boolean right) {
        if (mark == null || width <= 0) {
            return;
        }
        // Keeps the bitmap's aspect, e.g. a 120x40 mark drawn 150 wide is 50 high.
        int height = width * mark.getHeight() / mark.getWidth();
        // The margin is 2% of the video width, used above and beside the mark. At width 1280 it is
        // 25 pixels, so a 200-wide right mark starts at x 1055.
        int margin = mVideo.width / 50;
        int left = right ? mVideo.width - margin - width : margin;
        canvas.drawBitmap(mark, null, new Rect(left, margin, left + width, margin + height), mPaint);
    }

    /** Hands one frame's worth of sound to the audio encoder, at the end with end of stream. */
    private void feedAudio(long frameMs, boolean end) {
        if (mAudioEncoder == null) {
            return;
        }
        int frameBytes = 2 * mAudio.channelCount;
        // Holds one frame period of 16-bit samples. For example, 44100 Hz, 33 ms and stereo give
        // 1455 samples of 4 bytes, or 5820 bytes.
        byte[] pcm = new byte[(int) (mAudio.sampleRate * frameMs / 1000) * frameBytes];
        int n = mMic != null ? mMic.read(pcm, 0, pcm.length) : mGameVoice.poll(pcm, pcm.length);
        // Nothing read means nothing queued, except at the end, where an empty end-of-stream
        // buffer is still queued.
        if (n <= 0 && !end) {
            return;
        }
        // Waits up to 10 ms. Without a free buffer, this pass's sound is not queued and the sample
        // count stays as it is.
        int index = mAudioEncoder.dequeueInputBuffer(10000);
        if (index < 0) {
            return;
        }
        ByteBuffer in = mAudioEncoder.getInputBuffer(index);
        // Clamps a negative read result to 0 and a long read to the buffer's room.
        n = Math.max(0, Math.min(n, in.remaining()));
        in.put(pcm, 0, n);
        // For example, after 44100 samples at 44100 Hz the buffer's time is mStartUs plus 1000000.
        long pts = mStartUs + mAudioSamples * 1000000L / mAudio.sampleRate;
        mAudioSamples += n / frameBytes;
        mAudioEncoder.queueInputBuffer(index, 0, n, pts, end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
    }

    /** Moves the encoder's output to the muxer; at the end, until the encoder's end of stream. */
    private void drain(MediaCodec codec, boolean video, boolean end) {
        if (codec == null) {
            return;
        }
        // At the end, each try waits 10 ms and 200 empty tries end the drain, about two seconds.
        // Otherwise the first empty try returns.
        for (int idle = 0; idle < 200; ) {
            int index = codec.dequeueOutputBuffer(mInfo, end ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!end) {
                    return;
                }
                idle++;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Each encoder reports its format before its first sample, and its track is added
                // then.
                int track = mMuxer.addTrack(codec.getOutputFormat());
                if (video) {
                    mVideoTrack = track;
                } else {
                    mAudioTrack = track;
                }
                // The muxer starts once video is known and audio is either absent or known too.
                if (mVideoTrack >= 0 && (mAudioEncoder == null || mAudioTrack >= 0)) {
                    mMuxer.start();
                    mMuxing = true;
                } else {
                    // the samples wait in the codec until the other track is known and the muxer runs
                    return;
                }
            } else if (index >= 0) {
                ByteBuffer out = codec.getOutputBuffer(index);
                // Codec-config buffers are left out because the muxer takes that data from the
                // track format. Empty buffers and those arriving before the muxer runs are not
                // written either.
                if ((mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && mInfo.size > 0 && mMuxing) {
                    // Narrows the buffer to this sample so the muxer reads only it.
                    out.position(mInfo.offset).limit(mInfo.offset + mInfo.size);
                    mMuxer.writeSampleData(video ? mVideoTrack : mAudioTrack, out, mInfo);
                }
                codec.releaseOutputBuffer(index, false);
                // Output after end of stream is left in the codec.
                if ((mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /** Frees everything; returns the first error. A file that never got a frame is removed. */
    private Throwable release(Throwable error) {
        // The display goes before the reader it draws into, and the microphone and encoders go
        // before the muxer they fill. Null fields match no instanceof and are skipped.
        for (Object o : new Object[] {mDisplay, mReader, mMic, mVideoEncoder, mAudioEncoder, mInput, mMuxer}) {
            try {
                if (o instanceof VirtualDisplay) {
                    ((VirtualDisplay) o).release();
                } else if (o instanceof ImageReader) {
                    ((ImageReader) o).close();
                } else if (o instanceof AudioRecord) {
                    ((AudioRecord) o).release();
                } else if (o instanceof MediaCodec) {
                    ((MediaCodec) o).release();
                } else if (o instanceof Surface) {
                    ((Surface) o).release();
                } else if (o instanceof MediaMuxer) {
                    // stop is only valid on a started muxer.
                    if (mMuxing) {
                        ((MediaMuxer) o).stop();
                    }
                    ((MediaMuxer) o).release();
                }
            } catch (Throwable e) {
                Log.e(TAG, "release: " + e);
                // Keeps the first error, whether it came from recording or an earlier release
                // step.
                error = error == null ? e : error;
            }
        }
        // An error before the muxer started leaves no usable file, so it is deleted. After a
        // start, the file is kept even when there was an error.
        if (error != null && !mMuxing) {
            new File(mPath).delete();
        }
        return error;
    }
}
