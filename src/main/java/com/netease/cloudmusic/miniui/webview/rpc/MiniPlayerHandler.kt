/*
 * Gives H5 pages in the mini player's web container access to native functions through a JS
 * bridge. Each call name registered in initHandler selects an inner handler class. That handler's
 * handleInner reads rpcMessage.params and, when it answers, sends a NativeRpcResult back through
 * mDispatcher.callbackResult. Many handlers read or write CMSharedPreferences, which holds config
 * values, login tokens, grant codes, profile and device info, so what one call writes is what a
 * later read call returns. Others drive the UI through MiniWebViewManagerV2 or broadcasts, or
 * start asynchronous work and answer from its callback, and every handler, like the module,
 * accepts only WebType.H5.
 */
package com.netease.cloudmusic.miniui.webview.rpc

import android.content.Intent
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcResult
import com.netease.cloudmusic.core.jsbridge.rpc.handler.base.RpcInnerHandler
import com.netease.cloudmusic.core.jsbridge.rpc.handler.base.RpcModuleHandler
import com.netease.cloudmusic.core.rpc.webcontainer.base.WebType
import com.netease.cloudmusic.mini.common.MiniSDKContext
import com.netease.cloudmusic.mini.common.PackageUtils
import com.netease.cloudmusic.minisdk.MiniPlayerSDK
import com.netease.cloudmusic.minisdk.dynamic.DynamicRequestImpl
import com.netease.cloudmusic.minisdk.login.LoginManager
import com.netease.cloudmusic.minisdk.login.saveSpByLogin
import com.netease.cloudmusic.minisdk.login.auth.CloudMusicAuthLoginManager
import com.netease.cloudmusic.minisdk.login.bean.AccessToken
import com.netease.cloudmusic.minisdkbase.config.GlobalConfigsProvider
import com.netease.cloudmusic.minisdkbase.init.OnUserTicketGotListener
import com.netease.cloudmusic.minisdkbase.log.bilog.BiLogger
import com.netease.cloudmusic.minisdkbase.mmkv.CMSharedPreferences
import com.netease.cloudmusic.minisdkbase.oauth.OAuthConst
import com.netease.cloudmusic.minisdkbase.oauth.SignUtils
import com.netease.cloudmusic.minisdkbase.user.Session
import com.netease.cloudmusic.miniui.constant.UiConst
import com.netease.cloudmusic.miniui.ui.MiniPlayerUiManager
import com.netease.cloudmusic.miniui.utils.ThemeUtils
import com.netease.cloudmusic.miniui.utils.UiConfigUtils
import com.netease.cloudmusic.miniui.webview.MiniWebViewManagerV2
import com.netease.cloudmusic.miniui.webview.WebViewFragment
import org.json.JSONException
import org.json.JSONObject

/**
 * 客户端提供给小程序的各能力
 */

class MiniPlayerHandler constructor(dispatcher: JSBridgeDispatcher):
    RpcModuleHandler(dispatcher) {


    /**
     * Each key is the method name a page sends, and the value is the inner class that handles it.
     * These entries are the whole set of calls this module answers, so a new call needs both an
     * inner class and an entry here, and renaming a key breaks pages that still send the old name.
     */
    override fun initHandler() {
        mHandlerClassMap["biLog"] = BiLogInnerHandler::class.java
        mHandlerClassMap["getGameOAuthTicket"] = GetGameOAuthTicketInnerHandler::class.java
        mHandlerClassMap["oauthWithApp"] = AuthWithAppInnerHandler::class.java
        mHandlerClassMap["getOauthWithAppGrantCode"] = GetGrantCodeInnerHandler::class.java
        mHandlerClassMap["hasAppInstalled"] = HasAppInstalledInnerHandler::class.java
        mHandlerClassMap["hideWindow"] = HideWindowInnerHandler::class.java
        mHandlerClassMap["setConfigValue"] = SetConfigValueInnerHandler::class.java
        mHandlerClassMap["getConfigValue"] = GetConfigValueInnerHandler::class.java
        mHandlerClassMap["signRequestParams"] = SignRequestParamsInnerHandler::class.java
        mHandlerClassMap["getLoginInfo"] = GetLoginInfoInnerHandler::class.java
        mHandlerClassMap["setOnymousInfo"] = SetOnymousInfoInnerHandler::class.java
        mHandlerClassMap["getAppOpenAPIInfo"] = GetAppOpenAPIInfoInnerHandler::class.java
        mHandlerClassMap["openWeb"] = OpenWebInnerHandler::class.java
        mHandlerClassMap["closeWeb"] = CloseWebInnerHandler::class.java
        mHandlerClassMap["resetToAnonymous"] = ResetToAnonymousInnerHandler::class.java
        mHandlerClassMap["request"] = DynamicRequestInnerHandler::class.java
        mHandlerClassMap["getUserInfo"] = GetUserInfoInnerHandler::class.java
        mHandlerClassMap["setUserInfo"] = SetUserInfoInnerHandler::class.java
        mHandlerClassMap["getDeviceInfo"] = GetDeviceInfoInnerHandler::class.java
        mHandlerClassMap["openBrowser"] = OpenBrowserInnerHandler::class.java
        mHandlerClassMap["hideLoading"] = HideLoadingInnerHandler::class.java
        mHandlerClassMap["getCurrentTheme"] = GetCurrentThemeInnerHandler::class.java
    }

    /**
     * 是否支持在该容器中被调用
     */
    override fun supportWebType(webType: WebType): Boolean {
        // Each inner handler repeats this same H5-only test, so widening support means changing
        // both the module and every handler that should follow it.
        return webType == WebType.H5
    }



    inner class BiLogInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher){
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Both keys must be present, and with either one missing nothing is logged. This
            // handler never calls back, so the page gets no result in either case.
            if(rpcMessage.params.has("action") && rpcMessage.params.has("content")){
                val action = rpcMessage.params.getString("action")
                val content = rpcMessage.params.getString("content")
                BiLogger.logBi(action,content)
            }
        }
        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class GetGameOAuthTicketInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher){
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            val config = GlobalConfigsProvider.sdkConfig
            // Without an init callback from the host there is no way to obtain a ticket, so the
            // page gets an error with code -1 at once instead of waiting.
            if(config.sdkInitCallback == null){
                mDispatcher.callbackResult(NativeRpcResult.configError(rpcMessage,-1))
                return
            }
            // The answer is sent from inside the listener, so it arrives whenever the host
            // delivers a ticket. If the host never calls onTicketGot, the page gets no result.
            config.sdkInitCallback?.onUserTicketRequired(object : OnUserTicketGotListener {

                override fun onTicketGot(ticket: String?) {
                    // A null or empty ticket yields code -1 and any other ticket gives 200, so ""
                    // gives -1 while "abc" gives 200. A null ticket is left out of the JSON,
                    // because JSONObject.put with null removes the key.
                    val code = if(ticket.isNullOrEmpty()){
                        -1
                    }else {
                        200
                    }
                    mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                        put("code",code)
                        put("ticket",ticket)
                    }))
                }

            })


        }
        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class AuthWithAppInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher){
        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // A missing redirectUrl becomes an empty string rather than letting getString throw.
            val redirectUrl = if (rpcMessage.params.has("redirectUrl")){
                rpcMessage.params.getString("redirectUrl")
            } else {
                ""
            }
            // The lambda receives a pair whose first item is the status code and second the grant
            // code, returned to the page as code and grantCode.
            CloudMusicAuthLoginManager.getAuthCode(redirectUrl) {
                mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                    put("code", it.first)
                    put("grantCode", it.second)
                }))
            }
        }

    }

    inner class GetGrantCodeInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher){
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Reads the status and grant code stored by the auth flow, with the status defaulting
            // to 0 when none was saved.
            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                put("code", CMSharedPreferences.getInt(CloudMusicAuthLoginManager.SP_KEY_GRANT_CODE_STATUS, 0))
                put("grantCode", CMSharedPreferences.getString(CloudMusicAuthLoginManager.SP_KEY_GRANT_CODE))
            }))

            // Clearing both after answering makes each grant code readable only once. A second
            // call before a new authorization reports status 0, and a null stored grant code is
            // left out of the reply.
            CMSharedPreferences.putInt(CloudMusicAuthLoginManager.SP_KEY_GRANT_CODE_STATUS, 0)
            CMSharedPreferences.putString(CloudMusicAuthLoginManager.SP_KEY_GRANT_CODE, null)
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class HasAppInstalledInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher){
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                put("installed", isCloudMusicInstalled())
            }))
        }
        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

        private fun isCloudMusicInstalled(): Boolean {
            // Asks only whether the package with this fixed name is installed on the device. The
            // app context is used, so the check does not depend on the current activity.
            return PackageUtils.isAppInstalled(MiniSDKContext.getAppContext(), "com.netease.cloudmusic")
        }

    }

    inner class HideWindowInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher){
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Hides the player's web view directly in the dispatcher's activity, and no result is
            // sent back.
            MiniWebViewManagerV2.hideMiniPlayWebView(mDispatcher.activity)
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class SetConfigValueInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher){
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Without a key nothing is stored and no result is sent. A key with no value stores
            // null, which is how a page clears a setting.
            if(rpcMessage.params.has("key")){
                val key = rpcMessage.params.getString("key")
                if(rpcMessage.params.has("value")){
                    // getString turns non-string JSON values into text, so a number 5 is stored as
                    // "5".
                    val value = rpcMessage.params.getString("value")
                    CMSharedPreferences.putString(key,value)
                }else{
                    CMSharedPreferences.putString(key,null)
                }
                mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
            }
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

    }

    inner class GetConfigValueInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher){
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // When the key is missing, value stays null, and since put with null drops the key,
            // the reply then has no value field.
            var value: String? = null
            if(rpcMessage.params.has("key")) {
                val key = rpcMessage.params.getString("key")
                value = CMSharedPreferences.getString(key)
            }
            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                put("value", value)
            }))

        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class SignRequestParamsInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Only the player's own page (its scheme and host) gets the app's signature.
            val page = Uri.parse((mDispatcher.fragment as? WebViewFragment)?.pageUrl ?: "")
            val home = Uri.parse(UiConfigUtils.getLoadUrl())
            // Only scheme and host are compared with the URL from UiConfigUtils.getLoadUrl, and
            // path and query are ignored. Another page on the same host passes, while the same
            // host over a different scheme gets CODE_FORBIDDEN.
            if (page.scheme != home.scheme || page.host != home.host) {
                mDispatcher.callbackResult(NativeRpcResult.configError(rpcMessage, JSBridgeDispatcher.CODE_FORBIDDEN))
                return
            }
            // The params text is signed exactly as given, using rsa256Sign with OAuthConst.priKey.
            // A permitted caller that sends no params field gets no reply.
            if (rpcMessage.params.has("params")) {
                mDispatcher.callbackResult(NativeRpcResult.configSuccess(
                    rpcMessage, JSONObject().apply {
                        put("signResult", SignUtils.rsa256Sign(rpcMessage.params.getString("params"), OAuthConst.priKey))
                    }))
            }
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class GetLoginInfoInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher){

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Reads the tokens straight from CMSharedPreferences under fixed keys, so the reply
            // reflects whatever the last login saved.
            val accessToken = CMSharedPreferences.getString("accessToken")
            val refreshToken = CMSharedPreferences.getString("key_refresh_token")
            val expireTime = CMSharedPreferences.getLong("key_expire_time", 0L)
            // isAnonymous is the inverse of the stored key_has_login flag.
            val isAnonymous = !CMSharedPreferences.getBoolean("key_has_login")

            mDispatcher.callbackResult(NativeRpcResult.configSuccess(
                rpcMessage, JSONObject().apply {
                    put("loginInfo", JSONObject().apply {
                        put("accessToken", accessToken)
                        put("refreshToken", refreshToken)
                        // Integer division by 1000 truncates, so a stored 1500 is sent as 1 and
                        // the default 0 stays 0.
                        put("expiredTime", expireTime / 1000)
                        put("isAnonymous", isAnonymous)
                    })
                }))
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

    }

    inner class SetOnymousInfoInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            if (rpcMessage.params.has("loginInfo")) {
                // The loginInfo object is turned back into text and mapped by Gson onto
                // AccessToken, so its field names must match that class. Unknown fields are
                // ignored and absent ones keep their defaults. The result is saved through
                // saveSpByLogin with 1004 as it stands, and no reply is sent.
                val loginInfo = rpcMessage.params.getJSONObject("loginInfo").toString()

                val accessToken = Gson().fromJson(loginInfo, AccessToken::class.java)
                saveSpByLogin(accessToken, 1004)
            }
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class GetAppOpenAPIInfoInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            mDispatcher.callbackResult(NativeRpcResult.configSuccess(
                rpcMessage, JSONObject().apply {
                    // appIdOS is always the fixed text "android", while appId and clientType come
                    // from the SDK and OAuth constants.
                    put("appId", MiniPlayerSDK.appId)
                    put("appIdOS", "android")
                    put("clientType", OAuthConst.clientType)
                }))
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class OpenWebInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Opens the url under the common container tag, which closeWeb uses too, so the two
            // calls work as a pair. Without a url nothing happens.
            if (rpcMessage.params.has("url")) {
                val url = rpcMessage.params.getString("url")
                MiniWebViewManagerV2.showWebView(mDispatcher.activity, UiConst.TAG_WEB_VIEW_COMMON_CONTAINER, url)
            }
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

    }

    inner class CloseWebInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Unlike hideWindow, this goes through a broadcast for the common container tag, so it
            // targets what openWeb showed rather than the player web view.
            MiniWebViewManagerV2.sendHideWindowBroadcast(mDispatcher.activity,
                UiConst.TAG_WEB_VIEW_COMMON_CONTAINER)
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }
    /**
     * 游客登录重定向
     */
    inner class ResetToAnonymousInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // Starts an anonymous login with true and 1005 as given. The page gets no result and
            // sees the new state only through a later getLoginInfo.
            LoginManager.anonymousLogin(true, 1005)
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class DynamicRequestInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // All three fields are needed, and data must be a JSON object, since getJSONObject
            // throws JSONException otherwise. With any of them missing, no request is made and no
            // reply is sent.
            if (rpcMessage.params.has("method") && rpcMessage.params.has("url") && rpcMessage.params.has("data")) {
                val method = rpcMessage.params.getString("method")
                val url = rpcMessage.params.getString("url")
                val data = rpcMessage.params.getJSONObject("data")

                // The reply is sent from the request's callback, so it arrives after the request
                // finishes, with the result under data.
                DynamicRequestImpl.instance.dynamicRequest(method, url, data) {
                    mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                        put("data", it)
                    }))
                }
            }
        }


        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class GetUserInfoInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
               // Returns the stored profile as a string without parsing it. setUserInfo writes it
               // through Session.updateProfileByJson.
               put("userInfo", CMSharedPreferences.getString(Session.KEY_PROFILE))
            }))
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }

    }

    inner class SetUserInfoInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            try {
                if (rpcMessage.params.has("userInfo")) {
                    // A userInfo that is not a string, such as a nested object, becomes null here
                    // before being passed on.
                    val userInfo = rpcMessage.params.get("userInfo") as? String
                    Session.updateProfileByJson(userInfo)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class GetDeviceInfoInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            val spDeviceInfo = CMSharedPreferences.getString(OAuthConst.SP_KEY_DEVICE_INFO)
            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                // The stored text is parsed so the page gets a nested object. It must be valid
                // JSON object text, because JSONObject(it) throws otherwise, and a null stored
                // value leaves deviceInfo out.
                put("deviceInfo", spDeviceInfo?.let { JSONObject(it) })
            }))
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class OpenBrowserInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            if (rpcMessage.params.has("url")) {
                // Whatever url the page supplies is opened through an ACTION_VIEW intent from the
                // dispatcher's activity. If no app can handle it, startActivity throws
                // ActivityNotFoundException.
                val uri = Uri.parse(rpcMessage.params.getString("url"))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                mDispatcher.activity.startActivity(intent)
            }
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class HideLoadingInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // A local broadcast reaches only receivers registered with LocalBroadcastManager in
            // this process for this action.
            val intent = Intent(WebViewFragment.HIDE_LOADING_ACTION)
            LocalBroadcastManager.getInstance(mDispatcher.activity).sendBroadcast(intent)
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

    inner class GetCurrentThemeInnerHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {
        override fun handleInner(rpcMessage: NativeRpcMessage) {
            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage, JSONObject().apply {
                // The current theme is converted to a theme config, and only its themeDesc text is
                // sent to the page.
                put("theme", ThemeUtils.toThemeConfig(MiniPlayerUiManager.currTheme).themeDesc)
            }))
        }

        override fun supportWebType(webType: WebType): Boolean {
            return webType == WebType.H5
        }
    }

}
