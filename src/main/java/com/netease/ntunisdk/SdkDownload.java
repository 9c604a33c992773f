/*
 * Registers a channel named download that keeps no login or account data and needs no payment.
 * init reports completion with code 0 and then runs DownFileReader.copy on the context. extendFunc
 * opens DownFileReader.show only for the testOrbitV3 methodId.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.dev.fileread.DownFileReader;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;

import org.json.JSONObject;

public class SdkDownload extends SdkBase {

    public SdkDownload(Context context) {
        super(context);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public void extendFunc(String inStr) {
        try {
            JSONObject inStrJson = new JSONObject(inStr);
            String methodId = inStrJson.optString("methodId");

            if (TextUtils.equals(methodId, "testOrbitV3")) {
                // Other methodIds are ignored without any reply, and unparsable input is only
                // printed.
                DownFileReader.show(myCtx, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openManager() {

    }


    @Override
    public void init(OnFinishInitListener initListener) {

        if (null != initListener) {
            // The listener is notified before the copy runs, and a null context skips the copy.
            initListener.finishInit(0);
        }

        if (null != myCtx) {
            DownFileReader.copy(myCtx);
        }
    }

    @Override
    public void login() {

    }

    @Override
    public void logout() {

    }

    @Override
    public void checkOrder(OrderInfo order) {

    }

    @Override
    public String getChannel() {
        return "download";
    }

    @Override
    public String getSDKVersion() {
        return "3.7.2";
    }

    @Override
    public String getLoginSession() {
        // Both the session and the uid are null, not empty strings.
        return null;
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public void upLoadUserInfo() {

    }

}
