/*
 * Stand-in for the unifix SDK's info reader (com.netease.ntunisdk.unifix), a separate SDK that is
 * not here: reads the JSON info files that the hot-fix loader writes in UniFixUtils.getDir.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

public class UniFixInfoUtils {
    /** The file's text, or "" when it cannot be read. */
    public static String readFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public static String getJsonString(String key, String json, String defValue) {
        try {
            return new JSONObject(json).optString(key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    public static int getJsonInt(String key, String json, int defValue) {
        try {
            return new JSONObject(json).optInt(key, defValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    /** The staged patch's config (unifixApkConfig.info), where the loader sets is_unifix. */
    public static String getUniFixConfigInfo(Context context) {
        return readFile(UniFixUtils.getDir(context) + File.separator + "unifixApkConfig.info");
    }
}
