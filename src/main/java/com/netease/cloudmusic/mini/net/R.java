package com.netease.cloudmusic.mini.net;

/** @noinspection all*/
public final class R {
    private R() {}
}
