/*
 * Stand-in for part of the host framework (com.netease.ntunisdk.base) that loads the plug-ins:
 * the base of every channel. Props and features read through to the host's configuration;
 * replies go back to the game through extendFuncCall.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.util.Map;

public abstract class SdkBase {
    protected Context myCtx;
    final Props props = new Props();

    public SdkBase(Context context) {
        myCtx = context;
    }

    public String getPropStr(String key) {
        return props.get(key);
    }

    public String getPropStr(String key, String def) {
        String value = props.get(key);
        return value == null ? def : value;
    }

    public void setPropStr(String key, String value) {
        props.set(key, value);
    }

    public int getPropInt(String key, int def) {
        return props.getInt(key, def);
    }

    public void setPropInt(String key, int value) {
        props.set(key, String.valueOf(value));
    }

    public void setFeature(String key, boolean on) {
        props.setFeature(key, on);
    }

    public boolean hasFeature(String key) {
        return props.hasFeature(key);
    }

    public boolean hasLogin() {
        return getPropInt("LOGIN_STAT", 0) == 1;
    }

    /** Tells the game that this channel's login ended with the code. */
    public void loginDone(int code) {
        SdkMgr.report("loginDone", getChannel(), code);
    }

    /** Copies one key of the host's configuration into this channel's props. */
    public void doConfigVal(JSONObject cfg, String key) {
        if (cfg != null && cfg.has(key)) {
            setPropStr(key, cfg.optString(key));
        }
    }

    protected void doSepcialConfigVal(JSONObject cfg) {
    }

    /** Hands the channel's reply or push to the game. */
    public void extendFuncCall(String json) {
        SdkMgr host = SdkMgr.getInst();
        if (host != null && host.listener != null) {
            host.listener.onExtendFuncCall(json);
        }
    }

    /** The loaded plug-ins, by channel. */
    public Map<String, SdkBase> getSdkInstMap() {
        return SdkMgr.getInst().sdkInstMap;
    }

    public abstract void init(OnFinishInitListener listener);

    public abstract void login();

    public abstract void logout();

    public abstract void openManager();

    public abstract void checkOrder(OrderInfo order);

    public abstract void upLoadUserInfo();

    public abstract String getChannel();

    public abstract String getSDKVersion();

    protected abstract String getUniSDKVersion();

    public abstract String getLoginSession();

    public abstract String getLoginUid();

    public void exit() {
    }

    public boolean openExitView() {
        return false;
    }

    public void sdkOnResume() {
    }

    public void sdkOnStop() {
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void extendFunc(String json) {
    }

    public void extendFunc(String json, Object... objs) {
        extendFunc(json);
    }
}
