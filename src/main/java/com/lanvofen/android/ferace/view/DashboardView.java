package com.lanvofen.android.ferace.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Step gauge: the progress ring drawn as a 240 degree dial open at the bottom; progress is a
 * percentage.
 */
public class DashboardView extends CircleProgressBar {

    public DashboardView(Context context) {
        this(context, null);
    }

    public DashboardView(Context context, AttributeSet attrs) {
        super(context, attrs, 150, 240);
    }
}
