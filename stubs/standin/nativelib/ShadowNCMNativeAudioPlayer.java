/*
 * Stand-in for the native audio player (libncmaudioplayer with libffmpeg, a device that decodes
 * and plays): a Robolectric shadow of NCMNativeAudioPlayer's native methods. It pulls the data
 * source handed to _setDataSource through IBaseDataSource.read/seek/getSize until the end, keeps
 * state, position, duration and volume from what it read and was told, plays in real time, and
 * sends the events NCMAudioPlayer reads (status 300, position 2000, complete 2, error 100, seek
 * done 4) through onAudioPlayerNativeEvent. Nothing is decoded or heard.
 */
package standin.nativelib;

import android.content.Context;

import com.netease.cloudmusic.media.audioplayer.NCMNativeAudioPlayer;
import com.netease.cloudmusic.module.player.datasource.IBaseDataSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(NCMNativeAudioPlayer.class)
public class ShadowNCMNativeAudioPlayer {
    // NCMAudioPlayer's MEDIA_STATUS_* and event codes
    static final int IDLE = 1, INITIALIZED = 2, PREPARING = 3, PREPARED = 4, PLAYING = 5, PAUSE = 6,
            EOS = 7, STOPPED = 8, ERROR = 9;
    static final int EV_COMPLETED = 2, EV_SEEK_DONE = 4, EV_ERROR = 100, EV_STATUS = 300, EV_POSITION = 2000;
    private static final AtomicInteger ids = new AtomicInteger();

    @RealObject
    private NCMNativeAudioPlayer real;
    private Object ref;
    private final Object lock = new Object();
    private Thread worker;
    private IBaseDataSource source;
    private volatile int status = IDLE;
    /** Bytes of the song, and how far it was read; bitrate in bits per second, from its header. */
    private long size, readPos, bitrate;
    private boolean eof;
    private int position, duration, notifyMs = 1000;
    private volatile int pendingSeek = -1;
    private long lastTick, lastNotify;
    private float volume = 1f;
    private boolean released;

    @Implementation
    protected static void loadNative(Context context) {
        // no library to load: the shadow is the player
    }

    @Implementation
    protected final void _native_setup(Object playerThis) {
        ref = playerThis;
        real.mNativeContext = ids.incrementAndGet();
    }

    @Implementation
    protected void _setDataSource(Object data) {
        synchronized (lock) {
            source = (IBaseDataSource) data;
            status = INITIALIZED;
            position = duration = 0;
            readPos = bitrate = 0;
            eof = false;
            pendingSeek = -1;
        }
    }

    @Implementation
    protected void _prepareAsync() {
        synchronized (lock) {
            if (source == null) {
                throw new IllegalStateException("no data source");
            }
            status = PREPARING;
            if (worker == null) {
                worker = new Thread(this::run, "NCMNativeAudioPlayer-standin");
                worker.setDaemon(true);
                worker.start();
            }
            lock.notifyAll();
        }
    }

    @Implementation
    protected void _start(boolean resume) {
        setStatus(PLAYING);
    }

    @Implementation
    protected void _pause(boolean auto) {
        setStatus(PAUSE);
    }

    @Implementation
    protected void _stop() {
        setStatus(STOPPED);
    }

    @Implementation
    protected void _reset() {
        synchronized (lock) {
            source = null;
            status = IDLE;
            position = duration = 0;
            pendingSeek = -1;
        }
    }

    @Implementation
    protected void _release() {
        synchronized (lock) {
            released = true;
            source = null;
            lock.notifyAll();
        }
    }

    @Implementation
    protected final void _native_finalize() {
        _release();
    }

    @Implementation
    protected void _seekTo(int ms) {
        synchronized (lock) {
            pendingSeek = Math.max(0, duration > 0 ? Math.min(ms, duration) : ms);
            lock.notifyAll();
        }
    }

    @Implementation
    protected int _getCurrentPosition() {
        synchronized (lock) {
            return pendingSeek >= 0 ? pendingSeek : position;
        }
    }

    @Implementation
    protected int _getDuration() {
        return duration;
    }

    @Implementation
    protected boolean _isPlaying() {
        return status == PLAYING;
    }

    @Implementation
    protected int _getPlayState() {
        return status;
    }

    @Implementation
    protected boolean _isBuffering() {
        synchronized (lock) {
            return status == PLAYING && !eof && position >= bufferedMs();
        }
    }

    @Implementation
    protected void _setVolume(float vol) {
        volume = vol;
    }

    @Implementation
    protected void _setPositionNotification(int value) {
        notifyMs = value;
    }

    @Implementation
    protected int _getPlayedTime(String secKey) {
        return _getCurrentPosition();
    }

    @Implementation
    protected boolean _setPlaySpeed(double speed) {
        return true;
    }

    /** The volume the player was last told; the device has no other output. */
    public float getVolume() {
        return volume;
    }

    private void setStatus(int s) {
        synchronized (lock) {
            if (status == s) {
                return;
            }
            status = s;
            lastTick = System.currentTimeMillis();
            lock.notifyAll();
        }
        event(EV_STATUS, s, 0, null);
    }

    private long bufferedMs() {
        return bitrate <= 0 ? 0 : readPos * 8000 / bitrate;
    }

    /** The device: reads ahead, prepares, plays in real time, seeks, reports. */
    private void run() {
        byte[] buf = new byte[32 * 1024];
        while (true) {
            IBaseDataSource src;
            synchronized (lock) {
                if (released) {
                    return;
                }
                src = source;
                boolean idle = src == null || status == ERROR || status == STOPPED || status == EOS
                        || status == INITIALIZED || (eof && status != PLAYING && pendingSeek < 0);
                if (idle) {
                    try {
                        lock.wait(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
            }
            if (pendingSeek >= 0 && bitrate > 0) {
                seek(src);
                continue;
            }
            if (!eof && (status == PREPARING || bufferedMs() < position + 10_000)) {
                long n = src.read(buf, buf.length);
                synchronized (lock) {
                    if (src != source) {
                        continue;
                    }
                    if (n > 0) {
                        if (readPos == 0) {
                            size = src.getSize();
                            bitrate = Formats.bitrate(buf, (int) n);
                            duration = size > 0 ? (int) (size * 8000 / bitrate) : 0;
                        }
                        readPos += n;
                    } else if (n == IBaseDataSource.READ_COMPLETE) {
                        eof = true;
                        duration = (int) bufferedMs();
                    } else if (n != IBaseDataSource.READ_ABORT) {
                        status = ERROR;
                    }
                }
                if (n <= 0 && n != IBaseDataSource.READ_COMPLETE && n != IBaseDataSource.READ_ABORT) {
                    event(EV_ERROR, 1, (int) n, null);
                    continue;
                }
                if (status == PREPARING && (readPos > 0 || eof)) {
                    setStatus(PREPARED);
                }
            }
            tick();
            if (eof || bufferedMs() >= position + 10_000) {
                synchronized (lock) {
                    try {
                        lock.wait(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    private void seek(IBaseDataSource src) {
        int ms;
        synchronized (lock) {
            ms = pendingSeek;
            long target = ms * bitrate / 8000;
            if (target < readPos || target > readPos + 256 * 1024) {
                // read again from the byte that plays at ms
                readPos = Math.max(0, src.seek(target, 0));
                eof = false;
            }
            position = ms;
            pendingSeek = -1;
            lastTick = System.currentTimeMillis();
        }
        event(EV_SEEK_DONE, 0, 0, null);
    }

    /** Moves the play position on by the time passed, as far as the data read reaches. */
    private void tick() {
        boolean completed = false, notify = false;
        int pos;
        synchronized (lock) {
            long now = System.currentTimeMillis();
            if (status == PLAYING) {
                position = (int) Math.min(position + (now - lastTick), eof ? duration : bufferedMs());
                if (eof && position >= duration) {
                    status = EOS;
                    completed = true;
                } else if (now - lastNotify >= notifyMs) {
                    lastNotify = now;
                    notify = true;
                }
            }
            lastTick = now;
            pos = position;
        }
        if (notify) {
            event(EV_POSITION, pos, 0, null);
        }
        if (completed) {
            event(EV_STATUS, EOS, 0, null);
            event(EV_COMPLETED, 0, 0, null);
        }
    }

    private void event(int what, int arg1, int arg2, Object obj) {
        try {
            Method m = NCMNativeAudioPlayer.class.getDeclaredMethod("onAudioPlayerNativeEvent",
                    Object.class, int.class, int.class, int.class, Object.class);
            m.setAccessible(true);
            m.invoke(null, ref, what, arg1, arg2, obj);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the device reads from the first bytes of a song: its bitrate. */
    static final class Formats {
        private static final int[] MP3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        private static final int[] MP3_V2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

        static long bitrate(byte[] b, int n) {
            // WAV: "RIFF....WAVE", byte rate at 28
            if (n >= 32 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W') {
                long byteRate = (b[28] & 0xff) | (b[29] & 0xff) << 8 | (b[30] & 0xff) << 16 | (long) (b[31] & 0xff) << 24;
                if (byteRate > 0) {
                    return byteRate * 8;
                }
            }
            // MPEG-1 or -2 layer III: the first frame header after an ID3 tag
            int i = 0;
            if (n >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
                i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
            }
            for (; i + 2 < n; i++) {
                if ((b[i] & 0xff) == 0xff && ((b[i + 1] & 0xfe) == 0xfa || (b[i + 1] & 0xfe) == 0xf2)) {
                    int index = (b[i + 2] & 0xff) >> 4;
                    if (index > 0 && index < MP3_KBPS.length) {
                        return ((b[i + 1] & 0x08) != 0 ? MP3_KBPS : MP3_V2_KBPS)[index] * 1000L;
                    }
                }
            }
            return 128_000;
        }
    }
}
