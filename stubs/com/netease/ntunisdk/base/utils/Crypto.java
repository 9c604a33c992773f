/*
 * Stand-in for part of the host framework (com.netease.ntunisdk.base.utils): request signing.
 * The sign source is the method, the url's path and query, and the body; the signature is its
 * HMAC-SHA256 under the client key, in lower-case hex.
 */
package com.netease.ntunisdk.base.utils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    public static String hmacSHA256Signature(String key, String src) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(src.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** url may be absolute or only the path and query, as a server sees it. */
    public static String getSignSrc(String method, String url, String body) throws Exception {
        URI uri = new URI(url);
        String query = uri.getRawQuery();
        return method.toUpperCase(Locale.ROOT) + uri.getRawPath() + (query == null ? "" : "?" + query)
                + (body == null ? "" : body);
    }
}
