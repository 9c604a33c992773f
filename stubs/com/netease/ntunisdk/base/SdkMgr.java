/*
 * Stand-in for part of the host framework (com.netease.ntunisdk.base) that loads the plug-ins:
 * the host's main channel. It holds the host's configuration as its props, keeps the loaded
 * plug-ins by channel, routes ntExtendFunc calls to them and hands every reply to the game's
 * listener. As the "netease" channel it answers getUserTicket, a sign-in service: a plain
 * stand-in that issues a ticket. NGWebViewOpenURL opens the page.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SdkMgr extends SdkBase {
    /** The game's side: every reply and push of the channels. */
    public interface ExtendFuncListener {
        void onExtendFuncCall(String json);
    }

    private static SdkMgr inst;

    final Map<String, SdkBase> sdkInstMap = new LinkedHashMap<>();
    ExtendFuncListener listener;
    private final String channel;
    private final JSONObject config;

    private SdkMgr(Context ctx, String channel, JSONObject config) {
        super(ctx);
        this.channel = channel;
        this.config = config;
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = config.opt(key);
            if (value instanceof Boolean) {
                setFeature(key, (Boolean) value);
            }
            setPropStr(key, String.valueOf(value));
        }
    }

    /** Starts the host with its main channel and configuration. */
    public static SdkMgr init(Context ctx, String channel, JSONObject config, ExtendFuncListener listener) {
        inst = new SdkMgr(ctx, channel, config);
        inst.listener = listener;
        return inst;
    }

    public static SdkMgr getInst() {
        return inst;
    }

    /** Loads a plug-in: it joins the map and reads its keys of the configuration. */
    public void addSdk(SdkBase sdk) {
        sdkInstMap.put(sdk.getChannel(), sdk);
        sdk.doSepcialConfigVal(config);
    }

    public JSONObject getConfig() {
        return config;
    }

    static void report(String callback, String channel, int code) {
        try {
            JSONObject jo = new JSONObject().put("callback", callback).put("channel", channel).put("code", code);
            getInst().extendFuncCall(jo.toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * Routes a call: the main channel takes what it serves, then a call that names a loaded
     * plug-in goes to it and one that names none to every plug-in.
     */
    public void ntExtendFunc(String json, Object... objs) {
        String target;
        try {
            JSONObject jo = new JSONObject(json);
            if (serve(jo)) {
                return;
            }
            target = jo.optString("channel");
        } catch (JSONException e) {
            UniSdkUtils.e("SdkMgr", "ntExtendFunc: not JSON: " + json);
            return;
        }
        for (SdkBase sdk : new ArrayList<>(sdkInstMap.values())) {
            if (TextUtils.isEmpty(target) || target.equalsIgnoreCase(sdk.getChannel())) {
                if (objs.length == 0) {
                    sdk.extendFunc(json);
                } else {
                    sdk.extendFunc(json, objs);
                }
            }
        }
    }

    private boolean serve(JSONObject jo) throws JSONException {
        if ("NGWebViewOpenURL".equals(jo.optString("methodId"))) {
            // the host's web view: a plain stand-in that hands the page to whatever views it
            myCtx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(jo.optString("URLString")))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }
        if (!"netease".equals(channel) || !"getUserTicket".equals(jo.optString("methodId"))) {
            return false;
        }
        JSONObject reply = new JSONObject()
                .put("methodId", jo.optString("callbackMethodId"))
                .put("channel", jo.optString("source"))
                .put("ticket", "ticket-" + UUID.randomUUID());
        ntExtendFunc(reply.toString());
        return true;
    }

    @Override
    public void init(OnFinishInitListener listener) {
        listener.finishInit(0);
    }

    @Override
    public void login() {
        setPropInt("LOGIN_STAT", 1);
        loginDone(0);
    }

    @Override
    public void logout() {
        setPropInt("LOGIN_STAT", 0);
    }

    @Override
    public void openManager() {
    }

    @Override
    public void checkOrder(OrderInfo order) {
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public String getChannel() {
        return channel;
    }

    @Override
    public String getSDKVersion() {
        return "stand-in";
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public String getLoginSession() {
        return getPropStr("SESSION");
    }

    @Override
    public String getLoginUid() {
        return getPropStr("UIN");
    }
}
