/*
 * A WebView that clips its drawing to a rounded rectangle and records when it has been destroyed.
 * The XML constructor reads the corner radius from a dimension resource and fills the eight-entry
 * radii array, which onDraw uses on every pass. The context-only constructor leaves all radii at
 * zero, giving square corners until setRoundRadius or setRoundRadii is called.
 */
package com.netease.cloudmusic.miniui.webview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.netease.cloudmusic.miniui.R;

/**
 *  Description: 基础的WebView，绘制时按圆角裁剪
 */
public class NeteaseMusicWebView extends WebView {
    public NeteaseMusicWebView(Context context) {
        super(context);
    }

    public NeteaseMusicWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyRoundRadius();
    }

    public boolean destroyed = false;

    /**
     * 圆角
     */
    public int radius;
    public Path clipPath = new Path();
    public RectF rect = new RectF();
    public float[] radii = {0, 0, 0, 0, 0, 0, 0, 0};

    public final void applyRoundRadius() {
        radius = getResources().getDimensionPixelSize(R.dimen.web_view_radius);
        setRoundRadius(radius);
    }

    public boolean isDestroyed(){
        return destroyed;
    }

    @Override
    public void destroy() {
        super.destroy();
        // 标记已destroy，供外界通过isDestroyed判断
        destroyed = true;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // 系统实现抛出异常时按可编辑处理
        try {
            return super.onCheckIsTextEditor();
        } catch (Throwable e) {
            return true;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        int webScrollX = getScrollX();
        int webScrollY = getScrollY();
        //clip
        clipPath.reset();
        // The canvas uses scrolled content coordinates, so the rect is shifted by the scroll
        // offset to stay on the visible area; with scrollY 500 and height 800 it spans 500 to
        // 1300.
        rect.set(webScrollX, webScrollY, getWidth() + webScrollX, getHeight() + webScrollY);
        clipPath.addRoundRect(rect, radii, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

    public void setRoundRadius(float radius){
        // The negated test maps NaN to 0 as well as negative values.
        if(!(radius>0)){
            radius = 0;
        }
        setRoundRadii(radius, radius, radius, radius);
    }

    public void setRoundRadii(float topLeft,
                              float topRight,
                              float bottomRight,
                              float bottomLeft) {
        // Path.addRoundRect reads x and y radius pairs clockwise from the top-left corner, so each
        // corner fills two slots; invalidate then redraws with the new clip.
        radii[0] = topLeft > 0 ? topLeft : 0;
        radii[1] = topLeft > 0 ? topLeft : 0;
        radii[2] = topRight > 0 ? topRight : 0;
        radii[3] = topRight > 0 ? topRight : 0;
        radii[4] = bottomRight > 0 ? bottomRight : 0;
        radii[5] = bottomRight > 0 ? bottomRight : 0;
        radii[6] = bottomLeft > 0 ? bottomLeft : 0;
        radii[7] = bottomLeft > 0 ? bottomLeft : 0;
        invalidate();
    }

}
