package com.netease.cloudmusic.opensdk;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int cloud_music = 2131427555;
        public static final int install_cloud_music = 2131427564;
        public static final int download_app_not_found = 2131427556;
    }
}
