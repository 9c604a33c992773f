/*
 * Sends JSON POST requests over HTTPS on an AsyncTask and hands the response text to a callback on
 * the main thread, and parses that text into a GLResult. Each postHttps or postHttpsStrict
 * overload ends in an HttpTask, whose doInBackground runs postHttpsInternal. That method validates
 * the URL, applies timeouts and headers through setHeader, writes the body and reads the reply
 * with is2String. Failures come back as a null result rather than an exception. transform then
 * wraps a response in GLProtoResult and passes its "result" field to a caller-supplied Processor.
 */
package com.netease.gl.glidentify.http;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import com.netease.gl.glidentify.http.result.GLProtoResult;
import com.netease.gl.glidentify.http.result.GLResult;
import com.netease.gl.glidentify.http.result.JsonOrgUtils;
import com.netease.gl.glidentify.utils.GLIdentifyProfile;
import com.netease.gl.glidentify.video.utils.DLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class HttpUtils {

    public static final String TAG = "http";

    /**
     * Connect timeout of 15 seconds and read timeout of 30 seconds, both applied in setHeader.
     */
    private static final int CONNECT_TIME_OUT_DEFAULT = 15 * 1000;
    private static final int READ_TIME_OUT_DEFAULT = 30 * 1000;

    public interface HttpCallback {
        void onResult(String result);
    }

    /**
     * One instance per request. An AsyncTask may only be executed once, so postHttps creates a new
     * task each time. The checkCode value decides whether postHttpsInternal requires status 200.
     */
    public static class HttpTask extends AsyncTask<Void, Void, String> {

        HttpCallback httpCallback;
        String url;
        String param;
        boolean checkCode;

        public HttpTask(String url, String param, HttpCallback httpCallback) {
            this(url, param, httpCallback, true);
        }

        public HttpTask(String url, String param, HttpCallback httpCallback, boolean checkCode) {
            this.url = url;
            this.param = param;
            this.httpCallback = httpCallback;
            this.checkCode = checkCode;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return postHttpsInternal(url, param, checkCode);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null callback is allowed, in which case the request is fire-and-forget. A failed
            // request reaches the callback as null.
            if (httpCallback != null)
                httpCallback.onResult(result);
        }
    }


    /**
     * A null map, or one map2Json cannot convert, leaves param empty. postHttpsInternal then
     * writes no body at all.
     */
    public static void postHttps(String url, Map<String, Object> fields, HttpCallback callback) {
        String param = "";
        if(fields != null) {
            JSONObject jsonObject = JsonOrgUtils.map2Json(fields);

            if (jsonObject != null) {
                param = jsonObject.toString();
            }
        }
        postHttps(url, param, callback);
    }

    /**
     * As postHttps with a map: null fields, or a map that map2Json cannot convert, give an empty
     * body.
     */
    public static void postHttpsStrict(String url, Map<String, Object> fields, HttpCallback callback) {
        JSONObject jsonObject = JsonOrgUtils.map2Json(fields);
        postHttps(url, jsonObject == null ? "" : jsonObject.toString(), callback, false);
    }

    public static void postHttpsStrict(String url, String param, HttpCallback callback) {
        postHttps(url, param, callback, false);
    }



    public static void postHttps(String url, String param, HttpCallback callback) {
        postHttps(url, param, callback, true);
    }

    public static void postHttps(String url, String param, HttpCallback callback, boolean checkCode) {
        HttpTask httpTask = new HttpTask(url, param, callback, checkCode);
        // With the default AsyncTask executor, tasks started here run one after another rather
        // than in parallel.
        httpTask.execute();
    }

    /**
     * Returns null for an empty or unparsable URL, for any exception, and, when checkCode is true,
     * for any status other than 200.
     */
    private static String postHttpsInternal(String url, String param, boolean checkCode) {

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        if (!verifyURL(url)) {
            return null;
        }

        HttpsURLConnection conn = null;

        try {
            URL httpsUrl = new URL(url);
            DLog.d(TAG, " url : " + url);

            // A URL with the http scheme opens a plain HttpURLConnection. The cast then throws
            // ClassCastException, which the catch below turns into null.
            conn = (HttpsURLConnection)httpsUrl.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            // Headers and timeouts must be set before connect(). Setting request properties on a
            // connected connection throws IllegalStateException.
            setHeader(conn);

            conn.connect();

            // With an empty param the POST is sent with no body.
            if (!TextUtils.isEmpty(param)) {

                DLog.d(TAG, " param : " + param);

                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                bufferedWriter.write(param);
                // Closing the writer flushes it and closes the output stream. This must happen
                // before getResponseCode, which finishes the request.
                bufferedWriter.close();
            }

            int code = conn.getResponseCode();

            DLog.d(TAG, " response code : " + code + " msg : " + conn.getResponseMessage());

            // For error statuses (400 and above), getInputStream throws IOException. The catch
            // returns null, so no error body is returned even when checkCode is false.
            String result = is2String(conn.getInputStream());

            DLog.d(TAG, " result : " + result);

            // the response code is only checked when checkCode is set
            if (!checkCode) {
                return result;
            }

            // Only exactly 200 passes. Other 2xx codes such as 201 also return null here.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                return result;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DLog.e(TAG, e.toString());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

    /**
     * readLine drops line terminators, so a multi-line body is joined without separators and then
     * trimmed. A null stream or a read error makes it return null.
     */
    public static String is2String(InputStream is){
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            return sb.toString().trim();
        } catch (Exception e) {
            DLog.e(TAG, e.toString());
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    DLog.e(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * A missing context and a lookup exception both return the same fixed fallback string.
     */
    public static String getAndroidID() {
        Context context = GLIdentifyProfile.getContext();
        if (context == null) {
            return "0000000000";
        }
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
            DLog.e(TAG, "fail to get android id");
            return "0000000000";
        }
    }

    /**
     * A new header map is built for every request, so Cer-Device and Cer-Token reflect the profile
     * at send time. Cer-Token is added only when non-empty and is logged as "***". HashMap
     * iteration order is unspecified, so the logged header order can vary.
     */
    private static void setHeader(HttpsURLConnection conn) {
        if (conn == null) {
            return;
        }
        conn.setConnectTimeout(CONNECT_TIME_OUT_DEFAULT);
        conn.setReadTimeout(READ_TIME_OUT_DEFAULT);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json");
        headerMap.put("Cer-ClientType", "50");
        headerMap.put("Cer-Device", getAndroidID());
        if (!TextUtils.isEmpty(GLIdentifyProfile.getSDKToken())) {
            headerMap.put("Cer-Token", GLIdentifyProfile.getSDKToken());
        }
        headerMap.put("Cer-Version", "1.4.7");

        DLog.d(TAG, " header :");
        for (Map.Entry<String, String> entry : headerMap.entrySet()) {
            conn.setRequestProperty(entry.getKey(), entry.getValue());
            DLog.d(TAG, " " + entry.getKey() + " : " + ("Cer-Token".equals(entry.getKey()) ? "***" : entry.getValue()));
        }
    }

    /**
     * Only checks that java.net.URL can parse the string with a known protocol. It accepts http as
     * well as https.
     */
    public static boolean verifyURL(String url) {

        if (url == null) {
            return false;
        }
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }
        return true;
    }

    public interface Processor<T> {
        T handle(String json) ;
    }

    /**
     * The Processor runs only when the envelope reports success, the JSON parsed, the "result" key
     * exists and its string is non-null. An exception from getString or the Processor is
     * swallowed. In those cases, and on failure, the GLResult carries the envelope without data,
     * so the return value is never null.
     */
    public static <T> GLResult<T> transform(String json, Processor<T> processor) {
        JSONObject jsonObject = JsonOrgUtils.createJsonObject(json);
        GLProtoResult protoResult = new GLProtoResult(jsonObject);
        if (protoResult.isSuccess() && jsonObject != null) {
            try {
                if (jsonObject.has("result") && processor != null) {
                    String result = JsonOrgUtils.getString(jsonObject, "result");
                    if (result != null) {
                        return new GLResult<>(protoResult, processor.handle(result));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new GLResult<>(protoResult);
    }
}
