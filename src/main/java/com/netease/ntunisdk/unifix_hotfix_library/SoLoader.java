/*
 * Picks the patch's library folder for the device's ABI and fills it with missing libraries from a
 * backup folder. It then puts that folder at the front of the app class loader's native library
 * search by reflection into its pathList. canLoadNativeLibs is the check and loadSo the install;
 * on success NATIVE_LIB_DIR names the folder used.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import android.app.Application;
import android.os.Build;

import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.ShareReflectUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Native libraries of a patch, laid out as &lt;dir&gt;/&lt;abi&gt;/lib*.so like an APK's lib folder. */
public class SoLoader {
    private static final String TAG = "SoLoader";
    /** The patched library folder of this launch, set by loadSo. */
    public static String NATIVE_LIB_DIR;

    public static boolean canLoadNativeLibs(String dir, String[] abis) {
        return abiDir(dir, abis) != null;
    }

    /** The folder of the first ABI in abis for which dir holds libraries; null when none. */
    private static File abiDir(String dir, String[] abis) {
        // The order of abis decides. Build.SUPPORTED_ABIS lists the device's preferred ABI first,
        // so for example arm64-v8a wins over armeabi-v7a when both folders hold libraries.
        for (String abi : abis) {
            // listFiles returns null for a missing folder, which the check below treats like an
            // empty one.
            File[] libs = new File(dir, abi).listFiles((d, name) -> name.endsWith(".so"));
            if (libs != null && libs.length > 0) {
                return new File(dir, abi);
            }
        }
        return null;
    }

    /**
     * Makes soPath's ABI folder the app's library folder: libraries it lacks are copied from
     * backupPath's folder of the same ABI, then the folder goes first in the app class loader's
     * native library path, where System.loadLibrary looks.
     */
    @SuppressWarnings("unchecked")
    public static boolean loadSo(Application application, String soPath, String backupPath) {
        // canLoadNativeLibs takes any caller-given abis, while loadSo always uses the device's
        // list, so the two can choose different folders.
        File dir = abiDir(soPath, Build.SUPPORTED_ABIS);
        if (dir == null) {
            return false;
        }
        try {
            // Only the backup subfolder named like the chosen ABI is read; a null backupPath or a
            // missing subfolder copies nothing.
            File[] backups = backupPath == null ? null : new File(backupPath, dir.getName()).listFiles();
            for (int i = 0; backups != null && i < backups.length; i++) {
                File target = new File(dir, backups[i].getName());
                // Libraries the patch already ships are kept; only absent names are copied from
                // the backup, so the folder ends up a full set.
                if (!target.exists()) {
                    // Copies in 8 KB blocks. An IOException here aborts the whole load and returns
                    // false.
                    try (InputStream in = new FileInputStream(backups[i]); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
            }
            ClassLoader loader = application.getClassLoader();
            Object pathList = ShareReflectUtil.findField(loader.getClass(), "pathList").get(loader);
            Field dirsField = ShareReflectUtil.findField(pathList.getClass(), "nativeLibraryDirectories");
            // Copies into a fresh list, so the loader's field is replaced rather than mutated in
            // place.
            List<File> dirs = new ArrayList<>((List<File>) dirsField.get(pathList));
            // Removing first moves a folder already on the path to the front instead of listing it
            // twice.
            dirs.remove(dir);
            dirs.add(0, dir);
            dirsField.set(pathList, dirs);
            List<File> all = new ArrayList<>(dirs);
            // The elements are rebuilt from the app folders plus the system folders, since the
            // loader's search covers both.
            all.addAll((List<File>) ShareReflectUtil.findField(pathList.getClass(), "systemNativeLibraryDirectories").get(pathList));
            // makePathElements is static, hence invoke(null, ...). Its result replaces
            // nativeLibraryPathElements, which the loader searches when resolving a library name.
            Object elements = ShareReflectUtil.findMethod(pathList.getClass(), "makePathElements", List.class).invoke(null, all);
            ShareReflectUtil.findField(pathList.getClass(), "nativeLibraryPathElements").set(pathList, elements);
            // Set only after every reflective step has succeeded.
            NATIVE_LIB_DIR = dir.getAbsolutePath();
            return true;
        } catch (Throwable e) {
            LogUtil.e(TAG, "loadSo " + soPath + " -> e: " + e);
            return false;
        }
    }
}
