// Stand-in for MPAndroidChart 2.2.5's com.github.mikephil.charting.interfaces.datasets.ILineDataSet.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet extends IDataSet<Entry> {

    float getLineWidth();

    boolean isDrawFilledEnabled();

    /** Null fills with the line's colour, faded. */
    Drawable getFillDrawable();

    boolean isDrawCirclesEnabled();

    int getCircleColor();
}
