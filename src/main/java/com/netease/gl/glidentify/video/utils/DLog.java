/*
 * Logs through android.util.Log, prefixing every tag with "GLIdentify-" so all of the module's
 * lines can be filtered together.
 */
package com.netease.gl.glidentify.video.utils;

import android.util.Log;

/**
 * The identify module's log, under one tag prefix.
 */
public class DLog {
    private static final String PREFIX = "GLIdentify-";

    public static void d(String tag, String msg) {
        // String.valueOf makes a null message log as the text "null".
        Log.d(PREFIX + tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, String.valueOf(msg));
    }
}
