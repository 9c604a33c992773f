/*
 * Connects a game to a screen recorder and a video trim/merge tool through JSON commands given to
 * extendFunc, and answers them through extendFuncCall with the request JSON plus result fields.
 * Recording, voice and policy commands run on the caller's thread, while trim, merge, audio merge
 * and recording-state queries are posted to a worker Handler and answered from that thread. A
 * recording start can pass through an audio permission dialog and then through the activity result
 * that matches the recorder's request code, which goes either to the recorder or, on Android 10+
 * with a matching target SDK, to a foreground service. Recorder events arrive through the
 * IRecordCallback methods and become replies too. init must run first, since it fills the method
 * set, the recorder and the worker handler that extendFunc depends on.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.netease.cc.screen_record.codec.CCRecorder;
import com.netease.cc.screen_record.codec.IRecordCallback;
import com.netease.cc.videoedit.TrimVideo;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkCcMoment extends SdkBase implements IRecordCallback {

    private static final String TAG = "SdkCcMoment";
    private static final String VER = "20200817";

    private static final String CHANNEL = "cc_moment";

    private static final String PERMISSION_RECORD_AUDIO = "android.permission.RECORD_AUDIO";

    /**
     * Taking the remainder by 65535 keeps this code between 0 and 65534, so the permission code
     * one above it stays at most 65535.
     */
    private final static int CODE_REQ_NEW_MANAGER = Math.abs(-635658054) % 65535;
    private final static int CODE_REQ_PERMISSION = CODE_REQ_NEW_MANAGER + 1;

    /**
     * Shared recorder from init; null when the device lacks support, and then every extendFunc
     * command is refused after a log line, with no reply.
     */
    private CCRecorder mRecorder;
    private TrimVideo mTrimVideo;

    /**
     * Reflective handle to the recorder's request-code field, looked up on first use and reused
     * afterwards.
     */
    private Field mRequestCodeField;
    /**
     * JSON of the latest startRecord request; startRecord reads its settings from it and writes
     * defaults (quality, fileOutput) and error results back into it.
     */
    private JSONObject mMomentJsonObj;

    /**
     * True only when both the app's target SDK and the running system are 29 or above; it decides
     * whether the activity result goes to the foreground service and whether that service is
     * stopped.
     */
    private boolean useFgs = false;
    /**
     * Live binding to the recording service, kept so it can be unbound on the next start, on stop
     * or on exit.
     */
    private ServiceConnection connection;

    private static final String METHOD_START_RECORD = "startRecord";
    private static final String METHOD_STOP_RECORD = "stopRecord";
    private static final String METHOD_SET_POLICY = "setNewPermissionPolicyEnable";
    private static final String METHOD_TRIM_VIDEO = "trimVideo";
    private static final String METHOD_MERGE_VIDEO = "mergeVideo";
    private static final String METHOD_MERGE_VIDEO_AUDIO = "mergeVideoWithAudio";
    private static final String METHOD_IS_RECORDING = "isRecording";
    private static final String METHOD_INIT_GAME_VOICE = "initGameVoice";
    private static final String METHOD_PUSH_GAME_VOICE_DATA = "pushGameVoiceData";
    private static final String METHOD_ENABLE_DEBUG_VOICE = "enableDebugVoice";

    /**
     * Accepted methodId values. The lookup is exact, so although the branches below compare
     * ignoring case, only names spelled like the constants get through; the set stays empty until
     * init, so calls before init are dropped.
     */
    private static final HashSet<String> sMethodSet = new HashSet<>();

    /**
     * Posts editing work to the worker looper set up in init; null before init.
     */
    private Handler mWorkerHandler;
    /**
     * Message codes the WorkerHandler switches on; any other code is ignored.
     */
    private static final int CODE_TRIM = 1;
    private static final int CODE_MERGE_VIDEOS = 2;
    private static final int CODE_MERGE_VIDEO_AUDIO = 3;
    private static final int CODE_IS_RECORDING = 4;

    /**
     * Sets two feature flags on the base class before init; their meaning is handled in SdkBase.
     */
    public SdkCcMoment(Context ctx) {
        super(ctx);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.d(TAG, "init...");

        // Repeated init calls add the same names again, which the HashSet ignores.
        sMethodSet.add(METHOD_START_RECORD);
        sMethodSet.add(METHOD_STOP_RECORD);
        sMethodSet.add(METHOD_SET_POLICY);
        sMethodSet.add(METHOD_TRIM_VIDEO);
        sMethodSet.add(METHOD_MERGE_VIDEO);
        sMethodSet.add(METHOD_MERGE_VIDEO_AUDIO);
        sMethodSet.add(METHOD_IS_RECORDING);
        sMethodSet.add(METHOD_INIT_GAME_VOICE);
        sMethodSet.add(METHOD_PUSH_GAME_VOICE_DATA);
        sMethodSet.add(METHOD_ENABLE_DEBUG_VOICE);

        // recording runs in a foreground service when targeting and running on Android 10+
        useFgs = getTargetSdkVersion() >= 29 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

        // init record
        mRecorder = CCRecorder.SharedCCRecorder();
        // With no recorder init still reports success below; the missing recorder shows up later
        // only as refused commands.
        if (mRecorder != null) {
            mRecorder.SetRecordCallBack(this);
            // The new permission policy starts enabled; a setNewPermissionPolicyEnable command can
            // switch it later.
            CCRecorder.SetNewPermissionPolicyEnable(true);
        } else {
            UniSdkUtils.w(TAG, "your devices is not support cc moment");
        }

        // init work thread
        mWorkerHandler = new WorkerHandler(HandlerThreadUtil.getWorkerThread().getLooper(), this);

        // done
        if (listener != null) {
            // Init always reports code 0, whether or not a recorder exists.
            listener.finishInit(0);
        }
    }

    @Override
    public void login() {
        // Login is purely local: fixed uid and session strings are stored, the state is set to
        // logged in and loginDone reports 0.
        setPropStr("UIN",  "SdkCcMomentUid");
        setPropStr("SESSION", "SdkCcMomentSession");
        setPropInt("LOGIN_STAT", 1);
        loginDone(0);
    }

    @Override
    public String getLoginSession() {
        // Without a login the session reads as "not_login" and the uid below as an empty string.
        return hasLogin() ? getPropStr("SESSION") : "not_login";
    }

    @Override
    public String getLoginUid() {
        return hasLogin() ? getPropStr("UIN") : "";
    }

    @Override
    public void logout() {

    }

    @Override
    public void openManager() {

    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }

    @Override
    public void upLoadUserInfo() {

    }

    /**
     * Returns the recorder's request code, read from the cached field on each call. Any failure
     * (class or field absent, wrong type) is logged and gives 0, and then only results with code 0
     * are forwarded.
     */
    private int getCcRequestCode() {
        int requestCode = 0;
        try {
            if(mRequestCodeField == null) {
                mRequestCodeField = Class.forName("com.netease.cc.screen_record.codec.CCRecorder").getDeclaredField("MEDIA_PRJ_REQUEST_CODE");
                mRequestCodeField.setAccessible(true);
            }
            requestCode = (int)mRequestCodeField.get(null);
        } catch (Throwable e) {
            UniSdkUtils.w(TAG, ""+e.getMessage());
        }
        return requestCode;
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.d(TAG, "sdkOnActivityResult..." + requestCode + "/" + resultCode);

        int ccRequestCode = getCcRequestCode();

        UniSdkUtils.i(TAG, "cc requestCode: " + ccRequestCode);

        // Results for other request codes are not meant for the recorder and are left alone.
        if (requestCode != ccRequestCode) {
            UniSdkUtils.i(TAG, "do nothing.");
            return;
        }

        if (mRecorder != null) {
            // With useFgs the result is passed into the foreground service's start and bind
            // intents; otherwise the recorder gets it directly with myCtx as the Activity.
            if (useFgs) {
                startFgService(requestCode, resultCode, data);
            } else {
                mRecorder.onActivityResult((Activity) myCtx, requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // startRecord runs whatever grantResults holds, so a denial in the system prompt still
        // leads to a start attempt with the last request's settings.
        if (CODE_REQ_PERMISSION == requestCode) {
            startRecord();
        }
    }

    @Override
    protected String getUniSDKVersion() {
        // The UniSDK version is the SDK version with "(1)" appended.
        return getSDKVersion() + "(1)";
    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public void extendFunc(String param) {
        UniSdkUtils.i(TAG, "extendFunc: " +param);

        // Below Android 5 every command is dropped with no reply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            UniSdkUtils.w(TAG, "only support devices in android 5 or above");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(param);
            String method = jsonObject.optString("methodId");

            // Unknown methodIds are ignored without a reply.
            if (!sMethodSet.contains(method)) {
                return;
            }

            if(mRecorder == null){
                UniSdkUtils.e(TAG, "null recorder.");
                return;
            }

            // The last start request is kept here for startRecord, which may run later, after the
            // permission prompt. The worker tasks get their own request in the message.
            if (METHOD_START_RECORD.equalsIgnoreCase(method)) {
                mMomentJsonObj = jsonObject;
            }

            // don't check permission
            boolean supportNoAudio = jsonObject.optBoolean("muteAudio", false);

            if (METHOD_START_RECORD.equalsIgnoreCase(method)) {
                // The dialog is shown only on Android 6+, where runtime permissions exist, when
                // the permission is missing and audio is wanted; in every other case recording
                // starts at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ContextCompat.checkSelfPermission(myCtx, PERMISSION_RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED && !supportNoAudio) {
                    // The first listener asks the system for the permission, whose answer comes
                    // back through sdkOnRequestPermissionsResult; the second sends a failed
                    // startRecord reply with a permission-denied error.
                    CcMtPermissionUtil.showDialog((Activity) myCtx
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(
                                            (Activity) myCtx
                                            , new String[] {PERMISSION_RECORD_AUDIO}
                                            , CODE_REQ_PERMISSION);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.putOpt("methodId", METHOD_START_RECORD);
                                        jsonObject.putOpt("result", false);
                                        jsonObject.putOpt("error", "permission denied");
                                        extendFuncCall(jsonObject.toString());
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                } else {
                    startRecord();
                }
            } else if (METHOD_STOP_RECORD.equalsIgnoreCase(method)) {
                // Stopping sends no reply here; onStop sends one when the recorder reports it.
                stopRecord();
            } else if(METHOD_TRIM_VIDEO.equalsIgnoreCase(method)){
                // Trim, merge, audio merge and state queries carry the request JSON in the message
                // and are answered from the worker thread.
                Message.obtain(mWorkerHandler, CODE_TRIM, jsonObject).sendToTarget();
            } else if(METHOD_MERGE_VIDEO.equalsIgnoreCase(method)){
                // The merge flag travels in arg1 and is 0 when the request has none.
                Message.obtain(mWorkerHandler, CODE_MERGE_VIDEOS, jsonObject.optInt("flag", 0), 0, jsonObject).sendToTarget();
            } else if(METHOD_MERGE_VIDEO_AUDIO.equalsIgnoreCase(method)){
                Message.obtain(mWorkerHandler, CODE_MERGE_VIDEO_AUDIO, jsonObject).sendToTarget();
            } else if(METHOD_IS_RECORDING.equalsIgnoreCase(method)){
                Message.obtain(mWorkerHandler, CODE_IS_RECORDING, jsonObject).sendToTarget();
            } else if(METHOD_INIT_GAME_VOICE.equalsIgnoreCase(method)){
                // Missing fields default to 44100 Hz, one channel and 16 bits; the recorder's int
                // return is added as result and the request is sent back.
                int result = mRecorder.initGameVoice(jsonObject.optInt("audioSampleRate", 44100)
                        , jsonObject.optInt("channels", 1), jsonObject.optInt("bitsPerSample", 16));
                try {
                    jsonObject.putOpt("result", result);
                    extendFuncCall(jsonObject.toString());
                } catch (Exception ignore){}
            } else if(METHOD_ENABLE_DEBUG_VOICE.equalsIgnoreCase(method)){
                // Debug voice changes only when both paths are given, with enable defaulting to
                // true; no reply is sent.
                if(jsonObject.has("pushPath") && jsonObject.has("pollPath")){
                    mRecorder.enableDebugVoice(jsonObject.optBoolean("enable", true)
                            , jsonObject.optString("pushPath"), jsonObject.optString("pollPath"));
                }
            } else if(METHOD_PUSH_GAME_VOICE_DATA.equalsIgnoreCase(method)){
                // Each array element is narrowed to a byte by keeping its low 8 bits, so 200
                // becomes -56 and 255 becomes -1. size is passed as given and not compared with
                // the array length, and an empty array pushes nothing.
                if(jsonObject.has("voiceData") && jsonObject.has("size")){
                    JSONArray voiceArray = jsonObject.optJSONArray("voiceData");
                    if (voiceArray.length() > 0) {
                        byte[] data = new byte[voiceArray.length()];
                        for (int i = 0; i != data.length; ++i) {
                            data[i] = (byte) (voiceArray.optInt(i));
                        }
                        mRecorder.pushGameVoiceData(data, jsonObject.optInt("size"));
                    }
                }
            } else if(METHOD_SET_POLICY.equalsIgnoreCase(method)){
                // Missing enable means true; no reply is sent.
                CCRecorder.SetNewPermissionPolicyEnable(jsonObject.optBoolean("enable", true));
            }
        } catch (Exception e) {
            // Malformed JSON or a field of the wrong type read without a fallback ends here, is
            // only printed, and produces no reply.
            e.printStackTrace();
        }
    }

    /**
     * Takes the voice bytes as an argument instead of a JSON array, skipping the per-element
     * conversion of the other overload; every other methodId is ignored here.
     */
    @Override
    public void extendFunc(String param, Object... objs) {
        UniSdkUtils.i(TAG, "extendFunc: " + param + ", " + Arrays.toString(objs));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            UniSdkUtils.w(TAG, "only support devices in android 5 or above");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(param);
            String method = jsonObject.optString("methodId");

            if (!sMethodSet.contains(method)) {
                return;
            }

            if (mRecorder == null) {
                UniSdkUtils.e(TAG, "null recorder.");
                return;
            }

            if (METHOD_PUSH_GAME_VOICE_DATA.equalsIgnoreCase(method)) {
                if (objs != null && objs.length > 0) {
                    // Exactly one argument is expected and cast to byte[]; any other type throws
                    // and is caught below. size defaults to the array length, so 4096 bytes with
                    // no size pushes 4096.
                    if (objs.length == 1) {
                        byte[] data = (byte[]) objs[0];
                        mRecorder.pushGameVoiceData(data, jsonObject.optInt("size", data.length));
                    } else {
                        UniSdkUtils.w(TAG, "call ntExtendFunc(json, byte[])");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The shared projection-in-use flag is cleared only when the recorder returns 0, while the
     * foreground service is stopped either way.
     */
    private void stopRecord() {
        if(mRecorder != null){
            int result = mRecorder.stopRecord();
            UniSdkUtils.i(TAG, "stop:" + result);
            if (result == 0) {
                SdkMgr.getInst().setPropInt("MEDIA_PROJECTION_MANAGER_IN_USE", 0);
            }
            stopFgService();
        }
    }

    /**
     * Builds recorder settings from the last start request and starts. No success reply is sent
     * here; onStart sends it when the recorder reports through the callback registered in init.
     */
    private void startRecord() {
        if(mMomentJsonObj == null){
            UniSdkUtils.e(TAG, "null mMomentJsonObj");
            return;
        }

        try {
            // The flag lives in the SdkMgr props and is shared beyond this class, which only ever
            // clears it; a value of 1 blocks the start and the request JSON comes back with result
            // false.
            boolean mediaProjMgrInUsed = SdkMgr.getInst().getPropInt("MEDIA_PROJECTION_MANAGER_IN_USE", 0) == 1;
            if (mediaProjMgrInUsed) {
                UniSdkUtils.w(TAG, "media projection is in used.");
                mMomentJsonObj.putOpt("result", false);
                mMomentJsonObj.putOpt("error", "media projection is in used.");
                extendFuncCall(mMomentJsonObj.toString());
                return;
            }

            int quality = mMomentJsonObj.optInt("quality");
            int w = mMomentJsonObj.optInt("width");
            int h = mMomentJsonObj.optInt("height");
            int fps = mMomentJsonObj.optInt("fps");
            int vbr = mMomentJsonObj.optInt("vbr");

            boolean muteAudio = mMomentJsonObj.optBoolean("muteAudio", false);

            // support fileOutput and path
            String path = mMomentJsonObj.optString("fileOutput");
            if (TextUtils.isEmpty(path)) {
                path = mMomentJsonObj.optString("path");
            }

            // Quality mapping: 0 keeps level 1 and writes 3 into the request; 1 means custom
            // width, height, bitrate and fps; any other value v becomes level v-2, so 2→0, 3→1,
            // 4→2, and a negative value such as -1 gives -3, which falls back to 1.
            int qlt = 1;
            if (quality == 0) {
                UniSdkUtils.w(TAG, "quality not set...");
                mMomentJsonObj.putOpt("quality", 3);
            } else if (1 == quality) {
                UniSdkUtils.i(TAG, "customer params");

                // Level -1 marks custom values; setQuanlity is then skipped further down so a
                // preset cannot override them.
                qlt = -1;
                if (w > 0 && h > 0 && vbr > 0 && fps > 0) {
                    mRecorder.setWdith(w);
                    mRecorder.setHeight(h);
                    // Bitrates up to 2000 are read as kbps, so 1500 becomes 1500000; larger values
                    // are taken as bps already.
                    if (vbr <= 2000)
                        mRecorder.setBitrate(vbr * 1000);
                    else
                        mRecorder.setBitrate(vbr);
                    mRecorder.setFps(fps);
                } else {
                    // If any custom value is missing or not positive, preset level 1 is used
                    // instead.
                    qlt = 1;
                    UniSdkUtils.w(TAG, "customer params but no params set...");
                }
            } else {
                qlt = quality - 2;
                if (qlt < 0) {
                    qlt = 1;
                }
            }

            // Without fileOutput or path the video goes to the app's external files directory,
            // named by the current time in milliseconds, and the chosen path is written back as
            // fileOutput.
            if (TextUtils.isEmpty(path)) {
                UniSdkUtils.w(TAG, "path not set...");
                File videoPath = new File(myCtx.getExternalFilesDir(null)
                        , "" + System.currentTimeMillis() + ".mp4");
                path = videoPath.getPath();
                mMomentJsonObj.putOpt("fileOutput", path);
            }

            // Watermark is off when neither image key has text. If the waterImageInAssets key is
            // present at all, even empty, the asset branch runs and the bitmap goes with
            // waterImageWidth (default 200); otherwise the whole rec_ext JSON is handed over. A
            // failure here is only printed and the start goes on.
            if (mMomentJsonObj.has("rec_ext")) {
                try {
                    JSONObject ext = mMomentJsonObj.optJSONObject("rec_ext");
                    if (TextUtils.isEmpty(ext.optString("waterImageInAssets")) && TextUtils.isEmpty(ext.optString("waterImage"))) {
                        mRecorder.enabeDrawWaterMark(false);
                    } else {
                        if (ext.has("waterImageInAssets")) {
                            Bitmap bitmap = getImageFromAssetsFile(ext.optString("waterImageInAssets"));
                            if (bitmap != null) {
                                UniSdkUtils.i(TAG, "assets water image loaded");
                                mRecorder.enabeDrawWaterMark(true);
                                mRecorder.setExternalWaterMarkBitmap(bitmap, ext.optInt("waterImageWidth", 200));
                            } else {
                                UniSdkUtils.e(TAG, "assets water image not exist or fail to load");
                                mRecorder.setExternalWaterMarkBitmap(null, 0);
                                mRecorder.enabeDrawWaterMark(false);
                            }
                        } else {
                            mRecorder.setExternalWaterMark(ext.toString());
                            mRecorder.enabeDrawWaterMark(true);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                mRecorder.enabeDrawWaterMark(false);
            }

            if (qlt >= 0) {
                mRecorder.setQuanlity(qlt);
            }

            // crop regions
            if(mMomentJsonObj.has("region") || mMomentJsonObj.has("cropRegion")){
                JSONObject cropRegions = mMomentJsonObj.optJSONObject("region");
                if(cropRegions == null) {
                    cropRegions = mMomentJsonObj.optJSONObject("cropRegion");
                }

                if(cropRegions != null){
                    RectF region = null;
                    float x = (float) cropRegions.optDouble("x_ratio", cropRegions.optDouble("x", 0));
                    float y = (float) cropRegions.optDouble("y_ratio", cropRegions.optDouble("y", 0));
                    float right = (float) cropRegions.optDouble("w_ratio", cropRegions.optDouble("width", 1));
                    float bottom = (float) cropRegions.optDouble("h_ratio", cropRegions.optDouble("height", 1));
                    // right and bottom are edges for RectF, not sizes. So x 0.2 with
                    // w 0.8 keeps the middle 60% of the width. Edges left of or above the origin,
                    // or beyond 1, fall back to the full screen.
                    boolean invalid = right < x || bottom < y || right > 1f || bottom > 1f;
                    if (invalid) {
                        UniSdkUtils.w(TAG, "invalid x/y/w/h for region");
                        mRecorder.SetRecordRect(null);
                    } else {
                        region = new RectF(x, y, right, bottom);
                        mRecorder.SetRecordRect(region);
                    }
                } else {
                    UniSdkUtils.w(TAG, "invalid json object for region");
                    mRecorder.SetRecordRect(null);
                }
            } else {
                mRecorder.SetRecordRect(null);
            }

            mRecorder.setMoviePath(path);
            mRecorder.enableRecordAudio(!muteAudio);
            // myCtx is cast to Activity, so the SDK must be built with an Activity context;
            // otherwise the cast throws and is caught below, with no reply.
            mRecorder.startRecord((Activity) myCtx);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the asset cannot be opened or decoded, which the watermark code treats as
     * no image.
     */
    private Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap image = null;
        AssetManager am = myCtx.getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Runs on the worker thread. TrimVideo is created lazily and shared with merge and mergeVa;
     * all three are called from the same handler, so they run one at a time.
     */
    private void trim(JSONObject request){
        if(mTrimVideo == null){
            mTrimVideo = new TrimVideo();
        }

        String fileInput = request.optString("fileInput");
        String fileOutput = request.optString("fileOutput");
        int start = request.optInt("start");
        int end = request.optInt("end");

        // transform ms to s
        if (start >= 1000) {
            start = start / 1000;
        }
        if (end >= 1000) {
            end = end / 1000;
        }

        // An empty or reversed range is widened to one second past start; start 5000 and end 4000
        // become 5 and 4, then end becomes 6.
        if(end <= start){
            end = start + 1;
        }

        // -1 is reported when TrimVideo throws; otherwise its own return goes into result, and a
        // reply is always sent.
        int result = -1;
        try {
            result = mTrimVideo.trim(fileInput, fileOutput, start, end);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            request.putOpt("result", result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        extendFuncCall(request.toString());
    }

    private void merge(int flag, JSONObject request){
        if(mTrimVideo == null){
            mTrimVideo = new TrimVideo();
        }

        JSONArray inputArray = request.optJSONArray("fileInputs");
        // With no inputs the method returns without any reply.
        if(inputArray == null || inputArray.length() == 0){
            return ;
        }

        ArrayList<String> inputVideos = new ArrayList<>(inputArray.length());
        for(int i = 0; i != inputArray.length(); ++i){
            inputVideos.add(inputArray.optString(i));
        }

        String fileOutput = request.optString("fileOutput");

        // check each path
        boolean allExists = true;
        // The first missing file ends the check; the merge is then skipped, and result false is
        // still sent back.
        for(String input : inputVideos){
            if(!(new File(input)).exists()){
                allExists = false;
                break;
            }
        }

        boolean result = false;
        if (allExists) {
            try {
                result = mTrimVideo.mergeVideoList(inputVideos, fileOutput, flag);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            UniSdkUtils.e(TAG, "input file(s) not exist.");
        }

        try {
            request.putOpt("result", result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        extendFuncCall(request.toString());
    }

    private void mergeVa(JSONObject request){
        if(mTrimVideo == null){
            mTrimVideo = new TrimVideo();
        }

        String videoInput = request.optString("videoInput");
        String audioInput = request.optString("audioInput");
        String fileOutput = request.optString("fileOutput");

        // Any empty path returns without a reply.
        if(TextUtils.isEmpty(videoInput) || TextUtils.isEmpty(audioInput) || TextUtils.isEmpty(fileOutput)){
            UniSdkUtils.e(TAG, "invalid params.");
            return ;
        }

        String message = null;
        int result = -1;

        // msg stays null when both inputs exist, and putOpt skips null values, so msg appears only
        // for missing files; result stays -1 then or when addaudio throws.
        if((new File(videoInput)).exists() && (new File(audioInput)).exists()){
            try {
                result = mTrimVideo.addaudio(videoInput, audioInput, fileOutput);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            message = "input files not exist";
            UniSdkUtils.e(TAG, "input files not exist");
        }

        try {
            request.putOpt("result", result);
            request.putOpt("msg", message);
        } catch (Exception e) {
            e.printStackTrace();
        }

        extendFuncCall(request.toString());
    }

    private void getRecordingState(JSONObject request){
        boolean isRecording = false;
        if(mRecorder != null){
            isRecording = mRecorder.isRecording();
        }
        UniSdkUtils.i(TAG, "isRecording: " + isRecording);

        try {
            // The state is sent under both result and isRecording.
            request.putOpt("result", isRecording);
            request.putOpt("isRecording", isRecording);
        } catch (Exception e) {
            e.printStackTrace();
        }

        extendFuncCall(request.toString());
    }

    /**
     * Recorder callback: reports startRecord success in a new JSON, not the request, so fields
     * such as fileOutput are not echoed back.
     */
    @Override
    public void onStart() {
        UniSdkUtils.i(TAG, "onStart");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("methodId", METHOD_START_RECORD);
            jsonObject.putOpt("result", true);
            extendFuncCall(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stop reply carries only methodId, with no result field.
     */
    @Override
    public void onStop() {
        UniSdkUtils.i(TAG, "onStop");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("methodId", METHOD_STOP_RECORD);
            extendFuncCall(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stopping first also clears the in-use flag when the recorder returns 0 and stops the
     * foreground service; the errorRecord reply then carries the code and message.
     */
    @Override
    public void onError(int code, String error) {
        UniSdkUtils.e(TAG, "onError: " + code + ", " + error);
        stopRecord();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("methodId", "errorRecord");
            jsonObject.putOpt("result", false);
            jsonObject.putOpt("code", code);
            jsonObject.putOpt("error", error);
            extendFuncCall(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and holding the SDK weakly, so the long-lived worker looper does not keep the SDK
     * alive; once the SDK is collected, queued requests are dropped with no reply.
     */
    private static class WorkerHandler extends Handler {

        private final WeakReference<SdkCcMoment> mRef;

        WorkerHandler(Looper looper, SdkCcMoment sdk) {
            super(looper);
            mRef = new WeakReference<>(sdk);
        }

        @Override
        public void handleMessage(Message msg) {
            SdkCcMoment cc = mRef.get();
            if (cc == null) {
                UniSdkUtils.e(TAG, "null ref.");
                return;
            }
            switch (msg.what) {
                case CODE_TRIM:
                    cc.trim((JSONObject) msg.obj);
                    break;
                case CODE_MERGE_VIDEOS:
                    cc.merge(msg.arg1, (JSONObject) msg.obj);
                    break;
                case CODE_MERGE_VIDEO_AUDIO:
                    cc.mergeVa((JSONObject) msg.obj);
                    break;
                case CODE_IS_RECORDING:
                    cc.getRecordingState((JSONObject) msg.obj);
                    break;
            }
        }

    }

    /**
     * Inner class so it reads mRecorder and myCtx at connect time. On connect it casts the binder
     * to the service's binder and passes the Activity and recorder to its startRecord, which is
     * the service-path start.
     */
    private class RecordingServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            UniSdkUtils.i(TAG, "onServiceConnected: " +componentName+", "+ iBinder);
            CcMomentRecordingForegroundService.RecordingServiceBinder binder = (CcMomentRecordingForegroundService.RecordingServiceBinder) iBinder;
            if (mRecorder != null) binder.startRecord((Activity) myCtx, mRecorder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            UniSdkUtils.i(TAG, "onServiceDisconnected: " + componentName);
        }
    }

    /**
     * The same request code, result code and data go into both the start intent and the bind
     * intent. startForegroundService needs API 26, which useFgs already guarantees by requiring
     * 29; the service is started before it is bound.
     */
    private void startFgService(int req, int code, Intent data) {
        if (useFgs) {
            UniSdkUtils.i(TAG, "startFgService: " + code + ", " + data);
            Intent start = new Intent(myCtx, CcMomentRecordingForegroundService.class);
            start.putExtra("requestCode", req);
            start.putExtra("resultCode", code);
            start.putExtra("data", data);
            myCtx.startForegroundService(start);

            Intent bind = new Intent(myCtx, CcMomentRecordingForegroundService.class);
            bind.putExtra("requestCode", req);
            bind.putExtra("resultCode", code);
            bind.putExtra("data", data);

            // A start while recording replaces the binding, so the earlier one is released first.
            if (connection != null) {
                myCtx.unbindService(connection);
            }
            connection = new RecordingServiceConnection();
            myCtx.bindService(bind, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The connection is unbound before stopService and set to null so a later start or stop does
     * not unbind it again; any error is only printed.
     */
    private void stopFgService() {
        if (useFgs) {
            try {
                if (connection != null) {
                    myCtx.unbindService(connection);
                    connection = null;
                }
                myCtx.stopService(new Intent(myCtx, CcMomentRecordingForegroundService.class));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Gives 0 when the package info cannot be read, which makes useFgs false.
     */
    private int getTargetSdkVersion() {
        int target = 0;
        try {
            PackageInfo info = myCtx.getPackageManager().getPackageInfo(myCtx.getPackageName(), 0);
            target = info.applicationInfo.targetSdkVersion;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return target;
    }

    @Override
    public void exit() {
        // The foreground service and its binding are released before the base class exits.
        stopFgService();
        super.exit();
    }
}
