package com.netease.cloudmusic.mini.player.ncm;

public final class R {
    private R() {

    }
}
