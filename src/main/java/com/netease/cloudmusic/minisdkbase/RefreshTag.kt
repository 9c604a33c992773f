package com.netease.cloudmusic.minisdkbase

/**
 * OkHttp request 是否跳过 token 检查
 */
class RefreshTag {
    /**
     * 跳过 Token 刷新逻辑检查
     */
    var skipRefresh: Boolean = false

    /**
     * create() gives a tag that makes AccessTokenRefreshInterceptor skip refresh handling. A
     * default instance does not skip.
     */
    companion object {
        /**
         * 创建跳过 Token 刷新检查的 RefreshTag
         * @return RefreshTag
         */
        fun create() = RefreshTag().apply { this.skipRefresh = true }

        /**
         * 创建不跳过 Token 刷新检查的 RefreshTag
         */
        fun default() = RefreshTag()
    }
}
