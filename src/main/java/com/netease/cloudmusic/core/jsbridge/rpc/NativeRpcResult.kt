package com.netease.cloudmusic.core.jsbridge.rpc

import android.text.TextUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * API框架消息
 * _meta 附加信息
 *
 */
class NativeRpcResult {
    /**
     * meta becomes the "_meta" object in toJSON and params becomes "params"; the read-only
     * properties below delegate to these two objects.
     */
    var meta = Meta()
    var params = Params()

    var module = ""

    var method = ""

    /**
     * CompatData stores the flat string form: resultString when the code is CODE_OK, errString
     * otherwise. configCallback and replace fill it from params.toCompatDataString.
     */
    @Deprecated("老版本数据格式的参数")
    var compatData = CompatData()

    constructor() {}
    /**
     * Only the identity fields are copied; params keep their defaults (code 200, empty message,
     * empty data) until a factory overwrites them.
     */
    constructor(msg: NativeRpcMessage) {
        meta.seq = msg.seq
        meta.objectId = msg.objectId
        meta.event = msg.event

        this.module = msg.module
        this.method = msg.method
    }

    val seq: Long
        get() = meta.seq

    val objectId: String
        get() = meta.objectId

    val event: String
        get() = meta.event

    fun keepLive(): Boolean {
        return meta.keepLive
    }

    val code: Int
        get() = params.code

    val message: String
        get() = params.message

    val data: JSONObject
        get() = params.data

    /**
     * Retargets this result to another seq and objectId and swaps in new data, keeping code,
     * message, module, method and event. The compat string is then rebuilt, so it must run after
     * data is set.
     */
    fun replace(seq: Long, objectId: String?, data: String?) {
        meta.seq = seq
        // A null objectId falls back to the same two-quote-character text that Meta uses by
        // default.
        meta.objectId = objectId ?: "\"\""
        // Null, empty or malformed JSON text all give an empty JSONObject, so data is never null.
        this.params.data = if (data == null || data.isEmpty()) {
            JSONObject()
        } else {
            try {
                JSONObject(data)
            } catch (e: JSONException) {
                JSONObject()
            }
        }
        // Only the compat field matching the current code is rewritten; for example, code 404
        // updates errString and leaves resultString as it was.
        if (params.code == CODE_OK) {
            compatData.resultString = params.toCompatDataString()
        } else {
            compatData.errString = params.toCompatDataString()
        }
    }

    /**
     * Produces {module, method, _meta:{seq, objectId, keepLive, event}, params:{code, message,
     * data}}, with keys taken from the MSG_ constants.
     */
    fun toJSON(): JSONObject {
        val meta = NativeRpcUtils.json(
            MSG_SEQ, seq,
            MSG_OBJECT_ID, objectId,
            MSG_CALLBACK_KEEPLIVE, keepLive(),
            MSG_EVENT, event)
        val params = NativeRpcUtils.json(
            MSG_CALLBACK_CODE, code,
            MSG_CALLBACK_MESSAGE, message,
            MSG_CALLBACK_DATA, data)
        return NativeRpcUtils.json(
            MSG_MODULE, module,
            MSG_METHOD, method,
            MSG_META, meta,
            MSG_PARAMS, params)
    }

    fun toResultString(): String {
        return toJSON().toString()
    }

    override fun toString(): String {
        return "NativeRpcResult(params=$params, module='$module', method='$method', meta=$meta)"
    }


    class Meta {
        var seq: Long = 0

        var keepLive = true
        /**
         * The default is a string of two double-quote characters, not an empty string.
         */
        var objectId = "\"\""
        var event: String = ""

        override fun toString(): String {
            return "Meta(seq=$seq, objectId='$objectId', event='$event', keepLive=$keepLive)"
        }
    }

    class Params {
        var code = CODE_OK
        var message = ""
        var data: JSONObject = JSONObject()
        fun toCompatDataString(): String {
            // The data is copied through a string round-trip, so adding "message" below never
            // changes params.data itself.
            val convertJsonObj = JSONObject(data.toString())
            //错误时添加message 属性
            if (code != CODE_OK && !convertJsonObj.has("message")) {
                convertJsonObj.put("message", message)
            }
            return convertJsonObj.toString()
        }

        override fun toString(): String {
            return "Params(code=$code, message='$message', data='$data')"
        }
    }

    @Deprecated("老版本数据格式的参数")
    class CompatData {
        var errString: String? = null
        var resultString: String? = null
        var jsCode: String? = null
        var keepLive = false
    }

    companion object {
        const val CODE_OK = 200
        const val CODE_UNAUTHORIZED_LEGACY = 402
        const val CODE_BAD_REQUEST = 400
        const val CODE_UNAUTHORIZED = 401
        const val CODE_FORBIDDEN = 403
        const val CODE_NOT_FOUND = 404
        const val CODE_NOT_ACCEPTABLE = 406
        const val CODE_ERROR = 500

        const val MSG_SEQ = "seq"
        const val MSG_CALLBACK_KEEPLIVE = "keepLive"
        const val MSG_OBJECT_ID = "objectId"

        const val MSG_META = "_meta"
        const val MSG_EVENT = "event"
        const val MSG_MODULE = "module"
        const val MSG_METHOD = "method"

        const val MSG_PARAMS = "params"
        const val MSG_CALLBACK_CODE = "code"
        const val MSG_CALLBACK_MESSAGE = "message"
        const val MSG_CALLBACK_DATA = "data"

        const val MSG_CALLBACK_CLASS = "class"
        private const val INFO_COMPAT_H5_CALLBACK = "兼容老版h5的回调, 禁止业务方使用。 使用configError configSuccess configCallback代替"
        private const val INFO_COMPAT_H5_DATA = "老版本数据格式的参数"
        private const val INFO_FIRE = "兼容老版h5回调, 对应老版callback.*AndFire(), 新版协议使用新的事件机制"

        @JvmStatic
        fun configCallback(rpcMsg: NativeRpcMessage?, code: Int, params: String?): NativeRpcResult {
            return configCallback(rpcMsg, code, NativeRpcUtils.stringToJson(params))
        }

        @JvmStatic
        fun configCallback(rpcMsg: NativeRpcMessage?, code: Int, data: JSONObject): NativeRpcResult {
            return configCallback(rpcMsg, code, "", data, true)
        }

        @JvmStatic
        private fun configCallback(rpcMsg: NativeRpcMessage?, code: Int, message: String, data: JSONObject, keepLive: Boolean): NativeRpcResult {
            var rpcMsg = rpcMsg
            if (null == rpcMsg) {
                rpcMsg = NativeRpcMessage()
            }
            val result = NativeRpcResult(rpcMsg)
            result.meta.keepLive = keepLive
            result.params.code = code
            // An empty message becomes the constant's name, for example 403 gives
            // "CODE_FORBIDDEN"; a code with no entry, such as 418, gives "".
            result.params.message = if (TextUtils.isEmpty(message)) getErrorMessage(code) else message
            result.params.data = data
            // isNull is true when "code" is absent or JSON null, so the status is written into the
            // caller's own data object: an empty {} on success becomes {"code":200}.
            if (result.params.data.isNull(MSG_CALLBACK_CODE)) {
                result.params.data.put(MSG_CALLBACK_CODE, result.params.code)
            }
            //新版本回调结构 兼容老版本使用
            result.compatData.keepLive = keepLive
            // This runs after the code is written into data, so the compat string also carries
            // "code".
            if (code == CODE_OK) {
                result.compatData.resultString = result.params.toCompatDataString()
            } else {
                result.compatData.errString = result.params.toCompatDataString()
            }
            return result
        }

        @JvmStatic
        @Deprecated(INFO_COMPAT_H5_CALLBACK)
        fun compatConfigCallback(seq: Long, error: String?, resultStr: String?, keepLive: Boolean, objectId: String?): NativeRpcResult {
            val result = NativeRpcResult()
            result.compatData.errString = error
            result.compatData.resultString = resultStr
            result.compatData.keepLive = keepLive
            result.meta.seq = seq
            result.meta.objectId = objectId ?: "\"\""
            result.meta.keepLive = keepLive
            // The code comes from errString: null or empty gives 200, text like {"code":404} gives
            // 404, and text that is not JSON or lacks an integer "code" gives CODE_ERROR (500).
            result.params.code = if (TextUtils.isEmpty(result.compatData.errString)) CODE_OK else try {
                val jsonData = JSONObject(result.compatData.errString ?: "")
                jsonData.getInt("code")
            } catch (e: JSONException) {
                e.printStackTrace()
                CODE_ERROR
            }
            try {
                //新版本回调结构 兼容老版本使用
                if (result.params.code != CODE_OK) {
                    // Data is parsed from whichever compat string matches the code; if that string
                    // is null or not JSON, the exception is swallowed and data stays the empty
                    // default.
                    result.params.data = JSONObject(result.compatData.errString ?: "")
                } else {
                    result.params.data = JSONObject(result.compatData.resultString ?: "")
                }
            } catch (e: JSONException) {
            }
            // The message always comes from the code here, so a "message" inside errString is not
            // copied into params.message.
            result.params.message = getErrorMessage(result.params.code)
            return result
        }

        @JvmStatic
        fun configError(rpcMsg: NativeRpcMessage?, code: Int): NativeRpcResult {
            return configError(rpcMsg, code, "")
        }

        @JvmStatic
        fun configError(rpcMsg: NativeRpcMessage?, code: Int, message: String): NativeRpcResult {
            return configError(rpcMsg, code, message, JSONObject(), true)
        }

        @JvmStatic
        @Deprecated(INFO_FIRE)
        fun configErrorAndFire(rpcMsg: NativeRpcMessage?, code: Int): NativeRpcResult {
            return configError(rpcMsg, code, "", JSONObject(), false)
        }

        @JvmStatic
        fun configErrorWithData(rpcMsg: NativeRpcMessage?, code: Int, vararg data: Any): NativeRpcResult {
            return configErrorWithData(rpcMsg, code, "", NativeRpcUtils.json(*data))
        }

        @JvmStatic
        fun configErrorWithData(rpcMsg: NativeRpcMessage?, code: Int, message: String, vararg data: Any): NativeRpcResult {
            return configError(rpcMsg, code, message, NativeRpcUtils.json(*data), true)
        }

        @JvmStatic
        fun configErrorWithString(rpcMsg: NativeRpcMessage?, code: Int, data: String?): NativeRpcResult {
            return configError(rpcMsg, code, "", NativeRpcUtils.stringToJson(data), true)
        }

        @JvmStatic
        @Deprecated(INFO_FIRE)
        fun configErrorWithDataAndFire(rpcMsg: NativeRpcMessage?, code: Int, vararg data: Any): NativeRpcResult {
            return configError(rpcMsg, code, "", NativeRpcUtils.json(*data), false)
        }

        @JvmStatic
        private fun configError(rpcMsg: NativeRpcMessage?, code: Int, message: String, data: JSONObject, keepLive: Boolean): NativeRpcResult {
            return configCallback(rpcMsg, code, message, data, keepLive)
        }

        @JvmStatic
        fun configSuccess(rpcMsg: NativeRpcMessage?): NativeRpcResult {
            return configSuccess(rpcMsg, JSONObject(), true)
        }

        @JvmStatic
        @Deprecated(INFO_FIRE)
        fun configSuccessAndFire(rpcMsg: NativeRpcMessage?): NativeRpcResult {
            return configSuccess(rpcMsg, JSONObject(), false)
        }

        @JvmStatic
        fun configSuccess(rpcMsg: NativeRpcMessage?, data: JSONObject?): NativeRpcResult {
            return configSuccess(rpcMsg, data ?: JSONObject(), true)
        }

        @JvmStatic
        @Deprecated(INFO_FIRE)
        fun configSuccessAndFire(rpcMsg: NativeRpcMessage?, data: JSONObject): NativeRpcResult {
            return configSuccess(rpcMsg, data, false)
        }

        @JvmStatic
        fun configSuccessWithData(rpcMsg: NativeRpcMessage?, vararg data: Any): NativeRpcResult {
            return configSuccess(rpcMsg, NativeRpcUtils.json(*data), true)
        }

        @JvmStatic
        fun configSuccessWithString(rpcMsg: NativeRpcMessage?, data: String?): NativeRpcResult {
            // A null rpcMsg is replaced by a new NativeRpcMessage before delegating; the JSON is
            // built from the text by stringToJson.
            return configSuccess(rpcMsg
                    ?: NativeRpcMessage(), NativeRpcUtils.stringToJson(data))
        }

        @JvmStatic
        @Deprecated(INFO_FIRE)
        fun configSuccessWithDataAndFire(rpcMsg: NativeRpcMessage?, vararg data: Any): NativeRpcResult {
            return configSuccess(rpcMsg, NativeRpcUtils.json(*data), false)
        }

        @JvmStatic
        private fun configSuccess(rpcMsg: NativeRpcMessage?, data: JSONObject, keepLive: Boolean): NativeRpcResult {
            return configCallback(rpcMsg, CODE_OK, "", data, keepLive)
        }

        //返回状态码对应的提示信息
        @JvmStatic
        private fun getErrorMessage(code: Int): String {
            return when (code) {
                CODE_BAD_REQUEST -> "CODE_BAD_REQUEST"
                CODE_UNAUTHORIZED_LEGACY -> "CODE_UNAUTHORIZED_LEGACY"
                CODE_UNAUTHORIZED -> "CODE_UNAUTHORIZED"
                CODE_FORBIDDEN -> "CODE_FORBIDDEN"
                CODE_NOT_FOUND -> "CODE_NOT_FOUND"
                CODE_NOT_ACCEPTABLE -> "CODE_NOT_ACCEPTABLE"
                CODE_OK -> "CODE_OK"
                CODE_ERROR -> "CODE_ERROR"
                else -> ""
            }
        }
    }
}
