/*
 * Lays out cached resources on disk under `basePath`. App resources live in
 * `basePath/appId/resId`, shared ones in `basePath/common/resId`, downloads in
 * `basePath/tmp/resId`, and tar files in a tar folder of the resource directory, named by version.
 * A `WebResInfo` with an app id resolves to the app layout, and one without resolves to the common
 * layout. The delete methods check the canonical path against `basePath` before removing anything,
 * and assets are read from the webcache folder of the app's assets.
 */
package com.netease.cloudmusic.core.webcache.res.cache

import com.netease.cloudmusic.core.webcache.vo.WebResInfo
import com.netease.cloudmusic.mini.common.MiniSDKContext
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream

class FileStorage(private val basePath: String) {
    companion object {
        const val webCacheDir = "webcache"
        internal const val commonDir = "common"
        internal const val tmpDir = "tmp"
        internal const val tarDir = "tar"

        @JvmStatic
        fun deleteDir(directory: String, retainFile: String? = null): Boolean {
            val file = File(directory)
            if (!file.exists()) return true
            if (file.isDirectory) {
                file.list()?.forEach { s ->
                    val currentFile = directory + File.separator + s
                    if (currentFile != retainFile) {
                        if (!deleteDir(currentFile)) {
                            return false
                        }
                    }
                }
            }
            return if (retainFile == null)
                file.delete() else true
        }
    }

    fun getResDir(appId: String, resId: String): String {
        return ((basePath) +
                "/" + appId
                + "/" + resId)
    }

    /*
    tar相关.
     */

    internal fun getTarPath(resInfo: WebResInfo?): String? {
        if (resInfo == null || resInfo.resID == null) return null
        val appID = resInfo.appID
        // For example, `appID` a, `resID` r and `resVersion` 3 give `basePath/a/r/tar/3`; with a
        // null `appID` the result is `basePath/common/r/tar/3`.
        val resDir = if (appID != null) getResDir(appID, resInfo.resID) else {
            getCommonPath(resInfo.resID)
        }
        return resDir + File.separator + tarDir + File.separator + resInfo.resVersion
    }

    fun hasResDir(resInfo: WebResInfo?): Boolean {
        if (resInfo == null || resInfo.resID == null) return false
        val appID = resInfo.appID
        val resDir = if (appID != null) getResDir(appID, resInfo.resID) else {
            getCommonPath(resInfo.resID)
        }
        return File(resDir).exists()
    }

    fun hasTarFile(resInfo: WebResInfo?): Boolean {
        return getTarPath(resInfo)?.let {
            return File(it).exists()
        } ?: false
    }

    /*
    tmp相关.
     */

    internal fun getTmpPath(resId: String) = basePath + "/" + tmpDir + "/" + resId

    fun openCommonFile(path: String) = openFile(basePath + "/" + commonDir + "/" + path)

    fun getCommonPath(resId: String): String {
        return basePath + "/" + commonDir + "/" + resId
    }

    private fun openFile(path: String): InputStream? {
        return try {
            val file = File(path)
            if (file.exists()) FileInputStream(file) else null
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Canonical paths resolve `..` and links, so an appId such as `../x` that points outside
     * `basePath` fails the prefix test. Requiring the target to be longer than the prefix also
     * rejects `basePath` itself.
     */
    private fun isInsideBase(path: String): Boolean {
        return try {
            val base = File(basePath + "/").canonicalPath
            val prefix = if (base.endsWith(File.separator)) base else base + File.separator
            val target = File(path).canonicalPath
            target.startsWith(prefix) && target.length > prefix.length
        } catch (e: Exception) {
            false
        }
    }

    fun deleteRes(appId: String, resId: String) {
        val dir = getResDir(appId, resId)
        if (!isInsideBase(dir)) return
        deleteDir(dir)
    }

    fun deleteApp(appId: String) {
        val dir = basePath + File.separator + appId
        if (!isInsideBase(dir)) return
        deleteDir(dir)
    }

    fun deleteCommon(resId: String) {
        val dir = getCommonPath(resId)
        if (!isInsideBase(dir)) return
        deleteDir(dir)
    }
    fun openAsset(path: String): InputStream? {
        return try {
            MiniSDKContext.getAppContext().assets.open("$webCacheDir/$path")
        } catch (e: Exception) {
            null
        }
    }

    fun clearAll(){
        deleteDir(basePath)
    }
}
