package com.netease.cloudmusic.minisdk;

public final class R {
    private R(){}
    public static final class string {
        private string(){}
        public static final int rcmd_playlist_refer = 0x7f0b0158;
    }
}
