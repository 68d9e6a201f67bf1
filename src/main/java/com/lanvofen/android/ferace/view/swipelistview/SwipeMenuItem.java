/*
 * Holds the look of one menu button. Setters are public for a SwipeMenuCreator, and the getters
 * are package-private so the list view's rows can read the values back when they build the
 * buttons. setTitle resolves the string resource at once through the stored context.
 */
package com.lanvofen.android.ferace.view.swipelistview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: its title, the title's colour and size (sp), its background and
 * its width in pixels.
 */
public class SwipeMenuItem {
    private final Context mContext;
    private String mTitle;
    private int mTitleColor = Color.WHITE;
    private int mTitleSize = 16;
    private Drawable mBackground;
    /**
     * Stays 0 unless set. A menu whose items are all 0 wide has a total width of 0, and the list
     * then never starts a swipe on that row.
     */
    private int mWidth;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setTitle(int resId) {
        mTitle = mContext.getString(resId);
    }

    public void setTitleColor(int color) {
        mTitleColor = color;
    }

    public void setTitleSize(int sp) {
        mTitleSize = sp;
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    String getTitle() {
        return mTitle;
    }

    int getTitleColor() {
        return mTitleColor;
    }

    int getTitleSize() {
        return mTitleSize;
    }

    Drawable getBackground() {
        return mBackground;
    }

    int getWidth() {
        return mWidth;
    }
}
