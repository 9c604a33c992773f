package com.dev.downloader;

public final class R {

    public static final class raw {
        public static final int orbit = 2131361793;

        private raw() {
        }
    }

    public static final class string {
        public static final int unikas_message = 2131427678;
        public static final int unikas_title = 2131427679;

        private string() {
        }
    }

    private R() {
    }
}
