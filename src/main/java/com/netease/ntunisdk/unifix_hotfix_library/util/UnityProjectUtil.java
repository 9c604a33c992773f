/*
 * Tells whether the app embeds the Unity player and which scripting backend its installed
 * libraries show, and checks so patch folders for libil2cpp.so. The installed folder is searched
 * flat, while patch folders are searched per abi subfolder in the order of Build.SUPPORTED_ABIS.
 * checkIl2cppSoCompatible prefers the so patch folder and falls back to the patched APK's folder.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.File;

/** Unity detection: the player's classes in the app, il2cpp or mono by the installed libraries. */
public class UnityProjectUtil {
    private static final String TAG = "UnityProjectUtil";
    public static final int TYPE_NONE = 0;
    public static final int TYPE_MONO = 1;
    public static final int TYPE_IL2CPP = 2;

    /** Null when there is no context to look in. */
    public static Boolean isUnityProject(Context context) {
        if (context == null) {
            return null;
        }
        try {
            // Passing false only checks that the class is present, so the player's static
            // initializers do not run.
            Class.forName("com.unity3d.player.UnityPlayer", false, context.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static int getUnityProjectType(Context context) {
        // A null folder leaves nothing to inspect.
        String dir = context.getApplicationInfo().nativeLibraryDir;
        if (dir == null) {
            return TYPE_NONE;
        }
        // il2cpp is checked first, so a folder with both il2cpp and mono libraries counts as
        // il2cpp.
        if (new File(dir, "libil2cpp.so").isFile()) {
            return TYPE_IL2CPP;
        }
        // Either mono library name is enough; with neither, the result is TYPE_NONE.
        return new File(dir, "libmono.so").isFile() || new File(dir, "libmonobdwgc-2.0.so").isFile() ? TYPE_MONO : TYPE_NONE;
    }

    /** Logs whether an il2cpp project runs with its libil2cpp.so, from the patch or as installed. */
    public static void verifyIl2cpp(Application application, String soPath) {
        // The method returns early only when the installed app is not il2cpp and no patch folder
        // was given; a given soPath is always checked.
        if (getUnityProjectType(application) != TYPE_IL2CPP && soPath == null) {
            return;
        }
        // Installed libraries sit directly in nativeLibraryDir, while a patch folder keeps them
        // under abi subfolders, hence the two lookups.
        boolean found = soPath == null ? new File(application.getApplicationInfo().nativeLibraryDir, "libil2cpp.so").isFile()
                : hasIl2cpp(soPath);
        LogUtil.i(TAG, "verifyIl2cpp " + (soPath == null ? "installed" : soPath) + ": " + found);
    }

    /** The so patch's folder when it holds libil2cpp.so; null otherwise. */
    public static String checkIl2cppSo(Application application, String directorySo, String soFixedDirPath) {
        // Only the device's supported abis are searched, so a patch built for another abi reads as
        // holding no libil2cpp.so.
        return hasIl2cpp(soFixedDirPath) ? soFixedDirPath : null;
    }

    /** As checkIl2cppSo, falling back to the patched APK's own folder when that holds libil2cpp.so. */
    public static String checkIl2cppSoCompatible(Application application, String directorySo, String soFixedDirPath) {
        String checked = checkIl2cppSo(application, directorySo, soFixedDirPath);
        // The so patch folder wins. directorySo is used only when it is non-null and holds
        // libil2cpp.so; otherwise checkIl2cppSo's null stands. Example: a patch without il2cpp and
        // an APK folder with it give directorySo.
        return checked != null || directorySo == null || !hasIl2cpp(directorySo) ? checked : directorySo;
    }

    private static boolean hasIl2cpp(String dir) {
        // Any listed abi counts. For example, a patch holding only armeabi-v7a/libil2cpp.so passes
        // on an arm64 device that also lists armeabi-v7a.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (new File(dir, abi + File.separator + "libil2cpp.so").isFile()) {
                return true;
            }
        }
        return false;
    }
}
