/*
 * Stand-in for the device's hardware video encoder: a Robolectric shadow of MediaCodec that gives
 * an encoder configured for surface input a Surface from createInputSurface(). Each frame drawn on
 * it and posted is encoded to H.264 by jcodec's pure-Java encoder and becomes one output sample
 * with the post's time; the configured format is announced before the first sample, and
 * signalEndOfInputStream() ends the stream with an END_OF_STREAM buffer. Codecs fed by buffers
 * (the audio encoder) keep Robolectric's own MediaCodec.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder.EncodedFrame;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.RgbToYuv420j;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(MediaCodec.class)
public class VideoEncoder extends ShadowMediaCodec {
    private MediaFormat format;
    private final BlockingQueue<Sample> samples = new LinkedBlockingQueue<>();
    private final Map<Integer, Sample> dequeued = new ConcurrentHashMap<>();
    private boolean announced;
    private int next;

    private static final class Sample {
        final ByteBuffer data;
        final long timeUs;
        final int flags;

        Sample(ByteBuffer data, long timeUs, int flags) {
            this.data = data;
            this.timeUs = timeUs;
            this.flags = flags;
        }
    }

    @Implementation
    protected Surface createInputSurface() {
        format = getInputFormat();
        return new FrameSurface(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    @Implementation
    protected void signalEndOfInputStream() {
        samples.add(new Sample(ByteBuffer.allocate(0), System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM));
    }

    @Implementation
    @Override
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (format == null) {
            return super.native_dequeueOutputBuffer(info, timeoutUs);
        }
        if (!announced) {
            announced = true;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        Sample sample;
        try {
            sample = timeoutUs < 0 ? samples.take() : samples.poll(timeoutUs, TimeUnit.MICROSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            sample = null;
        }
        if (sample == null) {
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        // Indices keep growing with each sample, whereas a device codec reuses a small fixed set
        // of output buffer indices.
        int index = next++;
        dequeued.put(index, sample);
        info.set(0, sample.data.remaining(), sample.timeUs, sample.flags);
        return index;
    }

    @Implementation
    @Override
    protected ByteBuffer getBuffer(boolean input, int index) {
        return format == null || input ? super.getBuffer(input, index) : dequeued.get(index).data.duplicate();
    }

    @Implementation
    @Override
    protected void validateOutputByteBuffer(ByteBuffer[] buffers, int index, MediaCodec.BufferInfo info) {
        if (format == null) {
            super.validateOutputByteBuffer(buffers, index, info);
        }
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        if (format == null) {
            super.releaseOutputBuffer(index, render);
        } else {
            dequeued.remove(index);
        }
    }

    @Implementation
    @Override
    protected MediaFormat getOutputFormat() {
        // The configured format comes back with no csd-0 or csd-1, whereas a device's H.264
        // encoder puts its parameter sets there and in a first buffer flagged
        // BUFFER_FLAG_CODEC_CONFIG.
        return format == null ? super.getOutputFormat() : format;
    }

    /** The encoder's input: a canvas over one frame; posting it encodes the frame. */
    private final class FrameSurface extends Surface {
        private final Bitmap frame;
        private final H264Encoder encoder = H264Encoder.createH264Encoder();
        private final Picture rgb;
        private final Picture yuv;
        private final RgbToYuv420j toYuv = new RgbToYuv420j();
        private final int[] pixels;

        FrameSurface(int width, int height) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            rgb = Picture.create(width, height, ColorSpace.RGB);
            yuv = Picture.create(width, height, ColorSpace.YUV420J);
            pixels = new int[width * height];
            if (format.containsKey(MediaFormat.KEY_FRAME_RATE) && format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
                // A negative interval becomes 1 here, so every frame is a key frame, whereas a
                // device sends only the first key frame.
                encoder.setKeyInterval(Math.max(1, format.getInteger(MediaFormat.KEY_FRAME_RATE)
                        * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL)));
            }
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // A software canvas works here, whereas on a device lockCanvas on an encoder's input
            // surface may fail and needs hardware drawing.
            return new Canvas(frame);
        }

        @Override
        public Canvas lockHardwareCanvas() {
            return new Canvas(frame);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            long timeUs = System.nanoTime() / 1000;
            frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
            byte[] data = rgb.getPlaneData(0);
            for (int i = 0; i < pixels.length; i++) {
                // jcodec keeps each sample as its value less 128
                data[3 * i] = (byte) (((pixels[i] >> 16) & 0xff) - 128);
                data[3 * i + 1] = (byte) (((pixels[i] >> 8) & 0xff) - 128);
                data[3 * i + 2] = (byte) ((pixels[i] & 0xff) - 128);
            }
            toYuv.transform(rgb, yuv);
            EncodedFrame encoded = encoder.encodeFrame(yuv, ByteBuffer.allocate(encoder.estimateBufferSize(yuv)));
            samples.add(new Sample(encoded.getData().slice(), timeUs, encoded.isKeyFrame() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0));
        }

        /**
         * Release frees nothing here.
         */
        @Override
        public void release() {
        }
    }
}
