package com.netease.cloudmusic.mini.player.core;

public final class R {
    private R() {

    }
}
