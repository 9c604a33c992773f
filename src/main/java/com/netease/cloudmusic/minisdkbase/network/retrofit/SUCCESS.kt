/*
 * Success State with a nullable payload, so null data still means success.
 */
package com.netease.cloudmusic.minisdkbase.network.retrofit

data class SUCCESS<T>(val data: T?) : State<T>()
