// Stand-in for MPAndroidChart 2.2.5's com.github.mikephil.charting.components.YAxis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    private float mAxisMinValue = Float.NaN;

    /** A fixed bottom for the axis; NaN (the default) starts it at the lowest value. */
    public void setAxisMinValue(float min) {
        mAxisMinValue = min;
    }

    public float getAxisMinValue() {
        return mAxisMinValue;
    }
}
