/* Stand-in for the protection SDK's file helper (top-level package utils), which is not here. */
package utils;

import java.io.File;

public class FileUtil {
    /** The folder's entries; none when it is no folder. */
    public static File[] listFiles(String dir) {
        File[] files = new File(dir).listFiles();
        return files == null ? new File[0] : files;
    }

    public static void deleteRecursively(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteRecursively(files[i]);
        }
        file.delete();
    }
}
