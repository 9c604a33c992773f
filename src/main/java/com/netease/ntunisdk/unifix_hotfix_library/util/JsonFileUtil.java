/*
 * Reads one JSON object from a file through ApkInfoUtil.readTextFile, and deletes folder trees
 * recursively.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class JsonFileUtil {
    /** The file's JSON object, or null when the file is missing or holds no JSON object. */
    public static JSONObject readJsonFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            // An unreadable file yields "", which throws JSONException here and so also returns
            // null.
            return new JSONObject(ApkInfoUtil.readTextFile(file.getAbsolutePath()));
        } catch (JSONException e) {
            LogUtil.w("JsonFileUtil", "readJsonFile " + file + " -> e: " + e);
            return null;
        }
    }

    /**
     * Depth-first: children are deleted before their folder, because File.delete removes only
     * empty folders. For a plain file listFiles is null and it is simply deleted; failed deletes
     * are ignored.
     */
    public static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        dir.delete();
    }
}
