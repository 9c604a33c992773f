/*
 * Tracks one multi-part transfer, identified by seq, from the page. The constructor reads the
 * expected parts from the JSON array. receiveData routes each chunk to a storage for its id, which
 * is created on first use. onChunkReceived counts the parts that have completed. When every
 * declared part is complete, the handler's onTransfer fires and the handler removes this session's
 * receiver.
 */
package com.netease.cloudmusic.core.jsbridge

import com.netease.cloudmusic.core.jsbridge.handler.InnerHandler
import com.netease.cloudmusic.core.jsbridge.transfer.Data
import com.netease.cloudmusic.core.jsbridge.transfer.DataInfo
import com.netease.cloudmusic.core.jsbridge.transfer.FileStorage
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class TransferSession(
        private val handler: InnerHandler,
        val param: JSONObject?,
        val seq: Long,
        val objectId: String?,
        dataInfoArray: JSONArray
) {

    /**
     * The LinkedHashMap keeps the array's order. A repeated identifier overwrites the earlier
     * entry, so dataInfos.size counts distinct ids.
     */
    private val dataInfos: MutableMap<String, DataInfo> = LinkedHashMap()
    private val storages = ConcurrentHashMap<String, DataStorage>()
    private var receivedCount = 0

    init {
        val size = dataInfoArray.length()
        for (i in 0 until size) {
            val dataInfoObject = dataInfoArray.getJSONObject(i)
            val id = dataInfoObject.getString("identifier")
            val contentLength = dataInfoObject.getLong("contentLength")
            val encodeType = dataInfoObject.getString("encodeType")
            val originJSON = dataInfoObject.toString()
            val dataInfo = DataInfo(id, contentLength, encodeType, originJSON)
            dataInfos[dataInfo.id] = dataInfo
        }
    }

    /**
     * Returns NOT_FOUND for an undeclared id and -1 when a write fails. A chunk without end
     * returns RECEIVED. A final chunk returns COMPLETE or INCOMPLETE, depending on whether the
     * stored length equals the declared contentLength.
     */
    fun receiveData(data: Data): Int {
        val id = data.id
        val dataInfo = dataInfos[id] ?: return STATUS_NOT_FOUND
        // small payloads stay in memory, large ones go to a file
        val storage = storages[id] ?: (if (dataInfo.length < FILE_THRESHOLD)
            StringDataStorage().also {
                storages[id] = it
            }
        else
            FileStorage(FileStorage.createFile()).also {
                storages[id] = it
            })
        if (!storage.write(data)) {
            return -1
        }
        if (!data.end) {
            return STATUS_RECEIVED
        }
        return if (storage.isComplete(dataInfo.length)) STATUS_COMPLETE else STATUS_INCOMPLETE
    }

    fun getDataInfos() = dataInfos

    fun getData(id: String) = storages[id]?.read()

    fun putStorage(id: String, storage: DataStorage) {
        storages[id] = storage
    }

    /**
     * Each call with complete=true adds one, with no check per id, so the caller must report each
     * part's completion exactly once for the count to reach dataInfos.size.
     */
    fun onChunkReceived(id: String, complete: Boolean) {
        handler.onDataReceived(id, this)
        if (complete) {
            receivedCount++
            if (receivedCount == dataInfos.size) {
                handler.onTransfer(param, seq, objectId)
                handler.removeDataReceiver(seq)
            }
        }
    }

    fun closeStorage(id: String) = storages[id]?.close()

    fun closeAll() {
        storages.entries.forEach { it.value.close() }
    }

    companion object {
        /**
         * The threshold is 5 MiB. A part declaring 5,242,880 or more fails the < test and is
         * buffered in a file.
         */
        const val FILE_THRESHOLD = 5 * 1024 * 1024
        const val STATUS_RECEIVED = 1
        const val STATUS_COMPLETE = 2
        const val STATUS_NOT_FOUND = -1
        const val STATUS_INCOMPLETE = -2
    }
}
