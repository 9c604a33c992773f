package com.netease.cloudmusic.mini.player.base.core;

public final class R {
    private R() {
    }
}
