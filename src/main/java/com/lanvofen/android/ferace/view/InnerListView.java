package com.lanvofen.android.ferace.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

/**
 * List inside a ScrollView: like NoScrollGridView it measures to the height of all its rows and
 * never scrolls itself, so the page scrolls as one.
 */
public class InnerListView extends ListView {
    private ScrollView mScrollView;

    public InnerListView(Context context) {
        super(context);
    }

    public InnerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The ScrollView holding this list; it does the scrolling that setSelection asks for. */
    public void set(ScrollView scrollView) {
        mScrollView = scrollView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, NoScrollGridView.FULL_HEIGHT);
    }

    /** Brings the row into view by scrolling the ScrollView, as the list itself can't scroll. */
    @Override
    public void setSelection(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (mScrollView == null || row == null) {
            super.setSelection(position);
            return;
        }
        int top = row.getTop();
        for (View v = this; v != mScrollView && v.getParent() instanceof View; v = (View) v.getParent()) {
            top += v.getTop();
        }
        mScrollView.smoothScrollTo(0, top);
    }
}
