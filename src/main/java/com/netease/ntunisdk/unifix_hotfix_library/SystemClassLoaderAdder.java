/*
 * Loads the patch APK in a DexClassLoader, takes its dexElements and prepends them to the app
 * loader's dexElements array, so class lookups hit patch classes first. The number of prepended
 * elements is kept, so uninstallPatchDex can cut exactly that prefix off again. Both methods share
 * static state, so it tracks one patch at a time.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import com.netease.ntunisdk.unifix_hotfix_library.util.ShareReflectUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import dalvik.system.DexClassLoader;

/** Puts a patch's dex in front of the app class loader's own (its pathList's dexElements). */
public class SystemClassLoaderAdder {
    /** The class loader that holds the patch; null while none is installed. */
    private static ClassLoader mCLoader;
    /**
     * Length of the currently added prefix; 0 means there is nothing to remove.
     */
    private static int patchDexCount;

    public static ClassLoader getmCLoader() {
        return mCLoader;
    }

    static void installPatchDex(ClassLoader loader, String apkPath, String optimizedDir, String libraryDir) throws Exception {
        // The parent is the app loader's parent, not the app loader itself, so the patch loader
        // resolves its own classes from the patch instead of delegating to the app's.
        DexClassLoader patch = new DexClassLoader(apkPath, optimizedDir, libraryDir, loader.getParent());
        Object[] patchElements = (Object[]) dexElements(patch).get(pathList(patch));
        Object pathList = pathList(loader);
        Field field = dexElements(loader);
        Object[] old = (Object[]) field.get(pathList);
        // The new array uses the loader's own element type, so the reflective set accepts it.
        // Example: 2 patch elements plus 5 old ones give 7, with the patch at indexes 0 and 1.
        Object[] joined = (Object[]) Array.newInstance(old.getClass().getComponentType(), patchElements.length + old.length);
        System.arraycopy(patchElements, 0, joined, 0, patchElements.length);
        System.arraycopy(old, 0, joined, patchElements.length, old.length);
        field.set(pathList, joined);
        // Only the latest install's count is kept, so after two installs an uninstall removes just
        // the second prefix.
        patchDexCount = patchElements.length;
        mCLoader = loader;
    }

    /** Takes the installed patch's dex out of loader again. */
    public static void uninstallPatchDex(ClassLoader loader) throws Exception {
        // This also makes a second uninstall a no-op.
        if (patchDexCount == 0) {
            return;
        }
        Object pathList = pathList(loader);
        Field field = dexElements(loader);
        Object[] old = (Object[]) field.get(pathList);
        // Example: 7 elements with a count of 2 give a new array of 5, copied from index 2 onward.
        Object[] rest = (Object[]) Array.newInstance(old.getClass().getComponentType(), old.length - patchDexCount);
        System.arraycopy(old, patchDexCount, rest, 0, rest.length);
        field.set(pathList, rest);
        patchDexCount = 0;
        mCLoader = null;
    }

    private static Object pathList(ClassLoader loader) throws Exception {
        return ShareReflectUtil.findField(loader.getClass(), "pathList").get(loader);
    }

    private static Field dexElements(ClassLoader loader) throws Exception {
        return ShareReflectUtil.findField(pathList(loader).getClass(), "dexElements");
    }
}
