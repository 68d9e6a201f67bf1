package com.lanvofen.android.ferace.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Activity ring of the doings log: the progress ring fed with the day's total and its goal.
 */
public class RingCircleView extends CircleProgressBar {

    public RingCircleView(Context context) {
        super(context);
    }

    public RingCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxValue(Float max) {
        setMax(max == null ? 0 : max);
    }

    public void setValue(Float value) {
        setCurrent(value == null ? 0 : value);
    }
}
