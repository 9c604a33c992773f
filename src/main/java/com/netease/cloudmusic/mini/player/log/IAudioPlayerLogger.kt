/*
 * Logging contract for the player. Stage, break, abnormal, procedure and normal messages are each
 * tagged by a class or tag name, and most overloads accept an optional JSONObject payload built
 * through keyVals. A hook reports playback exceptions as three ints.
 */
package com.netease.cloudmusic.mini.player.log

import org.json.JSONObject

interface IAudioPlayerLogger {
    /**
     * @param classTag 填写类名: 示例 AudioPlayerDelegate::class.java.simpleName
     * @param pre 填写当前调用函数的调用位置
     */
    fun logStage(classTag: String, pre: String? = "")

    /**
     * Because a required parameter follows pre, its default only applies when keyVals is passed by
     * name.
     */
    fun logStage(classTag: String, pre: String? = "", keyVals: JSONObject?)

    fun logStage(classTag: String, pre: String? = "", keyVals: JSONObject?, needTrace: Boolean?)

    fun logBreak(classTag: String, pre: String? = "")

    fun logBreak(classTag: String, pre: String? = "", keyVals: JSONObject?)

    /**
     * 常规日志
     */
    fun logNormal(tag: String, content: String)

    /**
     * Builds the payload JSONObject from the varargs; how values become keys is left to each
     * implementation.
     */
    fun keyVals(vararg values: Any?): JSONObject

    /**
     *  用来打印不期望出现的情况
     */
    fun logAbnormal(classTag: String, pre: String? = "")

    fun logAbnormal(classTag: String, pre: String? = "", keyVals: JSONObject?)

    /**
     * 尝试提供日志的分类
     */
    fun genTagWithHash(tag: String?, obj: Any?): String

    fun logProcedure(tag: String, pre: String?)

    fun logProcedure(tag: String, pre: String?, jsonObj: JSONObject?)

    /**
     * 上报一些播放异常
     */
    fun reportAudioPlayerException(what: Int, arg1: Int, arg2: Int)
}
