// Stand-in for MPAndroidChart 2.2.5's com.github.mikephil.charting.data.BarEntry: one bar.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
