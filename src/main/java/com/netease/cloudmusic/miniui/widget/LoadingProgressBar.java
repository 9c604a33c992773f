/*
 * Progress bar whose indeterminate drawable is always the loading drawable; initAttributes is
 * overridden without calling super, so the parent's version never runs for this class.
 */
package com.netease.cloudmusic.miniui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.netease.cloudmusic.miniui.MiniProgressBar;
import com.netease.cloudmusic.miniui.R;

public class LoadingProgressBar extends MiniProgressBar{
    public LoadingProgressBar(Context context, AttributeSet attributeSet){
        super(context,attributeSet);
    }

    @Override
    public void initAttributes(Context context, AttributeSet attrs) {
        setIndeterminateDrawable(getResources().getDrawable(R.drawable.loading));
    }
}
