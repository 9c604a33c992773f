/*
 * One helper that replaces a file's whole content with UTF-8 text.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileWriteUtil {
    /** Writes content as UTF-8 in place of the file, creating its folder; false when it fails. */
    public static boolean writeFile(String path, String content) {
        File file = new File(path);
        // Requires path to have a parent folder, since getParentFile returns null for a bare name.
        // The mkdirs result is ignored; a folder still missing makes the open fail and the method
        // return false.
        file.getParentFile().mkdirs();
        // Opening the stream truncates any existing content before the new bytes are written.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            LogUtil.e("FileWriteUtil", "writeFile " + path + " -> e: " + e);
            return false;
        }
    }
}
