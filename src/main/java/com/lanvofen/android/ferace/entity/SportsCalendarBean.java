package com.lanvofen.android.ferace.entity;

/**
 * One sport of a day in the sports calendar: the type code, and the distance (km),
 * time (HH:mm) and steps as display text.
 */
public class SportsCalendarBean {

    private int type;
    private String date;
    private String distance;
    private String sportminit;
    private String stepnum;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getSportminit() {
        return sportminit;
    }

    public void setSportminit(String sportminit) {
        this.sportminit = sportminit;
    }

    public String getStepnum() {
        return stepnum;
    }

    public void setStepnum(String stepnum) {
        this.stepnum = stepnum;
    }
}
