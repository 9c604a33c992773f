/*
 * Process-wide static state for the identify module. init sets the context, the app key, the
 * source and the business type in one call, and setAccount later adds the signed-in account and
 * token. Every getter returns whatever was last set, and the account and token stay null until
 * setAccount runs.
 */
package com.netease.gl.glidentify.utils;

import android.content.Context;

import com.netease.gl.glidentify.constant.BusinessType;
import com.netease.gl.glidentify.constant.Source;

/**
 * The identify module's session: the app context, the game and the signed-in account, read by
 * the http helpers for headers and page urls.
 */
public class GLIdentifyProfile {
    private static Context context;
    private static String appKey;
    /**
     * These defaults apply only until init runs. init overwrites both fields, even with null.
     */
    private static Source source = Source.UNI_SDK;
    private static BusinessType businessType = BusinessType.LOGIN;
    private static String account;
    private static String sdkToken;

    public static void init(Context ctx, String gameAppKey, Source from, BusinessType type) {
        // Only the application context is kept, so this static field does not hold a reference to
        // an Activity.
        context = ctx == null ? null : ctx.getApplicationContext();
        appKey = gameAppKey;
        source = from;
        businessType = type;
    }

    public static void setAccount(String accountId, String token) {
        account = accountId;
        sdkToken = token;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static Source getSource() {
        return source;
    }

    public static BusinessType getBusinessType() {
        return businessType;
    }

    public static String getAccount() {
        return account;
    }

    public static String getSDKToken() {
        return sdkToken;
    }
}
