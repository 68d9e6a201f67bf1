// Stand-in for MPAndroidChart 2.2.5's com.github.mikephil.charting.utils.ViewPortHandler: the chart's drawing area, handed to
// value formatters; the stand-in chart keeps no zoom or pan, so there is nothing in it to read.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
