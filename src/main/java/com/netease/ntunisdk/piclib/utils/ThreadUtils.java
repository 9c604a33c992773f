/*
 * Groups three stateless helper classes that picker tasks use on worker threads. ExifRelative
 * copies selected Exif tags into an already written output file, ScreenRelative computes a fitted
 * display size, and BitmapRelative scales a bitmap and frees its source. Each helper is
 * instantiated before use and holds no fields.
 */
package com.netease.ntunisdk.piclib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

/**
 * The picker's helpers for the work its tasks do off the main thread.
 */
public class ThreadUtils {
    private static final String TAG = "ThreadUtils";

    public static class ExifRelative {
        /** The tags carried from a source picture to the picture made from it. */
        private static final String[] TAGS = {
                ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_MAKE,
                ExifInterface.TAG_MODEL, ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_GPS_LATITUDE,
                ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
                ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE,
                ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_FLASH, ExifInterface.TAG_WHITE_BALANCE,
                ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_FOCAL_LENGTH};

        public void saveExif(Context context, Uri source, File output, int width, int height, boolean rotated) {
            // Content Uri variant: ExifInterface reads the tags from the open stream, which
            // try-with-resources closes once the copy is done.
            try (InputStream in = context.getContentResolver().openInputStream(source)) {
                copy(new ExifInterface(in), output.getAbsolutePath(), width, height, rotated);
            } catch (Exception e) {
                Log.w(TAG, "saveExif " + source + ": " + e);
            }
        }

        public void saveExif(String source, String output, int width, int height, boolean rotated) {
            try {
                // File-path variant, for sources that are plain files on disk.
                copy(new ExifInterface(source), output, width, height, rotated);
            } catch (Exception e) {
                Log.w(TAG, "saveExif " + source + ": " + e);
            }
        }

        /**
         * Writes the source's tags and the output's size into the output file. A picture whose
         * pixels were already turned (rotated) gets a normal orientation. A failure leaves the
         * output as it is: the picture is still good without its Exif.
         */
        private void copy(ExifInterface from, String output, int width, int height, boolean rotated) throws Exception {
            ExifInterface to = new ExifInterface(output);
            // Only tags the source actually has are set; absent ones leave whatever the output
            // file already carries.
            for (String tag : TAGS) {
                String value = from.getAttribute(tag);
                if (value != null) {
                    to.setAttribute(tag, value);
                }
            }
            // A non-positive size skips the dimension tags and keeps the output's own values.
            if (width > 0 && height > 0) {
                to.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(width));
                to.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(height));
            }
            // Runs after the copy loop, so it overrides the orientation tag copied from the
            // source.
            if (rotated) {
                to.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            }
            // Nothing reaches the output file until this call.
            to.saveAttributes();
        }
    }

    public static class ScreenRelative {
        /**
         * The size a picture of width x height, turned by orientation degrees, is shown at inside
         * showWidth x showHeight: fitted, aspect kept, never enlarged. A show size of 0 means the
         * picture's own size.
         */
        public int[] getRealShowWH(int showWidth, int showHeight, int width, int height, int orientation) {
            // Orientation is in degrees: 90 or 270 swap width and height, while 0 or 180 keep
            // them.
            boolean turned = orientation % 180 != 0;
            int w = turned ? height : width;
            int h = turned ? width : height;
            // Example: show size 0x0 with a 4000x3000 picture at 90 returns 3000x4000, unscaled.
            if (showWidth <= 0 || showHeight <= 0 || w <= 0 || h <= 0) {
                return new int[]{w, h};
            }
            // Example: show 1080x1920 with a 4000x3000 picture at 0 gives scale = min(1, 0.27,
            // 0.64) = 0.27, so the result is 1080x810. The cap at 1 keeps a 500x400 picture at
            // 500x400.
            float scale = Math.min(1f, Math.min((float) showWidth / w, (float) showHeight / h));
            // Math.max(1, ...) keeps a very thin picture from rounding a side down to 0 pixels.
            return new int[]{Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale))};
        }
    }

    public static class BitmapRelative {
        /** The bitmap scaled to width x height; null for no bitmap. */
        public Bitmap createScaleBitmap(Bitmap bitmap, int width, int height) {
            // In these cases the input comes back unchanged (possibly null) and the caller still
            // owns it.
            if (bitmap == null || width <= 0 || height <= 0
                    || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
                return bitmap;
            }
            // createScaledBitmap may return the same instance, so the source is recycled only when
            // a distinct bitmap came back. Otherwise the caller must no longer use the bitmap it
            // passed in.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            return scaled;
        }
    }
}
