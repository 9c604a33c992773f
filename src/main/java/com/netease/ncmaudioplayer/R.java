package com.netease.ncmaudioplayer;

public final class R {
    private R() {
    }
}
