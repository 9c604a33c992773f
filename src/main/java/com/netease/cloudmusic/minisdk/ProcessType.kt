package com.netease.cloudmusic.minisdk

/**
 * The values that ProcessHelper.getProcessType returns.
 */
interface ProcessType {

    companion object {
        /** 配置的主进程: 1  */
        const val mainProcess: Int = 1

        /** 播放器进程 ：3  */
        const val playProcess: Int = 3

        /** 异常进程（非主、非播放器） : 100  */
        const val otherProcess: Int = 100
    }
}
