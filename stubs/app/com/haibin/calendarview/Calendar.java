// Stand-in for com.haibin.calendarview.Calendar (CalendarView 3.x, not served by any registry): one day
// (month 1-based) with its scheme, the mark a CalendarView shows on it.
package com.haibin.calendarview;

public class Calendar {

    private int mYear;
    private int mMonth;
    private int mDay;
    private String mScheme;

    public int getYear() {
        return mYear;
    }

    public void setYear(int year) {
        mYear = year;
    }

    public int getMonth() {
        return mMonth;
    }

    public void setMonth(int month) {
        mMonth = month;
    }

    public int getDay() {
        return mDay;
    }

    public void setDay(int day) {
        mDay = day;
    }

    public String getScheme() {
        return mScheme;
    }

    public void setScheme(String scheme) {
        mScheme = scheme;
    }

    /** Local midnight at the start of the day. */
    public long getTimeInMillis() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(mYear, mMonth - 1, mDay);
        return c.getTimeInMillis();
    }

    /** yyyyMMdd: the key of this day in the map given to CalendarView.setSchemeDate. */
    @Override
    public String toString() {
        return mYear + (mMonth < 10 ? "0" : "") + mMonth + (mDay < 10 ? "0" : "") + mDay;
    }
}
