/*
 * Reads and writes static fields by class name: the class is resolved first, then the field is
 * found through ShareReflectUtil.findField, so private and inherited fields work too.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

public class ReflectHelper {
    /** A static field's value; the class is loaded through loader, or this class's loader when null. */
    public static Object getStaticField(String className, ClassLoader loader, String fieldName) throws Exception {
        return ShareReflectUtil.findField(load(className, loader), fieldName).get(null);
    }

    public static void setStaticField(String className, String fieldName, ClassLoader loader, Object value) throws Exception {
        ShareReflectUtil.findField(load(className, loader), fieldName).set(null, value);
    }

    private static Class<?> load(String className, ClassLoader loader) throws ClassNotFoundException {
        // Both forms initialize the class, so its static initializers run before the field is read
        // or set; the one-argument form uses this class's loader.
        return loader == null ? Class.forName(className) : Class.forName(className, true, loader);
    }
}
