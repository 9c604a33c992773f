/*
 * Holds the string keys used to pass WebView page options between components, plus small integer
 * codes for request, type, mode and state values. Several pairs share one string, such as
 * PROXY_TYPE_ARG and PROXY_TYPE, EXTRA_ARG and EXTRA, or CHANNEL_ARG and CHANNEL, so either name
 * reads and writes the same entry.
 */
package com.netease.cloudmusic.miniui;

/**
 * WebView 页面相关的参数键与常量
 */
public class WebViewArgs {
    public static final String PROXY_TYPE_ARG = "proxy_type";
    public static final String IGNORE_BG_THEME="ignore_bg_theme"; // 是否忽略切换夜间主题
    public static final String SHOW_PROGRESS_BAR = "show_progress_bar"; //是否显示progress bar
    public static final String SHOW_LOAD_VIEW = "show_load_view"; //是否显示load view
    /**
     * This is the same string as SHOW_LOAD_VIEW, so both names address one option.
     */
    public static final String SHOW_LOAD_VIEW_ARG = "show_load_view"; //是否显示load view
    public static final String WINDOW_BACKGROUND_COLOR = "window_background_color"; //window背景色
    public static final String SOURCE_PAGE = "sourcepage"; //来源页

    public static final String PROXY_TYPE = "proxy_type";
    public static final String SHOW_CLOSE = "show_close";
    public static final String IS_DATA_REPORT_KEY = "is_data_report_key";
    public static final String TITLE = "title";
    public static final String  INITIAL_URL = "initial_url";
    public static final String  EXTRA_ARG = "extra";
    public static final String EXTRA = "extra";
    public static final String SHOW_BROWSER_MENU = "show_browser_menu";
    public static final String  SMART_DEVICE = "smartdevice";
    public static final String HIDE_MINI_PLAYER_BAR = "hide_mini_player_bar";
    public static final String EXTRA_VERTICAL_CONSUMER = "extra_vertical_consumer";
    public static final String CHANNEL_ARG = "channel";
    public static final String CHANNEL = "channel";
    public static final String CHANNEL_ID_ARG = "channel_id";
    public static final String CHANNEL_ID = "channel_id";
    public static final String REQUEST_CODE = "request_code";
    public static final String BLUR_BG = "blur_bg";
    public static final String TRANSPARENT_BG = "transparent_bg";


    /**
     * The request codes are 100, 30 and 31, all distinct, so download, pick and capture results
     * can be told apart by their code alone.
     */
    public static final int REQUEST_CODE_DOWNLOAD = 100;
    public static final String SHARE_TARGET = "share_target"; // 分享的类型
    public static final String SHARE_RESULT = "share_result"; // 分享结果
    public static final String DOWNLOAD_TARGET = "download"; // 下载的内容

    /**
     * The TYPE_ and MODE_ sets both use 0 for none and 1 and 2 for the two choices, so a value
     * alone does not show which set it came from.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_FIRST = 1;
    public static final int TYPE_SECOND = 2;

    public static final int MODE_NONE = 0;
    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;

    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int REQUEST_CODE_PICK = 30;
    public static final int REQUEST_CODE_CAPTURE = 31;
}
