/*
 * Converts between Date objects, epoch milliseconds, durations and several date-string patterns
 * (compact yyyyMMddHHmmss, dashed yyyy-MM-dd HH:mm:ss, slashed yyyy/MM/dd), and builds localized
 * labels from string resources. The class holds no state: every formatter is created inside the
 * method that uses it, so no SimpleDateFormat instance is shared between calls or threads. Most
 * string converters parse with one pattern and reformat with another. On empty input or a
 * ParseException they print the stack trace and return a fallback such as null, 0 or -1 instead of
 * throwing. Unless a Locale is given, patterns use the default locale and time zone, and several
 * helpers chain: dateSub feeds generateTime, and calculateDays reads today through getTime and
 * dateTimeToDate.
 */
package com.lanvofen.android.ferace.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.App;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * Current moment in the default time zone; calculateDays trims this back to a date through
     * dateTimeToDate.
     */
    public static String getTime() {
        return getTime(new Date());
    }

    /**
     * This is the 19-character dashed pattern that dateTimeToDate, dateTimeToHourMinute and
     * dateTransformation parse back.
     */
    public static String getTime(Date date) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return format.format(date);
    }

    /**
     * Today as eight digits, the same form that string2Date(String) and ymdToLocalizedYearMonth
     * read.
     */
    public static String getTimeYMD() {

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

        return format.format(new Date());

    }

    /**
     * Parses an eight-digit yyyyMMdd string, and returns null when it cannot be parsed.
     */
    public static Date string2Date(String dateStr) {

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

        return string2Date(dateStr, format);
    }

    /**
     * Returns null instead of throwing on a ParseException, so callers must null-check.
     * DateFormat.parse(String) may stop before the end of the text, so trailing characters after a
     * valid prefix can be accepted. Default lenient parsing rolls out-of-range fields over, so
     * month 13 becomes January of the next year.
     */
    public static Date string2Date(String dateStr, DateFormat format) {

        Date date = null;

        try {
            date = format.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * 获取当前日期的的前后几个月的日期
     *
     * @param month
     * @return
     */
    public static String getCustomDate(int month) {
        Calendar cd = Calendar.getInstance();    //获取当前日期
        // A negative count goes back in time. Calendar clamps the day to the target month's
        // length, so the 31st moved one month forward into a 30-day month lands on the 30th.
        cd.add(Calendar.MONTH, month);

        return getTimeYMD(cd.getTime());
    }

    /**
     * 获取指定日期的前后几天的日期
     *
     * @param day
     * @return
     */
    public static Date getCustomDay(Date date, int day) {

        Calendar cd = Calendar.getInstance();

        // The given Date is only read into a fresh Calendar, not changed. The add rolls across
        // month and year ends, so day = -1 on the first of a month gives the last day of the
        // previous month.
        cd.setTime(date);
        cd.add(Calendar.DATE, day);

        return cd.getTime();
    }

    public static String getTimeYMD(Date date) {

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

        return format.format(date);

    }

    /**
     * Year and month only; day and time are dropped.
     */
    public static String getTimeMM(Date date) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");

        return format.format(date);

    }

    /**
     * Two-digit, zero-padded day of month; timeTransformatDay turns it back into a number to index
     * day_array.
     */
    public static String getTimeDD(Date date) {

        SimpleDateFormat format = new SimpleDateFormat("dd");

        return format.format(date);

    }

    /**
     * 格式化时间
     *
     * @param time
     * @param format 该参数格式为: yyyy-MM-dd 或 yyyy年MM月dd日 或 yyyyMMdd
     * @return
     */
    public static String timeFormat(long time, String format) {
        // Pinned to Locale.CHINA, while the other methods here use the default locale. This
        // affects only text pattern letters such as month or weekday names, not the numeric
        // patterns listed in the Javadoc.
        SimpleDateFormat formater = new SimpleDateFormat(format, Locale.CHINA);
        return formater.format(new Date(time));
    }

    public static String formatPhotoDate(long time) {


        return timeFormat(time, "yyyy-MM-dd");
    }

    /**
     * The caller must pass a non-null Date, since getTime() is called on it.
     */
    public static String formatPhotoDate(Date time) {


        return timeFormat(time.getTime(), "yyyy-MM-dd");
    }

    public static String formatPhotoDate(String path) {

        String s = null;

        File file = new File(path);

        // A missing path falls back to a fixed epoch-date string instead of null, so the caller
        // still gets yyyy-MM-dd text.
        if (file.exists()) {

            // lastModified is epoch milliseconds, formatted in the default time zone through
            // timeFormat.
            long time = file.lastModified();

            s = formatPhotoDate(time);

        } else {
            s = "1970-01-01";
        }


        return s;
    }

    public static String yyyy_MM_dd2yyyy(String time) {

        String result = null;

        SimpleDateFormat df = new SimpleDateFormat("yyyy");
        SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
        try {

            // Only the year of a yyyy-MM-dd string is kept; a parse failure leaves result null.
            Date sDate = df2.parse(time);

            result = df.format(sDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 返回当前的年份
     */
    public static String getCurYear() {

        SimpleDateFormat df = new SimpleDateFormat("yyyy");

        return df.format(new Date());
    }

    /**
     * 时间换算成 小时:分钟:秒
     *
     * @param timeMs
     * @return
     */
    public static String generateTime(long timeMs) {

        // Worked example: 3,723,000 ms gives 3723 s, so seconds = 3, minutes = 62 % 60 = 2 and
        // hours = 1, printed as 01:02:03. Milliseconds below a whole second are discarded by the
        // integer division.
        int totalSeconds = (int) (timeMs / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        // Hours are not wrapped at 24, so 90,000 s prints as 25:00:00. %02d only pads and never
        // truncates, so 100 hours or more shows three digits.
        int hours = totalSeconds / 3600;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * 时间换算成 小时、分钟
     *
     * @param timeMs
     * @return
     */
    public static String millisToHourMinuteText(Context context, long timeMs) {
        String value;
        // Seconds are dropped, not rounded: 5,399,000 ms is 5399 s, which gives hours 1 and
        // minutes 29, not 30.
        int totalSeconds = (int) (timeMs / 1000);
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // Both values go into sleep_hour_minute as zero-padded strings, hours first and minutes
        // second.
        value = context.getString(R.string.sleep_hour_minute, String.format("%02d", hours), String.format("%02d", minutes));
        return value;
    }


    public static String minutesToHourMinuteText(Context context, int minute) {

        String value;

        // Minute-count variant of the method above: 135 gives hours 2 and minutes 15, passed as 02
        // and 15.
        int hours = minute / 60;
        int minutes = minute % 60;

        value = context.getString(R.string.sleep_hour_minute, String.format("%02d", hours), String.format("%02d", minutes));


        return value;
    }

    /**
     * 时间换算成 小时:分钟
     *
     * @param timeMs 秒数
     * @return
     */
    public static String generateTimeHHmm(long timeMs) {
        // The input is taken as seconds, since dividing by 1 leaves it unchanged. So 3723 gives
        // hours 1 and minutes 2 and prints 01:02, and the 3 leftover seconds are dropped.
        int totalSeconds = (int) (timeMs / 1);
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        String value = String.format("%02d:%02d",  hours, minutes);


        return value;
    }

    /**
     * 时间换算成 小时:分钟'秒''
     *
     * @param timeMs 秒数
     * @return
     */
    public static String secondsToQuotedClock(long timeMs) {
        // Input is seconds, as in generateTimeHHmm.
        int totalSeconds = (int) (timeMs / 1);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        String value;
        // The hour field appears only from one hour upward: 3723 s prints 01:02'03'', while 125 s
        // prints 02'05''. Minutes are followed by one single quote and seconds by two.
        if (hours > 0) {

            value = String.format("%02d:%02d'%02d''", hours, minutes, seconds);

        } else {

            value = String.format("%02d'%02d''", minutes, seconds);

        }


        return value;
    }

    /**
     * 时间换算成 小时数
     *
     * @param timeMs
     * @return
     */
    public static int generateTimeHours(long timeMs) {
        int totalSeconds = (int) (timeMs / 1000);
        // Whole hours only, truncated: 5,399,000 ms gives 1.
        int hours = totalSeconds / 3600;

        return hours;
    }

    /**
     * 时间换算成 分钟数
     *
     * @param timeMs
     * @return
     */
    public static int generateTimeMinutes(long timeMs) {

        int totalSeconds = (int) (timeMs / 1000);
        // Minutes within the current hour, not total minutes: 5,399,000 ms gives 29, the companion
        // value to generateTimeHours.
        int minutes = (totalSeconds / 60) % 60;

        return minutes;
    }

    /** The sleep beans hold their durations in milliseconds as float. */
    public static int generateTimeHours(float timeMs) {
        // The cast truncates the fraction toward zero before the long overload runs.
        return generateTimeHours((long) timeMs);
    }

    public static int generateTimeMinutes(float timeMs) {
        return generateTimeMinutes((long) timeMs);
    }

    /**
     * 时间换算成 小时:分钟:秒
     *
     * @param time
     * @return
     */
    public static String generateTimeS(long time) {
        // Seconds are scaled to milliseconds so generateTime can be reused; 3723 becomes 3,723,000
        // and prints 01:02:03.
        long timeMs = time * 1000;

        return generateTime(timeMs);
    }

    /**
     * 计算两个时间之间差
     *
     * @param strStart 开始时间 yyyyMMddHHmmss 20170101010101
     * @param strEnd   结束时间
     * @return 返回值 小时：分钟：秒  00：00：00
     */
    public static String dateSub(String strStart, String strEnd) {

        String value = null;

        // If either string is null or empty, parsing is skipped and null is returned.
        if (!TextUtils.isEmpty(strStart) && !TextUtils.isEmpty(strEnd)) {

            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

            try {
                Date d1 = df.parse(strEnd);//终止时间
                Date d2 = df.parse(strStart);//开始时间
                // End minus start. When start is later the difference is negative and generateTime
                // produces negative fields: -3,723,000 ms prints -1:-2:-3.
                long diff = d1.getTime() - d2.getTime();// 类型转换 相差的毫秒数

                value = generateTime(diff);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }


    /**
     * 计算两个时间之间差
     *
     * @param strStart yyyyMMddHHmmss 20170101010101
     * @param strEnd   结束时间
     * @return 返回值 毫秒数
     */
    public static long millisBetween(String strStart, String strEnd) {

        // Returns 0 for empty input, for a parse failure, and for two equal times alike, so a 0
        // result alone does not show that parsing succeeded.
        long value = 0;

        if (!TextUtils.isEmpty(strStart) && !TextUtils.isEmpty(strEnd)) {


            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

            try {
                Date d1 = df.parse(strEnd);//终止时间
                Date d2 = df.parse(strStart);//开始时间
                long diff = d1.getTime() - d2.getTime();// 类型转换 相差的毫秒数

                value = diff;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }


    /**
     * 时间转换为long 后返回
     *
     * @param strStart yyyyMMddHHmmss 20170101010101
     */
    public static long timeTransformationMs(String strStart) {
        // There is no emptiness check: an unparseable string is caught as a ParseException and
        // yields 0.
        long strValue = 0;

        SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss");

        try {
            Date date = df1.parse(strStart);
            strValue = date.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return strValue;
    }

    /**
     * @param strStart yyyyMMddHHmmss 20170101010101
     * @return yyyy-MM-dd 2017-01-01
     */
    public static String compactToDate(String strStart) {
        String strValue = null;

        // Keeps only the date part of a 14-digit compact timestamp; returns null on empty input or
        // a parse failure.
        if (!TextUtils.isEmpty(strStart)) {

            SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss");
            SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");

            try {
                Date date = df1.parse(strStart);
                strValue = df2.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }


        }
        return strValue;
    }

    /**
     * @param strStart yyyy-MM-dd HH:mm:ss 2017-01-01 01:01:01
     * @return HH:mm 00:00
     */
    public static String dateTimeToHourMinute(String strStart) {
        String strValue = null;

        if (!TextUtils.isEmpty(strStart)) {

            // Reads the dashed form that getTime writes and keeps only hour and minute.
            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat df2 = new SimpleDateFormat("HH:mm");

            try {
                Date date = df1.parse(strStart);
                strValue = df2.format(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return strValue;
    }

    /**
     * @param strStart yyyy-MM-dd HH:mm:ss 2017-01-01 01:01:01
     * @return yyyy-MM-dd 2017-01-01
     */
    public static String dateTimeToDate(String strStart) {
        String strValue = null;

        if (!TextUtils.isEmpty(strStart)) {

            // Drops the time part; calculateDays applies this to getTime() to get today's date
            // string.
            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");

            try {
                Date date = df1.parse(strStart);
                strValue = df2.format(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return strValue;
    }

    /**
     * @param strStart yyyy-MM-dd HH:mm:ss 2017-01-01 01:01:01
     * @return dd 01
     */
    public static String dateTimeToDayOfMonth(String strStart) {
        String strValue = null;

        if (!TextUtils.isEmpty(strStart)) {

            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat df2 = new SimpleDateFormat("dd");

            try {
                Date date = df1.parse(strStart);
                strValue = df2.format(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return strValue;
    }

    public static String dateTimeToMonthDay(String strStart) {
        String strValue = null;

        if (!TextUtils.isEmpty(strStart)) {

            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat df2 = new SimpleDateFormat("MM-dd");

            try {
                Date date = df1.parse(strStart);
                strValue = df2.format(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return strValue;
    }

    public static String slashDateToSlashMonthDay(String strStart) {
        String strValue = null;

        if (!TextUtils.isEmpty(strStart)) {

            // Reads the slashed form that dateToSlashDate and getDate produce, and keeps month and
            // day.
            SimpleDateFormat df1 = new SimpleDateFormat("yyyy/MM/dd");
            SimpleDateFormat df2 = new SimpleDateFormat("MM/dd");

            try {
                Date date = df1.parse(strStart);
                strValue = df2.format(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return strValue;
    }

    public static String dateToSlashDate(String strStart) {
        String strValue = null;

        if (!TextUtils.isEmpty(strStart)) {

            // Turns dashes into slashes, the form that getDate and slashDateToSlashMonthDay read.
            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat df2 = new SimpleDateFormat("yyyy/MM/dd");

            try {
                Date date = df1.parse(strStart);
                strValue = df2.format(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return strValue;
    }

    public static String dateTimeToLocalizedMonthDayTime(String strStart) {
        String strValue = null;

        if (!TextUtils.isEmpty(strStart)) {

            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The pattern is chosen per call from the app-wide context. When ContextUtil.isZh
            // reports Chinese it uses 月/日 suffixes; otherwise it uses an abbreviated month name,
            // whose text comes from the default locale.
            SimpleDateFormat df2 = new SimpleDateFormat(ContextUtil.isZh(App.getAPP()) ? "MM月dd日 HH:mm" : "MMM d, HH:mm");

            try {
                Date date = df1.parse(strStart);
                strValue = df2.format(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return strValue;
    }

    /**
     * @param strStart yyyyMMddHHmmss 20170101010101
     * @return dd 01
     */
    public static String compactToDayOfMonth(String strStart) {
        String strValue = null;

        if (!TextUtils.isEmpty(strStart)) {

            SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss");
            SimpleDateFormat df2 = new SimpleDateFormat("dd");

            try {
                Date date = df1.parse(strStart);
                strValue = df2.format(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return strValue;
    }

    /**
     * @param strStart yyyyMMddHHmmss 20170101010101
     * @return HH:mm 01:01
     */
    public static String compactToHourMinute(String strStart) {
        String strValue = null;

        if (!TextUtils.isEmpty(strStart)) {

            SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss");
            SimpleDateFormat df2 = new SimpleDateFormat("HH:mm");

            try {
                Date date = df1.parse(strStart);
                strValue = df2.format(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return strValue;
    }

    /**
     * @param strStart yyyyMMddHHmmss 20170101010101
     * @return MM-dd 01-01
     */
    public static String compactToMonthDay(String strStart) {
        String strValue = null;

        if (!TextUtils.isEmpty(strStart)) {

            SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss");
            SimpleDateFormat df2 = new SimpleDateFormat("MM-dd");

            try {
                Date date = df1.parse(strStart);
                strValue = df2.format(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return strValue;
    }


    /**
     * Same conversion as dateTimeToHourMinute: dashed date-time in, HH:mm out, null on empty or
     * unparseable input.
     */
    public static String timeTransformation8(String strStart) {
        String strValue = null;

        if (!TextUtils.isEmpty(strStart)) {

            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat df2 = new SimpleDateFormat("HH:mm");

            try {
                Date date = df1.parse(strStart);
                strValue = df2.format(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return strValue;
    }

    public static long dateTransformation(String strStart) {

        long value = 0;

        // Epoch milliseconds of a dashed date-time in the default time zone; 0 on empty input or a
        // parse failure.
        if (!TextUtils.isEmpty(strStart)) {

            SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                Date date = df1.parse(strStart);
                value = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    public static int hourOfDay(Date date) {
        // The HH pattern yields 00 to 23, which ContextUtil.toInt turns into the hour number.
        SimpleDateFormat df1 = new SimpleDateFormat("HH");
        String s = df1.format(date);

        return ContextUtil.toInt(s);
    }

    public static String getMMdd(Date date) {
        SimpleDateFormat df1 = new SimpleDateFormat("MM-dd");
        String s = df1.format(date);

        return s;

    }

    public static String getyyMMdd(Date date) {
        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
        String s = df1.format(date);
        return s;
    }

    public static String localizedYearMonth(Context context, Date date) {
        String value = null;

        // A null date returns null before any resource lookup.
        if (date == null) return value;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added for display. The non-Chinese branch
        // subtracts it again to index month_array, which must therefore list twelve months in
        // calendar order.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);

        if (ContextUtil.isZh(context)) {
            value = context.getString(R.string.year_month, String.valueOf(year), String.format("%02d", month));
        } else {
            String[] arrays = context.getResources().getStringArray(R.array.month_array);
            value = context.getString(R.string.month_year, arrays[month - 1], String.valueOf(year));
        }

        return value;
    }

    public static String timeYearMonth(Context context, int year, int month) {
        // Builds the same labels as localizedYearMonth, but month is given directly and must be 1
        // to 12, since the non-Chinese branch reads month_array[month - 1].
        String value = null;

        if (ContextUtil.isZh(context)) {
            value = context.getString(R.string.year_month, String.valueOf(year), String.format("%02d", month));
        } else {
            String[] arrays = context.getResources().getStringArray(R.array.month_array);
            value = context.getString(R.string.month_year, arrays[month - 1], String.valueOf(year));
        }

        return value;
    }

    public static String ymdToLocalizedYearMonth(Context context, String strStart) {
        String value = null;

        if (!TextUtils.isEmpty(strStart)) {

            // Parses yyyyMMdd, then builds the same label as localizedYearMonth. On a parse
            // failure value stays null, and null is what gets logged and returned.
            SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMdd");

            try {
                Date date = df1.parse(strStart);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DATE);

                if (ContextUtil.isZh(context)) {
                    value = context.getString(R.string.year_month, String.valueOf(year), String.format("%02d", month));
                } else {
                    String[] arrays = context.getResources().getStringArray(R.array.month_array);
                    value = context.getString(R.string.month_year, arrays[month - 1], String.valueOf(year));
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

            Log.d("tag", "timeTransformation11: " + value);

        }
        return value;
    }


    /**
     * Turns the compact 14-digit form into the dashed form that getTime writes and the dashed
     * parsers here read.
     */
    public static String compactToDateTime(String strStart) {
        String strValue = null;

        if (!TextUtils.isEmpty(strStart)) {

            SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMddHHmmss");
            SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                Date date = df1.parse(strStart);
                strValue = df2.format(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
        return strValue;
    }

    public static String timeTransformatDay(Context context, Date date) {
        String value = null;

        // A null date or a null context returns null.
        if (date != null && context != null) {

            if (ContextUtil.isZh(context)) {
                // The Chinese form keeps the zero-padded day with the 日 suffix; other languages
                // look the day up by number.
                SimpleDateFormat formatYear = new SimpleDateFormat("dd日");
                value = formatYear.format(date);
            } else {

                // The two-digit day becomes 1 to 31 and is used at index d - 1, so day_array needs
                // 31 entries with day 1 first.
                int d = ContextUtil.toInt(getTimeDD(date));
                String[] arrays = context.getResources().getStringArray(R.array.day_array);

                value = arrays[d - 1];
            }

        }

        return value;

    }

    /**
     * @param dateStr
     * @param format  yyyyMMdd, yyyy-MM-dd, yyyy-MM-dd HH:mm:ss
     * @return
     */
    public static long string2Millis(String dateStr, DateFormat format) {
        // The parsed time is returned in epoch milliseconds; -1 marks a parse failure.
        try {
            Date date = format.parse(dateStr);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * 根据起始时间获取某一天的日期
     *
     * @param begindate
     * @param day
     * @return
     */
    public static String getDate(String begindate, int day) {
        String dateStr = null;
        try {
            // Reads and writes the same slashed form, so a result can be passed back in as a new
            // begin date.
            SimpleDateFormat sd = new SimpleDateFormat("yyyy/MM/dd");
            String startime = begindate;
            Date date = sd.parse(startime);// 将字符串转为时间日期格式
            Calendar ca = Calendar.getInstance();
            ca.setTime(date);
            // day counts the begin date as day 1: day 1 returns the begin date and day 3 returns
            // two days later. Day 0 also returns the begin date, so 0 and 1 give the same result.
            if (day == 0) {
                ca.add(Calendar.DATE, day);// day为增加的天数
            } else {
                ca.add(Calendar.DATE, day - 1);// day为增加的天数
            }

            date = ca.getTime();
            dateStr = sd.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateStr;
    }




    /**
     * 根据日期返回星期几
     *
     * @param srcDate
     * @return 日期
     */
    public static String getWeekByDateStr(Context context, String srcDate) {
        if (TextUtils.isEmpty(srcDate)) {
            return null;
        }
        // Fixed offsets read year, month and day from a string shaped like yyyy-MM-dd. The
        // characters at positions 4 and 7 are skipped without being checked. A shorter string
        // throws StringIndexOutOfBoundsException, and a non-digit throws NumberFormatException.
        int year = Integer.parseInt(srcDate.substring(0, 4));
        int month = Integer.parseInt(srcDate.substring(5, 7));
        int day = Integer.parseInt(srcDate.substring(8, 10));

        // Only year, month and day are set; hours, minutes and seconds stay at the current time.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        // Calendar months count from 0, hence month - 1.
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        return DateUtils.getWeek(context, c.getTime());
    }

    /**
     * 计算相差天数
     *
     * @param date
     * @return
     */
    public static String calculateDays(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date fDate = null;
        Date eDate = null;
        // Today is taken as a full timestamp and trimmed to yyyy-MM-dd, so both dates are parsed
        // at midnight.
        String time = TimeUtils.dateTimeToDate(TimeUtils.getTime());
        try {
            fDate = sdf.parse(date);
            eDate = sdf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            // Shown as 0 days, as the callers show a plan without a begin date.
            return "0";
        }

        // Inclusive count: a date equal to today gives 0 + 1 = 1, yesterday gives 2, and tomorrow
        // gives -1 + 1 = 0. Integer division truncates any partial day, and 86,400,000 ms per day
        // fits in an int.
        long days = (eDate.getTime() - fDate.getTime()) / (1000 * 60 * 60 * 24) + 1;
        return String.valueOf(days);
    }

    /**
     * 根据格式化日期返回int
     *
     * @param str
     * @param date
     * @return
     */
    public static int getCoustTime(String str, Date date) {
        // The pattern must format to digits only, for example HH at 14:05 returns 14. A pattern
        // with separators such as yyyy-MM makes Integer.parseInt throw NumberFormatException.
        SimpleDateFormat format = new SimpleDateFormat(str);
        return Integer.parseInt(format.format(date));
    }

    /**
     * 计算分钟数
     */
    public static String getMinuterFormat(Context mContext, int totalMinutes) {
        String formatTime;
        // Three ranges. Under 60 shows minutes only. 60 to 1439 shows hours and minutes, so 90
        // gives 1 and 30. 1440 or more adds days. Negative totals fall into the first branch.
        if (totalMinutes < 60) {
            formatTime = mContext.getString(R.string.time_minuter, String.valueOf(totalMinutes));
        } else if (totalMinutes >= 60 && totalMinutes < 1440) {
            int hour = totalMinutes / 60;
            int minute = totalMinutes % 60;
            formatTime = mContext.getString(R.string.total_time_details, String.valueOf(hour), String.valueOf(minute));
        } else {
            // Example: 1500 minutes gives day 1, and the remainder 1500 % 1440 = 60 gives hour 1
            // and minute 0.
            int day = totalMinutes / 1440;
            int hour = (totalMinutes % 1440) / 60;
            int minute = (totalMinutes % 1440) % 60;
            formatTime = mContext.getString(R.string.time_day_hour_minuter, String.valueOf(day), String.valueOf(hour), String.valueOf(minute));
        }

        return formatTime;
    }
}
