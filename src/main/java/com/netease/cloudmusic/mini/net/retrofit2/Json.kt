/*
 * Gives Java one class, Json, for both functions, which share one Gson instance.
 */
@file:JvmName("Json")

package com.netease.cloudmusic.mini.net.retrofit2

import com.google.gson.Gson

private val gson = Gson()

/**
 * Gson's JSON text of value; null gives "null".
 */
fun toJson(value: Any?): String = gson.toJson(value)

/**
 * Renamed on the JVM because both functions would otherwise compile to a static toJson(Object).
 */
@JvmName("toJsonOf")
fun Any?.toJson(): String = toJson(this)
