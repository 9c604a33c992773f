/*
 * Stand-in for part of the host framework (com.netease.ntunisdk.base): a plug-in's handler of the
 * game's Application events. The host calls the two-argument attach, which defaults to the
 * one-argument form.
 */
package com.netease.ntunisdk.base;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import org.json.JSONObject;

public class SdkApplication {
    protected Context myCtx;
    final Props props = new Props();

    public SdkApplication(Context ctx) {
        myCtx = ctx;
    }

    public String getChannel() {
        return getClass().getSimpleName();
    }

    public String getPropStr(String key) {
        return props.get(key);
    }

    public void setPropStr(String key, String value) {
        props.set(key, value);
    }

    protected void doSepcialConfigVal(JSONObject cfg) {
    }

    public void handleOnApplicationAttachBaseContext(Context ctx) {
    }

    public void handleOnApplicationAttachBaseContext(Context ctx, Application app) {
        handleOnApplicationAttachBaseContext(ctx);
    }

    public void handleOnApplicationOnCreate(Context ctx, Application app) {
    }

    public void handleOnApplicationConfigurationChanged(Context ctx, Application app, Configuration newConfig) {
    }
}
