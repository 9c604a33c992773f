/*
 * Resolves resource ids by name through Resources.getIdentifier in the app's own package name.
 * Each public getter fixes the resource type and delegates to getResId.
 */
package com.netease.ntunisdk;

import android.content.Context;

/**
 * Resource ids looked up by name in the app's package, for the plug-ins whose resources are not
 * in an R class of their own.
 */
public class ResIdReader {

    public static int getStringId(Context context, String name) {
        return getResId(context, name, "string");
    }

    public static int getLayoutId(Context context, String name) {
        return getResId(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getResId(context, name, "id");
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists, so callers must check
     * for 0 before using the id.
     */
    private static int getResId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
