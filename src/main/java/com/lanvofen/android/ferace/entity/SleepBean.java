/*
 * One sleep record with duration, depthSleep and shallowSleep as floats, start and end text, and
 * today and checked flags that start false.
 */
package com.lanvofen.android.ferace.entity;

public class SleepBean {
    public String date;
    public float duration;
    public float depthSleep;
    public float shallowSleep;
    public String starTime;
    public String endTime;
    public String title;
    public String time;
    public boolean isToday = false;
    public boolean checked = false;
}
