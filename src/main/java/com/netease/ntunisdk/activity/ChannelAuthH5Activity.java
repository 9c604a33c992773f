/*
 * Pass-through page for a URI launch: onCreate copies the url query parameter into the static url
 * and finishes at once, and onDestroy then asks the channel_auth module to show its loading
 * dialog. A launch without that parameter leaves the previous url value in place.
 */
package com.netease.ntunisdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.netease.ntunisdk.SdkChannelAuth;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.Map;

public class ChannelAuthH5Activity extends Activity {
    private static final String TAG = "UniSDK ChannelAuth";
    private static final String PARAM_URL = "url";

    private static String url;

    public static String getUrl() {
        return url;
    }

    public static void setUrl(String url) {
        ChannelAuthH5Activity.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();

            // A missing data URI and a URI without the url parameter both skip the assignment but
            // still finish.
            if (uri != null && uri.getQueryParameterNames().contains(PARAM_URL)) {
                url = uri.getQueryParameter(PARAM_URL);
            }
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, whether or not a url was read.
        channelAuthRequest();
    }

    private void channelAuthRequest() {
        Log.d(TAG, "channelAuthRequest...");
        if (SdkMgr.getInst() != null) {
            Map<String, SdkBase> sdkMap = ((SdkBase) SdkMgr.getInst()).getSdkInstMap();
            if (sdkMap.containsKey("channel_auth")) {
                ((SdkChannelAuth) sdkMap.get("channel_auth")).showChannelAuthLoadingDialog();
            } else {
                Log.e(TAG, "sdkMap have not channelauth");
            }
        } else {
            Log.e(TAG, "SdkMgr.getInst() == null");
        }
    }

    private void callLaunch() {
        // Null when the package has no launcher activity, and then only an error is logged.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            startActivity(intent);
        } else {
            Log.e(TAG, "getLaunchIntentForPackage null");
        }
    }
}
