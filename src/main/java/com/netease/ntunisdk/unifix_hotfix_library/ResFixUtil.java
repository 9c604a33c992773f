/*
 * Replaces the application Resources' assets by reflection. canLoadResources probes for the hidden
 * AssetManager.addAssetPath. loadResources builds a fresh AssetManager holding only the patch APK,
 * sets it into the Resources' implementation object and refreshes. A failure before that field is
 * set leaves the app's resources as they were.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.ShareReflectUtil;

import java.lang.reflect.Method;

/** Swaps the app's resources for a patched APK's: a new AssetManager in the app's ResourcesImpl. */
public class ResFixUtil {
    /** True when this runtime's AssetManager can add an APK path. */
    public static boolean canLoadResources(Application application) {
        // application is unused: the probe depends only on the runtime.
        try {
            ShareReflectUtil.findMethod(AssetManager.class, "addAssetPath", String.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public static boolean loadResources(Application application, String apkPath, String dataPath) {
        try {
            AssetManager assets = AssetManager.class.newInstance();
            Method addAssetPath = ShareReflectUtil.findMethod(AssetManager.class, "addAssetPath", String.class);
            // addAssetPath returns a cookie that is 0 when the path could not be added, so a 0
            // stops before anything of the app is touched.
            if ((Integer) addAssetPath.invoke(assets, apkPath) == 0) {
                return false;
            }
            Resources resources = application.getResources();
            // On a runtime whose Resources has no mResourcesImpl field, findField throws and the
            // method returns false.
            Object impl = ShareReflectUtil.findField(Resources.class, "mResourcesImpl").get(resources);
            ShareReflectUtil.findField(impl.getClass(), "mAssets").set(impl, assets);
            // Refreshing with the current configuration and metrics makes the Resources pick up
            // state from the new assets.
            resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
            return true;
        } catch (Throwable e) {
            LogUtil.e("ResFixUtil", "loadResources " + apkPath + " -> e: " + e);
            return false;
        }
    }
}
