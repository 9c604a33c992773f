/*
 * Wraps one Retrofit song API in a singleton, used to fetch play URLs, audio byte ranges and song
 * details. The blocking methods run `execute()` on the caller's thread. The ArrayList-returning
 * ones turn each `OpenMusicInfo` into a player `MusicInfo` through `convertOpenMusicToMusic`. The
 * suspend methods report through optional `onSuccess`/`onError` callbacks instead of returning a
 * value. Before `onSuccess` runs, they call `fixMusicInfoLiked` so that `StarMusicStore` matches
 * the server's liked flag.
 */
package com.netease.cloudmusic.minisdkbase.song

import com.netease.cloudmusic.mini.common.MiniSDKLogUtils
import com.netease.cloudmusic.mini.net.api.ApiResult
import com.netease.cloudmusic.mini.net.api.exception.ApiException
import okhttp3.ResponseBody
import retrofit2.Call
import com.netease.cloudmusic.mini.net.retrofit2.toJson
import com.netease.cloudmusic.mini.player.meta.MusicInfo
import com.netease.cloudmusic.mini.player.meta.album.Album
import com.netease.cloudmusic.mini.player.meta.artist.Artist
import com.netease.cloudmusic.mini.player.meta.artist.IArtist
import com.netease.cloudmusic.mini.player.meta.freetrail.FreeTrialPrivilege
import com.netease.cloudmusic.minisdkbase.StarMusicStore
import com.netease.cloudmusic.minisdkbase.network.const_.SubCodeConst
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit
import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR
import com.netease.cloudmusic.minisdkbase.player.bean.OpenMusicInfo
import com.netease.cloudmusic.minisdkbase.player.bean.OpenUrlInfo
import java.io.IOException
import kotlin.math.min

object SongDataSource {
    private const val TAG = "SongDataSource"

    /**
     * Created once, when the object is first accessed, and shared by every method here.
     */
    private val api: SongApi = CMRetrofit.retrofit.create(SongApi::class.java)

    @Throws(IOException::class)
    fun fetchPlayUrl(
        songId: String,
        bitrate: Int?,
        scene: String = ""
    ): ApiResult<OpenUrlInfo>? {
        MiniSDKLogUtils.i(TAG, "fetchPlayUrl songId = $songId, bitrate = $bitrate , scene = $scene")
       // `execute()` blocks the current thread, and an I/O failure propagates as the declared
       // IOException. A non-2xx response gives a null `body()`, so callers must handle a null
       // result as well as an `ApiResult` whose data may be absent.
       return api.fetchMusicPlayUrl(songId, bitrate, scene).execute().body()
    }

    fun getAudioStream(url: String, range: String, tag: String? = null): Call<ResponseBody> {
        MiniSDKLogUtils.i(TAG, "getAudioStream url = $url, range = $range")
        // Returns the `Call` without running it, so the caller chooses between `execute` and
        // `enqueue` and owns the response body.
        return api.getAudioStream(url, range, tag)
    }

    @JvmStatic
    fun batchFMMusicInfos(limit: Int, withPlayUrl: Boolean): ArrayList<MusicInfo> {
        // Blocking call. A null body or null data yields an empty list, so the caller cannot tell
        // a failure from a genuinely empty batch.
        val result = api.batchFetchRadios(limit, withPlayUrl).execute().body()
        val musicInfoList = result?.data
        if (result == null || musicInfoList == null) {
            return ArrayList()
        }
        val fmInfoList = ArrayList<MusicInfo>()
        musicInfoList.forEach { musicInfo ->
            convertOpenMusicToMusic(musicInfo).apply {
                // Every FM item gets the fixed refer tag, and any extra info is cleared.
                refer = "userfm"
                extraInfo = ""
            }.run { fmInfoList.add(this) }
        }
        return fmInfoList
    }

    @JvmStatic
    @Throws(IOException::class)
    fun batchMusicInfosWithIds(
        multiSongIds: List<String>?,
        refer: String? = null,
        extraInfo: String? = null
    ): ArrayList<MusicInfo> {
        val musicInfoList = ArrayList<MusicInfo>()
        // Null ids give an empty list. An empty list also gives an empty list, because
        // `splitArrayList` then produces no chunks and no request is made.
        if (multiSongIds == null) return musicInfoList
        // The server accepts at most 499 ids per request
        val chunks = splitArrayList(multiSongIds, 499)
        // Chunks are requested one after another, in order, so the output keeps the order of the
        // chunks. For example, 1000 ids become requests of 499, 499 and 2 ids.
        chunks.forEach { ids ->
            val result = api.batchFetchMusicInfoWithIds(toJson(ids)).execute().body()
            val tempList = ArrayList<MusicInfo>()
            val openMusicList = result?.data
            if (result == null || openMusicList == null) {
                // This `return` leaves the whole function, not just the `forEach` lambda. One
                // chunk with a null body or null data therefore discards the songs already
                // gathered from earlier chunks.
                return ArrayList()
            }
            openMusicList.forEach { musicInfo ->
                convertOpenMusicToMusic(musicInfo).apply {
                    // A null refer or extraInfo is stored as an empty string, never as null.
                    this.refer = refer ?: ""
                    this.extraInfo = extraInfo ?: ""
                }.run { tempList.add(this) }
            }
            musicInfoList.addAll(tempList)
        }
        return musicInfoList
    }

    suspend fun batchFetchMusicInfo(
        songIdList: List<String>?,
        onSuccess: (suspend (musicInfo: List<OpenMusicInfo>) -> Unit)? = null,
        onError: ((ERROR) -> Unit)? = null
    ) {
        // Exceptions from JSON conversion or from the API call itself end up in the failure branch
        // that `exceptionOrNull` handles below.
        runCatching {
            MiniSDKLogUtils.i(TAG, "batchFetchMusicInfo songIdList = $songIdList")
            val ids = toJson(songIdList)
            api.batchFetchMusicInfo(ids)
        }.apply {
            if (isSuccess) {
                val result = getOrThrow()
                MiniSDKLogUtils.i(
                    TAG,
                    "batchFetchMusicInfo songIdList = ${result.data}"
                )
                val info = result.data
                // There are three outcomes. If data is present and the subCode is the success
                // code, liked flags are synced and then `onSuccess` runs. If data is present with
                // any other subCode, `onError` receives that subCode. If data is null, `onError`
                // receives the response code instead.
                if (info != null && result.subCode == SubCodeConst.successSubCode) {
                    // Liked-state syncing runs per song before `onSuccess`. This lets the callback
                    // read `StarMusicStore` already up to date.
                    if (info.isNotEmpty()) {
                        for (musicInfo in info) {
                            fixMusicInfoLiked(musicInfo)
                        }
                    }
                    onSuccess?.invoke(info)
                } else if (info != null) {
                    onError?.invoke(ERROR(result.exception, result.subCode, result.message))
                } else {
                    onError?.invoke(ERROR(result.exception, result.code, result.message))
                }
            }
        }.exceptionOrNull()?.run {
            printStackTrace()
            // An `ApiException` carries both code and subCode into `ERROR`. Any other throwable
            // contributes only its message.
            if (this is ApiException) {
                onError?.invoke(ERROR(this, code, message, subCode))
            } else {
               onError?.invoke(ERROR(this, message = message))
            }
        }
    }

    suspend fun fetchMusicInfo(
        songId: String?,
        withUrl: Boolean = true,
        bitrate: Int?,
        onSuccess: (suspend (musicInfo: OpenMusicInfo) -> Unit)? = null,
        onError: (suspend (ERROR) -> Unit)? = null
    ) {
        runCatching {
            MiniSDKLogUtils.i(TAG, "fetchMusicInfo songId = $songId, bitrate = $bitrate")
            // A null `songId` makes `!!` throw inside `runCatching`, so it reaches `onError` as a
            // non-API error and no request is sent.
            api.fetchMusicInfoDetail(songId!!, withUrl, bitrate)
        }.apply {
            if (isSuccess) {
                val result = getOrThrow()
                val info = result.data
                if (info != null) {
                    MiniSDKLogUtils.i(
                        TAG,
                        "fetchMusicInfo musicInfo br = ${info.br},audioFlag = ${info.audioFlag},effects = ${info.effects}"
                    )
                    // Here the data is checked before the subCode. A non-null body with a failing
                    // subCode reports the subCode, while a null body reports the response code.
                    if (result.subCode != SubCodeConst.successSubCode){
                        onError?.invoke(ERROR(result.exception, result.subCode, result.message))
                    } else {
                        fixMusicInfoLiked(info)
                        onSuccess?.invoke(info)
                    }
                } else {
                    onError?.invoke(ERROR(result.exception, result.code, result.message))
                }
            }
        }.exceptionOrNull()?.run {
            if (this is ApiException) {
                onError?.invoke(ERROR(this, code, message, subCode))
            } else {
                onError?.invoke(ERROR(this, message = message))
            }
        }
    }

    /**
     * Maps server fields onto a new `MusicInfo`. Bitrate is always set to 128000, whatever
     * `playMaxBr` says.
     */
    private fun convertOpenMusicToMusic(openMusicInfo: OpenMusicInfo): MusicInfo {
        val newMusicInfo = MusicInfo()
        newMusicInfo.id = openMusicInfo.id
        newMusicInfo.musicName = openMusicInfo.name
        newMusicInfo.duration = openMusicInfo.duration.toInt()
        newMusicInfo.currentBitRate = 128000
        val artists = mutableListOf<IArtist>()
        openMusicInfo.artists?.forEach {
            artists.add(
                Artist(
                    it.id ?: "",
                    it.name ?: "未知"
                )
            )
        }
        newMusicInfo.setArtistsForIArtistList(artists)
        newMusicInfo.coverImgUrl = openMusicInfo.coverImgUrl
        // The album id and name come from the nested album object first, then from the flat
        // `albumId`/`albumName` fields, and finally fall back to an empty string.
        newMusicInfo.album = Album(
            openMusicInfo.album?.id ?: openMusicInfo.albumId
            ?: "", openMusicInfo.album?.name ?: openMusicInfo.albumName
            ?: ""
        )
        newMusicInfo.isVipPlayFlag = openMusicInfo.vipPlayFlag
        newMusicInfo.playMaxBr = openMusicInfo.playMaxBr
        newMusicInfo.isLiked = openMusicInfo.liked
        newMusicInfo.isPlayFlag = openMusicInfo.playFlag
        openMusicInfo.freeTrialPrivilege?.also {
            newMusicInfo.freeTrialPrivilege = FreeTrialPrivilege().apply {
                cannotListenReason = it.cannotListenReason
                resConsumable = it.resConsumable
                userConsumable = it.userConsumable
            }
        }
        // A null `songFee` is stored as fee 0.
        openMusicInfo.songFee?.run { newMusicInfo.fee = this }?:let {
            newMusicInfo.fee = 0
        }
        return newMusicInfo
    }

    // Keeps the local starred-music store in sync with the server's liked flag
    private fun fixMusicInfoLiked(openMusicInfo: OpenMusicInfo) {
        // The two conditions exclude each other. The store is written only when its state differs
        // from the server's flag, and an already matching song is left untouched.
        if (openMusicInfo.liked && !StarMusicStore.isStarMusic(openMusicInfo.id)) {
            StarMusicStore.addStarMusic(openMusicInfo.id)
        }
        if (!openMusicInfo.liked && StarMusicStore.isStarMusic(openMusicInfo.id)) {
            StarMusicStore.removeStarMusic(openMusicInfo.id)
        }
    }

    /**
     * Copies the list into consecutive chunks of `chunkSize`, with the last chunk holding the
     * remainder. For example, 5 items with size 2 give [0,1], [2,3] and [4]. `chunkSize` must be
     * positive, because with 0 the index never advances.
     */
    private fun <T> splitArrayList(arrayList: List<T>, chunkSize: Int): ArrayList<ArrayList<T>> {
        val result = ArrayList<ArrayList<T>>()
        var index = 0
        while (index < arrayList.size) {
            val temp = ArrayList<T>()
            var subIndex = index
            // The `min` call stops the last chunk at the end of the list instead of reading past
            // it.
            while (subIndex < min(arrayList.size, index + chunkSize)) {
                temp.add(arrayList[subIndex])
                subIndex++
            }
            result.add(temp)
            index += chunkSize
        }
        return result
    }


}
