/*
 * Downloads the remote resource list for one platform, parses it into resource, diff, page-API and
 * split-package records, and starts downloads for the resources that are new or changed. run calls
 * fetchAll, which reads the stored local resource infos through BaseDao, then calls fetchResList
 * for the remote list and preparePreload to flag each remote entry. run then saves the split info
 * as JSON, compares each local entry with the remote entry of the same resID to set its state, and
 * hands each changed or unknown entry to the inherited loadResource. Last, it updates the
 * URL-to-resID map in the shared cache and removes local resources that are missing remotely.
 * Depending on the server code, fetchResList also updates the list state in FastWebConfig and may
 * clear the cache.
 */
package com.netease.cloudmusic.core.webcache

import android.content.Context
import android.util.Log

import com.netease.cloudmusic.core.webcache.res.load.FastResListData
import com.netease.cloudmusic.core.webcache.vo.ApiConfig
import com.netease.cloudmusic.core.webcache.vo.AppJson
import com.netease.cloudmusic.core.webcache.vo.DiffBean
import com.netease.cloudmusic.core.webcache.vo.FastWebResInfo
import com.netease.cloudmusic.core.webcache.vo.PageConfig
import com.netease.cloudmusic.core.webcache.vo.SplitInfo
import com.netease.cloudmusic.core.webcache.vo.UrlBean
import com.netease.cloudmusic.core.webcache.vo.WebResInfo
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/**
 * webCacheDomain is joined directly to the request path, so it must end with a slash for the URL
 * to be well formed; platform is sent as a query parameter.
 */
class FastPreLoadTask(
    context: Context,
    val platform: String,
    cache: WebResCache,
    val webCacheDomain: String
) : WebResLoadTask(context, cache) {

    companion object {
        const val TAG = "FastPreLoadTask"

        /**
         * These are codes read from the JSON body, separate from the HTTP status: 200 yields
         * parsed data, 401 sets the list state to false and clears the cache, and 402 only sets
         * the list state to false; any other code is logged with the body's message field.
         */
        const val CODE_OK = 200
        const val CODE_UNAUTHORIZED = 401
        const val CODE_NOT_ALLOWED = 402
    }

    /**
     * Marks each remote entry as needing preload and overwrites the version of each of its page
     * configs with the entry's resVersion, so a page version parsed from JSON does not survive;
     * null or empty input returns at once.
     */
    fun preparePreload(resList: List<FastWebResInfo>?) {
        if (resList.isNullOrEmpty()) {
            return
        }
        val allApiList = mutableListOf<PageConfig>()
        resList.forEach { fastResInfo ->
            fastResInfo.isNeedPreload = true
            fastResInfo.apiConfig?.let {
                it.forEach {
                    it.version = fastResInfo.resVersion
                }
                allApiList.addAll(it)
            }
        }
    }

    /**
     * Makes a blocking HTTP GET, so it must not run on the main thread. It returns data only when
     * the HTTP call succeeds and the body code is 200; every other path returns null, including
     * any exception, which is caught and logged.
     */
    fun fetchResList(): FastResListData? {
        try {
            val url = webCacheDomain + "api/webcache/reslist/v2?platform=${platform}&resType=1,2,3"
            val request = Request.Builder()
                .url(url)
                .build()
            val call = OkHttpClient().newCall(request)
            val response = call.execute()
            if (response.isSuccessful) {
                // A missing body becomes an empty object, so getInt("code") then throws and the
                // catch returns null.
                val jsonStr = response.body()?.string() ?: "{}"
                val json = JSONObject(jsonStr)
                val code = json.getInt("code")
                if (code == CODE_OK) {
                    FastWebConfig.updateResListState(true)
                    val data = json.getJSONObject("data")
                    // Optional arrays and objects default to empty ones, so absent fields produce
                    // empty lists and maps; getJSONObject and getString on elements still throw
                    // and abort the whole parse.
                    val resInfos = data.optJSONArray("resInfos") ?: JSONArray()
                    val platform = data.optString("platform")
                    val splitInfoResult = mutableMapOf<String, SplitInfo>()
                    data.optJSONObject("apiConfig")
                    val splitInfo = data.optJSONObject("splitInfo") ?: JSONObject()

                    val resList = mutableListOf<FastWebResInfo>()
                    for (i in 0 until resInfos.length()) {
                        val resInfoJson = resInfos.getJSONObject(i)
                        val resInfoMD5 = resInfoJson.optString("fullMd5")
                        val resInfoUrl = resInfoJson.optString("fullUrl")
                        val resInfoDomains = resInfoJson.optJSONArray("domains") ?: JSONArray()
                        val resInfoDomainList = mutableListOf<String>()
                        for (j in 0 until resInfoDomains.length()) {
                            val domain = resInfoDomains.getString(j)
                            resInfoDomainList.add(domain)
                        }
                        val resID = resInfoJson.optString("resID")
                        // An empty or missing appID becomes null, which later makes loadResource
                        // extract into the common path instead of an app-specific directory.
                        var appID: String? = resInfoJson.optString("appID", "")
                        if (appID == "") appID = null
                        val resVersion = resInfoJson.optString("resVersion")
                        // Diff entries are keyed by the old version they patch from; toWebResInfo
                        // looks up the local resVersion here, e.g. a local version "3" with a "3"
                        // key present yields that diff's URL and MD5.
                        val diffMap = resInfoJson.optJSONObject("diffs") ?: JSONObject()
                        val diffs = mutableMapOf<String, DiffBean>()
                        val diffKeys = diffMap.keys()
                        for (key in diffKeys) {
                            val diff = diffMap.getJSONObject(key)
                            val diffUrl = diff.optString("diffUrl")
                            val diffMd5 = diff.optString("diffMd5")
                            diffs[key] = DiffBean(diffUrl, diffMd5)
                        }
                        val apiConfigJson = resInfoJson.optJSONArray("apiConfig") ?: JSONArray()
                        val apiConfig = mutableListOf<PageConfig>()
                        for (i in 0 until apiConfigJson.length()) {
                            val pageConfig = PageConfig()
                            val pageConfigJson = apiConfigJson.getJSONObject(i)
                            pageConfig.version = pageConfigJson.optString("version")
                            pageConfig.page = pageConfigJson.optString("page")
                            val pageList =
                                pageConfigJson.optJSONArray("apiList") ?: JSONArray()
                            val apiList = mutableListOf<ApiConfig>()
                            for (j in 0 until pageList.length()) {
                                val apiJson = pageList.getJSONObject(j)
                                val api = ApiConfig()
                                api.url = apiJson.optString("url")
                                api.method = apiJson.optString("method")
                                // A missing params object gives an empty map, and a missing
                                // apiList gives an empty list, so each ApiConfig always gets a
                                // non-null params map.
                                val paramsJson = apiJson.optJSONObject("params") ?: JSONObject()
                                val paramsMap = mutableMapOf<String, String>()
                                val paramsKeys = paramsJson.keys()
                                for (key in paramsKeys) {
                                    val param = paramsJson.getString(key)
                                    paramsMap[key] = param
                                }
                                api.params = paramsMap
                                apiList.add(api)
                            }
                            pageConfig.apiList = apiList
                            apiConfig.add(pageConfig)
                        }
                        // A missing state defaults to -1, which run treats as needing a load
                        // unless a local entry with the same resID replaces it with 0 or 1.
                        val state = resInfoJson.optInt("state", -1)
                        val fastWebResInfo = FastWebResInfo(resInfoMD5,
                            resInfoUrl,
                            resInfoDomainList,
                            resID,
                            resVersion,
                            diffs,
                            apiConfig,
                            appID,
                            state)
                        resList.add(fastWebResInfo)
                    }

                    // Each split entry is keyed by its id and keeps its appJson urls (page plus
                    // list of strings) and its base package id and version.
                    val splitInfoKeys = splitInfo.keys()
                    for (key in splitInfoKeys) {
                        val splitInfoJson = splitInfo.getJSONObject(key)
                        val appJsonMap = splitInfoJson.optJSONObject("appJson") ?: JSONObject()
                        val basePkgId = splitInfoJson.optString("basePkgId")
                        val baseversion = splitInfoJson.optString("baseversion")
                        val urlsArray = appJsonMap.optJSONArray("urls") ?: JSONArray()
                        val urlsList = mutableListOf<UrlBean>()
                        for (i in 0 until urlsArray.length()) {
                            val urlsObject = urlsArray.getJSONObject(i)
                            val page = urlsObject.optString("page")
                            val list = mutableListOf<String>()
                            val listArray = urlsObject.optJSONArray("list") ?: JSONArray()
                            for (j in 0 until listArray.length()) {
                                val listStr = listArray.getString(j)
                                list.add(listStr)
                            }
                            urlsList.add(UrlBean(page, list))
                        }
                        val appJson = AppJson(urlsList)
                        val splitInfo =
                            SplitInfo(appJson, basePkgId = basePkgId, baseversion = baseversion)
                        splitInfoResult[key] = splitInfo
                    }

                    // The platform returned here is the one read from the response data, not the
                    // constructor's.
                    return FastResListData(resList, platform, splitInfoResult)
                } else if (code == CODE_UNAUTHORIZED) {
                    FastWebConfig.updateResListState(false)
                    // This code wipes the local resource cache as well as setting the list state
                    // to false.
                    cache.clear()
                } else if (code == CODE_NOT_ALLOWED) {
                    FastWebConfig.updateResListState(false)
                } else {
                    Log.e(TAG, "code: $code, message: ${json.getString("message")}")
                }
            } else {
                // On a non-successful HTTP status the response is closed, and null is returned
                // below.
                response.close()
                Log.e(TAG, "Response failed.")
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message ?: "Exception")
        }
        return null
    }

    /**
     * Local infos are read before the network call, and the remote entries are flagged for preload
     * before both are returned as a pair.
     */
    fun fetchAll(): Pair<List<WebResInfo>, FastResListData?> {
        val localResInfo = BaseDao.getAllResInfos()
        val fastResListData = fetchResList()
        val resInfos = fastResListData?.resInfos
        preparePreload(resInfos)
        return Pair(localResInfo, fastResListData)
    }

    /**
     * Copies the remote fields into a new WebResInfo. Diff fields are set only when an old local
     * info exists and the remote diffs contain a key equal to its resVersion; otherwise they keep
     * WebResInfo's defaults.
     */
    fun toWebResInfo(info: FastWebResInfo, oldResInfo: WebResInfo?): WebResInfo {
        val newResInfo = WebResInfo()
        newResInfo.resID = info.resID
        newResInfo.resVersion = info.resVersion
        newResInfo.apiConfig = info.apiConfig
        newResInfo.domains = info.domains
        newResInfo.fullMd5 = info.fullMd5
        newResInfo.fullUrl = info.fullUrl
        newResInfo.appID = info.appID
        newResInfo.isNeedPreload = info.isNeedPreload

        // 添加差分包相关信息
        if (oldResInfo != null) {
            info.diffs?.get(oldResInfo.resVersion)?.let {
                newResInfo.diffUrl = it.diffUrl
                newResInfo.diffMd5 = it.diffMd5
            }
        }

        return newResInfo
    }

    /**
     * Returns early when no remote list was obtained or it is empty, so a failed fetch neither
     * saves split info nor removes local resources.
     */
    override fun run() {
        val (localResInfo, fastResListData) = fetchAll()
        val resInfos = fastResListData?.resInfos
        if (resInfos.isNullOrEmpty()) {
            return
        }
        // 根据本地信息更新 state
        val urlResIdMap = mutableMapOf<String, String>()
        val cleanList = mutableSetOf<String>()

        // 更新splitInfo信息
        fastResListData?.splitInfo?.let {
            // Serializes the parsed split info back into the shape it was read from (appJson.urls
            // with page and list, basePkgId, baseversion), keyed by split id, and saves the string
            // through FastWebConfig.
            val json = JSONObject()
            it.forEach {
                val splitInfo = JSONObject()
                val appJson = it.value.appJson
                val basePkgId = it.value.basePkgId
                val baseversion = it.value.baseversion
                val appJsonJson = JSONObject()
                val urls = mutableListOf<UrlBean>()
                (appJson?.urls ?: arrayListOf()).forEach {
                    urls.add(it)
                }
                val urlsArray = JSONArray().also { array ->
                    urls.forEach {
                        val urlJson = JSONObject()
                        val page = it.page
                        val list = it.list ?: arrayListOf()
                        val listArray = JSONArray().also { strArray ->
                            list.forEach {
                                strArray.put(it)
                            }
                        }
                        urlJson.put("page", page)
                        urlJson.put("list", listArray)
                        array.put(urlJson)
                    }
                }
                appJsonJson.put("urls", urlsArray)

                splitInfo.put("appJson", appJsonJson)
                splitInfo.put("basePkgId", basePkgId)
                splitInfo.put("baseversion", baseversion)
                json.put(it.key, splitInfo)
            }
            val splitInfoString = json.toString()
            Log.i(TAG, "FastWeb splitInfoString : ${splitInfoString}")
            FastWebConfig.saveSplitInfo(splitInfoString)
        }

        // Overrides the state sent by the server: a matching version sets 0 so the entry is
        // skipped, and a different version sets 1. Local resIDs absent from the remote list are
        // queued for removal, and remote entries with no local match keep their parsed state.
        localResInfo.forEach { localInfo ->
            val remoteInfo = resInfos.find { it.resID == localInfo.resID }
            if (remoteInfo == null) {
                cleanList.add(localInfo.resID)
            } else {
                if (remoteInfo.resVersion == localInfo.resVersion) {
                    // 无需更新
                    remoteInfo.state = 0
                } else {
                    // 需要更新
                    remoteInfo.state = 1
                }
            }
        }

        // Only state 1 or -1 triggers a load. For example, a new remote entry without a state
        // field stays -1 and is loaded, while a server-sent 0 or 2 with no local match is skipped.
        resInfos.forEach { resInfo ->
            val state = resInfo.state ?: -1
            val resID = resInfo.resID ?: ""
            // 需要更新或状态未知
            if (state == 1 || state == -1) {
                // 更新URL映射关系
                resInfo.domains?.forEach {
                    // Only entries being loaded add their domains here, so the map handed to the
                    // cache covers just the changed or unknown resources.
                    urlResIdMap[it] = resID
                }

                // 构造新资源信息
                val webResInfo = toWebResInfo(resInfo, localResInfo.find { it.resID == resID })

                // 加载资源
                loadResource(webResInfo, localResInfo.find { it.resID == resID })
            }
        }

        // 更新urlResIdMap
        cache.putUrlResIdMap(urlResIdMap)

        // 清除无用的资源
        if (cleanList.size > 0) {
            // Removal goes through the shared cache and uses only resIDs that the remote list no
            // longer contains.
            cache.removeResources(cleanList)
        }

    }

}
