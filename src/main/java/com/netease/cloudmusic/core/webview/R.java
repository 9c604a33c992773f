package com.netease.cloudmusic.core.webview;

/** @noinspection all*/
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int black = 2131034237;

        public static final int purple_200 = 2131034668;

        public static final int purple_500 = 2131034669;

        public static final int purple_700 = 2131034670;

        public static final int teal_200 = 2131034671;

        public static final int teal_700 = 2131034672;

        public static final int white = 2131034675;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131427330;
    }

    public static final class style {
        private style() {}

        public static final int Theme_Miniplayer = 2131493606;
    }
}
