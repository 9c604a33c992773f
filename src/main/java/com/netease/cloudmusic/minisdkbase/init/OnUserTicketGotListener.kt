package com.netease.cloudmusic.minisdkbase.init

/**
 * The default body does nothing, so an implementer must override it or the ticket is dropped.
 */
interface OnUserTicketGotListener {

    /**
     * 获取到 ticket 时 sdk 调用
     */
    fun onTicketGot(ticket: String?){}
}
