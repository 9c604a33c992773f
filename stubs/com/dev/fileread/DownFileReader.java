/*
 * Stand-in for the downloader library's file reader (com.dev.fileread), which no registry serves.
 * show() puts up the dialog that the downloader's strings describe; copy() copies the raw
 * "orbit" file that ships in the app's resources into the app's files folder.
 */
package com.dev.fileread;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.dev.downloader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownFileReader {
    private static final String TAG = "DownFileReader";

    public static void show(Context context, Object listener) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.unikas_title)
                .setMessage(R.string.unikas_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void copy(Context context) {
        File out = new File(context.getFilesDir(), "orbit");
        try (InputStream in = context.getResources().openRawResource(R.raw.orbit);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                os.write(buf, 0, n);
            }
            Log.d(TAG, "copied orbit to " + out);
        } catch (IOException e) {
            Log.e(TAG, "copy failed", e);
        }
    }
}
