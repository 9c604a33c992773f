/*
 * A two-outcome callback: onSuccess carries no data, and onError carries an ERROR.
 */
package com.netease.cloudmusic.minisdk.api

import com.netease.cloudmusic.minisdkbase.network.retrofit.ERROR

interface PlayRecommendPlayListCallback {
    fun onSuccess()

    fun onError(error : ERROR)
}
