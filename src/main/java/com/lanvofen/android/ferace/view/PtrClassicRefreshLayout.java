package com.lanvofen.android.ferace.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The sport page's pull-to-refresh: the same layout as PullToRefreshLayout, ended with
 * refreshComplete when the page's data has come in.
 */
public class PtrClassicRefreshLayout extends PullToRefreshLayout {

    public PtrClassicRefreshLayout(Context context) {
        super(context);
    }

    public PtrClassicRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refreshComplete() {
        refreshFinish(SUCCEED);
    }
}
