package com.netease.cloudmusic.mini.player.base.bridge;

public final class R {
    private R() {
    }
}
