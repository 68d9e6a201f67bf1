/*
 * Shows a month calendar of activity records and lets the user pick a day. When the calendar
 * reports a selection that was not a click, and once at start-up, it asks the server for the bound
 * device's sport-ratio data from the first to the last day of that month. For each returned date
 * it builds a scheme string of three capped percentages (stand, sport, calorie). These are stored
 * in mStringCalendarMap and handed to the CalendarView through mHandler. A clicked day instead
 * ends the activity, returning that day's time in milliseconds under the extra "time".
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Desc:运动日历界面
 */
public class DoingsLogCalendarActivity extends BaseActivity implements CalendarView.OnCalendarSelectListener,
        View.OnClickListener, CalendarView.OnYearChangeListener {
    private TextView mDoingTimeTv;
    private ImageView mUpTimeIv;
    private ImageView mNextTimeIv;
    private CalendarView mCalendarView;
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mMaxDay;

    /**
     * These match the "ratioType" values in each day's server records. Any other type is skipped
     * when the percentages are built.
     */
    private final int TYPE_STAND = 3; //站立
    private final int TYPE_SPORT = 2; //运动
    private final int TYPE_CALORIE = 1;//卡路里
    private final int WHAT_MSG = 13;
    /**
     * Grows with every month queried and is never cleared here, so each setSchemeDate call
     * receives all dates loaded so far. A repeated date replaces its earlier entry.
     */
    private Map<String, Calendar> mStringCalendarMap = new HashMap<>();
    /**
     * Created with the no-argument constructor during activity construction, so handleMessage runs
     * on the thread that built the activity, whatever thread the network callback uses.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (WHAT_MSG == msg.what) {
                mCalendarView.setSchemeDate(mStringCalendarMap);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doings_log_calendar);
        initTitleBar(R.string.log_activity);
        assignViews();
    }

    private void assignViews() {
        mUpTimeIv = (ImageView) findViewById(R.id.up_time_iv);
        mDoingTimeTv = (TextView) findViewById(R.id.doing_time_tv);
        mNextTimeIv = (ImageView) findViewById(R.id.next_time_iv);
        mCalendarView = (CalendarView) findViewById(R.id.calendarView);

        // The caller may pass year, month and day as strings, with defaults for missing keys.
        // Integer.valueOf turns "01" into 1, and a non-numeric value would throw here.
        Bundle bundle = getIntent().getBundleExtra("time");
        if (bundle != null) {
            String year = bundle.getString("year", "2019");
            String month = bundle.getString("month", "01");
            String day = bundle.getString("day", "01");
            mCalendarView.scrollToCalendar(Integer.valueOf(year), Integer.valueOf(month), Integer.valueOf(day), true);
        }

        mCalendarView.setOnCalendarSelectListener(this);
        mCalendarView.setOnYearChangeListener(this);
        mUpTimeIv.setOnClickListener(this);
        mNextTimeIv.setOnClickListener(this);
        mYear = mCalendarView.getCurYear();
        mMonth = mCalendarView.getCurMonth();
        mDoingTimeTv.setText(getString(R.string.year_month_day, String.valueOf(mCalendarView.getCurYear()), String.valueOf(mCalendarView.getCurMonth()), String.valueOf(mCalendarView.getCurDay())));
        mDoingTimeTv.setOnClickListener(this);
        // For example, mYear 2019 and mMonth 3 give "2019-03-01". getActualMaximum then gives 31,
        // so the query runs to "2019-03-31". February 2019 would end at "2019-02-28".
        String startTime = getFormData(mYear, mMonth, 1);
        long time = TimeUtils.string2Millis(startTime, new SimpleDateFormat("yyyy-MM-dd"));
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(time);
        mMaxDay = calendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        Log.d(TAG, "assignViews: startTime=" + startTime + " time = " + time + "    mMaxDay=" + mMaxDay);
        querDataList(startTime, getFormData(mYear, mMonth, mMaxDay));


    }

    /**
     * Zero-pads month and day to two digits but leaves the year as it is. For example, (2019, 3,
     * 7) gives "2019-03-07" and (2019, 11, 30) gives "2019-11-30". This matches the "yyyy-MM-dd"
     * pattern parsed in assignViews.
     */
    private String getFormData(int year, int month, int day) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(year).append("-");
        if (month < 10) {
            stringBuilder.append(0);
        }
        stringBuilder.append(month).append("-");
        if (day < 10) {
            stringBuilder.append(0);
        }
        stringBuilder.append(day);
        return stringBuilder.toString();
    }


    @Override
    public void onCalendarOutOfRange(Calendar calendar) {

    }

    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        Log.d(TAG, "onCalendarSelect: isClick= " + isClick);
        mYear = calendar.getYear();
        mMonth = calendar.getMonth();
        mDay = calendar.getDay();

        mDoingTimeTv.setText(getString(R.string.year_month_day, String.valueOf(mYear), String.valueOf(mMonth), String.valueOf(mDay)));

        // The month length is taken from the selected day's own milliseconds, so it follows the
        // month the calendar has moved to.
        java.util.Calendar calendar1 = java.util.Calendar.getInstance();
        calendar1.setTimeInMillis(calendar.getTimeInMillis());
        mMaxDay = calendar1.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        // A selection that is not a click reloads data for that whole month. A click returns the
        // chosen day to the caller with RESULT_OK and closes the screen.
        if (!isClick) {
            String startTime = getFormData(mYear, mMonth, 1);
            querDataList(startTime, getFormData(mYear, mMonth, mMaxDay));
        } else {
            Intent intent = new Intent();
            intent.putExtra("time", (long) calendar.getTimeInMillis());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the year picker at getCurYear. onYearChange then shows only the year in this
            // header.
            case R.id.doing_time_tv: //显示年份选择
                if (mCalendarView != null) {
                    mCalendarView.showYearSelectLayout(mCalendarView.getCurYear());
                }
                break;
            case R.id.next_time_iv: //点击箭头，下一月
                if (mCalendarView != null) {
                    mCalendarView.scrollToNext(true);
                }
                break;
            case R.id.up_time_iv: //点击箭头，上一月
                if (mCalendarView != null) {
                    mCalendarView.scrollToPre(true);
                }
                break;
        }
    }

    /**
     * Without a bound device it shows a short toast and sends no request. Otherwise the range is
     * passed as the two "yyyy-MM-dd" strings built by getFormData.
     */
    private void querDataList(String startTime, String endTime) {
        if (UserBean.getInstance().deviceBean == null) {
            ToastUtils.showShort(getApplicationContext(), R.string.not_bind_curr_devices);
            return;
        }


        NetWorkManager.getInstance().getSportRatioDateList(UserBean.getInstance().deviceBean.sn, startTime, endTime, new RequestCallback() {
            @Override
            public void onSuccess(Object o) {
                if (o != null && o instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) o);
                        Log.d(TAG, "onSuccess: jo = " + jo.toString());
                        // optInt without a default gives 0 when retCode is absent, and 0 is the
                        // success value here.
                        int code = jo.optInt("retCode");
                        if (code == 0) {
                            JSONObject dataJson = jo.optJSONObject("data");
                            if (dataJson != null) {
                                // Each key is a date string whose value is an array of ratio
                                // records for that day.
                                Iterator<String> keys = dataJson.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    Log.d(TAG, "onSuccess: key=" + key);
                                    JSONArray keyJsonArray = dataJson.optJSONArray(key);
                                    int standAngle = 0;
                                    int sportAngle = 0;
                                    int calorieAngle = 0;

                                    StringBuilder stringBuilder = new StringBuilder();
                                    for (int x = 0; x < keyJsonArray.length(); x++) {
                                        JSONObject json = keyJsonArray.getJSONObject(x);
                                        int type = json.optInt("ratioType");
                                        if (type == TYPE_STAND) {
                                            String ratio = json.optString("ratio");
                                            String turrentTotal = json.optString("turrentTotal");
                                            if (!TextUtils.isEmpty(ratio) && !TextUtils.isEmpty(turrentTotal)) {
                                                // The percentage is turrentTotal / ratio * 100,
                                                // truncated and capped at 100. For example, "45"
                                                // over "60" gives 75, and "90" over "60" gives 150,
                                                // capped to 100. A ratio of "0" gives Infinity,
                                                // which casts to Integer.MAX_VALUE and is capped to
                                                // 100. A later record of the same type overwrites an
                                                // earlier one.
                                                standAngle = (int) (Double.parseDouble(turrentTotal) / Double.parseDouble(ratio) * 100);
                                                if (standAngle > 100) {
                                                    standAngle = 100;
                                                }
                                                Log.d(TAG, "onSuccess: ratio=" + ratio + "       turrentTotal=" + turrentTotal + "  standAngle=" + standAngle);
                                            }
                                        } else if (type == TYPE_SPORT) {
                                            String ratio = json.optString("ratio");
                                            String turrentTotal = json.optString("turrentTotal");
                                            if (!TextUtils.isEmpty(ratio) && !TextUtils.isEmpty(turrentTotal)) {
                                                sportAngle = (int) (Double.parseDouble(turrentTotal) / Double.parseDouble(ratio) * 100);
                                                if (sportAngle > 100) {
                                                    sportAngle = 100;
                                                }
                                                Log.d(TAG, "onSuccess: ratio=" + ratio + "       turrentTotal=" + turrentTotal + "  sportAngle=" + sportAngle);
                                            }
                                        } else if (type == TYPE_CALORIE) {
                                            String ratio = json.optString("ratio");
                                            String turrentTotal = json.optString("turrentTotal");
                                            if (!TextUtils.isEmpty(ratio) && !TextUtils.isEmpty(turrentTotal)) {
                                                calorieAngle = (int) (Double.parseDouble(turrentTotal) / Double.parseDouble(ratio) * 100);
                                                if (calorieAngle > 100) {
                                                    calorieAngle = 100;
                                                }
                                                Log.d(TAG, "onSuccess: ratio=" + ratio + "       turrentTotal=" + turrentTotal + "  calorieAngle=" + calorieAngle);
                                            }
                                        }

                                    }
                                    //格式：stand,sport,calorie
                                    stringBuilder.append(standAngle).append(",").append(sportAngle).append(",").append(calorieAngle);
                                    // Any exception in this loop abandons the remaining keys and
                                    // skips the handler message, though entries already put stay
                                    // in the map. Causes include a non-array value, a non-numeric
                                    // ratio, or a key that does not split into three numbers.
                                    String[] yyMMdd = getYearMMdd(key);
                                    Calendar calendar = getSchemeCalendar(Integer.valueOf(yyMMdd[0]), Integer.valueOf(yyMMdd[1]), Integer.valueOf(yyMMdd[2]),
                                            stringBuilder.toString());
                                    mStringCalendarMap.put(calendar.toString(), calendar);
                                }
                                // Sent once after all keys are processed, and only when a data
                                // object was present.
                                mHandler.sendEmptyMessage(WHAT_MSG);
                            }
                        } else {
                            Log.d(TAG, "onSuccess: code = " + code);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError serverError) {

            }
        });

    }

    /**
     * Only year, month, day and the scheme text are set.
     */
    private Calendar getSchemeCalendar(int year, int month, int day, String text) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setScheme(text);
        return calendar;
    }

    /**
     * For example, "2019-03-07" splits into "2019", "03", "07", which Integer.valueOf turns into
     * 2019, 3, 7. An empty key returns null.
     */
    private String[] getYearMMdd(String time) {
        if (!TextUtils.isEmpty(time)) {
            return time.split("-");
        }
        return null;
    }

    @Override
    public void onYearChange(int year) {
        Log.d(TAG, "onYearChange: year" + year);
        if (mDoingTimeTv != null) {
            // This replaces the full year-month-day header with just the year. onCalendarSelect
            // writes the full date back on the next selection.
            mDoingTimeTv.setText(String.valueOf(year));
        }
    }


}
