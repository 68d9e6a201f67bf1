/*
 * Single chart sample of height, speed, heart rate, time and day, all held as strings.
 */
package com.lanvofen.android.ferace.entity;

public class SpecialChartBean {
    public String high;
    public String speed;
    public String heartRate;
    public String time;
    public String day;
}
