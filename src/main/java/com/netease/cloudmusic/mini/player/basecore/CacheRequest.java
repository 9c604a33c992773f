/*
 * Fetches byte ranges of a song for the NMCommonCache layer with HTTP range requests. Start hands
 * a range to a pool thread running requestFromServer, which streams each 64 KiB chunk back through
 * OnDataRequestData and ends with OnDataRequestEnd, code 0 on success or -1000 from Start's
 * handler on failure. Start, Stop and release share the currentRequest and cancelled fields to
 * abort the transfer from another thread. Static fields hold shared settings: the attempt
 * schedule, an optional daily time window checked by isInTimeWindow, and the last measured
 * download speed.
 */
package com.netease.cloudmusic.mini.player.basecore;

import android.util.Log;

import com.netease.cloudmusic.mini.common.MiniPlayerThreadPool;
import com.netease.cloudmusic.mini.player.PlayerLog;
import com.netease.cloudmusic.mini.player.callback.HttpSongUrlCallback;
import com.netease.cloudmusic.mini.player.meta.BizMusicMeta;
import com.netease.cloudmusic.mini.player.meta.MusicInfo;
import com.netease.cloudmusic.mini.player.meta.UrlInfo;
import com.netease.cloudmusic.mini.player.network.IDataRequest;
import com.netease.cloudmusic.mini.player.network.IDataResponse;
import com.netease.cloudmusic.mini.player.network.IPlayerNetRequest;
import com.netease.cloudmusic.sdk.NMCommonCache.SourceDataRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheRequest extends SourceDataRequest {
    public static final String TAG = "NMCacheRequestCallback";
    /**
     * Start of the daily window in milliseconds since midnight; -1 here, or in windowLengthMs,
     * makes isInTimeWindow return false.
     */
    public static int windowStartMs = -1;
    public static int lastSpeed = 0;
    public static int windowCheckMs = 30000;
    /**
     * Its six entries give requestFromServer at most six attempts for one range.
     */
    public static int[] retryIntervals = new int[]{4000, 8000, 10000, 20000, 60000, 120000};
    public static final String CDN_SOURCE = "cdn";

    public BizMusicMeta meta;
    public UrlInfo urlInfo;
    public HttpSongUrlCallback callback;
    public IPlayerNetRequest netRequest;
    public boolean prefetch;

    public boolean pcdnPrefetchEnable;

    public long musicId;

    /**
     * Volatile because release sets it on the caller's thread while the pool thread's read loop
     * checks it after each chunk.
     */
    public volatile boolean cancelled;

    /**
     * Set by the worker on each attempt so that closeRequest, run from Start or Stop on another
     * thread, can cancel the connection in flight.
     */
    public IDataRequest currentRequest;

    public CacheRequest(IPlayerNetRequest netRequest, BizMusicMeta meta,
                        UrlInfo urlInfo, HttpSongUrlCallback callback, boolean prefetch) {
        this.meta = meta;
        this.urlInfo = urlInfo;
        this.callback = callback;
        this.netRequest = netRequest;
        this.prefetch = prefetch;
    }

    /**
     * Returns 0 at once while the transfer runs on MiniPlayerThreadPool. The end passed is
     * exclusive and requestFromServer subtracts one, so off 100 and len 50 ask for bytes=100-149.
     * Any throwable, including the final IOException after all attempts, ends the range with code
     * -1000.
     */
    @Override
    public long Start(long id, long off, long len) {
        log("Request Start" + id + " " + off + "  " + len);
        musicId = urlInfo.getId();
        // Cancels whatever request this object still has open before the new range begins.
        closeRequest("start");
        MiniPlayerThreadPool.executeTask(() -> {
            try {
                requestFromServer(meta, urlInfo.getMd5(), urlInfo.getUrl(), off, off+len, urlInfo.getBr(), id);
            } catch (Throwable e) {
                e.printStackTrace();
                JSONObject errorObject = new JSONObject();
                try {
                    errorObject.put("code", -1000);
                    OnDataRequestEnd(id, errorObject.toString());
                } catch (JSONException ignore) {

                }
            }
        });
        return 0;
    }

    @Override
    public void Stop() {
        log("Request Stop");
        closeRequest("stop");
    }

    public static long retryWaitMs = 2000;

    public RequestListener listener;

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    /**
     * Does not close the connection itself; the worker sees cancelled after its next read and
     * returns without sending an end message.
     */
    public void release() {
        callback = null;
        cancelled = true;
    }

    public final void log(String msg) {
        PlayerLog.Companion.logNormal(TAG, this + "  " + msg);
    }


    public static int windowLengthMs = -1;//毫秒
    public static int maxSpeed = Integer.MAX_VALUE;//最后一次http请求下载速度

    /**
     * 检查当前时间是否在配置的时间段内
     */
    public static boolean isInTimeWindow() {
        if (windowStartMs == -1 || windowLengthMs == -1 || windowCheckMs <= 0) {
            return false;
        }
        long hour = (Calendar.getInstance()).get(Calendar.HOUR_OF_DAY);
        long min = (Calendar.getInstance()).get(Calendar.MINUTE);
        long curDayms = (min + hour * 60) * 60 * 1000;
        return curDayms > windowStartMs && curDayms < windowStartMs + windowLengthMs;
    }

    public void requestFromServer(BizMusicMeta<MusicInfo> meta, String md5, String url,  long off, long end, int br, long id) throws IOException, URISyntaxException, InterruptedException {
        long beginTime;
        if (end != -1) {
            end -= 1;
        }
        UrlHolder urlHolder = new UrlHolder(url);

        IDataRequest request = null;
        log(">>>>>>>>>>>>>>>>>>getDataFromServer:" + off + "," + end+",pcdnPrefetchEnable="+ pcdnPrefetchEnable);
        // 每次读到数据后重新允许重试，连接中断时只连续重试一次
        boolean retry = true;
        if (listener != null) {
            listener.requestStart();
        }
        // Each pass is one attempt; off has already moved past the bytes delivered, so a later
        // attempt asks only for the rest of the range.
        for (int retryInterval : retryIntervals) {
            String range = String.format(Locale.US, "bytes=%d-%s", off, end == -1 ? "" : end);

            request = netRequest.newPlayRequest(urlHolder.url, range);
            currentRequest = request;
            beginTime = System.currentTimeMillis();
            try {
                // Bytes this attempt must deliver with end inclusive: bytes=100-149 expects 50.
                long expect = end - off + 1;
                long read = 0;
                IDataResponse result = request.play();

                String playHeader = result.contentRange();
                String contentlength = result.contentLengthStr();
                result.contentType();
                log(">>>getDataFromServer, start request server:" + urlHolder.url + "," + off + "," + end + "," + br + "," + range + "," + playHeader + "," + contentlength);

                InputStream inStream = result.byteStream();

                long downloadTime = System.currentTimeMillis();
                int code = result.code();
                // Only 206 Partial Content is accepted; any other status becomes an IOException
                // that does not count as retryable, so the loop stops.
                if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("code error:" + code);
                }

                int chunkLength;
                byte[] buffer = new byte[65536];

                    long start = System.currentTimeMillis();
                    // The cancelled check runs each time a read returns, so a cancellation is
                    // noticed at most one chunk late.
                    while ((chunkLength = inStream.read(buffer)) != -1 && !cancelled) {
                        // Any data received re-arms retry, so one more connection drop is
                        // tolerated after progress.
                        retry = true;
                        read += chunkLength;
                        // off is the absolute file position of this chunk; it is advanced only
                        // after the chunk is handed on.
                        OnDataRequestData(id, buffer, off, chunkLength);
                        downloadTime = System.currentTimeMillis();

                        off += chunkLength;
                    }
                    if (cancelled) {
                        throw new RuntimeException("DataSource close");
                    }
                    retry = true;
                    // A short read throws here and is caught below, which starts another attempt
                    // without clearing the retry flag.
                    if (expect != read) {
                        throw new IllegalArgumentException("expect:" + expect + ", but read:" + read);
                    }

                JSONObject json = new JSONObject();
                json.put("code", 0);
                OnDataRequestEnd(id, json.toString());
                log(">>>OnDataRequestEnd");
                return;
            } catch (IllegalArgumentException e) {
                // Caught ahead of RuntimeException, of which it is a subclass, so a length
                // mismatch leads to the next attempt instead of ending the transfer.
                log(">>>SocketReadInterruptedException:" + e);
            } catch (RuntimeException e) {
                log("CloudMusicHttpException:" + Log.getStackTraceString(e));
                e.printStackTrace();
                // Only a cancellation ends quietly; any other error goes to Start's handler (-1000).
                if (!cancelled) {
                    throw e;
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // 仅在连接被中断时重试
                boolean retryable = (e instanceof ProtocolException &&
                        ("unexpected end of stream".equals(e.getMessage()))
                        || (e instanceof SocketException && e.getMessage()!=null && e.getMessage().contains("Connection reset"))
                        || (e instanceof SSLException && e.getMessage()!=null && (e.getMessage().contains("Connection reset by peer"))));

                // Two connection drops in a row with no data between them, or any other
                // IOException, end the loop.
                if (retryable && retry) {
                    retry = false;
                } else {
                    break;
                }
            } catch (JSONException e) {
                // If the success message cannot be built, the method returns without calling
                // OnDataRequestEnd.
                return;
            } finally {
                // Runs after every attempt, success included, so no connection outlives its pass.
                request.cancel();
            }
        }
        // No attempt succeeded: Start's handler ends the range with code -1000.
        throw new IOException("request failed:" + off + "," + end);
    }

    /**
     * Stores bytes per second in maxSpeed, e.g. 65,536 bytes in 200 ms gives 327,680; zero elapsed
     * time keeps the previous value.
     */
    public static void updateSpeed(long beginTime, int read) {
        long readTime = System.currentTimeMillis() - beginTime;
        if (readTime == 0) {
            return;
        }
        maxSpeed = (int) (read * 1000L / readTime);
    }

    /**
     * Tells the listener first, passing the reason such as start or stop, then cancels the last
     * request the worker stored, if any.
     */
    public final void closeRequest(String interruptMsg) {
        if (listener != null) {
            listener.requestStop(interruptMsg);
        }
        log(">>> closeHttpRequest");
        if (currentRequest != null) {
            currentRequest.cancel();
        }
    }

    public interface RequestListener {
        void requestStart();

        void requestStop(String interruptMsg);
    }

    /**
     * Mutable holder; every attempt in requestFromServer builds its request from its url field.
     */
    public static class UrlHolder {
        public String url;

        public UrlHolder(String url) {
            this.url = url;
        }
    }

}
