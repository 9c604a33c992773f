/*
 * Wraps Android screen capture in one shared recorder. A caller asks for capture permission with
 * startRecord and forwards the activity result to onActivityResult. The granted MediaProjection,
 * with the video and audio settings held in fields, then goes to a new ScreenRecorder that encodes
 * into the movie path. Quality, size, bitrate, watermarks, record rectangle and game audio must be
 * set beforehand, because they are read only when capture starts. Under the new permission policy,
 * the granting Intent is kept in a static field so later starts reuse it without asking again.
 */
package com.netease.cc.screen_record.codec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.netease.cc.screen_record.codec.screencapture.WaterMarkData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CCRecorder {

    private static final String TAG = "[CCR]";

    private static CCRecorder _instance = null;
    public static final int     CCVIDEO_QUALITY_LOW = 0;
    public static final int     CCVIDEO_QUALITY_MEDIUM = 1;
    public static final int     CCVIDEO_QUALITY_HIGH = 2;
    public static final int     CCVIDEO_QUALITY_SUPER = 3;

    public static final int     CCVIDEO_AUDIO_SRC_MIC = 1;

    /**
     * Incremented on every permission request, so onActivityResult accepts only the newest
     * request; e.g. after two startRecord calls the code is 10667 and a late result carrying 10666
     * is rejected.
     */
    private static int MEDIA_PRJ_REQUEST_CODE = 10665;
    private static int VERSION = 10003;

    /**
     * Gives notifyError the reason text for each code; a code not listed here, such as
     * ERROR_IN_RECORDING, looks up to null.
     */
    private static Map<Integer,String> code_2_tip = new HashMap<Integer,String>();

    static
    {
        code_2_tip.put(IRecordCallback.ERROR_PERMISSION_REJECT,"Cannot Get Screen Projection Permission");
        code_2_tip.put(IRecordCallback.ERROR_PROJECTION_NULL,"Cannot Get Screen Projection");
        code_2_tip.put(IRecordCallback.ERROR_INVALID_PARAM,"Invalid Screen Record Params");
        code_2_tip.put(IRecordCallback.ERROR_START_FOR_NOT_INIT,"Please Init CCRecorder First");
        code_2_tip.put(IRecordCallback.ERROR_STOP_FOR_NOT_START,"Please Stop CCRecorder First");

    }

    private MediaProjectionManager mMediaProjectionManager;
    /**
     * Static, so it outlives any single recording; stopRecord releases it on every stop.
     */
    private static GameVoiceBuffer mGameVoiceBuffer;
    private boolean mEnableRecordAudio = false;
    private boolean mEnableDrawWaterMark = true;
    /**
     * Real display size cached by onActivityResult and passed to ScreenRecorder next to the encode
     * config; the reuse path in startRecord keeps the last cached values.
     */
    private int     dm_width;
    private int     dm_height;
    /**
     * Read by createVideoConfig at each start; setQuanlity overwrites all four together.
     */
    private int     mWidth         = 1280;
    private int     mHeight        = 720;
    private int     mFps           = 25;
    private int     mBitrate       = 2500000;

    private IRecordCallback mRecordCallback = null;
    private MediaProjection mMediaProjection = null;
    private ScreenRecorder  mRecorderInstance = null;

    private Bitmap          mWaterMarkBitmap = null;
    private Bitmap          mExternalWaterMarkBitmap = null;
    private int             mExternalWaterWidth = 0;

    private boolean mUseGameVoice = false;
    private int mSampleRate = 44100;
    private int mChannels = 1;
    /**
     * Vertically flipped copy of the rectangle given to SetRecordRect; null until one is set.
     */
    private RectF screenRect = null;

    private boolean mRecording = false;

    private int mAudioSource =     CCVIDEO_AUDIO_SRC_MIC;
    private int mQuality     =     CCVIDEO_QUALITY_MEDIUM;
    private String mMoviePath =    "";

    private static boolean newPermissionPolicy = false;
    private static Intent  screenshotPermission;

    private CCRecorder()
    {
        // Decoded once per instance; startCapture turns these bytes into the built-in watermark
        // bitmap.
        mWaterMarkByteArray = Base64.decode(WaterMarkData.base64WaterMarkString,Base64.DEFAULT);
    }

    private byte[] mWaterMarkByteArray = null;

    public static CCRecorder SharedCCRecorder() {
        // MediaProjection needs API level 21, so older systems get null instead of an instance,
        // and so does a version that could not be parsed (-1).
        if(getAndroidSDKVersion() < 21)
        {
            return null;
        }
        if(_instance == null)
        {
            _instance = new CCRecorder();
        }
        return  _instance;
    }

    public void startRecord(Activity activity) {
        Log.i(TAG, "start record " + newPermissionPolicy + " " + screenshotPermission);
        // With a cached permission Intent, capture restarts without a dialog: the old projection
        // is stopped and a new one is built from a clone of the cached Intent.
        if (hasProjectionPermission()) {
            if (mMediaProjection != null) {
                mMediaProjection.stop();
                mMediaProjection = null;
            }

            try {
                mMediaProjection = mMediaProjectionManager.getMediaProjection(Activity.RESULT_OK,
                        (Intent) screenshotPermission.clone());
                if (mMediaProjection != null) {
                    startCapture();
                    return;
                }
                Log.e(TAG, "[Error] can not get projection");
            }catch (Exception e)
            {
                // A failure is only logged; control falls through to a fresh permission request
                // below.
                Log.e(TAG,e.toString()   );
            }
        }
        mMediaProjectionManager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The system dialog's result arrives in the activity, which must pass it on to
        // onActivityResult here with this same request code.
        activity.startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), ++MEDIA_PRJ_REQUEST_CODE);
    }


    public int onActivityResult(Activity activity,int requestCode, int resultCode, Intent data)
    {
        if(requestCode != MEDIA_PRJ_REQUEST_CODE)
        {
            Log.i(TAG, "REQUEST CODE NOT EQUAL " + requestCode + " != " + MEDIA_PRJ_REQUEST_CODE);
            return IRecordCallback.ERROR_INVALID_PARAM;
        }
        if (resultCode != Activity.RESULT_OK)
        {
            notifyError(IRecordCallback.ERROR_PERMISSION_REJECT);
            // Drops the cached permission so the next start asks the user again.
            screenshotPermission = null;
            return IRecordCallback.ERROR_PROJECTION_NULL;
        }
        // 获取录屏权限
        mMediaProjectionManager  = (MediaProjectionManager) (activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE));
        mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
        if (mMediaProjection == null) {
            Log.e(TAG, "media projection is null");
            notifyError(IRecordCallback.ERROR_PROJECTION_NULL);
            return IRecordCallback.ERROR_PERMISSION_REJECT;
        }
        // The granting Intent is cached only under the new policy, as a clone, so later changes to
        // the caller's Intent do not touch it.
        if (newPermissionPolicy) {
            screenshotPermission = (Intent)data.clone();
        }
        // 获取权限成功后，缓存视频尺寸
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes the system bars, giving the full physical display size.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        dm_width = metrics.widthPixels;
        dm_height = metrics.heightPixels;
        return startCapture();
    }

    private int startCapture() {

        Log.i(TAG, String.format("start Capture audio(%b) game_voice(%b)",mEnableRecordAudio,mUseGameVoice));
        MediaProjection mediaProjection = mMediaProjection;
        VideoEncodeConfig videoEncodeConfig = createVideoConfig();
        // Null audio config means a video-only recording.
        AudioEncodeConfig audioEncodeConfig = mEnableRecordAudio?createAudioConfig() : null; // audio can be null

        // Nothing will own the projection without a recorder, so it is stopped before the error
        // goes out.
        if (videoEncodeConfig == null) {
            mediaProjection.stop();
            notifyError(IRecordCallback.ERROR_INVALID_PARAM);
            return IRecordCallback.ERROR_INVALID_PARAM;
        }



        // A recording still running is ended first, so its file is closed and its encoders released.
        if (mRecorderInstance != null) {
            mRecorderInstance.quit();
        }
        mRecorderInstance = newRecorder(dm_width,dm_height, mediaProjection, videoEncodeConfig, audioEncodeConfig, mMoviePath);

        // Game audio replaces the microphone only after a successful initGameVoice.
        if(mUseGameVoice)
        {
            mRecorderInstance.setGameVoiceBuffer(mGameVoiceBuffer);
        }

        if(mEnableDrawWaterMark){

            try {
                // The built-in watermark is decoded again on every start and drawn at its own
                // pixel width.
                if(mWaterMarkByteArray != null && mWaterMarkByteArray.length > 0)
                {
                    mWaterMarkBitmap = BitmapFactory.decodeByteArray(mWaterMarkByteArray,0,mWaterMarkByteArray.length);
                }

                if(mWaterMarkBitmap != null)
                {
                    mRecorderInstance.setWaterMark(mWaterMarkBitmap, mWaterMarkBitmap.getWidth());
                }

                if(mExternalWaterMarkBitmap!=null)
                {
                    // A width of 0 means the bitmap's own width; e.g. a 200-pixel-wide image set
                    // with width 0 is drawn 200 wide.
                    if(mExternalWaterWidth == 0)
                    {
                        mExternalWaterWidth = mExternalWaterMarkBitmap.getWidth();
                    }
                    mRecorderInstance.setExternalWaterMark(mExternalWaterMarkBitmap,mExternalWaterWidth);
                }
            }catch (Exception e)
            {
                // Watermark failures are only printed, so recording still starts without them.
                e.printStackTrace();
            }

        }

        if(mRecorderInstance != null)
        {
            mRecorderInstance.start();
        }else{
            notifyError(IRecordCallback.ERROR_START_FOR_NOT_INIT);
            return IRecordCallback.ERROR_START_FOR_NOT_INIT;
        }

        return 0;
    }


    public int stopRecord() {
        Log.i(TAG, "stop record " + newPermissionPolicy + " " + screenshotPermission);
        // The shared game voice buffer is released on every stop, even when no recorder is
        // running.
        if(mGameVoiceBuffer != null) {
            mGameVoiceBuffer.release();
        }

        if(mRecorderInstance != null)
        {
            mRecorderInstance.quit();
            mRecorderInstance = null;
        }else{
            // Nothing was recording; the caller gets -1, not an IRecordCallback code.
            return -1;
        }
        return 0;
    }

    public boolean isRecording() {
        if(mRecorderInstance == null) return false;

        return mRecorderInstance.isRecording();
    }

    public int initGameVoice(int sampleRate, int channels, int bitsPerSample)
    {
        if(mGameVoiceBuffer == null)
        {
            mGameVoiceBuffer = new GameVoiceBuffer();
        }

        int ret = mGameVoiceBuffer.init(sampleRate, channels, bitsPerSample);

        // Game audio turns on only when init returns 0. Rate and channels are stored either way,
        // but createAudioConfig reads them only when mUseGameVoice is set.
        if(ret == 0)
        {
            mUseGameVoice = true;
        }

        mSampleRate = sampleRate;
        mChannels = channels;


        return  ret;
    }

    public void pushGameVoiceData(byte [] data, int len)
    {
        try {
            // Data pushed before initGameVoice is dropped with a log line, and exceptions from the
            // buffer are printed, not thrown to the caller.
            if(mGameVoiceBuffer != null) {
                mGameVoiceBuffer.pushGameVoiceBufferData(data, len);
            }
            else
            {
                Log.d(TAG,"==========game voice buffer null=======");
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public void enableDebugVoice(boolean enable, String dirPath, String fileName)
    {
        if(mGameVoiceBuffer != null)
        {
            mGameVoiceBuffer.enableDebug(enable, dirPath, fileName);
        }
    }

    public void enableRecordAudio(boolean enable)
    {
        mEnableRecordAudio = enable;
    }

    public void enabeDrawWaterMark(boolean enable){
        mEnableDrawWaterMark = enable;
    }

    private ScreenRecorder newRecorder(int width ,int height ,MediaProjection mediaProjection, VideoEncodeConfig video, AudioEncodeConfig audio, String path) {

        ScreenRecorder r = new ScreenRecorder(video, audio, width,height ,screenRect ,mediaProjection, path);

        // Forwards recorder events to the registered IRecordCallback, if any, on whatever thread
        // ScreenRecorder calls them.
        r.setCallback(new ScreenRecorder.Callback() {
            long startTime = 0;

            @Override
            public void onStart() {
                Log.i(TAG,"onStart");
                if(mRecordCallback!=null)
                {

                    mRecordCallback.onStart();
                }
            }

            @Override
            public void onStop(Throwable error) {
                Log.i(TAG,"onStop " + (error!=null?error.toString():""));

                if(mRecordCallback!=null)
                {
                    if(error == null) {
                        mRecordCallback.onStop();
                    }else{
                        // A failed recording reports ERROR_IN_RECORDING with the throwable's text
                        // instead of a tip from code_2_tip.
                        mRecordCallback.onError(IRecordCallback.ERROR_IN_RECORDING,error.toString());
                    }
                }

            }

            @Override
            public void onRecording(long presentationTimeUs) {
                // The first timestamp becomes the reference, and later ones are measured from it
                // in milliseconds.
                if (startTime <= 0) {
                    startTime = presentationTimeUs;
                }
                long time = (presentationTimeUs - startTime) / 1000;
            }
        });
        return r;
    }

    public void   SetRecordCallBack(IRecordCallback cb)
    {
        mRecordCallback = cb;
    }

    public void   SetRecordRect(RectF rect )
    {
        // Coordinates are taken as fractions of the screen, with the top edge measured from the
        // other side. E.g. top 0.1 and height 0.3 give top 1.0 - 0.1 - 0.3 = 0.6 and bottom 0.9;
        // left and right are unchanged.
        if(rect != null){
            screenRect = new RectF(rect);
            screenRect.top = 1.0f - rect.top - rect.height();
            screenRect.bottom = screenRect.top + rect.height();
            Log.i(TAG,"SetRecordRect " + screenRect + rect);
        }

        // A null argument keeps the earlier rectangle, and that rectangle is still pushed to a
        // running recorder.
        if(mRecorderInstance != null )
        {
            mRecorderInstance.setRecordRect(screenRect);
        }
    }

    // only support local file
    public void setExternalWaterMark(String param)
    {
        // An empty string clears the external watermark.
        if(param == "" || param.isEmpty()) {
            mExternalWaterMarkBitmap = null;
            mExternalWaterWidth = 0;
            return;
        }

        String path = "";
        int width = 0;
        try{
            // Expects a JSON object with waterImage (a local file path) and waterImageWidth. Bad
            // JSON or a missing key is logged and leaves the previous watermark untouched, while a
            // file that cannot be decoded makes decodeFile return null and clears it.
            JSONObject jsonObject = new JSONObject(param);
            path  = jsonObject.getString("waterImage");
            width = jsonObject.getInt("waterImageWidth");
            mExternalWaterMarkBitmap = BitmapFactory.decodeFile(path);
            mExternalWaterWidth = width;
        }catch (Exception e)
        {
            Log.e(TAG,"===========set external watermark exception==========");
            e.printStackTrace();
        }


    }

    public  void setExternalWaterMarkBitmap(Bitmap bitmap ,int width)
    {
        // Null or a negative width clears the watermark; a width of 0 is kept and becomes the
        // bitmap's own width at start.
        if(bitmap == null || width < 0 )
        {
            mExternalWaterMarkBitmap = null;
            mExternalWaterWidth = 0;
            return;
        }

        mExternalWaterMarkBitmap = bitmap;
        mExternalWaterWidth = width;
    }

	public static int getAndroidSDKVersion() {
        int version = -1;
        try {
            // Build.VERSION.SDK is a string; if it fails to parse, the method returns -1.
            version = Integer.valueOf(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return version;
    }

    private VideoEncodeConfig createVideoConfig() {
        final String codecName = "OMX.qcom.video.encoder.avc";
        final String mime      = "video/avc";
        // Codec and MIME type are fixed; size, bitrate and frame rate come from the fields at each
        // start, so changes apply to the next recording.
        return new VideoEncodeConfig(mWidth, mHeight, mBitrate, mFps, 2, codecName, mime, null);
    }

    private AudioEncodeConfig createAudioConfig() {
        final String codecName = "OMX.google.aac.encoder";
        final String mime = "audio/mp4a-latm";
        // Microphone audio is mono at 44100 Hz; game audio uses the rate and channel count given
        // to initGameVoice.
        final int channelCount = mUseGameVoice?mChannels:1;
        int sampleRate = mUseGameVoice?mSampleRate:44100;
        final int bitRate = 64000;
        return new AudioEncodeConfig(codecName, mime, bitRate, sampleRate, channelCount, 1, mUseGameVoice);
    }

    public  int getAudioSource(){ return mAudioSource; }
    public  void setAudioSource(int audioSource){ mAudioSource = audioSource; }


    public void setMoviePath(String path ) {mMoviePath = path; }
    public  String getMoviePath() { return  "";}

    public  int getQuanlity(){ return  mQuality;}
    public void setQuanlity(int quanlity){
        mQuality = quanlity;

        // Each preset sets size, frame rate and bitrate together; e.g. HIGH gives 960x540 at 25
        // fps and 1.5 Mbit/s. An unknown value is stored but leaves the encode settings unchanged.
        switch (quanlity)
        {
            case CCVIDEO_QUALITY_LOW:
                setWdith(640);
                setHeight(360);
                setFps(20);
                setBitrate(800000);
                break;
            case CCVIDEO_QUALITY_MEDIUM:
                setWdith(720);
                setHeight(640);
                setFps(20);
                setBitrate(1200000);
                break;
            case CCVIDEO_QUALITY_HIGH:
                setWdith(960);
                setHeight(540);
                setFps(25);
                setBitrate(1500000);
                break;
            case CCVIDEO_QUALITY_SUPER:
                setWdith(1280);
                setHeight(720);
                setFps(30);
                setBitrate(2000000);
                break;

        }
    }


    public int getWdith() { return  mWidth; }
    public void setWdith(int width){
        mWidth  = width ;
    }

    public int getHeight(){ return mHeight; }
    public void setHeight(int height){
        mHeight  = height;
    }

    public int getFps(){ return mFps; }
    public void setFps(int fps){
        mFps  = fps;
    }

    public int getBitrate(){ return mBitrate; }
    public void setBitrate(int bitrate){
        mBitrate  = bitrate;
    }

    public int getVersion(){return  VERSION;}

    public static void SetNewPermissionPolicyEnable(boolean bNew) {
        // Static, so it governs permission caching for every start that follows.
        newPermissionPolicy = bNew;
    }

    private boolean hasProjectionPermission() {
        // Reuse needs both the new policy and an Intent cached by a successful onActivityResult.
        return newPermissionPolicy && screenshotPermission != null;
    }

    private void notifyError(int nCode) {
        if(mRecordCallback!=null)
        {
            // The reason text comes from code_2_tip.
            mRecordCallback.onError(nCode,code_2_tip.get(nCode));
        }
    }
}
