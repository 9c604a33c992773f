/*
 * Stand-in for part of the host framework (com.netease.ntunisdk.base.utils): named request
 * queues. addItem sends the request over HTTP off the main thread (bSync items one after another
 * on the queue's own thread) and hands the response body, or "" on failure, to the item's
 * callback on that thread.
 */
package com.netease.ntunisdk.base.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HTTPQueue {
    private static final Map<String, HTTPQueue> QUEUES = new HashMap<>();
    private static final ExecutorService ASYNC = Executors.newCachedThreadPool();

    private final ExecutorService serial = Executors.newSingleThreadExecutor();

    public static class QueueItem {
        public String method = "GET";
        public String url;
        public boolean bSync;
        public HTTPCallback callback;
        public String transParam;
        private String body;
        private Map<String, String> headers = new HashMap<>();

        public void setBody(String body) {
            this.body = body;
        }

        public void setHeaders(Map<String, String> headers) {
            this.headers = headers;
        }
    }

    public static synchronized HTTPQueue getInstance(String name) {
        HTTPQueue queue = QUEUES.get(name);
        if (queue == null) {
            queue = new HTTPQueue();
            QUEUES.put(name, queue);
        }
        return queue;
    }

    public static QueueItem NewQueueItem() {
        return new QueueItem();
    }

    public void addItem(final QueueItem item) {
        (item.bSync ? serial : ASYNC).execute(new Runnable() {
            @Override
            public void run() {
                String result = send(item);
                if (item.callback != null) {
                    item.callback.processResult(result, item.transParam);
                }
            }
        });
    }

    private static String send(QueueItem item) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(item.url).openConnection();
            conn.setRequestMethod(item.method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            for (Map.Entry<String, String> header : item.headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (item.body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(item.body.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                return "";
            }
            try (InputStream body = in) {
                return new String(body.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
