/*
 * Abstract base for chart rows: each subclass wraps one chart data object, reports a type constant
 * and builds its own view from that data.
 */
package com.lanvofen.android.ferace.entity;

import android.content.Context;
import android.view.View;

import com.github.mikephil.charting.data.ChartData;

public abstract class ChartItem {

    /**
     * Distinct codes returned by getItemType, one per chart kind.
     */
    public static final int TYPE_BARCHART = 0;
    public static final int TYPE_LINECHART = 1;
    public static final int TYPE_PIECHART = 2;

    /**
     * Set once by the constructor; subclasses cast it to the concrete data class they render.
     */
    protected ChartData<?> mChartData;

    public ChartItem(ChartData<?> cd) {
        this.mChartData = cd;
    }

    public abstract int getItemType();

    public abstract View getView(int position, View convertView, Context c);
}
