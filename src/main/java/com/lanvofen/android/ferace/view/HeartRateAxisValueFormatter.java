/*
 * Formats chart Y-axis values as whole numbers with grouping separators, followed by a percent
 * sign. For example, 72.4 becomes "72%", and 1234.6 becomes "1,235%" in a locale that groups
 * digits with commas.
 */
package com.lanvofen.android.ferace.view;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

public class HeartRateAxisValueFormatter implements YAxisValueFormatter {

    private DecimalFormat mFormat;

    public HeartRateAxisValueFormatter() {
        mFormat = new DecimalFormat("###,###,###,##0");
    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        return mFormat.format(value) + "%";
    }
}
