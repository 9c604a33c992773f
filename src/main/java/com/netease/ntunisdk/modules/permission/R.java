package com.netease.ntunisdk.modules.permission;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static final int netease_permissionkit_sdk__pe_1 = 0x7f050325;

        public static final int netease_permissionkit_sdk__pe_2 = 0x7f050326;

        public static final int netease_permissionkit_sdk__pe_3 = 0x7f050327;

        public static final int netease_permissionkit_sdk__pe_5 = 0x7f050328;
    }
    public static final class dimen {
        private dimen() {}

        public static final int netease_permissionkit_sdk__height_15 = 0x7f060370;

        public static final int netease_permissionkit_sdk__height_35 = 0x7f060371;

        public static final int netease_permissionkit_sdk__margin_15 = 0x7f060372;

        public static final int netease_permissionkit_sdk__margin_20 = 0x7f060373;

        public static final int netease_permissionkit_sdk__margin_minus_2 = 0x7f060374;

        public static final int netease_permissionkit_sdk__margin_minus_7 = 0x7f060375;

        public static final int netease_permissionkit_sdk__padding_5 = 0x7f060376;

        public static final int netease_permissionkit_sdk__text_12 = 0x7f060377;

        public static final int netease_permissionkit_sdk__text_15 = 0x7f060378;

        public static final int netease_permissionkit_sdk__width_1 = 0x7f060379;

        public static final int netease_permissionkit_sdk__width_280 = 0x7f06037a;
    }
    public static final class drawable {
        private drawable() {}

        public static final int netease_permissionkit_sdk__dialog_ui_left_btn = 0x7f07017c;

        public static final int netease_permissionkit_sdk__dialog_ui_right_btn = 0x7f07017d;

        public static final int netease_permissionkit_sdk__permission_btn_01_normal = 0x7f07017e;

        public static final int netease_permissionkit_sdk__permission_btn_01_pressed = 0x7f07017f;

        public static final int netease_permissionkit_sdk__permission_btn_02_normal = 0x7f070180;

        public static final int netease_permissionkit_sdk__permission_btn_02_pressed = 0x7f070181;

        public static final int netease_permissionkit_sdk__permission_line = 0x7f070182;

        public static final int netease_permissionkit_sdk__permission_popup_bg = 0x7f070184;

        public static final int netease_permissionkit_sdk__toast_background = 0x7f070183;
    }
    public static final class id {
        private id() {}

        public static final int dialog_ui_btn_2 = 0x7f081534;

        public static final int netease_permissionkit_sdk__content = 0x7f081535;

        public static final int netease_permissionkit_sdk__dialog_ui_btn_negative = 0x7f081536;

        public static final int netease_permissionkit_sdk__dialog_ui_btn_positive = 0x7f081537;

        public static final int netease_permissionkit_sdk__dialog_ui_button_bg = 0x7f081538;

        public static final int netease_permissionkit_sdk__dialog_ui_button_rl = 0x7f081539;

        public static final int netease_permissionkit_sdk__dialog_ui_cb = 0x7f08153a;

        public static final int netease_permissionkit_sdk__dialog_ui_cb_tv = 0x7f08153b;

        public static final int netease_permissionkit_sdk__dialog_ui_rl = 0x7f08153c;

        public static final int netease_permissionkit_sdk__dialog_ui_rootview = 0x7f08153d;

        public static final int netease_permissionkit_sdk__divide_line = 0x7f08153e;

        public static final int netease_permissionkit_sdk__toast_content = 0x7f08153f;

        public static final int permission_02_selector = 0x7f081540;

        public static final int permission_btn_01_pressed = 0x7f081541;

        public static final int permission_btn_02_normal = 0x7f081542;

        public static final int permission_btn_02_pressed = 0x7f081543;
    }
    public static final class layout {
        private layout() {}

        public static final int netease_permissionkit_sdk__dialog_ui = 0x7f0900ca;

        public static final int netease_permissionkit_sdk__toast_layout = 0x7f0900cb;
    }
    public static final class string {
        private string() {}

        public static final int netease_permissionkit_sdk__cancel = 0x7f0b019e;

        public static final int netease_permissionkit_sdk__continue = 0x7f0b019f;

        public static final int netease_permissionkit_sdk__goto_settings = 0x7f0b01a0;

        public static final int netease_permissionkit_sdk__goto_settings_tip = 0x7f0b01a1;

        public static final int netease_permissionkit_sdk__refuse_tip = 0x7f0b01a2;
    }
}
