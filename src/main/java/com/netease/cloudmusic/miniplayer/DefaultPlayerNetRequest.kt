/*
 * Supplies the player's network hooks: getSongUrlInfo turns a song id into a SongUrlInfo through
 * SongDataSource, and newPlayRequest wraps a URL and byte range in a StreamDataRequest. That
 * request starts its Retrofit call only inside play() and keeps the call for cancel() and
 * isCanceled(). It returns a StreamDataResponse that exposes the status, the headers and the body
 * stream.
 */
package com.netease.cloudmusic.miniplayer

import android.util.Base64
import com.netease.cloudmusic.mini.common.MiniSDKLogUtils
import com.netease.cloudmusic.mini.net.api.exception.ApiException
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import com.netease.cloudmusic.mini.player.meta.SongUrlInfo
import com.netease.cloudmusic.mini.player.meta.UrlInfo
import com.netease.cloudmusic.mini.player.network.IDataRequest
import com.netease.cloudmusic.mini.player.network.IDataResponse
import com.netease.cloudmusic.mini.player.network.IPlayerNetRequest
import com.netease.cloudmusic.mini.player.service.PlayService
import com.netease.cloudmusic.minisdkbase.player.bean.OpenUrlInfo
import com.netease.cloudmusic.minisdkbase.song.SongDataSource
import java.io.InputStream

class DefaultPlayerNetRequest : IPlayerNetRequest {
    private val logTag = "PlayerDataRequest"

    /**
     * Returns null when the fetch returns nothing, fails or lacks OpenUrlInfo data. The last fetch
     * argument is "fm" only when PlayService's play type is 6.
     */
    fun fetchSongUrlInfo(id: String, bitrate: Int): UrlInfo? {
        try {
            val apiResult = SongDataSource.fetchPlayUrl(id, 128, if (PlayService.getPlayType() == 6) "fm" else "") ?: return null
            if (!apiResult.isSuccess || apiResult.data == null) {
                MiniSDKLogUtils.e(logTag, "getSongUrlInfo error: code = ${apiResult.code} msg = ${apiResult.message}")
                return null
            }
            val data = apiResult.data as? OpenUrlInfo ?: return null
            MiniSDKLogUtils.i(logTag, "getSongUrlInfo success : $data")
            return SongUrlInfo().apply {
                url = data.url
                br = data.br
                size = data.size
                md5 = data.md5

                // 其他状态回退为apiResult的code
                when (data.freeTrialPrivilege?.cannotListenReason) {
                    // A cannotListenReason of 2 or 3 forces -2000 or -2001. Otherwise code 200
                    // defers to subCode, so 200 with subCode 404 yields 404, while 500 stays 500.
                    2 -> code = -2000
                    3 -> code = -2001
                    // 其他状态回退为apiResult的code
                    else -> code = if (apiResult.code == 200) apiResult.subCode else apiResult.code
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Only an ApiException yields a SongUrlInfo, with a null url and the same code choice
            // as above; any other exception returns null.
            if (e is ApiException) {
                return SongUrlInfo().apply {
                    url = null
                    code = if (e.code == 200) e.subCode else e.code
                }
            }
            return null
        }
    }

    override fun getSongUrlInfo(id: String?, bitrate: Int): UrlInfo? {
        if (id == null) return null
        return fetchSongUrlInfo(id, bitrate)
    }

    override fun newPlayRequest(url: String?, range: String?): IDataRequest? {
        if (url == null) return null
        if (range == null) return null
        return StreamDataRequest(url, range)
    }

    class StreamDataRequest(private val url: String, private val range: String) : IDataRequest {
        var call: Call<ResponseBody>? = null
        override fun cancel() {
            call?.cancel()
        }

        override fun isCanceled(): Boolean {
            // Returns true while no call exists, which includes any time before play() runs.
            return call?.isCanceled() ?: true
        }

        /**
         * Executes the call synchronously on the calling thread and wraps any response, including
         * error statuses. An exception yields null.
         */
        override fun play(): IDataResponse? {
            val markParam = buildMarkParam()
            call = SongDataSource.getAudioStream(url, range, markParam)
            try {
                val response = call?.execute()
                if (response != null) {
                    return StreamDataResponse(response)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Produces mark=bitrate_128000 and Base64-encodes it URL-safe, with no padding or line
         * breaks.
         */
        fun buildMarkParam(): String {
            var mark = "mark="
            mark += "bitrate_" + 128000

            return String(Base64.encode(mark.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
        }
    }

    class StreamDataResponse(var body: Response<ResponseBody>) : IDataResponse {
        override fun byteStream(): InputStream {
            // Retrofit leaves body() null on unsuccessful responses, so the error payload is
            // streamed instead.
            return ((body.body() ?: body.errorBody()) as ResponseBody).byteStream()
        }

        override fun code(): Int {
            return body.code()
        }

        override fun contentLengthStr(): String {
            // An absent header comes back as an empty string, here and in the two methods below.
            return body.headers().get("Content-Length") ?: ""
        }

        override fun contentRange(): String {
            return body.headers().get("Content-Range") ?: ""
        }

        override fun contentType(): String {
            return body.headers().get("Content-Type") ?: ""
        }

        override fun message(): String {
            return body.message()
        }

    }
}
