package com.netease.cloudmusic.minisdkbase;

public final class R {
    private R(){}
}
