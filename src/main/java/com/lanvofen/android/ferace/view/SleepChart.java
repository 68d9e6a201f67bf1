package com.lanvofen.android.ferace.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lanvofen.android.ferace.adapter.SleepChartAdapter;

/**
 * Week of sleep bars side by side: one column per day, each built by the SleepChartAdapter.
 */
public class SleepChart extends LinearLayout {

    public SleepChart(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public SleepChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Replaces the columns with the adapter's. */
    public void setAdapter(SleepChartAdapter adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(i, null, this));
        }
    }
}
