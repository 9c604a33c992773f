/*
 * Startup hooks for the extend channel. Attaching the base context and configuration changes are
 * forwarded to ExtendStartupRecord, while onCreate only logs.
 */
package com.netease.ntunisdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.netease.ntunisdk.base.SdkApplication;

public class ApplicationExtend extends SdkApplication {
    private static final String LOG_TAG = "ApplicationExtend";
    public ApplicationExtend(Context ctx) {
        super(ctx);
    }

    public void handleOnApplicationAttachBaseContext(Context mContext, Application mCurrentApp) {
        // Passes both contexts to the startup record before logging at attach time.
        ExtendStartupRecord.onAttachBaseContext(mContext, mCurrentApp);
        Log.d(LOG_TAG, "handleOnApplicationAttachBaseContext...");
    }

    @Override
    public void handleOnApplicationConfigurationChanged(Context newContext, Application mCurrentApp, Configuration newConfig) {
        super.handleOnApplicationConfigurationChanged(newContext, mCurrentApp, newConfig);
        // The flag is raised only after the superclass handler returns, and this class never
        // clears it.
        ExtendStartupRecord.setIsActivityChangingConfigurations(true);
        Log.i(LOG_TAG, "handleOnApplicationConfigurationChanged, ExtendStartupRecord");
    }

    public void handleOnApplicationOnCreate(Context newContext, Application mCurrentApp) {
        Log.d(LOG_TAG, "NtSdkApplication onCreate...");
    }

    public String getChannel() {
        return "extend";
    }

}
