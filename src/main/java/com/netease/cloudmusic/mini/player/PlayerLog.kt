/*
 * Wraps Android Log in static helpers that Java or Kotlin callers use without an instance, each
 * tagged by the caller. keyVals builds a JSONObject from alternating key and value arguments, and
 * the procedure and stage overloads print that object after a prefix.
 */
package com.netease.cloudmusic.mini.player

import android.util.Log

import org.json.JSONObject

class PlayerLog {
    companion object {
        @JvmStatic
        fun keyVals(vararg values: Any?): JSONObject {
            return JSONObject().also {
                // Pairs start at even indexes, so a trailing unpaired value is dropped, and zero
                // or one argument gives an empty range; keyVals("a", 1, "b") gives {"a":1}.
                for (i in 0..values.size - 2 step 2) {
                    val key = values[i]
                    val value = values[i + 1]
                    // A null on either side drops the whole pair instead of storing a JSON null.
                    if (key == null || value == null)
                        continue
                    it.put(key.toString(), value)
                }
            }
        }

        @JvmStatic
        fun logProcedure(classTag: String, pre: String? = "") {
            Log.d(classTag, pre ?: "")
        }

        @JvmStatic
        fun logProcedure(classTag: String, pre: String? = "", keyVals: JSONObject?) {
            // A null pre prints as an empty prefix, and a null keyVals prints as the text null
            // after the space.
            Log.d(classTag, "${pre ?: ""} $keyVals")
        }

        @JvmStatic
        fun logAbnormal(tag: String, content: String) {
        }

        @JvmStatic
        fun logNormal(tag: String, content: String) {
            Log.v(tag, content)
        }

        @JvmStatic
        fun logBreak(tag: String, content: String) {
            Log.e(tag, content)
        }

        @JvmStatic
        fun logStage(classTag: String, pre: String? = "") {
            Log.d(classTag, pre ?: "")
        }

        @JvmStatic
        fun logStage(classTag: String, pre: String? = "", keyVals: JSONObject?) {
            Log.d(classTag, "${pre ?: ""} $keyVals")
        }

    }

}
