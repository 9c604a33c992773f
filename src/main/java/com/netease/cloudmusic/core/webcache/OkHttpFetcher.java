/*
 * Streams one HTTP GET into a file through a single shared OkHttpClient, hashing the bytes as they
 * pass so the md5 needs no second read of the file. fetch reports each chunk to the optional
 * Progress. It answers false when the status fails, the body is missing, the hash differs or the
 * transfer throws. Only the last two remove dest, since before the stream opens nothing has been
 * written.
 */
package com.netease.cloudmusic.core.webcache;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one url to a file and checks the file's md5; a file that fails is deleted.
 */
public class OkHttpFetcher {

    private static final String TAG = "load.OkHttpFetcher";

    /**
     * Built on first use by client() and then reused by every fetch, so all downloads share its
     * connection pool.
     */
    private static OkHttpClient sClient;

    public interface Progress {
        /**
         * Called on the downloading thread after each chunk, with the bytes written so far and
         * contentLength.
         */
        void onProgress(long progress, long max);
    }

    private static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = new OkHttpClient();
        }
        return sClient;
    }

    /**
     * @param md5 the hex md5 the file must have; empty skips the check
     * @return true when the file is complete and its md5 matches
     */
    public boolean fetch(String url, File dest, String md5, Progress progress) {
        File parent = dest.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Request request = new Request.Builder().url(url).build();
        try (Response response = client().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                Log.e(TAG, "Download failed, code: " + response.code() + ", url: " + url);
                return false;
            }
            // OkHttp gives -1 when the length is unknown, so max can stay -1 while progress keeps
            // growing.
            long max = body.contentLength();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Every byte read passes through digest, so the hash covers exactly the bytes written
            // to dest.
            try (InputStream in = new DigestInputStream(body.byteStream(), digest);
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                long total = 0;
                int count;
                while ((count = in.read(buf)) != -1) {
                    out.write(buf, 0, count);
                    total += count;
                    if (progress != null) {
                        progress.onProgress(total, max);
                    }
                }
            }
            // Signum 1 reads the 16 digest bytes as unsigned. %032x pads with leading zeros, so a
            // digest whose first byte is 0x00 still gives 32 hex digits instead of 30.
            String actual = String.format(Locale.US, "%032x", new BigInteger(1, digest.digest()));
            // Case is ignored, so an upper-case expected md5 also matches; a null or empty md5
            // lets any complete download pass.
            if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(actual)) {
                Log.e(TAG, "Md5 mismatch, expected: " + md5 + ", actual: " + actual + ", url: " + url);
                dest.delete();
                return false;
            }
            return true;
        } catch (IOException | NoSuchAlgorithmException | IllegalArgumentException e) {
            Log.e(TAG, "Download failed: " + url, e);
            dest.delete();
            return false;
        }
    }
}
