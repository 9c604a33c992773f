package com.example.paydemo;

public final class R {

    public static final class drawable {
        public static final int vivo_union_shortcut_default = 2131165253;
        public static final int vivo_union_shortcut_game_calendar = 2131165254;
        public static final int vivo_union_shortcut_game_forum = 2131165255;
        public static final int vivo_union_shortcut_game_welfare = 2131165256;
        public static final int vivo_union_shortcut_hot_news = 2131165257;
        public static final int vivo_union_shortcut_player_video = 2131165258;
        public static final int vivo_union_shortcut_user_remarks = 2131165259;

        private drawable() {
        }
    }

    public static final class string {
        public static final int vivo_app_name = 2131427433;
        public static final int vivo_union_shortcut_game_calendar = 2131427434;
        public static final int vivo_union_shortcut_game_forum = 2131427435;
        public static final int vivo_union_shortcut_game_welfare = 2131427436;
        public static final int vivo_union_shortcut_hot_news = 2131427437;
        public static final int vivo_union_shortcut_player_video = 2131427438;
        public static final int vivo_union_shortcut_user_remarks = 2131427439;

        private string() {
        }
    }

    private R() {
    }
}
