/*
 * Prepares the optimized-dex folder and asks SystemClassLoaderAdder to prepend the patch APK's dex
 * to the app class loader. Any failure becomes false.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import android.app.Application;

import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;

import java.io.File;

public class DexFixUtil {
    /**
     * Installs the dex of the APK at apkPath in the app's class loader, optimized into
     * dataPath/odex, with apkDir/lib as its library folder. False when the runtime refuses.
     */
    public static boolean loadDex(Application application, String apkPath, String dataPath, String apkDir) {
        try {
            File optimized = new File(dataPath, "odex");
            // The mkdirs result is ignored; it is also false when the folder already exists.
            optimized.mkdirs();
            SystemClassLoaderAdder.installPatchDex(application.getClassLoader(), apkPath, optimized.getAbsolutePath(),
                    new File(apkDir, "lib").getAbsolutePath());
            return true;
        } catch (Throwable e) {
            LogUtil.e("DexFixUtil", "loadDex " + apkPath + " -> e: " + e);
            return false;
        }
    }
}
