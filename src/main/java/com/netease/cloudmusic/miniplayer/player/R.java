package com.netease.cloudmusic.miniplayer.player;

public final class R {
    private R(){}
}
