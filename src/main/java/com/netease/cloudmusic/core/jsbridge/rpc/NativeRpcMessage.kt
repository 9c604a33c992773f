/*
 * Holds one bridge RPC call or event as a module, a method, a Meta block and a JSONObject of
 * params. The Meta block carries seq, objectId, event, a traps array and a force flag. Instances
 * come from parse for raw JSON text, from convertMessage for an existing Message, or from
 * configEvent and configEventWithObjectId for native-side events, whose method is fixed to
 * "_event". The seq, objectId, event and isEventForce accessors read and write through to meta, so
 * assigning a new Meta changes what they return.
 */
package com.netease.cloudmusic.core.jsbridge.rpc

import com.netease.cloudmusic.core.jsbridge.Message
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NativeRpcMessage: Serializable {
    companion object {
        private const val serialVersionUID = -90032231L

        const val MSG_MODULE = "module"

        const val MSG_METHOD = "method"

        private const val METHOD_EVENT = "_event"
        //事件invoke参数
        const val MSG_PARAMS = "params"

        const val MSG_META = "_meta"

        const val MSG_SEQ = "seq"

        const val MSG_OBJECT_ID = "objectId"

        const val MSG_EVENT = "event"

        const val MSG_TRAPS = "traps"

        /**
         * Missing module or method keys become empty strings through optString, and malformed text
         * throws JSONException. For {"module":"a","method":"b"} the result has fullName "a.b", seq
         * 0 and empty params.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun parse(msg: String): NativeRpcMessage {
            val json = JSONObject(msg)
            val message = NativeRpcMessage()
            message.module = json.optString(MSG_MODULE)
            message.method = json.optString(MSG_METHOD)

            // isNull is true both for an absent key and for an explicit JSON null, so either case
            // keeps the default Meta. A present value that is not an object makes getJSONObject
            // throw.
            if (!json.isNull(MSG_META)) {
                val meta = json.getJSONObject(MSG_META)
                with(message.meta) {
                    event = meta.optString(MSG_EVENT)
                    seq = meta.optLong(MSG_SEQ)
                    objectId = meta.optString(MSG_OBJECT_ID)
                    dataInfoArray = meta.optJSONArray(MSG_TRAPS)
                }
            }

            if (!json.isNull(MSG_PARAMS)) {
                message.params = json.getJSONObject(MSG_PARAMS)
            }
            return message
        }

        /**
         * A null Message yields a blank instance. Null parts of a Message fall back to empty
         * strings or to an empty JSONObject, and method.first and method.second map to module and
         * method.
         */
        @JvmStatic
        fun convertMessage(msg: Message?) =
            NativeRpcMessage().apply {
                msg?.also {
                    module = it.method.first ?: ""
                    method = it.method.second ?: ""
                    meta.apply {
                        seq = it.seq
                        objectId = it.objectId ?: ""
                        event = it.event ?: ""
                        dataInfoArray = it.dataInfoArray
                    }
                    params = it.params ?: JSONObject()
                }
            }

        @JvmStatic
        fun configEvent(module: String, event: String, params: String?): NativeRpcMessage = configEventWithObjectId(module, "", event, params)

        @JvmStatic
        fun configEventWithObjectId(module: String, objectId: String, event: String, params: String?): NativeRpcMessage =
            NativeRpcMessage().apply {
                this.module = module
                this.method = METHOD_EVENT
                meta.apply {
                    this.event = event
                    this.objectId = objectId
                }
                // Null, empty or unparsable params leave the default empty JSONObject in place. A
                // parse failure is only printed.
                if (params.isNullOrEmpty()) return@apply
                try {
                    this.params = JSONObject(params)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
    }


    /**
     * Marked transient, like dataInfoArray and force in Meta, so Java serialization keeps only
     * module, method, seq, objectId and event.
     */
    @Transient
    var params: JSONObject = JSONObject()

    var module = ""
    var method = ""
    var meta: Meta = Meta()

    val seq: Long get() = meta.seq

    val objectId: String get() = meta.objectId

    val event: String get() = meta.event

    fun getDataArrayInfo(): JSONArray? = meta.dataInfoArray

    /**
     * Null, empty and malformed input all reset params to an empty object; none of them keeps the
     * old value.
     */
    fun replaceParams(data: String?) {
        params = if (data.isNullOrEmpty()) {
            JSONObject()
        } else {
            try {
                JSONObject(data)
            } catch (e: JSONException) {
                JSONObject()
            }
        }
    }

    fun setObjectId(objectId: String) {
        meta.objectId = objectId
    }

    val fullName: String
        get() = module + "." + method

    /**
     * Joins module with event, not method. Module "player" with event "play" gives "player.play".
     */
    val eventIntentActionSuffix: String
        get() = "${module}.${event}"

    var isEventForce: Boolean
        get() = meta.force
        set(value) {
            meta.force = value
        }

    override fun toString(): String {
        return "NativeRpcMessage(params=$params, module='$module', method='$method', meta=$meta)"
    }

    class Meta: Serializable {
        companion object {
            private const val serialVersionUID = -90000011L
        }

        var seq: Long = 0

        var objectId: String = ""

        var event: String = ""

        @Transient
        var dataInfoArray: JSONArray? = null

        @Transient
        var force: Boolean = false

        override fun toString(): String {
            return "Meta(seq=$seq, objectId='$objectId', event='$event', dataInfoArray=$dataInfoArray)"
        }
    }


}
