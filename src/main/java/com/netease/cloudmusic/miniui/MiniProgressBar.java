/*
 * A ProgressBar that can be forced into indeterminate mode when it is built, and that gives
 * subclasses a hook to read their own attributes once the base setup has run. It also supplies a
 * fixed translucent white background colour value for callers.
 */
package com.netease.cloudmusic.miniui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.ProgressBar;

public class MiniProgressBar extends ProgressBar {

    public static int getProgressBarBackgroundColor() {
        return 0x19ffffff;
    }

    public MiniProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, false);
    }

    /**
     * An indeterminate setting from XML is kept, so the flag can only turn indeterminate mode on,
     * never off.
     */
    public MiniProgressBar(Context context, AttributeSet attrs, boolean forceIndeterminate) {
        super(context, attrs);
        int[] systemAttrs = {android.R.attr.layout_width};
        getViewContext(context).obtainStyledAttributes(attrs, systemAttrs).recycle();
        setIndeterminate(isIndeterminate() || forceIndeterminate);
        initAttributes(context, attrs);
    }

    // 子类可覆盖，用于读取自定义属性
    public void initAttributes(Context context, AttributeSet attrs) {

    }

    private Context getViewContext(Context context) {
        if (context instanceof ContextThemeWrapper) {
            return ((ContextThemeWrapper) context).getBaseContext();
        }
        return context;
    }

}
