package com.netease.cloudmusic.minisdk

import kotlin.collections.mapOf

/**
 * SDK 通用的地址配置
 */
const val mpBaseUrl = "https://mp.player-api.example/"

/**
 * 资源地址与对应标识的映射
 */
val urlReplacements: Map<String, String> = mapOf(
    "http://s7.media-cdn.example/64d1ad0e3b20a33655e3244e_64d1ad0e3b20a33655e32450_0" to "64d1ad0e63937917c73125c7_64d1ad0e63937917c73125c8_0",
    "https://s7.media-cdn.example/64d1ad0e3b20a33655e3244e_64d1ad0e3b20a33655e32450_0" to "64d1ad0e63937917c73125c7_64d1ad0e63937917c73125c8_0",
    "http://s8.media-cdn.example/64d1ad0e3b20a33655e3244e_64d1ad0e3b20a33655e32450_0" to "64d1ad0e63937917c73125c7_64d1ad0e63937917c73125c8_0",
    "https://s8.media-cdn.example/64d1ad0e3b20a33655e3244e_64d1ad0e3b20a33655e32450_0" to "64d1ad0e63937917c73125c7_64d1ad0e63937917c73125c8_0",
    "http://s1.mirror-cdn.example/64d1ad0e3b20a33655e3244e_64d1ad0e3b20a33655e32450_0" to "64d1ad0e63937917c73125c7_64d1ad0e63937917c73125c8_0",
    "https://s1.mirror-cdn.example/64d1ad0e3b20a33655e3244e_64d1ad0e3b20a33655e32450_0" to "64d1ad0e63937917c73125c7_64d1ad0e63937917c73125c8_0",
    "http://s2.mirror-cdn.example/64d1ad0e3b20a33655e3244e_64d1ad0e3b20a33655e32450_0" to "64d1ad0e63937917c73125c7_64d1ad0e63937917c73125c8_0",
    "https://s2.mirror-cdn.example/64d1ad0e3b20a33655e3244e_64d1ad0e3b20a33655e32450_0" to "64d1ad0e63937917c73125c7_64d1ad0e63937917c73125c8_0",
    "http://mp.player-api.example/64d1ad0e3b20a33655e3244e" to "64d1ad0e63937917c73125c7_64d1ad0e63937917c73125c8_0",
    "https://mp.player-api.example/64d1ad0e3b20a33655e3244e" to "64d1ad0e63937917c73125c7_64d1ad0e63937917c73125c8_0"
)

/**
 * SDK 标识
 */
const val sdkTag = "unisdk"
