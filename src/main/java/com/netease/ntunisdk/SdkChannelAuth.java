/*
 * Acts as a channel plug-in whose login, order and account hooks are stubs; its real work is
 * getting a channel token for the cbg flow. extendFunc dispatches JSON commands: finishJfSauth
 * records the server-auth flag and reopens ChannelAuthActivity while a cbg request is pending, and
 * cbgChannelAuthResult delivers a result. showChannelAuthLoadingDialog shows a progress dialog
 * after one second. It then either fetches the token over HTTP (getTokenByClientSauth, httpCb,
 * handleToken, ending in getCbgChannelAuth on the UI thread) or sends a cbgChannelAuthRequest call
 * to the host. The static isCbgStartUp flag is the shared pending state, and a 30-minute timer
 * started on resume clears it.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.netease.ntunisdk.activity.ChannelAuthActivity;
import com.netease.ntunisdk.activity.ChannelAuthH5Activity;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.Crypto;
import com.netease.ntunisdk.base.utils.HTTPCallback;
import com.netease.ntunisdk.base.utils.HTTPQueue;
import com.netease.ntunisdk.modules.personalinfolist.HookManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkChannelAuth extends SdkBase {
    private static final String TAG = "UniSDK SdkChannelAuth";
    private static final String SDK_VER = "1.0.4";

    public static final String CHANNEL = "channel_auth";

    // 华为标识
    public static final String CHANNEL_HUAWEI = "huawei";

    // 小米标识
    public static final String CHANNEL_XIAOMI = "xiaomi_app";

    //授权方式：HTTP
    public static final String CHANNEL_AUTH_HTTP = "CHANNEL_AUTH_HTTP";

    //渠道登录模式
    public static final String CHANNEL_AUTH_MODE = "CHANNEL_AUTH_MODE";

    // 是否走过金服服务端免登
    public static boolean isJfSauth = false;
    /**
     * Cleared by exit, by the timer's onFinish and by a successful token result; while true, each
     * sdkOnResume starts the reset timer and finishJfSauth reopens ChannelAuthActivity.
     */
    public static boolean isCbgStartUp = false;
    /**
     * Receives every token result, success or failure; while null, results are only logged.
     */
    private IChannelAuthCallBack mAuthCallBack;
    /**
     * Built lazily by the delayed show and reused; set to null whenever a result or exit dismisses
     * it, so the next show builds a fresh one.
     */
    private ProgressDialog mChannelAuthLoadingDialog;

    /**
     * Non-null only while the reset countdown runs.
     */
    private CountDownTimer resetTimer;

    /**
     * Sets two inner-mode props to 1 at construction, before init runs.
     */
    public SdkChannelAuth(Context c) {
        super(c);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        setPropInt("INNER_MODE_NO_PAY", 1);
    }

    @Override
    public void init(final OnFinishInitListener initListner) {
        // Reports code 2 at once, with no setup work.
        initListner.finishInit(2);
    }

    @Override
    public void login() {
        // Login is synthetic: fixed UIN and SESSION strings and LOGIN_STAT 1, then loginDone(0) at
        // once, with no network or UI.
        setPropStr("UIN", "ChannelAuthUid");
        setPropStr("SESSION", "ChannelAuthSession");
        setPropInt("LOGIN_STAT", 1);
        loginDone(0);
    }

    @Override
    public String getLoginSession() {
        // Before login this returns the literal "not_login" rather than the stored prop, while
        // getLoginUid returns an empty string.
        return hasLogin() ? getPropStr("SESSION") : "not_login";
    }

    @Override
    public String getLoginUid() {
        return hasLogin() ? getPropStr("UIN") : "";
    }

    @Override
    public void checkOrder(final OrderInfo order) {
    }

    @Override
    public void logout() {
    }

    @Override
    public void openManager() {
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public String getSDKVersion() {
        return SDK_VER;
    }

    @Override
    protected String getUniSDKVersion() {
        // Reports SDK_VER with a fixed suffix, giving "1.0.4(2)".
        return SDK_VER + "(2)";
    }

    @Override
    public void sdkOnResume() {
        super.sdkOnResume();
        if (isCbgStartUp) {// cbg请求渠道登录中
            // Repeated resumes call this each time, but only the first creates a timer, so the 30
            // minutes count from the first resume, not the latest.
            startSchedule();
        }
    }


    @Override
    public void exit() {
        // Clears the pending flag, dismisses and drops the dialog and stops the timeout so
        // nothing fires after exit.
        isCbgStartUp = false;
        if (mChannelAuthLoadingDialog != null) {
            mChannelAuthLoadingDialog.dismiss();
        }
        mChannelAuthLoadingDialog = null;
        cancelSchedule();
        super.exit();
    }

    /**
     * 30分钟后重置cbg请求状态
     */
    private void startSchedule() {
        if (resetTimer == null) {
            // Duration and interval are both 1,800,000 ms (30 minutes), so the countdown has a
            // single period and onTick only logs.
            resetTimer = new CountDownTimer(1800000, 1800000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    UniSdkUtils.d(TAG, "onTick....");
                }

                @Override
                public void onFinish() {
                    UniSdkUtils.d(TAG, "onFinish....");
                    isCbgStartUp = false;
                    // Nulling the timer through cancelSchedule lets a later resume start a fresh
                    // one.
                    cancelSchedule();
                }
            };
            resetTimer.start();
        }
    }

    /**
     * Does nothing when no timer exists, so exit, onFinish and the result path can all call it
     * without checking.
     */
    public void cancelSchedule() {
        if (resetTimer != null) {
            UniSdkUtils.d(TAG, "cancelSchedule....");
            resetTimer.cancel();
            resetTimer = null;
        }
    }

    @Override
    public void extendFunc(String json) {
        try {
            UniSdkUtils.d(TAG, "extendFunc:" + json);
            // Malformed JSON is only logged; a missing or unknown methodId falls through every
            // branch and does nothing.
            JSONObject obj = new JSONObject(json);
            String method = obj.optString("methodId");
            if ("finishJfSauth".equalsIgnoreCase(method)) {
                // optBoolean gives false when the key is absent.
                isJfSauth = obj.optBoolean("isJfSauth");
                if (isCbgStartUp) {// cbg请求渠道登录中
                    Intent intent = new Intent(myCtx, ChannelAuthActivity.class);
                    intent.putExtra("startByUniSDK", 1);
                    HookManager.startActivity(myCtx, intent);
                }
            } else if ("cbgChannelAuthResult".equalsIgnoreCase(method)) {
                getCbgChannelAuth(obj);
            } else if ("oppoH5ChannelAuth".equalsIgnoreCase(method)) {
                oppoH5ChannelAuth(obj);
            }
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
        }
    }

    /**
     * The code defaults to 1 when absent, so a result carrying only a token counts as success.
     * Success means a non-empty token and a non-zero code. The callback still gets the raw token
     * and code on failure.
     */
    private void getCbgChannelAuth(JSONObject obj) {
        String token = obj.optString("token");
        int code = obj.optInt("code", 1);// 1成功，0失败
        UniSdkUtils.d(TAG, "getCbgChannelAuth hasToken:" + !TextUtils.isEmpty(token) + ", code:" + code);
        if (mChannelAuthLoadingDialog != null) {
            mChannelAuthLoadingDialog.dismiss();
            mChannelAuthLoadingDialog = null;
        }
        // 拿到token，重置cbg请求状态
        if (!TextUtils.isEmpty(token) && code != 0) {
            isCbgStartUp = false;
            cancelSchedule();
            UniSdkUtils.d(TAG, "reset state");
        }
        if (mAuthCallBack != null) {
            mAuthCallBack.authCallBack(token, code);
        } else{
            UniSdkUtils.e(TAG, "mAuthCallBack null");
        }
        // H5意图跳转
        if (!TextUtils.isEmpty(ChannelAuthH5Activity.getUrl())) {
            String h5Url = null;
            try {
                // The stored URL is decoded before the token is appended; the token goes only to
                // an https address on a host of CBG_TRUSTED_HOSTS, otherwise the failure toast.
                h5Url = URLDecoder.decode(ChannelAuthH5Activity.getUrl(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(token) && code != 0 && isTrustedUrl(h5Url)) {
                JSONObject json = new JSONObject();
                try {
                    json.put("methodId", "NGWebViewOpenURL");
                    // The separator depends on whether the decoded URL already has a query, e.g.
                    // "a?x=1" becomes "a?x=1&cbgToken=…".
                    if (h5Url.contains("?")) {
                        h5Url += "&cbgToken=" + token;
                    } else {
                        h5Url += "?cbgToken=" + token;
                    }
                    // The page opens through SdkMgr's ntExtendFunc with a visible navigation bar
                    // and an extra user-agent marker.
                    json.put("URLString", h5Url);
                    json.put("navigationBarVisible", 1);
                    json.put("additionalUserAgent", "unisdk_channel_auth/h5");
                    SdkMgr.getInst().ntExtendFunc(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Shown on any failure here: empty token, code 0, or a URL that isTrustedUrl
                // rejects.
                Toast.makeText(myCtx, myCtx.getResources().getString(ResIdReader.getStringId(myCtx, "h5_cbg_auth_failed")),
                        Toast.LENGTH_LONG).show();
            }
            ChannelAuthH5Activity.setUrl(null); // 清空
        }
    }

    private void oppoH5ChannelAuth(JSONObject obj) {
        String pageUrl = obj.optString("url", "https://h5auth.example");
        try {
            String url = URLEncoder.encode(pageUrl, "UTF-8");
            String authUri = "cbg-ingame://" + myCtx.getPackageName() + "/h5auth" + "?url=" + url;
            Uri data = Uri.parse(authUri);
            HookManager.startActivity(myCtx, new Intent(Intent.ACTION_VIEW, data));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void showChannelAuthLoadingDialog() {
        UniSdkUtils.d(TAG, "showChannelAuthLoadingDialog...");
        // Read at call time and captured; when set, cancelling the dialog sends
        // cbgChannelAuthRequestCanceled to the host instead of closing silently.
        boolean cancelable = SdkMgr.getInst().hasFeature("CBG_PROGRESS_CANCELABLE");
        if (myCtx != null) {
            //延迟1秒弹起
            new Handler().postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              // Because the dialog is reused, its cancelable
                                              // setting and listener come from the call that built
                                              // it until a result or exit drops it.
                                              if (mChannelAuthLoadingDialog == null) {
                                                  mChannelAuthLoadingDialog = new ProgressDialog(myCtx);
                                                  mChannelAuthLoadingDialog.setMessage((myCtx.getResources().getString(ResIdReader.getStringId(myCtx, "unisdk_cbg_auth_loading"))));
                                                  mChannelAuthLoadingDialog.setCancelable(cancelable);
                                                  if (cancelable) {
                                                      mChannelAuthLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                          @Override
                                                          public void onCancel(DialogInterface dialog) {
                                                              ((SdkBase) SdkMgr.getInst()).extendFuncCall("{\"methodId\": \"cbgChannelAuthRequestCanceled\"}");
                                                          }
                                                      });
                                                  }
                                                  mChannelAuthLoadingDialog.setCanceledOnTouchOutside(false);
                                              }
                                              mChannelAuthLoadingDialog.show();
                                              // Mode 1 fetches the token over HTTP here; any other
                                              // value, including the default 0, asks the host with
                                              // a cbgChannelAuthRequest call.
                                              int channelAuth = SdkMgr.getInst().getPropInt(CHANNEL_AUTH_MODE, 0);
                                              if (channelAuth == 1) {//http
                                                  getTokenByClientSauth();
                                              } else {
                                                  try {
                                                      JSONObject obj = new JSONObject();
                                                      obj.putOpt("methodId", "cbgChannelAuthRequest");
                                                      ((SdkBase) SdkMgr.getInst()).extendFuncCall(obj.toString());
                                                  } catch (JSONException e) {
                                                      Log.d(TAG, "channelLoginAndJfSauth exception:" + e.getMessage());
                                                  }
                                              }
                                          }
                                      }
                    , 1000);
        }
    }

    /**
     * Builds and queues a signed POST to client_sauth. Each early failure (no URL, unparsable
     * SAUTH_JSON, no key, signing error) calls handleToken("") so the dialog still closes with
     * code 0.
     */
    private void getTokenByClientSauth() {
        // 金服游戏分配的client_sauth接口
        String gas3Url = SdkMgr.getInst().getPropStr("UNISDK_JF_GAS3_URL");
        if (TextUtils.isEmpty(gas3Url)) {
            String errMsg = "UNISDK_JF_GAS3_URL is empty";
            UniSdkUtils.d(TAG, errMsg);
            handleToken("");
        } else {
            UniSdkUtils.d(TAG, "UNISDK_JF_GAS3_URL:" + gas3Url);
            StringBuilder sb = new StringBuilder(gas3Url);
            if (gas3Url.endsWith("/")) {
                sb.append("client_sauth");
            } else {
                sb.append("/client_sauth");
            }
            gas3Url = sb.toString();
            // 取sauth_json作为基础，补充参数
            String sauthJson = SdkMgr.getInst().getPropStr("SAUTH_JSON");
            JSONObject bodyJson = null;
            try {
                // If SAUTH_JSON doesn't parse, bodyJson stays null; if it parses but a later put
                // throws, the partly filled body is still sent.
                bodyJson = new JSONObject(sauthJson);
                bodyJson.put("hostid", SdkMgr.getInst().getPropInt("USERINFO_HOSTID", 0));
                String localIp = SdkMgr.getInst().getPropStr("LOCAL_IP");
                if (TextUtils.isEmpty(localIp)) {
                    // A missing LOCAL_IP falls back to loopback.
                    localIp = "127.0.0.1";
                }
                bodyJson.put("ip", localIp);
                // DEVICE_ID comes from this plug-in's own props, unlike the other fields, which
                // come from SdkMgr.
                bodyJson.put("deviceid", getPropStr("DEVICE_ID"));
                bodyJson.put("cbg_verify", true);
                String loginChnl = SdkMgr.getInst().getChannel();
                // display_name is added only for the two named login channels; any other channel
                // sends none.
                if (CHANNEL_HUAWEI.equals(loginChnl)) {
                    bodyJson.put("display_name", SdkMgr.getInst().getPropStr("HW_DISPLAY_NAME", ""));
                } else if (CHANNEL_XIAOMI.equals(loginChnl)) {
                    bodyJson.put("display_name", SdkMgr.getInst().getPropStr("MI_DISPLAY_NAME", ""));
                }
            } catch (Exception e) {
                String errMsg = "sauthJson exception:" + e.getMessage();
                UniSdkUtils.d(TAG, errMsg);
            }

            if (bodyJson == null) {
                String errMsg = "clientSauth bodyJson is empty";
                UniSdkUtils.d(TAG, errMsg);
                handleToken("");
            } else {
                HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
                item.method = "POST";
                item.url = gas3Url;
                item.bSync = true;
                item.setBody(bodyJson.toString());
                item.callback = httpCb;
                // transParam tags the reply so httpCb can tell this request apart from other queue
                // traffic.
                item.transParam = CHANNEL_AUTH_HTTP;
                String key = SdkMgr.getInst().getPropStr("JF_LOG_KEY");
                if (!TextUtils.isEmpty(key)) {
                    try {
                        Map<String, String> headMap = new HashMap<>();
                        // The signature is HMAC-SHA256 keyed with JF_LOG_KEY over getSignSrc of
                        // method, URL and the exact body string sent, so the body must not change
                        // after signing.
                        String sign = Crypto.hmacSHA256Signature(key, Crypto.getSignSrc(item.method, gas3Url, bodyJson.toString()));
                        headMap.put("X-Client-Sign", sign);
                        item.setHeaders(headMap);
                        // The item is queued only once signing has succeeded.
                        HTTPQueue.getInstance("UniSDK").addItem(item);
                    } catch (Exception e) {
                        String errMsg = "hmacSHA256Signature exception:" + e.getMessage();
                        UniSdkUtils.d(TAG, errMsg);
                        handleToken("");
                    }
                } else {
                    String errMsg = "JF_CLIENT_KEY empty";
                    UniSdkUtils.d(TAG, errMsg);
                    handleToken("");
                }
            }
        }
    }

    private HTTPCallback httpCb = new HTTPCallback() {

        @Override
        public boolean processResult(String result, String transParam) {
            UniSdkUtils.i(TAG, String.format("processResult transParam=%s", transParam));
            // An empty result, a failed request, reports through handleToken("") like any other
            // failure, so the dialog closes and the callback gets code 0.
            if (!TextUtils.isEmpty(result)) {
                if (CHANNEL_AUTH_HTTP.equals(transParam)) {
                    String token = "";
                    try {
                        JSONObject json = new JSONObject(result);
                        int code = json.optInt("code");
                        // 1.响应码处理
                        if (200 == code) {
                            String loginJsonBase64Str = json.optString("unisdk_login_json");
                            if (!TextUtils.isEmpty(loginJsonBase64Str)) {
                                String loginJsonStr = new String(Base64.decode(loginJsonBase64Str, Base64.DEFAULT), "UTF-8");
                                token = new JSONObject(loginJsonStr).optString("token");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handleToken(token);
                }
                return false;
            }
            if (CHANNEL_AUTH_HTTP.equals(transParam)) {
                handleToken("");
            }
            return true;
        }
    };

    /**
     * Turns a token into the same shape extendFunc receives: non-empty gives {token, code 1},
     * empty gives {code 0}. getCbgChannelAuth is posted to the UI thread because it touches the
     * dialog, toast and activity launch; myCtx must be an Activity.
     */
    private void handleToken(final String token) {
        final JSONObject obj = new JSONObject();
        try {
            if (!TextUtils.isEmpty(token)) {
                obj.put("token", token);
                obj.put("code", 1);
            } else {
                obj.put("code", 0);
            }
            ((Activity) myCtx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCbgChannelAuth(obj);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * True for an https URL without user info whose host is one of the comma-separated hosts of
     * the CBG_TRUSTED_HOSTS prop (by default the host of oppoH5ChannelAuth's default page): the
     * only addresses a channel token may be sent to.
     */
    public static boolean isTrustedUrl(String url) {
        // A null url parses as empty and fails the scheme check.
        Uri uri = Uri.parse(url == null ? "" : url);
        String hosts = SdkMgr.getInst() == null ? "" : SdkMgr.getInst().getPropStr("CBG_TRUSTED_HOSTS", "h5auth.example");
        // The list is split on commas without trimming and only the URL host is lowercased, so
        // "a.com, b.com" matches a.com but never b.com.
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo() == null && uri.getHost() != null
                && Arrays.asList(hosts.split(",")).contains(uri.getHost().toLowerCase(Locale.ROOT));
    }

    /**
     * Replaces any earlier callback; passing null leaves results only logged.
     */
    public void setAuthCallBack(IChannelAuthCallBack authCallBack) {
        mAuthCallBack = authCallBack;
    }


}
