/*
 * Builds the full URLs for the identity service, its log host and an appeal web page from mutable
 * static settings. Each endpoint getter joins a fixed path to the host that getUrlHost picks at
 * call time, so setDebug and setUrlHostReleaseInput only affect URLs built after they are called,
 * not strings already handed out. The log host is chosen on its own and ignores DEBUG. The appeal
 * URL combines DEBUG with values read from GLIdentifyProfile at call time.
 */
package com.netease.gl.glidentify.http;

import android.text.TextUtils;

import com.netease.gl.glidentify.constant.Source;
import com.netease.gl.glidentify.utils.GLIdentifyProfile;

public class HttpConstant {

    /**
     * Public and non-final, so it can be set directly as well as through setDebug. When true it
     * selects the dev API host and the test appeal page, but it has no effect on the log host.
     */
    public static boolean DEBUG;

    // url for prd
    private static final String URL_HOST_RELEASE_DEFAULT = "https://identity.example";

    /**
     * Empty means use the default. getUrlHost tests it with TextUtils.isEmpty, so null and "" both
     * fall back to URL_HOST_RELEASE_DEFAULT.
     */
    private static String URL_HOST_RELEASE_INPUT = "";

    // url for dev
    private static final String URL_HOST_DEBUG = "https://identity-dev.example";

    // url for log
    private static final String URL_HOST_LOG_DEFAULT = "https://log.example";

    /**
     * Follows the same empty-means-default rule as the release input, but is read only by
     * getUrlLog.
     */
    private static String URL_HOST_LOG_INPUT = "";

    // url of init
    private static final String URL_INIT = "/v1/certification/sdk/bio-detect/init/v2";

    // url for the bio-detect check.
    private static final String URL_CHECK = "/v1/certification/sdk/bio-detect/check/v2";

    // url to validate the face recognition.
    private static final String URL_VALIDATE = "/v1/certification/sdk/faceRecognition/faceValidate/v2";

    // url to get nos token.
    private static final String URL_NOS_TOKEN = "/v1/certification/sdk/nos/awarded";

    // url to get the awarded token.
    private static final String URL_TOKEN_AWARDED = "/v1/certification/auth/game/token/uni-sdk/awarded";

    // url to get info of real name.
    private static final String URL_REAL_NAME_INFO = "/v1/certification/sdk/real-name-history/info/v2";

    // url for channel strategy.
    private static final String URL_CHANNEL_STRATEGY = "/v1/certification/sdk/channel-strategy/info";

    // url to send sms.
    private static final String URL_SEND_SMS = "/v1/certification/sdk/sms/send";

    // url to verify sms.
    private static final String URL_VERIFY_SMS = "/v1/certification/sdk/sms/verify";

    // url to check the action.
    private static final String URL_SCENE_ACTION_CHECK = "/v1/certification/sdk/user-action-scene/check";

    // url to verify ID.
    private static final String URL_VERIFY_ID = "/v1/certification/sdk/real-name-history/check";

    // url to get the static config list.
    private static final String URL_CONFIG_LIST = "/v1/certification/open/static/config-list";

    /**
     * 设置接口使用开发环境
     */
    public static void setDebug(boolean debugEnabled) {
        DEBUG = debugEnabled;
    }

    /**
     * 设置线上主地址，若不设置，默认配置为{@link HttpConstant#URL_HOST_RELEASE_DEFAULT}
     */
    public static void setUrlHostReleaseInput(String urlInput) {
        // The value is stored as given. A missing scheme is added later, in getUrlHost, each time
        // a URL is built.
        URL_HOST_RELEASE_INPUT = urlInput;
    }

    /**
     * 设置日志地址，若不设置，默认配置为{@link HttpConstant#URL_HOST_LOG_DEFAULT}
     */
    public static void setUrlLogInput(String urlInput) {
        URL_HOST_LOG_INPUT = urlInput;
    }

    private static String getUrlHost() {
        String result;
        if (DEBUG) {
            result = URL_HOST_DEBUG;
        } else {
            if (!TextUtils.isEmpty(URL_HOST_RELEASE_INPUT)) {
                if (!URL_HOST_RELEASE_INPUT.startsWith("https://") && !URL_HOST_RELEASE_INPUT.startsWith("http://")) {
                    result = "https://" + URL_HOST_RELEASE_INPUT;
                } else {
                    result = URL_HOST_RELEASE_INPUT;
                }
            } else {
                result = URL_HOST_RELEASE_DEFAULT;
            }
        }

        return result;
    }

    /**
     * The host is recomputed on every call. Each path constant starts with "/", so it is
     * concatenated with no separator added.
     */
    public static String getUrlInit() {
        return getUrlHost() + URL_INIT;
    }

    public static String getUrlCheck() {
        return getUrlHost() + URL_CHECK;
    }

    public static String getUrlValidate() {
        return getUrlHost() + URL_VALIDATE;
    }

    public static String getUrlNosToken() {
        return getUrlHost() + URL_NOS_TOKEN;
    }

    public static String getUrlAwardedToken() {
        return getUrlHost() + URL_TOKEN_AWARDED;
    }

    public static String getUrlRealNameInfo() {
        return getUrlHost() + URL_REAL_NAME_INFO;
    }

    public static String getUrlChannelStrategy() {
        return getUrlHost() + URL_CHANNEL_STRATEGY;
    }

    public static String getUrlSendSms() {
        return getUrlHost() + URL_SEND_SMS;
    }

    public static String getUrlVerifySms() {
        return getUrlHost() + URL_VERIFY_SMS;
    }

    public static String getUrlSceneActionCheck() {
        return getUrlHost() + URL_SCENE_ACTION_CHECK;
    }

    public static String getUrlVerifyID() {
        return getUrlHost() + URL_VERIFY_ID;
    }

    public static String getUrlConfigList() {
        return getUrlHost() + URL_CONFIG_LIST;
    }

    /**
     * Applies the same scheme-completion rule as getUrlHost to the log input. Because there is no
     * DEBUG branch, dev mode still logs to the default or configured log host.
     */
    public static String getUrlLog() {
        String result;
        if (!TextUtils.isEmpty(URL_HOST_LOG_INPUT)) {
            if (!URL_HOST_LOG_INPUT.startsWith("https://") && !URL_HOST_LOG_INPUT.startsWith("http://")) {
                result = "https://" + URL_HOST_LOG_INPUT;
            } else {
                result = URL_HOST_LOG_INPUT;
            }
        } else {
            result = URL_HOST_LOG_DEFAULT;
        }

        return result;
    }

    // appeal page
    private static final String WEB_APPEAL_RELEASE_URL = "https://appeal.example/ds/ulinks/?action=accountBox&ulinkIdentifyAppeal=true&utm_term=";
    private static final String WEB_APPEAL_DEBUG_URL = "https://appeal.example/ds/ulinks/test/?action=accountBox&ulinkIdentifyAppeal=true&utm_term=";

    // common customer service
    public static final String WEB_COMMON_CUSTOMER_SERVICE_URL = "https://support.example/games/subques.html?stype=5360";
    // suspicion customer service
    public static final String WEB_SUSPICION_CUSTOMER_SERVICE_URL = "https://support.example/games/faq.html?paper_id=4594";

    /**
     * The base URL already ends in "utm_term=", so the term is appended bare, followed by account,
     * gameCode (the app key) and business. Values are concatenated without URL encoding. If a
     * profile getter returns null, Java string concatenation writes the text "null" into the
     * query.
     */
    public static String getAppealUrl() {
        // Only Source.UNI_SDK selects the first term. Every other source value, including null,
        // gets the second one.
        String utm_term = GLIdentifyProfile.getSource() == Source.UNI_SDK ? "wyds_dl_underage_dssdk" : "wyds_dl_underage_game";
        String urlStr = DEBUG ? WEB_APPEAL_DEBUG_URL : WEB_APPEAL_RELEASE_URL;
        urlStr = urlStr + utm_term;
        String account = GLIdentifyProfile.getAccount();
        urlStr = urlStr + "&account=" + account;
        String appKey = GLIdentifyProfile.getAppKey();
        urlStr = urlStr + "&gameCode=" + appKey;
        urlStr = urlStr + "&business=" + GLIdentifyProfile.getBusinessType().getValue();
        return urlStr;
    }
}
