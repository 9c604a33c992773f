/*
 * Entry page for a login hand-off from another app: it checks who launched it, then either brings
 * the game forward and sends a startup request, or shows an authorization page whose token is
 * passed back to the caller. onCreate validates the launch and stores the callback intent string
 * or the url in static fields, which outlive the instance and are read later by the auth callback
 * registered in showAuthLayout. Pressing login only sets a static flag and finishes the page, and
 * onDestroy then relaunches the game and shows the loading dialog. The channel_auth module is
 * always looked up under that key in SdkMgr's instance map.
 */
package com.netease.ntunisdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.netease.ntunisdk.IChannelAuthCallBack;
import com.netease.ntunisdk.ResIdReader;
import com.netease.ntunisdk.SdkChannelAuth;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelAuthActivity extends Activity {

    private static final String TAG = "UniSDK ChannelAuth";
    /**
     * Extra name under which the token is added to the callback intent, and query parameter name
     * appended to the url.
     */
    private static final String KEY_CBG_CB_TOKEN = "cbgToken";
    /**
     * Extra holding a callback intent serialized as a URI string, read back with Intent.parseUri.
     */
    private static final String KEY_CBG_CB_INTENT = "cbgCbIntent";
    private static final String PARAM_URL = "url";
    /**
     * Int extra where the value 1 marks a launch by the SDK itself, which skips the caller checks
     * in onCreate.
     */
    public static final String KEY_START_BY_UNISDK = "startByUniSDK";
    // 允许作为回调Intent目标的包名列表
    private static List<String> cbgPackageNameList = new ArrayList<String>();
    static {
        cbgPackageNameList.add("com.netease.channelcbg");
        cbgPackageNameList.add("com.netease.channelcbg.debug");
    }

    /**
     * Callback intent string from the last external launch; kept static so the auth callback can
     * still read it, and set to null once it has been used.
     */
    private static String cbgCbIntentStr = "";

    /**
     * Set true only in onDestroy on the login path and reset to false in each onCreate; onStop
     * skips its cleanup while it is true.
     */
    private static boolean isChannelAuthFinish = false;

    /**
     * Set by the login button so onDestroy knows to continue the authorization, and cleared there
     * after use.
     */
    private static boolean isCbgLoginBtnClicked = false;

    /**
     * Target address taken from the launch URI's url parameter or from setUrl; the auth callback
     * sends the token to it and then clears it.
     */
    private static String url;

    public static String getUrl() {
        return url;
    }

    public static void setUrl(String url) {
        ChannelAuthActivity.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset for each new page, so onStop can run its cleanup until the login path has
        // completed.
        isChannelAuthFinish = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The default 0 treats a missing extra as an external launch.
            int startByUniSDK = getIntent().getIntExtra(KEY_START_BY_UNISDK, 0);
			
            if (1 != startByUniSDK) {
                // Overwrites any value left by an earlier launch, with null when the extra is
                // absent.
                cbgCbIntentStr = getIntent().getStringExtra(KEY_CBG_CB_INTENT);
                Log.d(TAG, "cbgCbIntentStr：" + cbgCbIntentStr);
                if (!TextUtils.isEmpty(cbgCbIntentStr)) {
                    // 校验回调Intent的包名
                    try {
                        Intent cbIntent = Intent.parseUri(cbgCbIntentStr, 0);
                        // A callback intent with no explicit component makes getComponent() return
                        // null, and the resulting exception lands in the catch below and closes
                        // the page the same way a bad URI does.
                        String packageName = cbIntent.getComponent().getPackageName();
                        // Only the packages in cbgPackageNameList may receive the callback intent;
                        // any other target closes the page before any SDK work.
                        if (!cbgPackageNameList.contains(packageName)) {
                            Log.d(TAG, "not start by cbg");
                            finish();
                            return;
                        }
                        // Set only after the target package has passed the check.
                        SdkChannelAuth.isCbgStartUp = true;
                    } catch (Exception e) {
                        Log.e(TAG, "Intent.parseUri cbgCbIntentStr exception:" + e.getMessage());
                        finish();
                        return;
                    }
                } else {
                    // 没有回调Intent时，必须带有url参数
                    Uri uri = intent.getData();
                    if (uri == null || !uri.getQueryParameterNames().contains(PARAM_URL)) {
                        Log.e(TAG, "cbg cbIntent null, finish");
                        finish();
                        return;
                    }
                    // Stored in the static field so the auth callback can later append the token
                    // to it.
                    url = uri.getQueryParameter(PARAM_URL);
                    SdkChannelAuth.isCbgStartUp = true;
                }
            }
        } else {
            // With no intent the caller checks are skipped, and the SDK branches below still run.
            Log.d(TAG, "getIntent() null");
        }

        // SdkMgr已释放：直接调起游戏
        // 开启了jf sauth：显示授权中间页
        // 否则：调起游戏并发起cbgStartupRequest
        if (SdkMgr.getInst() == null) {
            // Without an SDK manager the page only brings the game's launcher activity forward and
            // closes.
            Log.d(TAG, "null SdkMgr.getInst()");
            callLaunch();
            finish();
        } else if (SdkChannelAuth.isJfSauth) {
            // The page stays open, and the result arrives through the callback registered in
            // showAuthLayout.
            showAuthLayout();
        } else {
            Log.d(TAG, "SdkMgr.getInst exit, but not jf sauth");
            // The channel_auth schedule is cancelled before the startup request; if the key is
            // absent, the launch and request still go ahead.
            Map<String, SdkBase> sdkMap = ((SdkBase) SdkMgr.getInst()).getSdkInstMap();
            if (sdkMap.containsKey("channel_auth")) {
                ((SdkChannelAuth) sdkMap.get("channel_auth")).cancelSchedule();
            } else {
                Log.e(TAG, "sdkMap have not channelauth");
            }

            callLaunch();
            // Issued right after the launch intent is sent, then the page finishes.
            channelLoginAndJfSauth();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When the page stops while isChannelAuthFinish is false, jf sauth is on and a
        // channel_auth module is registered, isCbgStartUp is cleared and that module's schedule is
        // cancelled.
        if (!isChannelAuthFinish && null != SdkMgr.getInst()) {
            Map<String, SdkBase> sdkMap = ((SdkBase) SdkMgr.getInst()).getSdkInstMap();
            if (null != sdkMap && sdkMap.containsKey("channel_auth") && SdkChannelAuth.isJfSauth) {
                SdkChannelAuth.isCbgStartUp = false;
                ((SdkChannelAuth) sdkMap.get("channel_auth")).cancelSchedule();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy...");
        // Only the login button sets this flag; leaving by the back button or any other way does
        // nothing here.
        if (isCbgLoginBtnClicked) {
            callLaunch();
            channelAuthRequest();
            // Marks completion and clears the click flag so the next page starts from a clean
            // state.
            isChannelAuthFinish = true;
            isCbgLoginBtnClicked = false;
        }
    }

    /**
     * 调起游戏
     */
    private void callLaunch() {
        Log.d(TAG, "callLaunch...");
        // Resolves this app's own launcher activity; the result is null when the package declares
        // none, and then nothing is started.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            startActivity(intent);
        } else {
            Log.e(TAG, "getLaunchIntentForPackage null");
        }
    }

    /**
     * 触发登录和获取渠道切换Token
     */
    private void channelLoginAndJfSauth() {
        Log.d(TAG, "channelLoginAndJfSauth...");
        try {
            JSONObject obj = new JSONObject();
            // The request goes to extendFuncCall as a JSON string with methodId cbgStartupRequest;
            // a JSONException from building the object is only logged.
            obj.putOpt("methodId", "cbgStartupRequest");
            ((SdkBase) SdkMgr.getInst()).extendFuncCall(obj.toString());
        } catch (JSONException e) {
            Log.d(TAG, "channelLoginAndJfSauth exception:" + e.getMessage());
        }
    }

    /**
     * 显示授权中间页，授权回调时把Token带回调起方
     */
    private void showAuthLayout() {
        Log.d(TAG, "showAuthLayout...");
        // The layout and view ids are looked up by resource name at runtime through ResIdReader.
        this.setContentView(ResIdReader.getLayoutId(ChannelAuthActivity.this, "unisdk_cbg_login"));
        TextView unisdkCbgGameNameTv = findViewById(ResIdReader.getId(ChannelAuthActivity.this, "unisdk_cgb_game_name_tv"));
        unisdkCbgGameNameTv.setText(UniSdkUtils.getAppName(ChannelAuthActivity.this));
        Button unisdkCbgLoginBtn = findViewById(ResIdReader.getId(ChannelAuthActivity.this, "unisdk_cgb_login_btn"));
        Button unisdkCbgBackBtn = findViewById(ResIdReader.getId(ChannelAuthActivity.this, "unisdk_cgb_back_btn"));

        unisdkCbgLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The work is deferred to onDestroy: this flag makes the destroy step relaunch the
                // game and show the loading dialog.
                isCbgLoginBtnClicked = true;
                ChannelAuthActivity.this.finish();
            }
        });

        unisdkCbgBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves isCbgLoginBtnClicked false, so onDestroy does nothing.
                ChannelAuthActivity.this.finish();
            }
        });

        Map<String, SdkBase> sdkMap = ((SdkBase) SdkMgr.getInst()).getSdkInstMap();
        if (sdkMap.containsKey("channel_auth")) {
            ((SdkChannelAuth) sdkMap.get("channel_auth")).setAuthCallBack(new IChannelAuthCallBack() {
                @Override
                public void authCallBack(String token, int code) {

                    UniSdkUtils.d(TAG, "authCallBack, token:" + token + ", code:" + code + ", cbgCbIntentStr:" + cbgCbIntentStr + ", url:" + url);
                    if (!TextUtils.isEmpty(cbgCbIntentStr)) {
                        // An empty token skips the launch, but the string is still cleared and the
                        // page finished.
                        if (!TextUtils.isEmpty(token)) {
                            try {
                                Intent cbIntent = Intent.parseUri(cbgCbIntentStr, 0);
                                // The token travels as the cbgToken extra of the parsed intent.
                                cbIntent.putExtra(KEY_CBG_CB_TOKEN, token);
                                startActivity(cbIntent);
                            } catch (URISyntaxException e) {
                                Log.e(TAG, "Intent.parseUri exception:" + e.getMessage());
                            }
                        }
                        cbgCbIntentStr = null;
                        finish();
                    }
                    if (!TextUtils.isEmpty(url)) {
                        // The token goes only to an https address on a host of CBG_TRUSTED_HOSTS.
                        if (!TextUtils.isEmpty(token) && SdkChannelAuth.isTrustedUrl(url)) {
                            String tokenUrl = url;
                            if (tokenUrl.contains("?")) {
                                tokenUrl += "&" + KEY_CBG_CB_TOKEN + "=" + token;
                            } else {
                                tokenUrl += "?" + KEY_CBG_CB_TOKEN + "=" + token;
                            }
                            // Opens the address with whichever app handles ACTION_VIEW for it.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tokenUrl));
                            startActivity(intent);
                        }
                        // Cleared whether or not the token was sent.
                        url = null;
                        finish();
                    }
                }
            });
        } else {
            Log.e(TAG, "sdkMap have not channelauth");
        }
    }

    /**
     * 显示渠道授权的Loading框
     */
    private void channelAuthRequest() {
        Log.d(TAG, "channelAuthRequest...");
        // Does nothing when the SDK manager is gone; the dialog itself comes from the channel_auth
        // module.
        if (SdkMgr.getInst() != null) {
            Map<String, SdkBase> sdkMap = ((SdkBase) SdkMgr.getInst()).getSdkInstMap();
            if (sdkMap.containsKey("channel_auth")) {
                ((SdkChannelAuth) sdkMap.get("channel_auth")).showChannelAuthLoadingDialog();
            } else {
                Log.e(TAG, "sdkMap have not channelauth");
            }
        }
    }
}
