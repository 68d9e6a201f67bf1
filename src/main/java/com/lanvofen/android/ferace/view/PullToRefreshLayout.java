package com.lanvofen.android.ferace.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-down refresh around a list: a pull calls the OnRefreshListener, and the screen ends the
 * spinner with refreshFinish once its request has answered.
 */
public class PullToRefreshLayout extends SwipeRefreshLayout {
    /** refreshFinish results: the request answered, or it failed. */
    public static final int SUCCEED = 0;
    public static final int FAIL = 1;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ends the refresh; either result stops the spinner, and what the list shows is the screen's
     * own answer to the result.
     */
    public void refreshFinish(int result) {
        setRefreshing(false);
    }
}
