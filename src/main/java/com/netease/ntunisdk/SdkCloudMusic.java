/*
 * Connects a mini music player library to the host SDK's extension channel. JSON requests arrive
 * in extendFunc and are routed by methodId to player, UI, logging and login helpers. Each reply is
 * written into the same request object and sent through extendFuncCall by onCallback. Player
 * events (track info, state changes, player page create and destroy) and the init-result broadcast
 * are pushed the same way, as unsolicited messages tagged with channel cloudmusic. The device
 * settings read in doSepcialConfigVal feed initMiniPlayer, whose result arrives only through the
 * receiver that sdkOnResume registers and exit removes.
 */
package com.netease.ntunisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.netease.cloudmusic.minisdk.MiniPlayerSDK;
import com.netease.cloudmusic.minisdk.api.OnGetPlayStateListener;
import com.netease.cloudmusic.minisdk.api.PlayRecommendPlayListCallback;
import com.netease.cloudmusic.minisdk.api.PlayStateCallback;
import com.netease.cloudmusic.minisdk.model.SdkAlbum;
import com.netease.cloudmusic.minisdk.model.SdkArtist;
import com.netease.cloudmusic.minisdk.model.SdkMusicInfo;
import com.netease.cloudmusic.minisdkbase.config.DeviceInfo;
import com.netease.cloudmusic.minisdkbase.log.bilog.BiLogConst;
import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR;
import com.netease.cloudmusic.minisdkbase.player.common.PlayMode;
import com.netease.cloudmusic.miniui.api.PlayerPageLifecycleCallback;
import com.netease.cloudmusic.miniui.ui.MiniPlayerUiManager;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.unisdk.CMConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login, logout, the manager and the stop hook are left empty; the only state the plugin holds
 * itself is the broadcast receiver.
 */
public class SdkCloudMusic extends SdkBase {
    private final static String TAG = "UniSDK cloudmusic";
    /**
     * Set only by sdkOnResume and cleared only by exit, so it is non-null exactly while a
     * registered receiver is live.
     */
    private SdkInitReceiver mBroadcastReceiver = null;

    public SdkCloudMusic(Context ctx) {
        super(ctx);

        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);// 设置为多渠道
        setPropInt("INNER_MODE_NO_PAY", 1);//不需要支付
        setPropInt("LOGIN_PLUGIN_PRIORITY", 1);//登录插件优先级
    }

    @Override
    public String getChannel() {
        return "cloudmusic";
    }

    @Override
    public String getSDKVersion() {
        return "1.0.26";
    }

    @Override
    public boolean openExitView() {
        return true;
    }

    @Override
    public void login() {
    }

    @Override
    public void logout() {
    }

    @Override
    public void openManager() {
    }

    @Override
    public void sdkOnStop() {
    }

    @Override
    protected void doSepcialConfigVal(JSONObject jCfg) {
        // Copies the four device fields from the config JSON into this plugin's properties, where
        // initMiniPlayer reads them back with getPropStr when it builds DeviceInfo.
        doConfigVal(jCfg, "CLOUDMUSIC_CHANNEL");
        doConfigVal(jCfg, "CLOUDMUSIC_DEVICETYPE");
        doConfigVal(jCfg, "CLOUDMUSIC_OS");
        doConfigVal(jCfg, "CLOUDMUSIC_BRAND");
    }

    /**
     * 以扩展通道执行回调
     */
    public void onCallback(JSONObject jCallback, CMConstant.CMExtendCode code) {
        // CMExtendCode.formatResult is applied to the caller's object first. The whole object is
        // then serialized and sent, including every request field already in it, such as methodId,
        // channel and the request's parameters.
        CMConstant.CMExtendCode.formatResult(jCallback, code);
        extendFuncCall(jCallback.toString());
    }

    /**
     * 写入errorCode/errorMsg及成对的扩展参数后，以扩展通道执行回调
     */
    public void onCallback(JSONObject jCallback, CMConstant.CMExtendCode exCode, int subCode, String msg, Object... extParams) {
        try {
            // These overwrite any errorCode or errorMsg fields that the request itself carried.
            jCallback.put("errorCode", subCode);
            jCallback.put("errorMsg", msg);
            if (extParams != null && 1 < extParams.length) {
                // extParams are read as key/value pairs, so ("playMode", 300) adds playMode=300.
                // The loop stops at length - 1, so with three elements only the first pair is put.
                // A non-String key throws ClassCastException, which is logged, but the pairs
                // already put stay and the callback is still sent.
                for (int i = 0; i < extParams.length - 1; i += 2) {
                    jCallback.put((String) extParams[i], extParams[i + 1]);
                }
            }
        } catch (Throwable e) {
            UniSdkUtils.w(TAG, e.getMessage());
        }

        onCallback(jCallback, exCode);
    }

    /**
     * Builds a fresh loginPluginCallback message carrying loginDoneCode and hands it to
     * ntExtendFunc on the SdkMgr instance rather than to this plugin's extendFuncCall. JSON or
     * dispatch exceptions are only printed.
     */
    private void extCallbackSuc(int loginDoneCode) {// 玩家登录成功，传给小包的回调
        try {
            JSONObject jo = new JSONObject();
            jo.putOpt("methodId", "loginPluginCallback");
            jo.putOpt("loginDoneCode", loginDoneCode);
            SdkMgr.getInst().ntExtendFunc(jo.toString());//通知小包完成登录
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isNetEase() {
        // Returns false instead of failing when SdkMgr.getInst() is null. The comparison is
        // case-sensitive, unlike the channel check in extendFunc.
        return SdkMgr.getInst() != null && "netease".equals(SdkMgr.getInst().getChannel());
    }

    @Override
    public void extendFunc(String inStr) {
        UniSdkUtils.d(TAG, "extendFunc : " + inStr);

        // Declared before the try so that the catch block can decide whether to reply. If parsing
        // fails it stays empty, so a malformed input string gets no error reply.
        String channel = "";// 非空且不是本渠道时不处理
        try {
            JSONObject jInStr = new JSONObject(inStr);
            String methodId = jInStr.optString("methodId");
            channel = jInStr.optString("channel");

            // Case-insensitive, so "CloudMusic" is accepted. A request with no channel is
            // processed too, but unknown methodIds and exceptions are then answered only when a
            // channel was given.
            if (!TextUtils.isEmpty(channel) && !this.getChannel().equalsIgnoreCase(channel)) {
                return;
            }

            if ("loginPlugin".equalsIgnoreCase(methodId)) {//登录插件
                // When isNetEase holds, the same request object is rewritten into a getUserTicket
                // request. Its answer comes back to this plugin under methodId
                // getUserTicketRes4cloudmusic.
                if (isNetEase()) {
                    jInStr.put("callbackMethodId", "getUserTicketRes4cloudmusic");//获取ticket后回到本渠道的协议名
                    jInStr.put("methodId", "getUserTicket");
                    jInStr.put("source", "cloudmusic");
                    SdkMgr.getInst().ntExtendFunc(jInStr.toString());//通过netease渠道获取ticket
                }
                // Runs whether or not a ticket was requested, so login-plugin completion does not
                // wait for the ticket. loginDoneCode is still the request's value because the
                // rewrite above changes only methodId, callbackMethodId and source; a missing code
                // becomes 0 through optInt.
                extCallbackSuc(jInStr.optInt("loginDoneCode"));
            } else if ("getUserTicketRes4cloudmusic".equalsIgnoreCase(methodId)) {//ticket回调
                // No reply is sent for a ticket result, and an answer without a ticket key leaves
                // the stored ticket unchanged.
                if (jInStr.has("ticket")) {
                    ApplicationCloudMusic.ticket = jInStr.optString("ticket", null);
                }
            } else if ("initMiniPlayer".equalsIgnoreCase(methodId)) {//初始化小包和注册回调监听
                initMiniPlayer(jInStr);
            } else if ("showMiniPlayer".equalsIgnoreCase(methodId)) {//显示音乐小插件
                showMiniPlayer(jInStr);
            } else if ("getPlayState".equalsIgnoreCase(methodId)) {//获取当前播放的音乐信息
                getPlayState(jInStr);
            } else if ("setPlayState".equalsIgnoreCase(methodId)) {//设置音乐播放状态
                // Values go straight to the player, and a missing playState, volume or type
                // becomes 0 through optInt. Success is reported without checking any outcome from
                // the player.
                MiniPlayerSDK.INSTANCE.setPlayState(jInStr.optInt("playState"));
                onCallback(jInStr, CMConstant.CMExtendCode.SUCCESS);
            } else if ("getPlayerVolume".equalsIgnoreCase(methodId)) {//获取播放器音量
                // The current volume is added to the request object under volume and returned
                // inside it.
                jInStr.put("volume", MiniPlayerSDK.INSTANCE.getPlayerVolume());
                onCallback(jInStr, CMConstant.CMExtendCode.SUCCESS);
            } else if ("setPlayerVolume".equalsIgnoreCase(methodId)) {//设置播放器音量
                MiniPlayerSDK.INSTANCE.setPlayerVolume(jInStr.optInt("volume"));
                onCallback(jInStr, CMConstant.CMExtendCode.SUCCESS);
            } else if ("logEnter".equalsIgnoreCase(methodId)) {//进入打点
                MiniPlayerSDK.INSTANCE.logEnter(jInStr.optInt("type"));
                onCallback(jInStr, CMConstant.CMExtendCode.SUCCESS);
            } else if ("playRecommendList".equalsIgnoreCase(methodId)) {//播放推荐列表
                playRecommendList(jInStr);
            } else if ("setPlayMode".equalsIgnoreCase(methodId)) { //设置播放模式
                setPlayMode(jInStr);
            } else if ("getPlayMode".equalsIgnoreCase(methodId)) { //获取播放模式
                getPlayMode(jInStr);
            } else if ("logBI".equalsIgnoreCase(methodId)) { //BI上报
                logBI(jInStr);
            }else if (!TextUtils.isEmpty(channel)) {
                // 不存在该方法
                onCallback(jInStr, CMConstant.CMExtendCode.NO_EXIST_METHOD);
            }
        } catch (Exception e) {
            e.printStackTrace();
            UniSdkUtils.d(TAG, "extendFunc exception:" + e.getMessage());
            if (!TextUtils.isEmpty(channel)) {
                try {
                    // The input is parsed again because jInStr is scoped to the try. A non-empty
                    // channel means the first parse succeeded, so this parse succeeds too and
                    // yields a copy without the fields added before the exception. It goes back
                    // with errorCode 1 and the exception message.
                    JSONObject jInStr = new JSONObject(inStr);
                    jInStr.put("errorCode", 1);
                    jInStr.put("errorMsg", e.getMessage());
                    // 执行错误
                    onCallback(jInStr, CMConstant.CMExtendCode.UNKNOWN_ERROR);
                } catch (JSONException e1) {
                }
            }
        }
    }

    @Override
    public String getLoginSession() {
        // SESSION is returned only after hasLogin; otherwise the fixed string not_login is
        // returned, while getLoginUid returns an empty string in the same case.
        if (hasLogin()) {
            return getPropStr("SESSION");
        }

        return "not_login";
    }


    @Override
    public String getLoginUid() {
        if (!hasLogin()) {
            return "";
        }

        return getPropStr("UIN");
    }

    @Override
    public void checkOrder(OrderInfo order) {

        UniSdkUtils.d(TAG, "checkOrder...");
    }

    @Override
    public void upLoadUserInfo() {
        UniSdkUtils.d(TAG, "upLoadUserInfo");
    }

    @Override
    public String getUniSDKVersion() {
        // Concatenating with an empty string gives the same value as getSDKVersion, 1.0.26.
        return "" + this.getSDKVersion();
    }

    @Override
    public void init(final OnFinishInitListener initListener) {
        if (null != initListener) {
            // Completes synchronously with code 2, and nothing is reported when no listener is
            // given. The mini player itself is set up later by an initMiniPlayer request.
            UniSdkUtils.d(TAG, "SdkCloudMusic.init: OK");
            initListener.finishInit(2);
        }
    }

    @Override
    public void sdkOnResume() {
        // Registers at most once, because the null check stops repeated resumes from adding a
        // second receiver. Only broadcasts with this action reach SdkInitReceiver.
        if (mBroadcastReceiver == null && myCtx != null) {// 注册初始化结果广播监听
            mBroadcastReceiver = new SdkInitReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.netease.ntunisdk.cloudmusic");
            myCtx.registerReceiver(mBroadcastReceiver, filter);
        }
    }

    @Override
    public void exit() {
        // Only a receiver that was registered is unregistered; the next resume registers anew.
        if (mBroadcastReceiver != null && null != myCtx) {
            myCtx.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /**
     * @see PlayMode
     */
    private void getPlayMode(final JSONObject jInStr) {
        // Maps the player's mode to the same codes that setPlayMode accepts: LOOP 100, ORDER 200,
        // ONE_LOOP 300, RANDOM 400. Any other value, including null, gives -1 because equals is
        // called on the constants.
        PlayMode currPlayMode = MiniPlayerSDK.INSTANCE.getPlayMode();
        int retPlayMode = -1;
        if (PlayMode.LOOP.equals(currPlayMode)) {
            retPlayMode = 100;
        } else if (PlayMode.ORDER.equals(currPlayMode)) {
            retPlayMode = 200;
        } else if (PlayMode.ONE_LOOP.equals(currPlayMode)) {
            retPlayMode = 300;
        } else if (PlayMode.RANDOM.equals(currPlayMode)) {
            retPlayMode = 400;
        }
        // The mode goes back as the extra pair playMode, along with errorCode 0 and errorMsg
        // success.
        onCallback(jInStr, CMConstant.CMExtendCode.SUCCESS, 0, "success", "playMode", retPlayMode);
    }

    /**
     * @see PlayMode
     */
    private void setPlayMode(final JSONObject jInStr) {
        // Only presence is checked, not type. A non-numeric playMode passes here, optInt turns it
        // into 0, and the mode then falls through to LOOP.
        if (!jInStr.has("playMode")) {
            onCallback(jInStr, CMConstant.CMExtendCode.PARAM_ERROR, 1, "参数错误（是否必填、类型错误）");
            return;
        }

        int inputPlayMode = jInStr.optInt("playMode");
        // Any code other than 200, 300 or 400 ends as LOOP. For example, 250 sets LOOP mode and
        // still reports success.
        PlayMode playMode = PlayMode.LOOP;
        if (inputPlayMode == 100) {
            playMode = PlayMode.LOOP;
        } else if (inputPlayMode == 200) {
            playMode = PlayMode.ORDER;
        } else if (inputPlayMode == 300) {
            playMode = PlayMode.ONE_LOOP;
        } else if (inputPlayMode == 400) {
            playMode = PlayMode.RANDOM;
        }

        MiniPlayerSDK.INSTANCE.setPlayMode(playMode);
        onCallback(jInStr, CMConstant.CMExtendCode.SUCCESS, 0, "success");
    }


    private void playRecommendList(final JSONObject jInStr) {
        // Replies later, from the player callback, and the captured request object becomes the
        // reply. Both outcomes use CMExtendCode SUCCESS and differ only in errorCode: 0 on
        // success, or 1 with the ERROR's text on failure, so callers must check errorCode.
        MiniPlayerSDK.INSTANCE.playRecommendPlayListComplete(new PlayRecommendPlayListCallback() {
            @Override
            public void onSuccess() {
                onCallback(jInStr, CMConstant.CMExtendCode.SUCCESS, 0, "success");
            }

            @Override
            public void onError(ERROR error) {
                onCallback(jInStr, CMConstant.CMExtendCode.SUCCESS, 1, error != null ? error.toString() : "error is null");
            }
        });
    }

    private void getPlayState(final JSONObject jsonObject) {
        // Asynchronous: the track fields and the state are added to the request object inside the
        // listener, and the object is then always answered with SUCCESS. When info is null no
        // track fields and no state are added, so a reply lacking id and state means the listener
        // got no info. A JSONException stops the filling midway, yet the partly filled object is
        // still sent.
        MiniPlayerSDK.INSTANCE.getPlayState(
                new OnGetPlayStateListener() {
                    @Override
                    public void onGetPlayState(SdkMusicInfo info, int playerState) {
                        if (null != info) {
                            UniSdkUtils.d(TAG, "OpenMusicInfo = " + info.toString());
                            try {
                                jsonObject.put("id", info.getId());
                                jsonObject.put("name", info.getName());
                                jsonObject.put("coverImgUrl", info.getCoverImgUrl());
                                jsonObject.put("duration", info.getDuration());
                                jsonObject.put("playFlag", info.getPlayFlag());
                                jsonObject.put("liked", info.getLiked());

                                // album and artists are added only when present. An empty artist
                                // list produces no artists key rather than an empty array.
                                SdkAlbum sdkAlbum = info.getAlbum();
                                if (null != sdkAlbum) {
                                    JSONObject jAlbum = new JSONObject();
                                    jAlbum.put("id", sdkAlbum.getId());
                                    jAlbum.put("name", sdkAlbum.getName());
                                    jsonObject.put("album", jAlbum);
                                }

                                List<SdkArtist> artistList = info.getArtists();
                                if (artistList != null && !artistList.isEmpty()) {
                                    JSONArray artistsArray = new JSONArray();
                                    for (SdkArtist artist : artistList) {
                                        JSONObject jArtist = new JSONObject();
                                        jArtist.put("id", artist.getId());
                                        jArtist.put("name", artist.getName());
                                        artistsArray.put(jArtist);
                                    }
                                    jsonObject.put("artists", artistsArray);
                                }
                                jsonObject.put("state", playerState);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        onCallback(jsonObject, CMConstant.CMExtendCode.SUCCESS);
                    }
                });
    }

    private void showMiniPlayer(JSONObject jInStr) {
        try {
            // A missing theme defaults to 100, and myCtx is passed as the context. Any exception
            // is answered with UNKNOWN_ERROR and errorCode 10000.
            MiniPlayerUiManager.INSTANCE.showMiniPlayer(myCtx, jInStr.optInt("theme", 100));

            onCallback(jInStr, CMConstant.CMExtendCode.SUCCESS);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                jInStr.put("errorCode", 10000);
                jInStr.put("errorMsg", e.getMessage());
            } catch (JSONException ex) {
            }
            // 执行错误
            onCallback(jInStr, CMConstant.CMExtendCode.UNKNOWN_ERROR);
        }
    }

    private void initMiniPlayer(JSONObject jInStr) {
        // DeviceInfo is built from the CLOUDMUSIC_* properties loaded by doSepcialConfigVal and
        // from UDID and LOCAL_IP on the SdkMgr instance. Both listeners are registered before
        // initConfigInfo, so they are in place when init starts. No success reply is sent here;
        // the initMiniPlayer result comes from SdkInitReceiver, which exists only after
        // sdkOnResume.
        try {
            // 初始化设备信息
            DeviceInfo deviceInfo = new DeviceInfo.Builder()
                    //      *接入渠道
                    .channel(getPropStr("CLOUDMUSIC_CHANNEL"))
                    //      *设备ID
                    .deviceId(SdkMgr.getInst().getPropStr("UDID"))
                    //      *设备类型
                    .deviceType(getPropStr("CLOUDMUSIC_DEVICETYPE"))
                    //      *app版本号
                    .appVer("" + UniSdkUtils.getAppVersionCode(myCtx))
                    //      *操作系统
                    .os(getPropStr("CLOUDMUSIC_OS"))
                    .osVer(Build.VERSION.RELEASE)
                    //      *手机品牌
                    .brand(getPropStr("CLOUDMUSIC_BRAND"))
                    //      *手机型号
                    .model(Build.MODEL)
                    //      *IP
                    .clientIp(SdkMgr.getInst().getPropStr("LOCAL_IP"))
                    .build();
            // toJson is used only for the debug log, and a null result just skips the logging.
            JSONObject device = deviceInfo.toJson();
            if (device != null) {
                UniSdkUtils.d(TAG, "deviceInfo = " + device.toString());
            }

            MiniPlayerSDK.INSTANCE.setPlayStateListener(new PlayStateCallback() {
                @Override
                public void onMusicInfo(SdkMusicInfo musicInfo) {
                    // Pushes an unsolicited onMusicInfo message tagged with this channel. It has
                    // the same track layout as the getPlayState reply but no state field, and a
                    // null musicInfo pushes nothing.
                    if (null != musicInfo) {
                        UniSdkUtils.d(TAG, "OpenMusicInfo = " + musicInfo.toString());
                        try {
                            JSONObject jo = new JSONObject();
                            jo.put("methodId", "onMusicInfo");
                            jo.put("channel", "cloudmusic");
                            jo.put("id", musicInfo.getId());
                            jo.put("name", musicInfo.getName());
                            jo.put("coverImgUrl", musicInfo.getCoverImgUrl());
                            jo.put("duration", musicInfo.getDuration());
                            jo.put("playFlag", musicInfo.getPlayFlag());
                            jo.put("liked", musicInfo.getLiked());

                            SdkAlbum sdkAlbum = musicInfo.getAlbum();
                            if (null != sdkAlbum) {
                                JSONObject jAlbum = new JSONObject();
                                jAlbum.put("id", sdkAlbum.getId());
                                jAlbum.put("name", sdkAlbum.getName());
                                jo.put("album", jAlbum);
                            }

                            List<SdkArtist> artistList = musicInfo.getArtists();
                            if (artistList != null && !artistList.isEmpty()) {
                                JSONArray artistsArray = new JSONArray();
                                for (SdkArtist artist : artistList) {
                                    JSONObject jArtist = new JSONObject();
                                    jArtist.put("id", artist.getId());
                                    jArtist.put("name", artist.getName());
                                    artistsArray.put(jArtist);
                                }
                                jo.put("artists", artistsArray);
                            }
                            extendFuncCall(jo.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onStateChange(int state) {
                    UniSdkUtils.d(TAG, "PlayerState = " + state);
                    try {
                        // Every change is pushed as onStateChange with the raw state integer,
                        // which is not mapped.
                        JSONObject jo = new JSONObject();
                        jo.put("methodId", "onStateChange");
                        jo.put("channel", "cloudmusic");
                        jo.put("state", state);
                        extendFuncCall(jo.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Page create and page destroy are each pushed as a message carrying only methodId and
            // channel.
            MiniPlayerUiManager.INSTANCE.registerPlayerPageLifecycleCallback(new PlayerPageLifecycleCallback() {
                @Override
                public void onPageCreate() {
                    UniSdkUtils.d(TAG, "onPageCreate");
                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("methodId", "onPageCreate");
                        jo.put("channel", "cloudmusic");
                        extendFuncCall(jo.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPageDestroy() {
                    UniSdkUtils.d(TAG, "onPageDestroy");
                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("methodId", "onPageDestroy");
                        jo.put("channel", "cloudmusic");
                        extendFuncCall(jo.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            MiniPlayerSDK.INSTANCE.initConfigInfo(deviceInfo);
        } catch (Exception e) {
            // Failures reply with UNKNOWN_ERROR but add no errorCode or errorMsg, unlike
            // showMiniPlayer.
            e.printStackTrace();
            // 执行错误
            onCallback(jInStr, CMConstant.CMExtendCode.UNKNOWN_ERROR);
        }
    }

    private void logBI(final JSONObject jInStr) {
        /**
         * @see BiLogConst
         * {
         *     "action":100,
         *     "content":"",
         *     "scene":100
         * }
         */
        if (!(jInStr.has("action") && jInStr.has("scene"))) {
            onCallback(jInStr, CMConstant.CMExtendCode.PARAM_ERROR, 1, "参数错误（是否必填、类型错误）");
            return;
        }

        // Both keys must exist, but their types are not checked. An unknown action falls back to
        // ACTION_CLICK and an unknown scene to SCENE_APP_ENTER, so action 250 with scene 800 logs
        // a click in the app-enter scene.
        int inputLogAction = jInStr.optInt("action");
        BiLogConst.LogAction logAction = BiLogConst.LogAction.ACTION_CLICK;
        if (inputLogAction == 100) {
            logAction = BiLogConst.LogAction.ACTION_CLICK;
        } else if (inputLogAction == 200) {
            logAction = BiLogConst.LogAction.ACTION_IMPRESS;
        } else if (inputLogAction == 300) {
            logAction = BiLogConst.LogAction.ACTION_SLIDE;
        }

        int inputLogScene = jInStr.optInt("scene");
        BiLogConst.LogScene logScene = BiLogConst.LogScene.SCENE_APP_ENTER;
        if (inputLogScene == 100) {
            logScene = BiLogConst.LogScene.SCENE_APP_ENTER;
        } else if (inputLogScene == 200) {
            logScene = BiLogConst.LogScene.SCENE_RCMD_PLAYLIST;
        } else if (inputLogScene == 300) {
            logScene = BiLogConst.LogScene.SCENE_PLAY_CONTROL;
        } else if (inputLogScene == 400) {
            logScene = BiLogConst.LogScene.SCENE_SONG_INFO;
        } else if (inputLogScene == 500) {
            logScene = BiLogConst.LogScene.SCENE_PLAY_MODE;
        } else if (inputLogScene == 600) {
            logScene = BiLogConst.LogScene.SCENE_PLAY_START;
        } else if (inputLogScene == 700) {
            logScene = BiLogConst.LogScene.SCENE_PLAY_END;
        } else if (inputLogScene == 10000) {
            logScene = BiLogConst.LogScene.SCENE_CUSTOM;
        }

        // content is a JSON string that is parsed and converted to nested Map and List values; for
        // example {"k":[1,{"a":2}]} becomes {k=[1,{a=2}]}. When content is absent or not valid
        // JSON, params stays null, and the event is still logged and reported as success.
        Map params = null;
        try {
            if (jInStr.has("content")) {
                String content = jInStr.optString("content");
                JSONObject jsonObject = new JSONObject(content);
                params = jsonToMap(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        MiniPlayerSDK.logBI(logAction, logScene, params);
        onCallback(jInStr, CMConstant.CMExtendCode.SUCCESS, 0, "success");
    }

    /**
     * Returns an empty map for the JSONObject.NULL sentinel; every other object goes through
     * toMap.
     */
    private Map jsonToMap(JSONObject jsonobj) throws JSONException {
        Map map = new HashMap();
        if (jsonobj == JSONObject.NULL) {
            return map;
        } else {
            return toMap(jsonobj);
        }
    }

    private Map toMap(JSONObject object) throws JSONException {
        Map map = new HashMap();

        // Walks the keys recursively, so nested JSONObjects become Maps and JSONArrays become
        // Lists at any depth. JSONObject.NULL and other scalar values are stored unchanged, and
        // key order is not kept because the result is a HashMap.
        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {

                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    private List toList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        // Keeps index order and converts nested containers through toMap and toList, so
        // [[1],{"a":2}] becomes [[1],{a=2}].
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Turns the init-result broadcast into an initMiniPlayer message on the extension channel. The
     * sdkInit extra decides success, and a missing extra counts as failure.
     */
    public class SdkInitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                // A null intent sends nothing, and exceptions while building the message are only
                // printed.
                if (null != intent) {
                    boolean initVal = intent.getBooleanExtra("sdkInit", false);
                    JSONObject jo = new JSONObject();
                    jo.put("methodId", "initMiniPlayer");
                    jo.put("channel", "cloudmusic");
                    // The extension code is SUCCESS in both branches. Success or failure is
                    // carried by errorCode (0 or 2) and by result.
                    CMConstant.CMExtendCode.formatResult(jo, CMConstant.CMExtendCode.SUCCESS);
                    if (initVal) {
                        jo.put("errorCode", 0);
                        jo.put("errorMsg", "");
                        jo.put("result", true);
                    } else {
                        jo.put("errorCode", 2);
                        jo.put("errorMsg", "初始化必需的参数未填写完整");
                        jo.put("result", false);

                        // code and subCode are read from their extras, -1 when absent. msg and
                        // error are added only when non-empty.
                        jo.put("code", intent.getIntExtra("code", -1));
                        jo.put("subCode", intent.getIntExtra("subCode", -1));
                        String msg = intent.getStringExtra("msg");
                        if (!TextUtils.isEmpty(msg)) {
                            jo.put("msg", msg);
                        }
                        String errorMsg = intent.getStringExtra("error");
                        if (!TextUtils.isEmpty(errorMsg)) {
                            jo.put("error", errorMsg);
                        }
                    }
                    extendFuncCall(jo.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
