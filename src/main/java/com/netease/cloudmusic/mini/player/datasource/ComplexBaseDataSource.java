/*
 * An abstract audio data source that serves a track's bytes either from a fully cached local file
 * or from a URL streamed through a cached buffer source. read() picks the path from
 * isLocalCacheComplete. The remote path first resolves the play URL through the subclass's
 * getPlayUrlInfo, which updates the track meta and the URL. Both paths then go through readInner,
 * which creates the NMBufferSource and its CacheRequest on first use and maps the Read results to
 * READ_* codes. The buffer handler's progress events feed getBufferedPosition and the callback,
 * and close() releases the request and buffer once, however many times it is called.
 */
package com.netease.cloudmusic.mini.player.datasource;

import android.text.TextUtils;
import android.util.Log;

import com.netease.cloudmusic.mini.player.PlayerLog;
import com.netease.cloudmusic.mini.player.base.meta.MusicMeta;
import com.netease.cloudmusic.mini.player.basecore.CacheRequest;
import com.netease.cloudmusic.mini.player.buffersource.NMCacheBufferSourceManager;
import com.netease.cloudmusic.mini.player.buffersource.NMCacheConfigHelper;
import com.netease.cloudmusic.mini.player.callback.HttpSongUrlCallback;
import com.netease.cloudmusic.mini.player.meta.BizMusicMeta;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.meta.UrlInfo;
import com.netease.cloudmusic.mini.player.network.IPlayerNetRequest;
import com.netease.cloudmusic.sdk.NMCommonCache.NMBufferSource;
import com.netease.cloudmusic.sdk.NMCommonCache.NMBufferSourceHandler;
import com.netease.cloudmusic.sdk.NMCommonCache.NMVirtualFileManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.SocketFactory;

public abstract class ComplexBaseDataSource<T> implements IDataSource<T> {
    private static final String TAG = "ComplexBaseDataSource";
    /**
     * Reported by isCacheNeedDecode; subclasses set it, and the base class only reads it.
     */
    protected boolean mCacheNeedDecode = false;
    /**
     * Set to READ_FAIL when URL lookup returns null, after which readInner fails each read without
     * touching the buffer; close resets it to READ_NONE.
     */
    private int mReadState = READ_NONE;
    /**
     * Filled from the meta's current file size in setUri, or from the cached file's size in
     * checkLoadType. It is passed to the buffer source when that is created and returned by
     * getSize.
     */
    private long mDataSize;
    // 是否已经初始化
    private boolean mInited;
    // 是否正在读文件
    private volatile boolean mReading;
    /**
     * Stays -1 until the callback wrapper records an error code.
     */
    protected int mErrorCode = -1;
    /**
     * Atomic so that only the first close, from any thread, runs the release steps; readFromRemote
     * also checks it before opening a buffer source.
     */
    private AtomicBoolean mClosed = new AtomicBoolean(false);
    private volatile boolean stopRetryGetUrl = false;
    public static int[] TIMEOUT_SETTING = new int[]{4 * 1000, 8 * 1000, 10 * 1000, 20 * 1000, 60 * 1000, 120 * 1000};

    /**
     * 重试的延迟时间
     */
    public static long RETRY_INTERVAL = 2000;
    private final Object songUrlRetryLock = new Object();
    protected ComplexBaseDataSource.ComplexDataSourceConfig mConfig;
    protected BizMusicMeta<T> mMusicMeta;
    protected BizMusicMeta<T> mNextMusicMeta;
    private boolean isLocalCacheComplete = false;
    private IPlayerNetRequest mDataRequest;
    protected HttpSongUrlCallback mCallBack;
    /**
     * While true, read returns READ_COMPLETE at once without touching the buffer source.
     */
    private AtomicBoolean readComplete = new AtomicBoolean(false);
    private boolean mHasRecordFirstReadTime = false;
    /**
     * Written by the buffer handler's progress callback and returned by getBufferedPosition;
     * volatile so a reader on another thread sees the latest position.
     */
    private volatile long mDataCacheStartPosition = 0;
    /**
     * Checked after every readInner: when set, that read returns READ_ABORT and the flag is
     * cleared, so only one read is turned into an abort.
     */
    private boolean mTargetToAbortRead;
    private NMVirtualFileManager mManager;
    private String mUrl;
    private UrlInfo mUrlInfo;


    /**
     * loadType decides whether checkLoadType looks for a finished cache file and what
     * getDataSourceType reports.
     */
    public static class ComplexDataSourceConfig {
        public static final int TYPE_MIX_HTTP_LOCAL = 0;
        public static final int TYPE_ONLY_LOCAL = 1;

        public int loadType;
    }

    /**
     * This calls the abstract getNMVirtualFileManager before subclass field initializers have run,
     * so an override must not depend on the subclass's own instance fields.
     */
    public ComplexBaseDataSource() {
        initNMVirtualFileManager();
    }

    public abstract IPlayerNetRequest getPlayerNetRequest();

    public abstract NMVirtualFileManager getNMVirtualFileManager();

    /**
     * A null result, a thrown exception or an empty URL in the result each make the current read
     * return READ_FAIL.
     */
    public abstract UrlInfo getPlayUrlInfo(String musicId, int bitrate);

    public void putBizUrlData(UrlInfo dataBean) {

    }

    public abstract void mergeUrlInfoToMusicInfo(UrlInfo item, MusicMeta meta);

    /**
     * Mixed mode always forces the remote path. Only-local mode scans cache files keyed
     * "id_bitrate_md5", for example id "123", bitrate 320000 and md5 "ab" give "123_320000_ab".
     * The first cached file marks the cache complete and supplies mDataSize; if none is cached,
     * the flag keeps its previous value.
     */
    private void checkLoadType() {
        if (mConfig.loadType == ComplexBaseDataSource.ComplexDataSourceConfig.TYPE_MIX_HTTP_LOCAL) {
            isLocalCacheComplete = false;
            return;
        }

        for (NMCacheConfigHelper.NMCacheFile f : NMCacheConfigHelper.INSTANCE.getCacheFiles(mManager, mMusicMeta.getId() + "_" + mMusicMeta.getCurrentBitRate() + "_" + mMusicMeta.getCurrentMd5(), 0)) {
            if (f.getCached()) {
                isLocalCacheComplete = true;
                mDataSize = f.getCd_size();
                return;
            }
        }
    }

    /**
     * Same read and abort handling as the remote path, but with no URL or closed checks; any
     * Throwable becomes READ_FAIL. The read length comes from sampleData.length, not sampleSize.
     */
    private long readFromLocal(byte[] sampleData, long sampleSize) {
        long readcount = 0;
        try {
            readcount = readInner(sampleData, false);

            if (mTargetToAbortRead) {
                log("read_abort: mTargetToAbortRead true");
                mTargetToAbortRead = false;
                return READ_ABORT;
            }

            if (readcount == READ_FAIL) {
                log("read_fail:readcount -1");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            log("read_fail:>>>>>>error:" + Log.getStackTraceString(e));
            readcount = READ_FAIL;
        }
        return readcount;
    }

    /**
     * With no URL yet, it resolves one first; with a URL but no known size, it asks
     * getUrlDataSize. -10 from either step means continue, and any other value is returned to the
     * caller as the read result.
     */
    private long readFromRemote(byte[] sampleData, long sampleSize) {
        int state;
        if (TextUtils.isEmpty(mUrl)) {
            log("----------- getPlayUrl -----------");
            state = getPlayUrlInfoWithRetry();
            if (state != -10) return state;
        } else if (mDataSize <= 0) {
            log("----------- getUrlDataSize -----------");
            state = getUrlDataSize();
            if (state != -10) return state;
        }

        // A closed source returns READ_NONE here, so a read racing with close does not create a
        // new buffer source.
        synchronized (this) {
            if (mClosed.get()) {
                log("read_fail:closed ");
                mReadState = READ_NONE;
                return READ_NONE;
            }
        }

        long readcount = 0;
        try {
            readcount = readInner(sampleData, true);
            if (mTargetToAbortRead) {
                log("read_abort: mTargetToAbortRead true");
                mTargetToAbortRead = false;
                return READ_ABORT;
            }
            if (readcount == READ_FAIL) {
                log("read_fail:readcount -1");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            log("read_fail:>>>>>>error:" + Log.getStackTraceString(e));
            readcount = READ_FAIL;
        }
        return readcount;
    }

    /**
     * Makes a single call to getPlayUrlInfo and returns -10 on success. On success it merges the
     * info into the meta, copies md5, size, bitrate, duration and audition bounds, stores the URL,
     * then fires onSongUrlInfoGot2 and onFirstReadCallBack in that order.
     */
    private int getPlayUrlInfoWithRetry() {

        UrlInfo info = null;
        try {
            info = getPlayUrlInfo(mMusicMeta.getId(), mMusicMeta.getCurrentBitRate());
        } catch (Exception e) {
            e.printStackTrace();
            return READ_FAIL;
        }

        if (info != null) {
            mergeUrlInfoToMusicInfo(info, mMusicMeta);
            if (TextUtils.isEmpty(info.getUrl())) {
                if (mCallBack != null) {
                    mCallBack.onSongUrlInfoError(0, info.getCode());
                }
                PlayerLog.logNormal(TAG, "获取播放地址错误" + info.getCode());
                return READ_FAIL;
            }

            PlayerLog.logProcedure(TAG, ">>>get songUrlInfo",
                    PlayerLog.keyVals("musicSize", info.getSize(), "musicBr", info.getBr(),
                            "musicBitrate", mMusicMeta.getCurrentBitRate(), "musicMd5", info.getMd5(), "musicUrl", info.getUrl(),
                            "musicName", mMusicMeta.getMusicName(), "musicId", mMusicMeta.getId()));
            // Computed before setCurrentBitRate overwrites the meta: requesting 320000 and getting
            // 192000 back gives true.
            boolean changed = info.getBr() != mMusicMeta.getCurrentBitRate();
            mMusicMeta.setCurrentMd5(info.getMd5());
            mMusicMeta.setCurrentfilesize(info.getSize());
            mMusicMeta.setCurrentBitRate(info.getBr());
            mMusicMeta.setQeDuration(info.getTime());
            mMusicMeta.setAuditionStartPosition(info.getAuditionStartPosition());
            mMusicMeta.setAuditionEndPosition(info.getAuditionEndPosition());
            // Must follow setCurrentfilesize, because setUri copies mDataSize from the meta's
            // current file size.
            setUri(info.getUrl());
            mUrlInfo = info;

            if (mCallBack != null) {
                mCallBack.onSongUrlInfoGot2(this, changed);
            }

            if (mCallBack != null) {
                mCallBack.onFirstReadCallBack(mMusicMeta);
            }
        }

        // The failure is also kept in mReadState, so readInner fails fast if it is reached later.
        if (info == null) {
            mReadState = READ_FAIL;
            log("read_fail:urlInfo is null");
            return mReadState;
        }

        return -10;
    }

    private int getUrlDataSize() {
        return -10;
    }


    /**
     * Creates the buffer source on first call, using the meta's current bitrate, md5 and
     * mDataSize, so the URL step must run first. It opens the source and attaches a CacheRequest.
     * Read results map so that a positive count passes through, 0 becomes READ_COMPLETE, -2
     * becomes READ_ABORT and any other value becomes READ_FAIL.
     */
    private long readInner(byte[] sampleData, boolean isReadRemote) {

        if (bufferSource == null) {
            bufferSource = createBufferSource(this.nmBufferSourceHandler, mMusicMeta, mMusicMeta.getCurrentBitRate(), mMusicMeta.getCurrentMd5(), mDataSize, true, 3670016);
            bufferSource.Open();
            requestCallback = new CacheRequest(getPlayerNetRequest(), mMusicMeta, mUrlInfo, mCallBack, false);
            bufferSource.SetDataRequest(requestCallback);
            if (requestCallback != null) {
                requestCallback.setListener(new CacheRequest.RequestListener() {

                    @Override
                    public void requestStart() {
                        // Marks the source initialised once the cache request begins fetching.
                        if (!mInited) {
                            mInited = true;
                        }
                        log("request start time " + System.currentTimeMillis());
                    }

                    @Override
                    public void requestStop(String interruptMsg) {

                    }


                });
            }
            log("object init time " + System.currentTimeMillis());
        }

        // Checked after creation, so a failed URL lookup still leaves the buffer source built but
        // reads nothing from it.
        if (mReadState == READ_FAIL) {
            return READ_FAIL;
        }

        int readCount = bufferSource.Read(sampleData, sampleData.length);
        if (readCount > 0) {
        } else if (readCount == 0) {
            readCount = READ_COMPLETE;
        } else if (readCount == -2) {
            readCount = READ_ABORT;
        } else {
            readCount = READ_FAIL;
        }
        return readCount;
    }

    private void checkReadTime(long beforeReadTime) {
        System.currentTimeMillis();
    }

    /**
     * The position argument is not applied here; positioning goes through seek.
     */
    @Override
    public long readAt(long position, byte[] sampleData, long sampleSize) throws IOException {
        return read(sampleData, sampleSize);
    }

    /**
     * mReading brackets the actual read so abortRead only signals the buffer while a read is in
     * progress.
     */
    @Override
    public long read(final byte[] sampleData, long sampleSize) {
        long beforeReadTime = System.currentTimeMillis();
        if (readComplete.get()) {
            log("read complete");

            return READ_COMPLETE;
        }

        mReading = true;

        long readcount;
        if (isLocalCacheComplete) {
            readcount = readFromLocal(sampleData, sampleSize);
        } else {
            readcount = readFromRemote(sampleData, sampleSize);
        }

        mReading = false;

        checkReadTime(beforeReadTime);
        return readcount;
    }

    @Override
    public long seek(long position, int whence) {
        if (bufferSource != null) {
            return bufferSource.Seek(position, whence);
        }
        return 0;
    }

    /**
     * Does nothing outside an active read or before the buffer source exists.
     */
    public void abortRead() {
        if (!mReading) {
            return;
        }

        if (bufferSource != null) {
            bufferSource.Abort();
        }
    }


    /**
     * The request is released before the buffer source is closed. Clearing mUrl and mReadState
     * means the next read would resolve the URL again.
     */
    @Override
    public void close() {
        // 释放所有的变量
        // 支持多线程操作
        if (mClosed.compareAndSet(false, true)) {
            log(">>>>>close: " + mClosed.get() + ";" + "currentThread " + Thread.currentThread().getName());
            if (mCallBack != null) mCallBack.closeSongUrlInfoRequest();
            abortRead();
            if (bufferSource != null) {
                if (requestCallback != null) {
                    requestCallback.release();
                    requestCallback = null;
                }
                bufferSource.Close();
                bufferSource = null;
            }
            mInited = false;
            mUrl = null;
            mReadState = READ_NONE;
            mCallBack = null;

        }
    }

    private void log(String msg) {
    }

    /**
     * Prefixes the tag with the source's hashCode so log lines from different sources can be told
     * apart.
     */
    private static void log(ComplexBaseDataSource dataSource, String msg) {
        PlayerLog.logNormal(TAG + ": " + (dataSource == null ? "" : String.valueOf(dataSource.hashCode())), msg);
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();

        log("datasource has been finalize closed: " + mClosed.get() + ";" + "currentThread " + Thread.currentThread().getName());
        close();
    }


    /////////////////////////// get and set ////////////////////////////////

    @Override
    public String getUri() {
        return mUrl;
    }

    @Override
    public void setUri(String uri) {
        mDataSize = mMusicMeta.getCurrentfilesize();
        mUrl = uri;
    }

    @Override
    public int getError() {
        return mErrorCode;
    }

    @Override
    public long getSize() {
        log(">>>>getSize:" + mDataSize);
        return mDataSize;
    }


    @Override
    public Object getId() {
        // Falls back to 0L when no meta has been set.
        return mMusicMeta != null ? mMusicMeta.getFilterMusicId() : 0L;
    }

    @Override
    public String getSourceId() {
        return mMusicMeta != null ? mMusicMeta.getRealMusicId() : "";
    }

    public BizMusicMeta<T> getBizMusicMeta() {
        return mMusicMeta;
    }

    /**
     * Converts the current hour and minute to milliseconds since midnight (14:30 gives 52,200,000)
     * and returns true only strictly inside start to start plus duration. With the default -1
     * start or duration it is always false.
     */
    public static boolean isControlCache() {
        if (cacheControlStartTime == -1 || cacheControlDuration == -1 || cacheControlLimitMilliSeconds <= 0) {
            return false;
        }

        long currentMillis = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000
                + Calendar.getInstance().get(Calendar.MINUTE) * 60 * 1000;
        if (currentMillis > cacheControlStartTime && currentMillis < cacheControlStartTime + cacheControlDuration) {
            return true;
        }

        return false;
    }

    private static int cacheControlStartTime = -1;
    private static int cacheControlDuration = -1;
    private static int cacheControlLimitMilliSeconds = 1000 * 30;

    @Override
    public boolean isCacheNeedDecode() {
        return mCacheNeedDecode;
    }

    public void setNextMusicMeta(BizMusicMeta<T> musicMeta) {
        mNextMusicMeta = musicMeta;
    }

    /**
     * Records error codes into the outer source before forwarding. onSongUrlInfoError reaches the
     * wrapped callback only as onErrorWithSubCode, with the code reused as the sub-code.
     * closeSongUrlInfoRequest is not forwarded.
     */
    public class OnUrlInfoRequestWrapper implements HttpSongUrlCallback<MusicInfo> {
        private final HttpSongUrlCallback<MusicInfo> mWrappedCallBack;
        private IPlayerNetRequest mRequest;

        public OnUrlInfoRequestWrapper(HttpSongUrlCallback callback) {
            mWrappedCallBack = callback;
        }

        @Override
        public void onSongUrlInfoError(long errorMusicId, int errorCode) {
            mErrorCode = errorCode;
            log("read_fail:onSongUrlInfoError: " + errorCode);
            onErrorWithSubCode(errorMusicId, errorCode, errorCode);
        }

        @Override
        public void onErrorWithSubCode(long errorMusicId, int errorCode, int errorSubCode) {
            mErrorCode = errorCode;
            log("read_fail:onSongUrlInfoError: " + errorCode + ",subCode:" + errorSubCode);
            mWrappedCallBack.onErrorWithSubCode(errorMusicId, errorCode, errorSubCode);
        }

        @Override
        public synchronized void onUrlInfoRequest(IPlayerNetRequest onSongUrlInfoRequest) {
            log(">>>onSongUrlInfoRequest:" + onSongUrlInfoRequest);
            mRequest = onSongUrlInfoRequest;
        }

        @Override
        public synchronized void closeSongUrlInfoRequest() {
        }

        @Override
        public void onSongUrlInfoGot(BizMusicMeta<MusicInfo> musicInfo, boolean urlChanged) {
            mWrappedCallBack.onSongUrlInfoGot(musicInfo, urlChanged);
        }

        @Override
        public void onSongUrlInfoGot2(IDataSource<MusicInfo> dataSource, boolean bitrateChanged) {
            mWrappedCallBack.onSongUrlInfoGot2(dataSource, bitrateChanged);
        }

        @Override
        public void onFirstReadCallBack(BizMusicMeta musicMeta) {
            mWrappedCallBack.onFirstReadCallBack(musicMeta);
        }

        @Override
        public void networkExceptionHappened(long musicId, long position, int errorCode) {
            mWrappedCallBack.networkExceptionHappened(musicId, position, errorCode);
        }

        @Override
        public void updateDownloadPercent(long percent, String musicId, int bitrate, long playProgress) {
            mWrappedCallBack.updateDownloadPercent(percent, musicId, bitrate, playProgress);
        }
    }

    ///////////////////// set callback /////////////////////////////////

    public void setCallBack(HttpSongUrlCallback callBack) {
        // A null callback is ignored and the existing wrapper stays.
        if (callBack != null) {
            mCallBack = new OnUrlInfoRequestWrapper(callBack);
        }
    }


    ///////////////////////////////// get instances methods /////////////////////////


    @Override
    public IDataSource<T> clone() {
        try {
            ComplexBaseDataSource<T> dataSource = (ComplexBaseDataSource<T>) super.clone();
            // The copy opens its own buffer source and request, and closing one copy leaves the
            // other open.
            dataSource.mClosed = new AtomicBoolean(mClosed.get());
            dataSource.bufferSource = null;
            dataSource.requestCallback = null;
            return dataSource;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    private SocketFactory getSocketFactory(int index) {
        return null;
    }


    //////////////////// music id ////////////////////////

    @Override
    public int hashCode() {
        // Built from the meta's id, its current bitrate and the class name, so two sources for the
        // same track and bitrate hash alike; this needs mMusicMeta to be set.
        return (mMusicMeta.getId() + mMusicMeta.getCurrentBitRate() + ComplexBaseDataSource.class.getName()).hashCode();
    }


    //////////////////// get nm virtual file manager ///////////

    public void initNMVirtualFileManager() {
        mManager = getNMVirtualFileManager();
    }

    NMBufferSource bufferSource = null;
    CacheRequest requestCallback = null;

    /**
     * Forwards to the cache manager with this source's virtual file manager and the meta's id.
     */
    private NMBufferSource createBufferSource(NMBufferSourceHandler nmBufferSourceHandler, BizMusicMeta<T> meta, int bitrate, String md5, long size, boolean autoSeek, long offset) {
        return NMCacheBufferSourceManager.createNMCacheBufferSource(mManager, nmBufferSourceHandler, meta.getId(), bitrate, md5, size, autoSeek, offset);
    }

    /**
     * lastPosition keeps the previous progress position. While caching is in progress, that previous
     * position is reported as the percent and the new one as the play progress.
     */
    private NMBufferSourceHandler nmBufferSourceHandler = new NMBufferSourceHandler() {
        long lastPosition = 0;

        // On completion both the percent and progress arguments carry the new position; otherwise
        // the percent is the previous position. The position is always stored as the buffered
        // position.
        @Override
        public void OnSourceProgress(long position, boolean isComplete) {
            if (mCallBack == null) {
                return;
            }
            if (isComplete) {
                if (isLocalCacheComplete) {
                    if (mCallBack != null) {
                        mCallBack.updateDownloadPercent(position, mMusicMeta.getId(), mMusicMeta.getCurrentBitRate(), position);
                    }
                } else {
                    if (mCallBack != null) {
                        mCallBack.updateDownloadPercent(position, mMusicMeta.getId(), mMusicMeta.getCurrentBitRate(), position);
                    }
                }
            } else {

                if (mCallBack != null) {
                    mCallBack.updateDownloadPercent(lastPosition, mMusicMeta.getId(), mMusicMeta.getCurrentBitRate(), position);
                }
            }
            lastPosition = position;
            mDataCacheStartPosition = position;
            // songCacheComplete guards this, so preloading of the next song starts only on the
            // first completion event.
            if (isComplete && !songCacheComplete) {
                songCacheComplete = true;
                preloadNextSong(mMusicMeta.getCurrentBitRate());
            }
        }

        @Override
        public void OnSourcePreloadDone(long position) {

        }
    };


    @Override
    public void setExtraInfo(String key, Object val) {

    }

    @Override
    public Object getExtraInfo(String key) {
        return null;
    }

    @Override
    public DataSourceType getDataSourceType() {
        // Only the only-local load type reports LOCAL; mConfig must be set before this is called.
        if (mConfig.loadType == ComplexBaseDataSource.ComplexDataSourceConfig.TYPE_ONLY_LOCAL) {
            return DataSourceType.LOCAL;
        }
        return DataSourceType.HTTP;
    }

    @Override
    public long getBufferedPosition() {
        return mDataCacheStartPosition;
    }

    @Override
    public boolean canFastSeek() {
        return true;
    }

    /**
     * Set from the buffer handler's callback, so it is volatile for reads on other threads.
     */
    private volatile boolean songCacheComplete = false;
    private static UrlInfo nextUrlInfo;

    private void preloadNextSong(int currentBitrate) {

    }


}
