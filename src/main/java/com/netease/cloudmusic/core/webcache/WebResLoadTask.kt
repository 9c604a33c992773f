/*
 * Turns a resource info into a chain of load steps and, in its default run, dispatches each remote
 * entry according to its state. loadResource builds download, unpack (diff patch or gunzip),
 * delete and untar works and starts them in that order under a name built from the resID. run
 * takes the local and remote lists from getResInfoPairs, which returns null here, so run does
 * nothing unless a subclass overrides it. Otherwise, state 0 reports success, 1 loads, and any
 * other state starts a fetch, with 2 also saving or removing files.
 */
package com.netease.cloudmusic.core.webcache

import android.content.Context
import android.os.Bundle

import com.netease.cloudmusic.core.load.LoadManager
import com.netease.cloudmusic.core.webcache.res.load.WebResLoader
import com.netease.cloudmusic.core.webcache.vo.WebResInfo

import java.io.File

abstract class WebResLoadTask(val context: Context, val cache: WebResCache) : Runnable {

    open fun getResInfoPairs(): Pair<List<WebResInfo>, List<WebResInfo>>? {
        return null
    }

    fun loadResource(resInfo: WebResInfo, oldResInfo: WebResInfo?) {
        var url = resInfo.diffUrl
        val fileStorage = cache.file
        // A diff is used only when the old tar file is present and a diff URL exists; e.g. an old
        // info with a tar file but a null diffUrl falls back to fullUrl, and the MD5 is picked to
        // match whichever URL is chosen.
        val diff = fileStorage.hasTarFile(oldResInfo) && url != null
        if (!diff) {
            url = resInfo.fullUrl
        }
        val md5 = if (diff) resInfo.diffMd5 else resInfo.fullMd5
        val oldFile = if (diff) fileStorage.getTarPath(oldResInfo) else null
        val resId = resInfo.resID
        val tmpDir = fileStorage.getTmpPath(resId)
        val tarFile = fileStorage.getTarPath(resInfo)
        // Resources with an appID go to an app-specific directory, others to the common path for
        // their resID.
        val destDir = resInfo.appID?.let { fileStorage.getResDir(it, resId) } ?: fileStorage.getCommonPath(resId)
        // Each work gets its own copy of this bundle through withStep, so all share res_info while
        // load_step differs per step.
        val defaultArg = Bundle()
        defaultArg.putSerializable("res_info", resInfo)
        val download = LoadWork.Builder(ResDownloadStep(context, OkHttpFetcher()))
            .setBundle(withStep(defaultArg, "load"))
            .setArgs(ResDownloadStep.createArgs(url, md5, 0L, tmpDir))
            .build()
        val unpack: LoadWork
        if (diff) {
            unpack = LoadWork.Builder(DiffPatchStep(context))
                .setBundle(withStep(defaultArg, "diff"))
                .setArgs(DiffPatchStep.createArgs(oldFile, tmpDir, tarFile))
                .build()
        } else {
            unpack = LoadWork.Builder(UnpackWorker(context))
                .setBundle(withStep(defaultArg, "unzip"))
                .setArgs(UnpackWorker.createArgs(UnpackWorker.METHOD_UNGZIP, tmpDir, tarFile, true))
                .build()
        }
        val delete = LoadWork.Builder(DeleteStep(context))
            .setBundle(withStep(defaultArg, "delete"))
            .setArgs(DeleteStep.createArgs(File(tarFile).parent, tarFile))
            .build()
        val untar = LoadWork.Builder(UntarStep(context))
            .setBundle(withStep(defaultArg, "untar"))
            .setArgs(UntarStep.createArgs(tarFile, destDir))
            .build()
        // Download writes into tmpDir, and the unpack step (patch against the old tar, or gunzip)
        // produces tarFile from it. The delete step then receives the tar file's parent folder and
        // the tar file, and untar extracts tarFile into destDir.
        LoadManager.getInstance().beginWith("WebResLoad_${resId}", download)
            .then(unpack)
            .then(delete)
            .then(untar)
            .start()
    }

    override fun run() {
        val pairs = getResInfoPairs() ?: return
        val (localResInfo, fastResInfo) = pairs
        if (fastResInfo.isNullOrEmpty()) {
            return
        }
        val urlResIdMap = mutableMapOf<String, String>()
        val needSaveMap = mutableListOf<Pair<String, String>>()
        val cleanResIds = mutableSetOf<String>()

        fastResInfo.forEach { resInfo ->
            val state = resInfo.state
            val resID = resInfo.resID
            if (state == 0) {
                WebResLoader.sendLoadResult(context, resInfo, true)
            } else if (state == 1) {
                // 更新URL映射关系
                resInfo.domains?.forEach {
                    urlResIdMap[it] = resID
                }

                // 查找旧资源信息
                val oldResInfo = localResInfo.find { it.resID == resID }

                // 加载资源
                loadResource(resInfo, oldResInfo)
            } else {
                // State 2 with an appID records the (appID, resID) pair for
                // saveFilesAndMarkResIds, and without one the resID is queued for removal; in both
                // cases, as for any other state, startFetch is still called with false.
                if (state == 2) {
                    resInfo.appID?.let {
                        needSaveMap.add(Pair(resInfo.appID!!, resID))
                    } ?: kotlin.run {
                        cleanResIds.add(resID)
                    }
                }

                WebResLoader.startFetch(context, resInfo, false, "fetch")
            }
        }

        // 更新urlResIdMap
        cache.putUrlResIdMap(urlResIdMap)

        // 清除无用的资源
        if (needSaveMap.size > 0) {
            cache.saveFilesAndMarkResIds(needSaveMap)
        }
        // Called even when the set is empty.
        cache.removeResources(cleanResIds)

    }

    /**
     * Clones the bundle so setting load_step for one step does not change the shared template or
     * the other steps' bundles.
     */
    fun withStep(transaction: Bundle, step: String): Bundle {
        val transactionClone = transaction.clone() as Bundle
        transactionClone.putString("load_step", step)
        return transactionClone
    }

}
