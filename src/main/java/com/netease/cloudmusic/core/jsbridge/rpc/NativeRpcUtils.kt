/*
 * Helpers that build JSONObjects, either from alternating keys and values or from text. Neither
 * one returns null.
 */
package com.netease.cloudmusic.core.jsbridge.rpc

import org.json.JSONException
import org.json.JSONObject

object NativeRpcUtils {

    /**
     * Builds an object from key, value, key, value...
     */
    @JvmStatic
    fun json(vararg values: Any?): JSONObject {
        val json = JSONObject()
        try {
            // Steps by two, so an odd last argument is ignored: json("a", 1, "b") gives {"a":1}. A
            // key that isn't a String throws an uncaught ClassCastException.
            for (i in 0 until values.size - 1 step 2) {
                json.put(values[i] as String, values[i + 1])
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return json
    }

    /**
     * Null, empty or invalid text gives an empty object.
     */
    @JvmStatic
    fun stringToJson(data: String?): JSONObject {
        if (data.isNullOrEmpty()) return JSONObject()
        return try {
            JSONObject(data)
        } catch (e: JSONException) {
            JSONObject()
        }
    }
}
