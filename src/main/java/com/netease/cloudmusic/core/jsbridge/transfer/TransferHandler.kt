/*
 * Answers the "resolve" bridge call, which hands one chunk of a data transfer to a receiver
 * registered on the dispatcher. ResolveHandler parses the chunk into a Data, runs the receiver's
 * receiveData on a one-thread executor from the fragment's view lifecycle scope, then maps the
 * returned status to a reply code and decides whether the receiver stays registered. release shuts
 * the executor down.
 */
package com.netease.cloudmusic.core.jsbridge.transfer

import androidx.lifecycle.lifecycleScope
import com.netease.cloudmusic.core.jsbridge.JSBridgeDispatcher
import com.netease.cloudmusic.core.jsbridge.TransferSession
import com.netease.cloudmusic.core.jsbridge.handler.InnerHandler
import com.netease.cloudmusic.core.jsbridge.handler.ModuleHandler
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class TransferHandler(dispatcher: JSBridgeDispatcher) : ModuleHandler(dispatcher) {
    override fun initHandler() {
        mHandlerClassMap["resolve"] = ResolveHandler::class.java
    }

    class ResolveHandler(dispatcher: JSBridgeDispatcher) : InnerHandler(dispatcher) {
        // 限制使用单线程池
        private val executor =
            ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, LinkedBlockingQueue()).apply {
                allowCoreThreadTimeOut(true)
            }
        private val context =
            object : CoroutineDispatcher() {
                override fun dispatch(context: CoroutineContext, block: Runnable) {
                    executor.execute(block)
                }
            } + CoroutineName("jsbridge_transfer")

        override fun handle(params: JSONObject?, seq: Long, objectId: String?) {
            if (params == null) {
                mDispatcher.callbackError(JSBridgeDispatcher.CODE_BAD_REQUEST, seq, objectId)
                return
            }
            try {
                // range reads as "position-size", so "1024-512" gives 1024 and 512; an absent or
                // blank range leaves both at 0, while a single number or a non-number throws into
                // the RuntimeException branch.
                val indexArgs = if (!params.isNull("range")) {
                    params.getString("range")?.takeIf { it.isNotBlank() }?.split("-")
                } else {
                    null
                }
                val position = indexArgs?.get(0)?.trim()?.toInt() ?: 0
                val size = indexArgs?.get(1)?.trim()?.toInt() ?: 0
                val identifier = params.getString("identifier")
                val dataStr = params.getString("data")
                // A missing identifier, data or EOT throws JSONException, which is answered with
                // CODE_BAD_REQUEST.
                val eot = params.getBoolean("EOT")
                val data = Data.obtain(identifier, dataStr, eot, position, size)
                val dataId = data.id
                val receiver = mDispatcher.getDataReceiver(dataId)
                mDispatcher.fragment.viewLifecycleOwner.lifecycleScope.launch {
                    // With no receiver for this id the status is STATUS_NOT_FOUND.
                    val operationOk = withContext(context) {
                        receiver?.receiveData(data) ?: TransferSession.STATUS_NOT_FOUND
                    }
                    Data.recycle(data)
                    val finish = TransferSession.STATUS_COMPLETE == operationOk
                    // RECEIVED replies OK and keeps the receiver for more chunks; COMPLETE replies
                    // OK and then unregisters it; INCOMPLETE gets CODE_NOT_ACCEPTABLE and any
                    // other status, NOT_FOUND included, gets CODE_ERROR, both unregistering it.
                    if (operationOk != TransferSession.STATUS_RECEIVED && !finish) {
                        mDispatcher.callbackError(if (operationOk == TransferSession.STATUS_INCOMPLETE) JSBridgeDispatcher.CODE_NOT_ACCEPTABLE else JSBridgeDispatcher.CODE_ERROR, seq, objectId)
                        mDispatcher.removeDataReceiver(dataId)
                    } else {
                        mDispatcher.callbackResult(JSBridgeDispatcher.CODE_OK, seq, objectId)
                        receiver?.onChunkReceived(dataId, finish)
                        if (finish) {
                            mDispatcher.removeDataReceiver(dataId)
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                mDispatcher.callbackError(JSBridgeDispatcher.CODE_BAD_REQUEST, seq, objectId)
            } catch (e: RuntimeException) {
                // a range that is not two numbers
                e.printStackTrace()
                mDispatcher.callbackError(JSBridgeDispatcher.CODE_BAD_REQUEST, seq, objectId)
            }
        }

        override fun release() {
            super.release()
            executor.shutdown()
        }
    }
}
