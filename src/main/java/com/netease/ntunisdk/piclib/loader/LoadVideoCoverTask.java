/*
 * Extracts a video's size, rotation and duration into the inherited localEntity and saves one
 * frame, scaled to the display size, as a JPEG cover in the edit cache folder. doInBackground does
 * this work and returns localEntity with its cover path set, or null. onSuccess keeps the result
 * in entity. onDone releases any retriever still held and falls back to localEntity before handing
 * over to the superclass.
 */
package com.netease.ntunisdk.piclib.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.utils.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;

public class LoadVideoCoverTask extends ScaleImageLoadTask {
    private static final String TAG = "LoadVideoCoverTask";
    /**
     * Kept as a field so that onDone can release it when doInBackground stops early; set to null
     * once it is released normally.
     */
    private MediaMetadataRetriever retriever;

    public LoadVideoCoverTask(Context context, MediaInfoEntity entity, int[] showSize, OnScaleCallbackListener listener, String outputFileName, long taskId) {
        // The image type is fixed to jpeg, matching the format the cover is written in.
        super(context, entity, listener, showSize, outputFileName, taskId, 0, "jpeg");
    }

    @Override
    public MediaInfoEntity doInBackground() throws Throwable {
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(contextRef.get(), localEntity.uri);
        String imgWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        String imgHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String imgOrientation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

        // A missing metadata value makes parseInt throw, which ends doInBackground with an
        // exception before any frame is read.
        localEntity.width = Integer.parseInt(imgWidth);
        localEntity.height = Integer.parseInt(imgHeight);
        localEntity.orientation = Integer.parseInt(imgOrientation);
        localEntity.duration = Integer.parseInt(duration);

        Bitmap frameBitmap;
        // The target size is computed by the helper from the requested showSize, the video
        // dimensions and the rotation.
        int[] realShowWH = new ThreadUtils.ScreenRelative().getRealShowWH(
                showSize[0], showSize[1],
                localEntity.width, localEntity.height,
                localEntity.orientation
        );
        int realWidth = realShowWH[0];
        int realHeight = realShowWH[1];
        // R and newer scale while decoding and ask for ARGB_8888. O_MR1 and newer scale while
        // decoding with the default config. Older versions decode the full frame first and then
        // scale it with the helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            MediaMetadataRetriever.BitmapParams param = new MediaMetadataRetriever.BitmapParams();
            param.setPreferredConfig(Bitmap.Config.ARGB_8888);
            frameBitmap = retriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, realWidth, realHeight, param);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            frameBitmap = retriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, realWidth, realHeight);
        } else {
            frameBitmap = retriever.getFrameAtTime();
            frameBitmap = new ThreadUtils.BitmapRelative().createScaleBitmap(frameBitmap, realWidth, realHeight);
        }
        retriever.release();
        // Cleared so that onDone does not release it a second time.
        retriever = null;

        if (frameBitmap != null) {
            String coverPath;
            File dir = new File(contextRef.get().getExternalCacheDir(), "uni_sdk_pic_edit_cache");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // outputFileName is used as given with no extension added, even though the content is
            // JPEG at quality 80.
            File coverFile = new File(dir, outputFileName);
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
                localEntity.cover = coverPath;
                return localEntity;
            }
        } else {
            return null;
        }
    }

    @Override
    public void onSuccess(MediaInfoEntity mediaInfoEntity) {
        this.entity = mediaInfoEntity;
    }

    @Override
    protected void onDone() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception e) {

            }
        }
        try {
            if (entity == null) {
                // With no result, localEntity is handed on with whatever fields were filled before
                // the stop.
                entity = localEntity;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDone();
    }

    @Override
    public void onCancel() {
        super.onCancel();
    }
}
