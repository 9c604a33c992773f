/*
 * Initializes the cloud music mini player SDK when the application is created. It reads
 * credentials and the client type from stored properties, lays optional tuning values from a JSON
 * property over defaults, and passes the built configuration to MiniPlayerSDK. The SDK's init
 * outcome reaches the rest of the app as a broadcast with action com.netease.ntunisdk.cloudmusic
 * and an sdkInit flag. When the SDK asks for a user ticket it gets the static ticket field.
 * doSepcialConfigVal copies two raw keys from a config object into properties and keeps any value
 * already set.
 */
package com.netease.ntunisdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.netease.cloudmusic.minisdk.MiniPlayerSDK;
import com.netease.cloudmusic.minisdkbase.config.SDKConfig;
import com.netease.cloudmusic.minisdkbase.init.OnUserTicketGotListener;
import com.netease.cloudmusic.minisdkbase.init.SDKInitCallback;
import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR;
import com.netease.ntunisdk.base.SdkApplication;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.StrUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationCloudMusic extends SdkApplication {
    private static final String TAG = "ApplicationCloudMusic";
    public static String ticket;

    public ApplicationCloudMusic(Context ctx) {
        super(ctx);
    }

    public void handleOnApplicationAttachBaseContext(Context context, Application app) {
        Log.i(TAG, "handleOnApplicationAttachBaseContext...");
    }

    public void handleOnApplicationOnCreate(Context ctx, Application app) {
        Log.i(TAG, "handleOnApplicationOnCreate...");
        init(ctx, app);
    }

    public void init(final Context ctx, final Application app) {
        // Stays null when the property is empty or is not valid JSON. Every getConfigValue call
        // then falls back to its default, so a bad string gives defaults instead of failing.
        JSONObject config = null;
        String sdkconfig_str = getPropStr("CLOUDMUSIC_SDKCONFIG");
        if (!TextUtils.isEmpty(sdkconfig_str)) {
            try {
                config = new JSONObject(sdkconfig_str);
            } catch (JSONException e) {
                UniSdkUtils.e(TAG, e.getMessage());
            }
        }
        // Each default applies only when config lacks that key. The cache directory defaults to
        // the channel name plus _player_cache, giving cloudmusic_player_cache, and a missing
        // CLOUDMUSIC_CLIENTTYPE resolves to android.
        SDKConfig sdkConfig = new SDKConfig.Builder()
                .appId(getPropStr("APPID"))
                .appSecret(getPropStr("APP_SECRET"))
                .rsaPriKey(getPropStr("APP_KEY"))
                .clientType(getClientType(getPropStr("CLOUDMUSIC_CLIENTTYPE")))
                .cacheDirName(getConfigValue(config, "cacheDirName", getChannel() + "_player_cache"))
                .cacheMaxSize(getConfigValue(config, "cacheMaxSize", 100L))
                .ignoreAudioFocusChange(getConfigValue(config, "ignoreAudioFocusChange", false))
                .enableUi(getConfigValue(config, "enableUi", true))
                .enablePlayerNativeLog(getConfigValue(config, "enablePlayerNativeLog", true))
                .enableSdkLog(getConfigValue(config, "enableSdkLog", true))
                .extInfo(getConfigValue(config, "extInfo", "{}"))
                .sdkInitCallback(new SDKInitCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "init onSuccess: ");
                        try {
                            // Listeners tell success from failure only by the sdkInit extra, which
                            // is true here.
                            Intent intent = new Intent("com.netease.ntunisdk.cloudmusic");
                            intent.putExtra("sdkInit", true);
                            ctx.sendBroadcast(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ERROR error) {
                        try {
                            Log.d(TAG, "init onError: code = " + error.getCode() + " subCode = " +
                                    error.getSubCode() + " msg = " + error.getMessage() + " error = " + error.getError());
                            // Errors with code 5001 are logged but not broadcast. Every other code
                            // sends sdkInit false with code, subCode and message, plus the cause's
                            // message when a cause exists.
                            if (error.getCode() != 5001) {
                                Intent intent = new Intent("com.netease.ntunisdk.cloudmusic");
                                intent.putExtra("sdkInit", false);
                                intent.putExtra("code", error.getCode());
                                intent.putExtra("subCode", error.getSubCode());
                                intent.putExtra("msg", error.getMessage());
                                if (error.getError() != null) {
                                    intent.putExtra("error", error.getError().getMessage());
                                }
                                ctx.sendBroadcast(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onUserTicketRequired(OnUserTicketGotListener listener) {
                        Log.d(TAG, "onUserTicketRequired");
                        // Hands over whatever ticket holds at this moment, which is null if
                        // nothing has assigned it.
                        UniSdkUtils.d("ApplicationCloudMusic", "ticket is null = " + (ticket == null));
                        listener.onTicketGot(ticket);
                    }
                }).build();
        // Exceptions thrown by init are only logged, so application startup continues and that
        // failure is not broadcast.
        try {
            MiniPlayerSDK.INSTANCE.init(app, sdkConfig);
        } catch (Exception e) {
            Log.e(TAG, "MiniPlayerSDK init error: " + e.getMessage());
        }
    }

    /**
     * Each overload returns the JSON value when config exists and contains the key, otherwise the
     * caller's default, and logs the result. For example, config {"cacheMaxSize":200} yields 200
     * for cacheMaxSize, and the default 100 when the key is absent.
     */
    private String getConfigValue(JSONObject config, String key, String defValue) {
        if (config != null && config.has(key)) {
            defValue = config.optString(key);
        }
        Log.d(TAG, key + " = " + defValue);
        return defValue;
    }

    /**
     * A present key holding a non-numeric value returns optLong's fallback of 0, not the caller's
     * default.
     */
    private long getConfigValue(JSONObject config, String key, long defValue) {
        if (config != null && config.has(key)) {
            defValue = config.optLong(key);
        }
        Log.d(TAG, key + " = " + defValue);
        return defValue;
    }

    /**
     * A present key whose value is neither a boolean nor the text true or false returns false, not
     * the caller's default.
     */
    private boolean getConfigValue(JSONObject config, String key, boolean defValue) {
        if (config != null && config.has(key)) {
            defValue = config.optBoolean(key);
        }
        Log.d(TAG, key + " = " + defValue);
        return defValue;
    }

    /**
     * Copies the cloud music JSON config and the client type from cfg into properties, passing
     * each through StrUtil.validate.
     */
    protected void doSepcialConfigVal(JSONObject  cfg) {
        setConfigVal(cfg, "CLOUDMUSIC_SDKCONFIG", true);
        setConfigVal(cfg, "CLOUDMUSIC_CLIENTTYPE", true);
    }

    /**
     * Skips the key when cfg lacks it, when its value cannot be read as a string, or when the
     * property already holds a non-null value. The first value stored therefore wins, and later
     * calls cannot overwrite it.
     */
    protected void setConfigVal(JSONObject cfg, String tag_name, boolean validate_check){
        if( !cfg.has(tag_name) ) return ;

        String tag_val = null;
        try {
            tag_val = cfg.getString(tag_name);
        } catch (JSONException e) {
            Log.d(TAG, "no tag:" + tag_name);
        }

        if( null==tag_val ){
            return;
        }

        // 已经设置过的参数丢弃
        if (null != getPropStr(tag_name)) {
            return;
        }

        Log.d(TAG, "doConfigVal: " + tag_name + "--->" + tag_val);
        setPropStr(tag_name, validate_check ? StrUtil.validate(tag_val) : tag_val);
    }

    /**
     * Maps "1" to web. "0", null, empty or any other text such as "2" maps to android.
     */
    private String getClientType(String clientType) {
        if (TextUtils.isEmpty(clientType)) {
            return "android";
        }
        if ("0".equals(clientType)) {
            return "android";
        } else if ("1".equals(clientType)) {
            return "web";
        }
        return "android";
    }

    public String getChannel() {
        return "cloudmusic";
    }
}
