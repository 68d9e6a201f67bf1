/*
 * Formats each chart value for MPAndroidChart by passing it through ContextUtil.getXiaoshu2String
 * and appending a percent sign.
 */
package com.lanvofen.android.ferace.utils;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class MyValueFormatter implements ValueFormatter {
    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

        return ContextUtil.getXiaoshu2String(value)+"%" ;
    }
}
