/*
 * Empty implementation of IAudioPlayerLogger. Every logging and reporting call returns without
 * doing anything, keyVals hands back a fresh empty JSONObject, and genTagWithHash returns an empty
 * string, so callers can hold a logger reference that produces no output.
 */
package com.netease.cloudmusic.mini.player.log

import org.json.JSONObject

object DefaultAudioPlayerLogger : IAudioPlayerLogger {

    const val TAG = "DefaultAudioPlayerLogger"
    override fun logStage(classTag: String, pre: String?) {
    }

    override fun logStage(classTag: String, pre: String?, keyVals: JSONObject?) {
    }

    override fun logStage(classTag: String, pre: String?, keyVals: JSONObject?, needTrace: Boolean?) {
    }

    override fun logBreak(classTag: String, pre: String?) {
    }

    override fun logBreak(classTag: String, pre: String?, keyVals: JSONObject?) {
    }

    override fun logAbnormal(classTag: String, pre: String?) {
    }

    override fun logAbnormal(classTag: String, pre: String?, keyVals: JSONObject?) {
    }

    /**
     * The values are ignored, and each call gets a new empty object, so anything the caller adds
     * to it is discarded.
     */
    override fun keyVals(vararg values: Any?): JSONObject {
        return JSONObject()
    }

    /**
     * Returns the same empty result whatever tag or obj is passed.
     */
    override fun genTagWithHash(tag: String?, obj: Any?): String {
        return ""
    }

    override fun logProcedure(tag: String, pre: String?) {
    }

    override fun logProcedure(tag: String, pre: String?, jsonObj: JSONObject?) {
    }

    override fun logNormal(tag: String, content: String) {
    }

    override fun reportAudioPlayerException(what: Int, arg1: Int, arg2: Int) {
    }
}
