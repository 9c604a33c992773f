/*
 * Fetches the recommended playlist and reports the result through one of two callbacks. The
 * request runs on the IO dispatcher in a child coroutine of a supervisor scope, and the caller
 * suspends until that child finishes. A non-empty song list goes to onSuccess. A failed result, an
 * empty list or a thrown exception goes to onError with the recommend-playlist error code.
 */
package com.netease.cloudmusic.minisdk.playlist

import com.netease.cloudmusic.minisdk.RecommendPlaylistApi
import com.netease.cloudmusic.minisdkbase.init.CMInitErrorCode
import com.netease.cloudmusic.minisdkbase.network.retrofit.CMRetrofit
import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR
import com.netease.cloudmusic.minisdkbase.player.bean.OpenMusicInfo
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

object PlayListDataSource {

    /**
     * The API client is created on first use, so Retrofit setup happens then rather than when the
     * object loads.
     */
    private val playListApi: RecommendPlaylistApi by lazy {
        CMRetrofit.retrofit.create(RecommendPlaylistApi::class.java)
    }

    suspend fun loadRecommendPlayList(
        onSuccess: suspend (List<OpenMusicInfo>) -> Unit,
        onError: (ERROR) -> Unit
    ) {
        val errorHandler = ErrorHandler(CoroutineExceptionHandler, onError)
        // Under supervisorScope, an exception in the launched child goes to its own handler
        // instead of cancelling the caller.
        supervisorScope {
            launch(errorHandler) {
                val result = withContext(Dispatchers.IO) {
                    playListApi.getRecommendPlaylist()
                }

                if (result.isSuccess) {
                    // A null payload or null list counts as empty and is reported as an error.
                    val openMusicList = result.data?.songListVoList ?: emptyList()
                    if (openMusicList.isNotEmpty()) {
                        onSuccess(openMusicList)
                    } else {
                        onError(ERROR(null, CMInitErrorCode.ERROR_CODE_BIZ_RCMD_PLAYLIST, "Empty recommend playlist"))
                    }
                } else {
                    onError(ERROR(result.exception, CMInitErrorCode.ERROR_CODE_BIZ_RCMD_PLAYLIST, result.message, result.code))
                }
            }
        }
    }

    // Reports uncaught failures of the loading coroutine through the error callback.
    class ErrorHandler(key: CoroutineExceptionHandler.Key, private val onError: (ERROR) -> Unit) :
        AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // The exception message can be null, so the reported message may be absent.
            onError(ERROR(exception, CMInitErrorCode.ERROR_CODE_BIZ_RCMD_PLAYLIST, exception.message))
        }
    }
}
