/*
 * One shared loading State; being State<Nothing>, it fits any State<T>.
 */
package com.netease.cloudmusic.minisdkbase.network.retrofit

object LOADING : State<Nothing>()
