package com.lanvofen.android.ferace.utils;

import android.content.Context;
import android.text.TextUtils;

import com.hoinnet.android.cmcc.wear.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the social and sport screens show them.
 */
public class DateUtils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    /**
     * A post or message time ("yyyy-MM-dd HH:mm:ss", the server's format) relative to now: just
     * now, minutes or hours ago today, yesterday with the time, then the date. Null when the time
     * can't be read, so callers keep the server's text.
     */
    public static String getPlazaTimeString(Context context, String time) {
        if (TextUtils.isEmpty(time)) {
            return null;
        }
        Date date;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time);
        } catch (ParseException e) {
            return null;
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        long diff = now.getTimeInMillis() - then.getTimeInMillis();
        // A time slightly ahead of the phone's clock still reads as just now.
        if (diff < MINUTE) {
            return context.getString(R.string.plaza_just_now);
        }
        if (diff < HOUR) {
            return context.getString(R.string.plaza_minutes_ago, String.valueOf(diff / MINUTE));
        }
        int dayDiff = dayNumber(now) - dayNumber(then);
        if (dayDiff == 0) {
            return context.getString(R.string.plaza_hours_ago, String.valueOf(diff / HOUR));
        }
        if (dayDiff == 1) {
            return context.getString(R.string.plaza_yesterday, format("HH:mm", date));
        }
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            return format("MM-dd HH:mm", date);
        }
        return format("yyyy-MM-dd", date);
    }

    /**
     * The weekday name from sleep_week_array, which lists Monday first; the step and sleep charts
     * find today's slot by comparing with the same array.
     */
    public static String getWeek(Context context, Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        String[] weeks = context.getResources().getStringArray(R.array.sleep_week_array);
        // Calendar counts Sunday as 1 and Monday as 2.
        return weeks[(c.get(Calendar.DAY_OF_WEEK) + 5) % 7];
    }

    public static String getWeek(Context context, long timeMillis) {
        return getWeek(context, new Date(timeMillis));
    }

    /** Days since the epoch in local time, so two times compare by calendar day. */
    private static int dayNumber(Calendar c) {
        return (int) ((c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / (24 * HOUR));
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
