// Stand-in for MPAndroidChart 2.2.5's com.github.mikephil.charting.data.BarData.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {

    public BarData(List<String> xVals, List<IBarDataSet> dataSets) {
        // Unlike the library, which throws IllegalArgumentException when any set has more entries
        // than there are x labels, this stub accepts any sizes.
        super(xVals, dataSets);
    }
}
