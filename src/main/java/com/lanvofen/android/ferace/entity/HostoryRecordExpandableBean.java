/*
 * Groups one month's history records with a running kilometre total. addTotalKilometer only adds
 * to the sum, and the list is handed out to be filled directly. The total matches the list only if
 * each record put in the list is also added to the total exactly once.
 */
package com.lanvofen.android.ferace.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One month of the sport history: its records and their summed distance (km).
 */
public class HostoryRecordExpandableBean {

    private String yearMonth;
    private float totalKilometer;
    private final List<HistoryRecordBean> historyBeanList = new ArrayList<>();

    public String getYearMonth() {
        return yearMonth;
    }

    public void setYearMonth(String yearMonth) {
        this.yearMonth = yearMonth;
    }

    public float getTotalKilometer() {
        return totalKilometer;
    }

    public void addTotalKilometer(float kilometer) {
        totalKilometer += kilometer;
    }

    public List<HistoryRecordBean> getHistoryBeanList() {
        return historyBeanList;
    }
}
