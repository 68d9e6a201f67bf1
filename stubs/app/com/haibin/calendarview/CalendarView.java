// Stand-in for com.haibin.calendarview.CalendarView (3.x, not served by any registry): a month grid drawn
// plainly (today's number in blue, the selected day ringed, a dot under days that have a scheme) that
// keeps the shown month, the selected day and the schemes. A tap on a day selects it (isClick true);
// scrolling to another month tells the month (and year) listener and selects that month's first day, or
// today in the present month. The year layout is a grid of the 12 months of one year, with the two top
// corners stepping the year; a tap on a month goes back to that month. Months are 1-based.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class CalendarView extends FrameLayout {

    public interface OnCalendarSelectListener {

        /**
         * This stub never calls it, as it keeps no minimum or maximum date, while the library
         * calls it when a day outside its set range is chosen.
         */
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnYearChangeListener {

        void onYearChange(int year);
    }

    public interface OnMonthChangeListener {

        void onMonthChange(int year, int month);
    }

    private static final int ROWS = 7;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Map<String, Calendar> mSchemes = new HashMap<>();
    private Calendar mSelected;
    private int mShownYear;
    private int mShownMonth;
    private boolean mYearLayout;
    private int mLayoutYear;
    private OnCalendarSelectListener mSelectListener;
    private OnYearChangeListener mYearListener;
    private OnMonthChangeListener mMonthListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    /**
     * The library reads its colour and size settings from the XML attributes; this stub passes
     * attrs only to FrameLayout and draws with fixed colours and a 14sp text size.
     */
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        mSelected = day(getCurYear(), getCurMonth(), getCurDay());
        mShownYear = mSelected.getYear();
        mShownMonth = mSelected.getMonth();
    }

    public void setSchemeDate(Map<String, Calendar> schemes) {
        mSchemes = schemes;
        invalidate();
    }

    /**
     * smoothScroll is ignored, so the month changes at once with no animation, unlike the library,
     * which animates the move when it is true.
     */
    public void scrollToCalendar(int year, int month, int day, boolean smoothScroll) {
        showMonth(year, month, true);
        select(day(year, month, day), false);
    }

    /**
     * As in scrollToCalendar, smoothScroll is ignored here and the month changes at once.
     */
    public void scrollToPre(boolean smoothScroll) {
        moveMonth(-1);
    }

    public void scrollToNext(boolean smoothScroll) {
        moveMonth(1);
    }

    public Calendar getSelectedCalendar() {
        return mSelected;
    }

    public int getCurYear() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
    }

    public int getCurMonth() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1;
    }

    public int getCurDay() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
    }

    /** Shows the year layout and announces the year it shows. */
    public void showYearSelectLayout(int year) {
        mYearLayout = true;
        mLayoutYear = year;
        announceYear(year);
        invalidate();
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        mSelectListener = listener;
    }

    public void setOnYearChangeListener(OnYearChangeListener listener) {
        mYearListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        mMonthListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The month first shown is announced too, so a screen that loads its data per month loads it.
        if (mMonthListener != null) {
            mMonthListener.onMonthChange(mShownYear, mShownMonth);
        }
    }

    private static Calendar day(int year, int month, int day) {
        Calendar c = new Calendar();
        c.setYear(year);
        c.setMonth(month);
        c.setDay(day);
        return c;
    }

    private void moveMonth(int by) {
        int index = mShownYear * 12 + mShownMonth - 1 + by;
        int year = index / 12, month = index % 12 + 1;
        showMonth(year, month, true);
        boolean present = year == getCurYear() && month == getCurMonth();
        select(day(year, month, present ? getCurDay() : 1), false);
    }

    /** The year layout has announced its year already, so it passes announceYear false. */
    private void showMonth(int year, int month, boolean announceYear) {
        mYearLayout = false;
        if (year != mShownYear || month != mShownMonth) {
            if (announceYear && year != mShownYear) {
                announceYear(year);
            }
            mShownYear = year;
            mShownMonth = month;
            if (mMonthListener != null) {
                mMonthListener.onMonthChange(year, month);
            }
        }
        invalidate();
    }

    private void announceYear(int year) {
        if (mYearListener != null) {
            mYearListener.onYearChange(year);
        }
    }

    private void select(Calendar calendar, boolean isClick) {
        mSelected = calendar;
        invalidate();
        if (mSelectListener != null) {
            mSelectListener.onCalendarSelect(calendar, isClick);
        }
    }

    /** Day of the week (0 = Sunday) of the shown month's first day, and the month's length. */
    private int[] monthShape() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(mShownYear, mShownMonth - 1, 1);
        return new int[]{c.get(java.util.Calendar.DAY_OF_WEEK) - 1, c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || getWidth() == 0 || getHeight() == 0) {
            return true;
        }
        if (mYearLayout) {
            int row = (int) (event.getY() * 5 / getHeight()), col = (int) (event.getX() * 3 / getWidth());
            if (row == 0 && col != 1) {
                mLayoutYear += col == 0 ? -1 : 1;
                announceYear(mLayoutYear);
                invalidate();
            } else if (row > 0) {
                int month = (row - 1) * 3 + col + 1;
                showMonth(mLayoutYear, month, false);
                boolean present = mLayoutYear == getCurYear() && month == getCurMonth();
                select(day(mLayoutYear, month, present ? getCurDay() : 1), false);
            }
            return true;
        }
        int row = (int) (event.getY() * ROWS / getHeight()), col = (int) (event.getX() * 7 / getWidth());
        int[] shape = monthShape();
        int dayOfMonth = (row - 1) * 7 + col - shape[0] + 1;
        if (row > 0 && dayOfMonth >= 1 && dayOfMonth <= shape[1]) {
            select(day(mShownYear, mShownMonth, dayOfMonth), true);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float text = mPaint.getTextSize() / 3;
        mPaint.setStyle(Paint.Style.FILL);
        if (mYearLayout) {
            mPaint.setColor(Color.BLACK);
            canvas.drawText("<", w / 6, h / 10 + text, mPaint);
            canvas.drawText(String.valueOf(mLayoutYear), w / 2, h / 10 + text, mPaint);
            canvas.drawText(">", w * 5 / 6, h / 10 + text, mPaint);
            for (int m = 0; m < 12; m++) {
                canvas.drawText(String.valueOf(m + 1), w * (m % 3 * 2 + 1) / 6, h * ((m / 3 + 1) * 2 + 1) / 10 + text, mPaint);
            }
            return;
        }
        float cw = w / 7, ch = h / ROWS;
        mPaint.setColor(Color.GRAY);
        String[] weekdays = {"S", "M", "T", "W", "T", "F", "S"};
        for (int i = 0; i < 7; i++) {
            canvas.drawText(weekdays[i], cw * (i + 0.5f), ch / 2 + text, mPaint);
        }
        int[] shape = monthShape();
        for (int d = 1; d <= shape[1]; d++) {
            int cell = shape[0] + d - 1;
            float x = cw * (cell % 7 + 0.5f), y = ch * (cell / 7 + 1.5f);
            Calendar c = day(mShownYear, mShownMonth, d);
            if (c.toString().equals(mSelected.toString())) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(Color.DKGRAY);
                canvas.drawCircle(x, y, Math.min(cw, ch) / 2 - 2, mPaint);
                mPaint.setStyle(Paint.Style.FILL);
            }
            boolean today = mShownYear == getCurYear() && mShownMonth == getCurMonth() && d == getCurDay();
            mPaint.setColor(today ? Color.BLUE : Color.BLACK);
            canvas.drawText(String.valueOf(d), x, y + text, mPaint);
            if (mSchemes != null && mSchemes.containsKey(c.toString())) {
                mPaint.setColor(Color.RED);
                canvas.drawCircle(x, y + ch / 3, 4, mPaint);
            }
        }
    }
}
