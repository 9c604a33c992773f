/*
 * Collects chunked Data payloads into one file under the app's external cache directory,
 * implementing DataStorage. Callers get a file from createFile and pass it in, then call write
 * once per chunk. The stream opens on the first write and closes on the end chunk or on an IO
 * error. isComplete compares the byte count with the expected length, read returns the File, and
 * close releases the stream and deletes the file.
 */
package com.netease.cloudmusic.core.jsbridge.transfer

import com.netease.cloudmusic.core.jsbridge.DataStorage
import com.netease.cloudmusic.mini.common.IoUtils
import com.netease.cloudmusic.mini.common.MiniSDKContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class FileStorage(private val file: File): DataStorage {
    companion object {
        val dir: String by lazy {
            "${MiniSDKContext.getAppContext().externalCacheDir}/jsbridge/transfer"
        }

        /**
         * Names the file by the current time in milliseconds, so two calls within the same
         * millisecond return the same path.
         */
        fun createFile(): File = File(dir, System.currentTimeMillis().toString())
    }

    private var output: FileOutputStream? = null

    override fun write(data: Data): Boolean {
        var success = try {
            if (output == null) {
                file.parentFile?.mkdirs()
                output = FileOutputStream(file)
            }
            val outputStream = checkNotNull(output)
            outputStream.write(data.data.toByteArray())
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
        // The stream is closed after the final chunk or after a failure; Kotlin's toByteArray
        // encodes each chunk as UTF-8.
        if (data.end || !success) {
            IoUtils.closeSilently(output)
        }
        return success
    }

    override fun close() {
        IoUtils.closeSilently(output)
        file.delete()
    }

    /**
     * Compares bytes on disk, not characters, so len must be the encoded byte length.
     */
    override fun isComplete(len: Long): Boolean = file.length() == len

    override fun read(): Any = file
}
