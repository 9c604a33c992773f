package com.netease.cloudmusic.mini.common;

/** @noinspection all*/
public final class R {
    private R() {}
}
