/*
 * Links page events to Android broadcasts for H5 containers. _addEventListener registers one
 * not-exported receiver per event name, using that name as the action, and counts the listeners
 * for each event. Each broadcast received is dispatched back to the page as an event carrying its
 * params. post sends a broadcast restricted to this app's package, carrying the page's params
 * string. release unregisters every receiver that was created.
 */
package com.netease.cloudmusic.core.jsbridge.handler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcMessage
import com.netease.cloudmusic.core.jsbridge.rpc.NativeRpcResult
import com.netease.cloudmusic.core.jsbridge.rpc.handler.base.RpcInnerHandler
import com.netease.cloudmusic.core.jsbridge.rpc.handler.base.RpcModuleHandler
import com.netease.cloudmusic.core.rpc.webcontainer.base.WebType
import com.netease.cloudmusic.mini.common.MiniSDKContext
import com.netease.cloudmusic.mini.common.registerNotExportedReceiver
import org.json.JSONObject

open class EventHandler(dispatcher: JSBridgeDispatcher) : RpcModuleHandler(dispatcher) {

    /**
     * Holds each registered receiver so that release can unregister it.
     */
    private var mReceiversList: MutableList<BroadcastReceiver> = ArrayList()

    val context = MiniSDKContext.getAppContext()

    private fun createReceiver(rpcMessage: NativeRpcMessage): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {


                var params = intent.getStringExtra(PARAMS)
                if (TextUtils.isEmpty(params)) {
                    // no explicit params: forward all extras as a JSON object
                    val json = JSONObject()

                    if (intent.extras != null && intent.extras!!.keySet() != null) {

                        for (key in intent.extras!!.keySet()) {
                            json.put(key, intent.extras?.get(key))
                        }
                    }

                    // With no extras, params keeps its null or empty value instead of becoming {}.
                    if (json.length() > 0) {
                        params = json.toString()
                    }
                }

                // The event is dispatched again under the module and event of the message that
                // created this receiver.
                mDispatcher.dispatchEvent(
                    NativeRpcMessage.configEvent(
                        rpcMessage.module,
                        rpcMessage.event,
                        params
                    )
                )
            }
        }
    }

    override fun supportWebType(webType: WebType): Boolean {
        return webType === WebType.H5
    }

    private fun getEventAction(rpcMessage: NativeRpcMessage): String? {
        return rpcMessage.event
    }

    /**
     * Only the first listener for an event name registers a receiver. While the dispatcher has no
     * activity, registration is skipped, but addEvent still raises the count.
     */
    private fun registerAction(rpcMessage: NativeRpcMessage) {
        if (hasEventListener(rpcMessage.event)) {
            return
        }

        if (mDispatcher.activity == null) {
            return
        }

        // The event name is the broadcast action, matching the Intent action that EventPostHandler
        // builds from name.
        val filter = IntentFilter(getEventAction(rpcMessage))

        val receiver = createReceiver(rpcMessage)

        mReceiversList.add(receiver)

        context?.registerNotExportedReceiver(receiver, filter)
    }

    override fun addEvent(rpcMessage: NativeRpcMessage) {
        if (!TextUtils.isEmpty(rpcMessage.event)) {
            registerAction(rpcMessage)

            // The count starts at 0 when absent, so the first add for an event stores 1 and a
            // second add stores 2.
            val number: Int? = if (mEventListenerMap[rpcMessage.event] == null) {
                0
            } else {
                mEventListenerMap[rpcMessage.event]
            }

            number?.let {
                val num = it + 1
                mEventListenerMap[rpcMessage.event!!] = num
            }

        }

    }


    inner class EventOnHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {

        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            this@EventHandler.addEvent(rpcMessage)

            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
        }
    }

    /**
     * initHandler maps post. initListener adds the listener add and remove names after the base
     * class's own mappings.
     */
    override fun initHandler() {
        mHandlerClassMap["post"] = EventPostHandler::class.java
    }

    override fun initListener() {
        super.initListener()
        mHandlerClassMap["_addEventListener"] = EventOnHandler::class.java
        mHandlerClassMap["_removeEventListener"] = EventOffHandler::class.java
    }

    inner class EventOffHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {

        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            this@EventHandler.removeEvent(rpcMessage)

            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
        }

    }

    override fun release() {
        super.release()

        if (context != null) {

            // Each unregister is caught on its own, so one failure does not stop the remaining
            // receivers from being released.
            for (receiver in mReceiversList) {
                try {
                    context.unregisterReceiver(receiver)
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                }

            }

        }
    }

    class EventPostHandler(dispatcher: JSBridgeDispatcher) : RpcInnerHandler(dispatcher) {

        override fun supportWebType(webType: WebType): Boolean {
            return webType === WebType.H5
        }

        override fun handleInner(rpcMessage: NativeRpcMessage) {
            // A missing name or params becomes an empty string through optString. setPackage
            // limits delivery to receivers in this app.
            val actionName = rpcMessage.params.optString("name")
            val params = rpcMessage.params.optString(PARAMS)

            val intent = Intent(actionName)
            intent.putExtra(PARAMS, params)

            val appContext = MiniSDKContext.getAppContext()
            intent.setPackage(appContext.packageName)
            appContext.sendBroadcast(intent)

            mDispatcher.callbackResult(NativeRpcResult.configSuccess(rpcMessage))
        }
    }

    companion object {
        const val PARAMS = "params"
    }

}
