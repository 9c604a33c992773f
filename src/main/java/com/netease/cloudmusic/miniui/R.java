package com.netease.cloudmusic.miniui;

public final class R {
    private R(){}

    public static final class color{
        private color(){}
        public static final int bg_web_view_dark=0x7f05007b;
        public static final int bg_web_view_light=0x7f05007c;
        public static final int tv_loading_dark=0x7f050231;
        public static final int tv_loading_light=0x7f050232;
    }
    public static final class drawable{
        private drawable(){}
        public static final int loading1=0x7f070103;
        public static final int loading2=0x7f070104;
        public static final int loading3=0x7f070105;
        public static final int loading4=0x7f070106;
        public static final int progress_webview=0x7f070142;
        public static final int loading=0x7f070102;
        public static final int bg_web_view_container_dark=0x7f0700ef;
        public static final int bg_web_view_container_light=0x7f0700f0;
    }
    public static final class mipmap{
        private mipmap(){}
        public static final int ic_close_black=0x7f120000;
        public static final int ic_close_white=0x7f120001;
    }
    public static final class dimen{
        private dimen(){}
        public static final int web_view_radius=0x7f060335;
    }
    public static final class layout{
        private layout(){}
        public static final int fragment_webview=0x7f09007e;
        public static final int activity_mini_player=0x7f09006e;
    }
    public static final class style{
        private style(){}
        public static final int TranslucentAct = 0x7f0c034d;
    }
    public static final class id{
        private id(){}
        public static final int loading_view_text=0x7f08145e;
        public static final int iv_close=0x7f081455;
        public static final int container=0x7f081415;
        public static final int load=0x7f08145d;
        public static final int webRootView=0x7f0814fa;
        public static final int webView=0x7f0814fb;
        public static final int progress=0x7f0814af;
        public static final int tv_loading=0x7f0814f6;
        public static final int reload=0x7f0814b2;
    }
    public static final class string{
        private string(){}
        public static final int loadFailClick=0x7f0b00ee;
        public static final int loading=0x7f0b00ef;
    }
}
