/*
 * An InvocationHandler for a java.lang.reflect.Proxy over the package manager: every call goes
 * unchanged to base, and then the answer is inspected. When the answer describes this app,
 * directly or inside a PackageInfo, its nativeLibraryDir is overwritten in place with the folder
 * given at construction. All other answers pass through as they came.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hands every call to the system's package manager and points the app's nativeLibraryDir in the
 * answers at the patched library folder, so code that asks the system finds the patched libraries.
 */
public class PackageManagerHandler implements InvocationHandler {
    /**
     * The real package manager object; every proxied call reaches it first.
     */
    private final Object base;
    private final String packageName;
    private final String nativeLibraryDir;

    public PackageManagerHandler(Object base, String packageName, String nativeLibraryDir) {
        this.base = base;
        this.packageName = packageName;
        this.nativeLibraryDir = nativeLibraryDir;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result;
        try {
            // args is handed over as it is; Method.invoke accepts a null array for methods without
            // arguments.
            result = method.invoke(base, args);
        } catch (InvocationTargetException e) {
            // Unwrapping rethrows the real exception, so proxy callers see, for example,
            // NameNotFoundException rather than a reflection wrapper.
            throw e.getCause();
        }
        // A PackageInfo carries its ApplicationInfo in a field, which may be null; lists and other
        // results give null here and are not touched.
        ApplicationInfo info = result instanceof PackageInfo ? ((PackageInfo) result).applicationInfo
                : result instanceof ApplicationInfo ? (ApplicationInfo) result : null;
        // Only entries for this app's own packageName change; other packages keep their real
        // folders.
        if (info != null && packageName.equals(info.packageName)) {
            info.nativeLibraryDir = nativeLibraryDir;
        }
        return result;
    }
}
