/*
 * Failure State; error is fixed, but code, message and subCode stay mutable.
 */
package com.netease.cloudmusic.minisdkbase.network.retrofit

data class ERROR(
    val error: Throwable? = null,
    var code: Int? = null,
    var message: String? = null,
    var subCode: Int? = null,
) : State<Nothing>()
