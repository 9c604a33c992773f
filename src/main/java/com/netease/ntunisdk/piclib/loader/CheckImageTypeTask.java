/*
 * Makes sure a picked image file really is the format it will be delivered as, and converts it
 * when needed. doInBackground runs checkImageType on the inherited localEntity with the inherited
 * imageFormat. checkImageType picks a branch from the requested format and the file extension,
 * then tests the file with isPng or isJpeg. It either returns the entity untouched or calls toPng
 * or toJpeg, which re-encode the image into the edit cache folder and repoint the entity's uri and
 * absolutePath. onSuccess stores the result in the inherited entity field.
 */
package com.netease.ntunisdk.piclib.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.utils.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Locale;

public class CheckImageTypeTask extends ScaleImageLoadTask {
    private static final String TAG = "CheckImageTypeTask";
    /**
     * When true, a .png-named file that fails the signature check is returned unchanged, and so is
     * a file with any other non-JPEG extension. A JPEG-named file that fails isJpeg is still
     * converted, and so is any file when an explicit format is requested.
     */
    private final boolean disableTransformJpeg;
    public CheckImageTypeTask(Context context, MediaInfoEntity entity, OnScaleCallbackListener listener, String fileName, long taskId, String imageType, boolean disableTransformJpeg) {
        // Passes a {0,0} show size and 0 to the superclass; this class never reads the show size.
        super(context, entity, listener, new int[]{0,0}, fileName, taskId, 0, imageType);
        this.disableTransformJpeg = disableTransformJpeg;
    }

    @Override
    public MediaInfoEntity doInBackground() throws Throwable {
        UniSdkUtils.d(TAG, "doInBackground");
        return checkImageType(this.localEntity, imageFormat);
    }

    @Override
    public void onSuccess(MediaInfoEntity mediaInfoEntity) {
        this.entity = mediaInfoEntity;
    }

    @Override
    public void onCancel() {
        // Delegates to the inherited cancel() rather than to onCancel().
        super.cancel();
    }

    /**
     * Example: with an empty format, disableTransformJpeg false and a file named photo.webp, no
     * extension test matches and isJpeg fails on the extension, so toJpeg writes outputFileName
     * plus .jpeg. With format "png", a valid PNG is returned as is. Any other non-empty format is
     * handled as JPEG.
     */
    public MediaInfoEntity checkImageType(MediaInfoEntity mediaInfoEntity, String imageFormat) {
        UniSdkUtils.d(TAG, "checkImageType -> disableTransformJpeg: " + disableTransformJpeg);
        File file = new File(mediaInfoEntity.absolutePath);
        String fileName = file.getName();
        UniSdkUtils.d(TAG, "checkImageType -> fileName: " + fileName);

        if (TextUtils.isEmpty(imageFormat)) {
            String fileNameLowerCase = fileName.toLowerCase(Locale.ROOT);
            if (fileNameLowerCase.endsWith(".png")) {
                if (isPng(file)) {
                    return mediaInfoEntity;
                }
                // A .png name with a bad signature is converted to JPEG, not PNG, unless the flag
                // keeps the original.
                return disableTransformJpeg ? mediaInfoEntity : toJpeg(mediaInfoEntity);
            }
            if (fileNameLowerCase.endsWith(".jpg") || fileNameLowerCase.endsWith(".jpeg") || fileNameLowerCase.endsWith(".jpe")) {
                return isJpeg(file) ? mediaInfoEntity : toJpeg(mediaInfoEntity);
            }
            if (disableTransformJpeg) {
                return mediaInfoEntity;
            }
            // Reached only for names without a PNG or JPEG extension, so isJpeg rejects the file
            // on its extension and this line always converts.
            return isJpeg(file) ? mediaInfoEntity : toJpeg(mediaInfoEntity);
        } else if ("png".equals(imageFormat)) {
            return isPng(file) ? mediaInfoEntity : toPng(mediaInfoEntity);
        } else {
            return isJpeg(file) ? mediaInfoEntity : toJpeg(mediaInfoEntity);
        }
    }

    /**
     * Decodes the source path into a full bitmap and writes it as PNG at quality 100 into
     * uni_sdk_pic_edit_cache under the external cache directory. It then copies Exif data from
     * localEntity's uri when set, or else from its path. Finally it points the passed entity at
     * the new file. The entity is changed in place. Any exception, such as a null bitmap or a
     * missing folder, makes the method return null.
     */
    private MediaInfoEntity toPng(MediaInfoEntity mediaInfoEntity) {
        UniSdkUtils.d(TAG, "toPng");
        Context context = contextRef.get();
        File outputFile = new File(context.getExternalCacheDir(), "uni_sdk_pic_edit_cache" + File.separator + outputFileName + ".png");
        try (OutputStream outputStream = new FileOutputStream(outputFile)){
            Bitmap bitmap = BitmapFactory.decodeFile(mediaInfoEntity.absolutePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            bitmap.recycle();
            if (localEntity.uri != null) {
                new ThreadUtils.ExifRelative().saveExif(contextRef.get(), localEntity.uri, outputFile, localEntity.width, localEntity.height, false);
            } else {
                new ThreadUtils.ExifRelative().saveExif(localEntity.absolutePath, outputFile.getAbsolutePath(), localEntity.width, localEntity.height, false);
            }
            // The authority is the package name plus .piclib.OtherWayFileProvider and must match a
            // declared provider; otherwise getUriForFile throws and the method returns null.
            mediaInfoEntity.uri = FileProvider.getUriForFile(context, context.getPackageName() + ".piclib.OtherWayFileProvider", outputFile);
            mediaInfoEntity.absolutePath = outputFile.getAbsolutePath();
            return mediaInfoEntity;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same steps as toPng, but encodes JPEG at quality 100 and names the file outputFileName plus
     * .jpeg.
     */
    private MediaInfoEntity toJpeg(MediaInfoEntity mediaInfoEntity) {
        UniSdkUtils.d(TAG, "toJpeg");
        Context context = contextRef.get();
        File outputFile = new File(context.getExternalCacheDir(), "uni_sdk_pic_edit_cache" + File.separator + outputFileName + ".jpeg");
        try (OutputStream outputStream = new FileOutputStream(outputFile)){
            Bitmap bitmap = BitmapFactory.decodeFile(mediaInfoEntity.absolutePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            bitmap.recycle();
            if (localEntity.uri != null) {
                new ThreadUtils.ExifRelative().saveExif(contextRef.get(), localEntity.uri, outputFile, localEntity.width, localEntity.height, false);
            } else {
                new ThreadUtils.ExifRelative().saveExif(localEntity.absolutePath, outputFile.getAbsolutePath(), localEntity.width, localEntity.height, false);
            }
            mediaInfoEntity.uri = FileProvider.getUriForFile(context, context.getPackageName() + ".piclib.OtherWayFileProvider", outputFile);
            mediaInfoEntity.absolutePath = outputFile.getAbsolutePath();
            return mediaInfoEntity;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Expected leading bytes of each format; JPEG_TAIL holds what the last two bytes of a complete
     * JPEG must be.
     */
    private static final byte[] PNG_HEADER = new byte[]{(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
    private static final byte[] JPEG_HEADER = new byte[]{(byte) 0xFF, (byte) 0xD8};
    private static final byte[] JPEG_TAIL = new byte[]{(byte) 0xFF, (byte) 0xD9};

    /**
     * Requires both a .png extension, in any letter case, and the signature at the start of the
     * file, so a real PNG named .dat returns false.
     */
    public static boolean isPng(File file) {
        String name = file.getName();
        if (!name.toLowerCase(Locale.ROOT).endsWith(".png")) {
            return false;
        }
        return checkFileHeader(file, PNG_HEADER);
    }

    /**
     * Requires a .jpg, .jpeg or .jpe extension, the header bytes and the final two tail bytes. A
     * truncated file that lacks the tail is therefore rejected, and any read error returns false.
     */
    public static boolean isJpeg(File file) {
        String name = file.getName();
        // 判断扩展名
        if (!name.toLowerCase(Locale.ROOT).endsWith(".jpg") && !name.toLowerCase(Locale.ROOT).endsWith(".jpeg") && !name.toLowerCase(Locale.ROOT).endsWith(".jpe")) {
            return false;
        }
        // 判断是否完整
        byte[] buff;
        try (FileInputStream fileInputStream = new FileInputStream(file)){
            // The available() count is taken as the file length when locating the tail.
            int nAvailable = fileInputStream.available();
            buff = new byte[JPEG_HEADER.length];
            if (fileInputStream.read(buff) != buff.length) {
                return false;
            }
            // 检查头
            for (int i = 0; i < JPEG_HEADER.length; i++) {
                if (buff[i] != JPEG_HEADER[i]) {
                    return false;
                }
            }
            // 检查尾
            fileInputStream.skip(nAvailable - JPEG_TAIL.length - JPEG_HEADER.length);
            buff = new byte[JPEG_TAIL.length];
            if (fileInputStream.read(buff) != buff.length) {
                return false;
            }
            for (int i = 0; i < JPEG_TAIL.length; i++) {
                if (buff[i] != JPEG_TAIL[i]) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false on a short read, when the file cannot be opened, or when any of the first
     * header.length bytes differ.
     */
    public static boolean checkFileHeader(File file, byte[] header) {
        try (FileInputStream fileInputStream = new FileInputStream(file)){
            byte[] buff = new byte[header.length];
            if (fileInputStream.read(buff) != buff.length) {
                return false;
            }
            for (int i = 0; i < header.length; i++) {
                if (buff[i] != header[i]) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Nothing is done on failure, so entity keeps whatever value it had.
     */
    @Override
    public void onFailure(Throwable throwable) {

    }

}
