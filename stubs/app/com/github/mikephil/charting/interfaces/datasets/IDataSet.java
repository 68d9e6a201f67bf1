// Stand-in for MPAndroidChart 2.2.5's com.github.mikephil.charting.interfaces.datasets.IDataSet: a data set as charts see it.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Typeface;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public interface IDataSet<T extends Entry> {

    List<T> getYVals();

    /** The first of the set's colours. */
    int getColor();

    boolean isDrawValuesEnabled();

    void setValueTextColor(int color);

    int getValueTextColor();

    void setValueTextSize(float size);

    float getValueTextSize();

    void setValueFormatter(ValueFormatter formatter);

    ValueFormatter getValueFormatter();

    void setValueTypeface(Typeface typeface);

    Typeface getValueTypeface();
}
