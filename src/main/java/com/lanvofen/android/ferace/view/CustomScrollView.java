/*
 * After ScrollView has updated, the new and previous scroll offsets are forwarded to a single
 * listener, if one is set. Setting another listener replaces the first, and null stops the
 * reports.
 */
package com.lanvofen.android.ferace.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll position, so a page can follow which section is in view.
 */
public class CustomScrollView extends ScrollView {
    private ScrollViewListener mScrollViewListener;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        mScrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // This runs on every scroll step, whether from a drag, a fling or scrollTo, so the
        // listener should be cheap.
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    public interface ScrollViewListener {
        void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy);
    }
}
