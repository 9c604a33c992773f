/*
 * Static org.json helpers that turn failures into null returns instead of exceptions. Callers must
 * therefore check for null rather than catch JSONException.
 */
package com.netease.gl.glidentify.http.result;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * org.json helpers that give null instead of throwing.
 */
public class JsonOrgUtils {

    /** Null for a null map or one whose values JSONObject cannot hold. */
    public static JSONObject map2Json(Map<String, Object> map) {
        if (map == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // wrap turns maps, collections and arrays into JSON types. A NaN or infinite
                // number makes put throw, which turns the whole result into null.
                json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
            }
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject createJsonObject(String json) {
        if (json == null) {
            return null;
        }
        try {
            // Malformed text, or text whose top level is not an object, throws here and yields
            // null.
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The value as text (an object or array as its JSON), null when absent or null. */
    public static String getString(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        // A number comes back as its text, for example 12 becomes "12", and a nested object comes
        // back as its JSON text.
        return json.opt(key).toString();
    }
}
