/*
 * Stand-in for the device's media retriever (its demuxer and video decoder): a Robolectric shadow
 * of MediaMetadataRetriever that reads the file it is handed (a path, a file:// uri or a content://
 * uri of the app's providers). The video's width, height and rotation come from its MP4 boxes (the
 * video track's sample entry and track header), the duration from the movie header, read with
 * org.mp4parser; frames are decoded from the H.264 track with jcodec's pure-Java decoder, turned
 * as the track says and scaled to fit the size asked. A file that is not such a video gives no
 * metadata and no frame, as the platform's retriever gives none.
 */
package standin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class MediaRetriever {
    private final Map<Integer, String> metadata = new HashMap<>();
    private FileChannel source;
    private ParcelFileDescriptor descriptor;
    private int rotation;

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            setDataSource(uri.getPath());
            return;
        }
        try {
            descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(uri + " does not exist");
        }
        read(new FileInputStream(descriptor.getFileDescriptor()).getChannel());
    }

    @Implementation
    protected void setDataSource(String path) {
        try {
            read(new FileInputStream(path).getChannel());
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(path + " does not exist");
        }
    }

    private void read(FileChannel channel) {
        source = channel;
        MovieBox movie;
        try {
            movie = new IsoFile(Channels.newChannel(Channels.newInputStream(channel))).getMovieBox();
        } catch (Exception | OutOfMemoryError e) {
            return; // no MP4
        }
        if (movie == null) {
            return;
        }
        metadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(
                movie.getMovieHeaderBox().getDuration() * 1000 / movie.getMovieHeaderBox().getTimescale()));
        for (TrackBox track : movie.getBoxes(TrackBox.class)) {
            Object sampleEntry = track.getSampleTableBox().getSampleDescriptionBox().getSampleEntry();
            if ("vide".equals(track.getMediaBox().getHandlerBox().getHandlerType()) && sampleEntry instanceof VisualSampleEntry) {
                VisualSampleEntry entry = (VisualSampleEntry) sampleEntry;
                org.mp4parser.support.Matrix m = track.getTrackHeaderBox().getMatrix();
                rotation = m.equals(org.mp4parser.support.Matrix.ROTATE_90) ? 90
                        : m.equals(org.mp4parser.support.Matrix.ROTATE_180) ? 180
                        : m.equals(org.mp4parser.support.Matrix.ROTATE_270) ? 270 : 0;
                metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(entry.getWidth()));
                metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(entry.getHeight()));
                metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
                return;
            }
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        return metadata.get(keyCode);
    }

    @Implementation
    protected Bitmap getFrameAtTime() {
        return getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        return getScaledFrameAtTime(timeUs, option, 0, 0);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
                                          MediaMetadataRetriever.BitmapParams params) {
        return getScaledFrameAtTime(timeUs, option, dstWidth, dstHeight);
    }

    /** The frame at timeUs (a negative time: the first), turned upright and fit into dstWidth x dstHeight. */
    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        if (!metadata.containsKey(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)) {
            return null;
        }
        Picture picture;
        try {
            source.position(0);
            FrameGrab grab = FrameGrab.createFrameGrab(new FileChannelWrapper(source));
            double seconds = Math.max(0, timeUs) / 1e6;
            picture = (option == MediaMetadataRetriever.OPTION_CLOSEST ? grab.seekToSecondPrecise(seconds)
                    : grab.seekToSecondSloppy(seconds)).getNativeFrame();
        } catch (Exception e) {
            return null;
        }
        if (picture == null) {
            return null;
        }
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        int width = picture.getCroppedWidth();
        int height = picture.getCroppedHeight();
        int[] pixels = new int[width * height];
        byte[] data = rgb.getPlaneData(0);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = 3 * ((y + picture.getStartY()) * rgb.getWidth() + x + picture.getStartX());
                // jcodec keeps each sample as its value less 128
                pixels[y * width + x] = 0xff000000 | ((data[i] + 128) << 16) | ((data[i + 1] + 128) << 8) | (data[i + 2] + 128);
            }
        }
        Matrix turn = new Matrix();
        turn.postRotate(rotation);
        Bitmap frame = Bitmap.createBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888),
                0, 0, width, height, turn, true);
        if (dstWidth <= 0 || dstHeight <= 0) {
            return frame;
        }
        float scale = Math.min((float) dstWidth / frame.getWidth(), (float) dstHeight / frame.getHeight());
        return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                Math.max(1, Math.round(frame.getHeight() * scale)), true);
    }

    @Implementation
    protected void release() throws IOException {
        metadata.clear();
        if (source != null) {
            source.close();
        }
        if (descriptor != null) {
            descriptor.close();
        }
    }
}
