/*
 * Stand-in for the native song cache (libNMCommonCache): Robolectric shadows of the native
 * methods of NMCacheBase, NMVirtualFileManager, NMBufferSource and SourceDataRequest. A buffer
 * source reads its song from files under the manager's configured dir; a range it lacks it asks
 * the Java side for through SourceDataRequest.Start(range id, start, length), keeps the bytes
 * that OnNativeDataRequestData hands back (data, offset, length), reports progress to its
 * NMBufferSourceHandler, and the manager answers CacheInfo / Delete / DeleteAll / CacheSize from
 * what is stored. Per song key ("id_bitrate_md5"): KEY.data (the bytes at their offsets) and
 * KEY.idx (the size, then one stored range "start end" a line).
 */
package standin.nativelib;

import com.netease.cloudmusic.sdk.NMCommonCache.INMLogger;
import com.netease.cloudmusic.sdk.NMCommonCache.NMBufferSource;
import com.netease.cloudmusic.sdk.NMCommonCache.NMBufferSourceHandler;
import com.netease.cloudmusic.sdk.NMCommonCache.NMCacheBase;
import com.netease.cloudmusic.sdk.NMCommonCache.NMVirtualFileManager;
import com.netease.cloudmusic.sdk.NMCommonCache.SourceDataRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class ShadowNMCommonCache {
    private static final Map<Long, Object> handles = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(0x1000);
    private static volatile INMLogger logger;

    private ShadowNMCommonCache() {
    }

    static long put(Object o) {
        long h = nextHandle.incrementAndGet();
        handles.put(h, o);
        return h;
    }

    static void log(String line) {
        INMLogger l = logger;
        if (l != null) {
            l.log(4, line);
        }
    }

    @Implements(NMCacheBase.class)
    public static class Base {
        @RealObject
        protected NMCacheBase real;

        @Implementation
        protected static void __staticInitializer__() {
            // System.loadLibrary("NMCommonCache"): the shadows are the library
        }

        @Implementation
        protected static String GetVersion() {
            return "standin-1";
        }

        @Implementation
        protected void InitFromPtr(long handle) {
            setPtr(handle);
        }

        protected long ptr() {
            try {
                return field().getLong(real);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        protected void setPtr(long handle) {
            try {
                field().setLong(real, handle);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static Field field() throws NoSuchFieldException {
            Field f = NMCacheBase.class.getDeclaredField("native_ptr_");
            f.setAccessible(true);
            return f;
        }

        @SuppressWarnings("unchecked")
        protected <T> T self() {
            return (T) handles.get(ptr());
        }
    }

    @Implements(NMVirtualFileManager.class)
    public static class VirtualFileManager extends Base {
        @Implementation
        protected void InitPtr() {
            setPtr(put(new Store()));
        }

        @Implementation
        protected void DeletePtr() {
            handles.remove(ptr());
        }

        @Implementation
        protected void SetConfig(String configs) throws JSONException {
            JSONObject c = new JSONObject(configs);
            Store s = self();
            s.dir = new File(c.getString("dir"));
            s.dir.mkdirs();
            s.maxSize = c.optLong("max_size", 0);
        }

        @Implementation
        protected long SetMaxSize(long maxSize) {
            Store s = self();
            s.maxSize = maxSize;
            s.trim(null);
            return maxSize;
        }

        @Implementation
        protected long CreateBufferSource(NMBufferSourceHandler handler, String id, String params) throws JSONException {
            JSONObject i = new JSONObject(id), p = new JSONObject(params);
            Store s = self();
            return put(new Source(s, handler, s.entry(i.getString("id"), i.optLong("size")), p.optLong("range_size", 1 << 20)));
        }

        @Implementation
        protected long CreateNMVirtualFile(String config) throws JSONException {
            return put(new JSONObject(config));
        }

        @Implementation
        protected int DeleteAll() {
            Store s = self();
            s.select(null, 1, true);
            return 0;
        }

        @Implementation
        protected long CacheSize() {
            Store s = self();
            long total = 0;
            for (Entry e : s.select(null, 1, false)) {
                total += e.stored();
            }
            return total;
        }

        @Implementation
        protected String CacheInfo(String op, int opMethod) throws JSONException {
            return info(self(), new JSONArray(op), opMethod, false);
        }

        @Implementation
        protected String Delete(String op, int opMethod) throws JSONException {
            return info(self(), new JSONArray(op), opMethod, true);
        }

        @Implementation
        protected String AllCacheInfo(boolean all) throws JSONException {
            return info(self(), null, 1, false);
        }

        @Implementation
        protected boolean WriteExtFile(String data, String path) {
            try {
                Files.write(new File(((Store) self()).dir, path).toPath(), data.getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Implementation
        protected String ReadExtFile(String path) {
            try {
                return new String(Files.readAllBytes(new File(((Store) self()).dir, path).toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return "";
            }
        }

        @Implementation
        protected boolean DeleteExtFile(String path) {
            return new File(((Store) self()).dir, path).delete();
        }

        @Implementation
        protected static void SetNetworkClassInfo(String info) {
        }

        @Implementation
        protected static void SetLoggerCallback(INMLogger callback, int level) {
            logger = callback;
        }

        /** {"caches":[{id, cached, cd_size, t_size, t_read}]} of the entries op names (all for null). */
        private static String info(Store s, JSONArray op, int method, boolean delete) throws JSONException {
            List<Entry> found = new ArrayList<>();
            for (int i = 0; op == null ? i < 1 : i < op.length(); i++) {
                found.addAll(s.select(op == null ? null : op.getString(i), method, delete));
            }
            JSONArray caches = new JSONArray();
            for (Entry e : found) {
                caches.put(new JSONObject().put("id", e.key).put("cached", e.complete())
                        .put("cd_size", e.stored()).put("t_size", e.size).put("t_read", e.lastRead));
            }
            return new JSONObject().put("caches", caches).toString();
        }
    }

    @Implements(NMBufferSource.class)
    public static class BufferSource extends Base {
        private Source source() {
            return self();
        }

        @Implementation
        protected void DeletePtr() {
            handles.remove(ptr());
        }

        @Implementation
        protected long Size() {
            return source().entry.size;
        }

        @Implementation
        protected long SourceID() {
            return ptr();
        }

        @Implementation
        protected int Open() {
            return 0;
        }

        @Implementation
        protected void Close() {
            source().stopRequest(true);
        }

        @Implementation
        protected void Abort() {
            Source s = source();
            synchronized (s) {
                s.aborted = true;
                s.notifyAll();
            }
        }

        @Implementation
        protected void Stop() {
            source().stopRequest(false);
        }

        @Implementation
        protected void Preload() {
            source().request(0);
        }

        @Implementation
        protected int Read(byte[] buf, long len) {
            return source().read(buf, (int) Math.min(len, buf.length));
        }

        @Implementation
        protected long Seek(long ts, long whence) {
            return source().seek(ts, (int) whence);
        }

        @Implementation
        protected void SetRequestMaxRangeSize(long len) {
            source().rangeSize = len;
        }

        @Implementation
        protected void SetDataRequest(SourceDataRequest request) {
            Source s = source();
            s.request = request;
            // the request's own handle leads back to this source
            handles.put(readPtr(request), s);
        }

        private static long readPtr(SourceDataRequest request) {
            try {
                Field f = NMCacheBase.class.getDeclaredField("native_ptr_");
                f.setAccessible(true);
                return f.getLong(request);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Implements(SourceDataRequest.class)
    public static class DataRequest extends Base {
        @Implementation
        protected void InitPtr() {
            setPtr(nextHandle.incrementAndGet());
        }

        @Implementation
        protected void DeletePtr() {
            handles.remove(ptr());
        }

        @Implementation
        protected void OnNativeDataRequestBegin(long nativePtr, long rangeId) {
        }

        @Implementation
        protected void OnNativeDataRequestData(long nativePtr, long rangeId, byte[] data, long length, long offset) {
            Object s = handles.get(nativePtr);
            if (s instanceof Source) {
                ((Source) s).onData(rangeId, data, (int) length, offset);
            }
        }

        @Implementation
        protected void OnNativeDataRequestEnd(long nativePtr, long rangeId, String error) {
            Object s = handles.get(nativePtr);
            if (s instanceof Source) {
                ((Source) s).onEnd(rangeId, error);
            }
        }
    }

    /** The manager's files. */
    static final class Store {
        File dir;
        long maxSize;
        private final Map<String, Entry> entries = new HashMap<>();

        synchronized Entry entry(String key, long size) {
            Entry e = entries.get(key);
            if (e == null) {
                e = new Entry(this, key);
                entries.put(key, e);
            }
            if (size > 0 && e.size != size) {
                e.size = size;
                e.save();
            }
            return e;
        }

        /** Entries whose key is id (method 0) or starts with id (else); all for null; delete removes them. */
        synchronized List<Entry> select(String id, int method, boolean delete) {
            List<Entry> out = new ArrayList<>();
            File[] files = dir == null ? null : dir.listFiles((d, n) -> n.endsWith(".idx"));
            for (int i = 0; files != null && i < files.length; i++) {
                String key = files[i].getName().substring(0, files[i].getName().length() - 4);
                if (id == null || (method == 0 ? key.equals(id) : key.startsWith(id))) {
                    Entry e = entry(key, 0);
                    out.add(e);
                    if (delete) {
                        e.delete();
                        entries.remove(key);
                    }
                }
            }
            return out;
        }

        /** Drops the entries read longest ago, but keep, while the cache is over its size. */
        synchronized void trim(Entry keep) {
            if (maxSize <= 0) {
                return;
            }
            List<Entry> all = select(null, 1, false);
            all.sort((a, b) -> Long.compare(a.lastRead, b.lastRead));
            long total = 0;
            for (Entry e : all) {
                total += e.stored();
            }
            for (Entry e : all) {
                if (total <= maxSize) {
                    break;
                }
                if (e != keep) {
                    total -= e.stored();
                    e.delete();
                    entries.remove(e.key);
                }
            }
        }
    }

    /** One song in the cache: its size and the ranges of it stored, start to end (exclusive). */
    static final class Entry {
        final Store store;
        final String key;
        long size, lastRead;
        final TreeMap<Long, Long> ranges = new TreeMap<>();

        Entry(Store store, String key) {
            this.store = store;
            this.key = key;
            File idx = idx();
            if (idx.exists()) {
                try {
                    List<String> lines = Files.readAllLines(idx.toPath());
                    size = Long.parseLong(lines.get(0).trim());
                    for (String line : lines.subList(1, lines.size())) {
                        String[] r = line.trim().split(" ");
                        ranges.put(Long.parseLong(r[0]), Long.parseLong(r[1]));
                    }
                } catch (IOException | RuntimeException e) {
                    ranges.clear();
                }
                lastRead = idx.lastModified();
            }
        }

        File idx() {
            return new File(store.dir, key + ".idx");
        }

        File data() {
            return new File(store.dir, key + ".data");
        }

        synchronized long stored() {
            long n = 0;
            for (Map.Entry<Long, Long> r : ranges.entrySet()) {
                n += r.getValue() - r.getKey();
            }
            return n;
        }

        synchronized boolean complete() {
            return size > 0 && stored() >= size;
        }

        /** Bytes stored without a gap from pos on. */
        synchronized long available(long pos) {
            Map.Entry<Long, Long> r = ranges.floorEntry(pos);
            return r == null || r.getValue() <= pos ? 0 : r.getValue() - pos;
        }

        synchronized void write(byte[] data, int length, long offset) throws IOException {
            try (RandomAccessFile f = new RandomAccessFile(data(), "rw")) {
                f.seek(offset);
                f.write(data, 0, length);
            }
            long start = offset, end = offset + length;
            Map.Entry<Long, Long> before = ranges.floorEntry(start);
            if (before != null && before.getValue() >= start) {
                start = before.getKey();
                end = Math.max(end, before.getValue());
            }
            for (Map.Entry<Long, Long> r = ranges.ceilingEntry(start); r != null && r.getKey() <= end; r = ranges.ceilingEntry(start)) {
                end = Math.max(end, r.getValue());
                ranges.remove(r.getKey());
            }
            ranges.put(start, end);
            save();
        }

        synchronized int read(long pos, byte[] buf, int len) throws IOException {
            lastRead = System.currentTimeMillis();
            try (RandomAccessFile f = new RandomAccessFile(data(), "r")) {
                f.seek(pos);
                return f.read(buf, 0, len);
            }
        }

        synchronized void save() {
            StringBuilder sb = new StringBuilder().append(size).append('\n');
            for (Map.Entry<Long, Long> r : ranges.entrySet()) {
                sb.append(r.getKey()).append(' ').append(r.getValue()).append('\n');
            }
            try {
                Files.write(idx().toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                log("cache index not written: " + e);
            }
        }

        synchronized void delete() {
            ranges.clear();
            data().delete();
            idx().delete();
        }
    }

    /** A buffer source: reads one song at its position, asking for the ranges it lacks. */
    static final class Source {
        final Store store;
        final NMBufferSourceHandler handler;
        final Entry entry;
        long rangeSize, pos, nextRange, inflight = -1, inflightStart, inflightEnd;
        boolean aborted, failed;
        SourceDataRequest request;

        Source(Store store, NMBufferSourceHandler handler, Entry entry, long rangeSize) {
            this.store = store;
            this.handler = handler;
            this.entry = entry;
            this.rangeSize = rangeSize;
        }

        /** Bytes read, 0 at the end, -2 when aborted, -1 on a failed request. */
        int read(byte[] buf, int len) {
            while (true) {
                synchronized (this) {
                    if (aborted) {
                        aborted = false;
                        return -2;
                    }
                    if (entry.size > 0 && pos >= entry.size) {
                        return 0;
                    }
                    long available = entry.available(pos);
                    if (available > 0) {
                        try {
                            int n = entry.read(pos, buf, (int) Math.min(len, available));
                            pos += n;
                            return n;
                        } catch (IOException e) {
                            log("cache read failed: " + e);
                            return -1;
                        }
                    }
                    if (failed) {
                        failed = false;
                        return -1;
                    }
                }
                request(pos);
                synchronized (this) {
                    try {
                        wait(50);
                    } catch (InterruptedException e) {
                        return -2;
                    }
                }
            }
        }

        /** Asks the Java side for the range from start on, unless one running covers it. */
        void request(long start) {
            long id, length;
            SourceDataRequest r;
            synchronized (this) {
                if (request == null || (inflight >= 0 && start >= inflightStart && start < inflightEnd) || entry.available(start) > 0) {
                    return;
                }
                length = entry.size > 0 ? Math.min(rangeSize, entry.size - start) : rangeSize;
                id = ++nextRange;
                inflight = id;
                inflightStart = start;
                inflightEnd = start + length;
                r = request;
            }
            r.Start(id, start, length);
        }

        void stopRequest(boolean close) {
            SourceDataRequest r;
            synchronized (this) {
                r = request;
                inflight = -1;
                if (close) {
                    request = null;
                }
                notifyAll();
            }
            if (r != null) {
                r.Stop();
            }
        }

        long seek(long offset, int whence) {
            synchronized (this) {
                if (whence == 0x10000) { // AVSEEK_SIZE
                    return entry.size;
                }
                pos = whence == 1 ? pos + offset : whence == 2 ? entry.size + offset : offset;
                return pos;
            }
        }

        void onData(long rangeId, byte[] data, int length, long offset) {
            boolean complete;
            long stored;
            try {
                entry.write(data, length, offset);
            } catch (IOException e) {
                log("cache write failed: " + e);
                return;
            }
            synchronized (this) {
                complete = entry.complete();
                stored = entry.stored();
                notifyAll();
            }
            if (complete) {
                store.trim(entry);
            }
            if (handler != null) {
                handler.OnSourceProgress(stored, complete);
            }
        }

        void onEnd(long rangeId, String error) {
            int code;
            try {
                code = new JSONObject(error).optInt("code", -1);
            } catch (JSONException e) {
                code = -1;
            }
            synchronized (this) {
                if (rangeId == inflight) {
                    inflight = -1;
                    failed = code != 0 && entry.available(pos) == 0;
                }
                notifyAll();
            }
        }
    }
}
