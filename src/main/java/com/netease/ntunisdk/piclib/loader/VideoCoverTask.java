/*
 * Reads a video's size, rotation and duration into the given entity, saves one frame scaled to the
 * display size as a JPEG cover in the edit cache folder, and then reports through a listener.
 * doInBackground does the extraction and returns the entity or null, and onSuccess stores that
 * result in outputEntity. onDone releases the retriever and calls onAppendCover with outputEntity,
 * or with the input entity when there is no result. The listener therefore hears back whether or
 * not a cover was made.
 */
package com.netease.ntunisdk.piclib.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.thread.PriorityTask;
import com.netease.ntunisdk.piclib.utils.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class VideoCoverTask extends PriorityTask<MediaInfoEntity> {
    private static final String TAG = "VideoCoverTask";
    /**
     * The listener and context are held weakly, so this task does not keep them alive; if the
     * listener has been collected, no callback is made.
     */
    private final WeakReference<IAppendVideoVideoListener> listenerRef;
    private WeakReference<Context> contextRef;
    /**
     * Changed in place by doInBackground, so the caller's object gains width, height, orientation,
     * duration and cover.
     */
    private MediaInfoEntity entity;
    /**
     * Set only by onSuccess; onDone replaces null with entity before reporting.
     */
    private MediaInfoEntity outputEntity;

    private final int[] showSize;
    private String coverName;

    public VideoCoverTask(Context context, MediaInfoEntity entity, int[] showSize, IAppendVideoVideoListener listener, String coverName) {
        this.contextRef = new WeakReference<>(context);
        this.entity = entity;
        this.showSize = showSize;
        this.listenerRef = new WeakReference<>(listener);
        this.coverName = coverName;
    }

    @Override
    public MediaInfoEntity doInBackground() throws Throwable {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Stored in the field so that onDone can still release it if a later step throws.
        this.retriever = retriever;
        retriever.setDataSource(contextRef.get(), entity.uri);
        String imgWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String imgHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String imgOrientation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

        // parseInt throws on a missing metadata value, which ends the task before any frame is
        // taken.
        entity.width = Integer.parseInt(imgWidth);
        entity.height = Integer.parseInt(imgHeight);
        entity.orientation = Integer.parseInt(imgOrientation);
        entity.duration = Integer.parseInt(duration);

        Bitmap frameBitmap;
        int[] realShowWH = new ThreadUtils.ScreenRelative().getRealShowWH(
                showSize[0], showSize[1],
                entity.width, entity.height,
                entity.orientation
        );
        int realWidth = realShowWH[0];
        int realHeight = realShowWH[1];
        // R and newer scale during decode with ARGB_8888. O_MR1 and newer scale during decode with
        // the default config. Older versions decode a full frame and scale it with the helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            MediaMetadataRetriever.BitmapParams param = new MediaMetadataRetriever.BitmapParams();
            param.setPreferredConfig(Bitmap.Config.ARGB_8888);
            // A time of -1 leaves the choice of frame to the retriever, and OPTION_CLOSEST_SYNC
            // asks for a sync frame.
            frameBitmap = retriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, realWidth, realHeight, param);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            frameBitmap = retriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, realWidth, realHeight);
        } else {
            frameBitmap = retriever.getFrameAtTime();
            frameBitmap = new ThreadUtils.BitmapRelative().createScaleBitmap(frameBitmap, realWidth, realHeight);
        }
        retriever.release();

        if (frameBitmap != null) {
            String coverPath;
            File dir = new File(contextRef.get().getExternalCacheDir(), "uni_sdk_pic_edit_cache");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // coverName is used as the file name unchanged, with no extension added.
            File coverFile = new File(dir, coverName);
            try (FileOutputStream fileOutputStream = new FileOutputStream(coverFile)){
                frameBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                coverPath = coverFile.getAbsolutePath();
            } catch (Exception e) {
                coverPath = null;
            }
            UniSdkUtils.d(TAG, "coverPath=" + coverPath);
            if (coverPath == null) {
                return null;
            } else {
                entity.cover = coverPath;
                return entity;
            }
        } else {
            return null;
        }
    }

    @Override
    public void onSuccess(MediaInfoEntity mediaInfoEntity) {
        this.outputEntity = mediaInfoEntity;
    }

    @Override
    protected void onDone() {
        // The superclass onDone runs first. Then the retriever is released and the listener is
        // called with outputEntity, or with the input entity, whose cover may be unset.
        super.onDone();
        if (retriever != null) {
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
        if (outputEntity == null) {
            outputEntity = entity;
        }
        if (listenerRef.get() != null) {
            listenerRef.get().onAppendCover(outputEntity);
        }
    }

    /**
     * Package-private; assigned in doInBackground and read in onDone.
     */
    MediaMetadataRetriever retriever;

    @Override
    public void onFailure(Throwable throwable) {
    }

    @Override
    public void onCancel() {
    }

    public interface IAppendVideoVideoListener {
        void onAppendCover(MediaInfoEntity entity);
    }
}
