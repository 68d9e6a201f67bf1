/*
 * Shows one day's heart rate samples for the bound device in a chart, with the day's highest and
 * lowest values. The calendar field holds the chosen day, and the previous and next arrows or the
 * date dialog change it. Each change triggers a server query for that day from 00:00:00 to
 * 23:59:59. A sequence counter makes callbacks from older queries do nothing, so only the latest
 * day's reply updates the labels and chart.
 */
package com.lanvofen.android.ferace.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.view.HeartrateChart;
import com.lanvofen.android.ferace.view.datepicker.ChoiceDateDailog;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HearRateDetailActivity extends BaseActivity implements View.OnClickListener {

    private HeartrateChart chart;
    private TextView tvMaxHeart;
    private TextView tvMinHeart;
    private TextView tvDate;

    private Calendar calendar;
    /**
     * Reused for every query and cleared before it is refilled; the same list is passed to the
     * chart.
     */
    private List<HeartrateChart.DataItem> mList = new ArrayList<HeartrateChart.DataItem>();

    /**
     * Reset to 0 before each query, so a failed or empty day shows 0 for both values.
     */
    private int maxHeart;
    private int minHeart;
    /**
     * Each query captures the incremented value; replies carrying an older value are ignored.
     */
    private int mQrySeq;

    /**
     * Sample times arrive as fourteen digits from year down to second; only hour, minute and
     * second are kept.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hear_rate_detail);
        initTitleBar(R.string.heart_rate);
        chart = (HeartrateChart) findViewById(R.id.chart);
        tvMaxHeart = (TextView) findViewById(R.id.max_heart_tv);
        tvMinHeart = (TextView) findViewById(R.id.min_heart_tv);
        tvDate = (TextView) findViewById(R.id.date_tv);

        findViewById(R.id.date_prev_iv).setOnClickListener(this);
        findViewById(R.id.date_next_iv).setOnClickListener(this);
        tvDate.setOnClickListener(this);

        calendar = Calendar.getInstance();
        initData();
    }

    /**
     * Fills the chart with 24 random samples, one per hour, with minute 0 to 58 and value 30 to
     * 224.
     */
    private void test() {
        Random random = new Random();
        for (int i = 0; i < 24; i++) {
            HeartrateChart.DataItem bean = new HeartrateChart.DataItem();
            bean.hour = i;
            bean.minute = random.nextInt(59);
            bean.value = 30 + random.nextInt(195);
            mList.add(bean);
        }
        chart.setData(mList);
    }

    private void initData() {
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added here and subtracted again when the dialog
        // sets the month.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        qryHeartRate(year, month, day);
    }

    private void qryHeartRate(final int year, final int month, final int day) {
        // Without a bound device, a toast is shown and the chart and labels keep their previous
        // content.
        if (UserBean.getInstance().deviceBean == null) {
            ToastUtils.showShort(getApplicationContext(), R.string.not_bind_curr_devices);
            return;
        }
        minHeart = maxHeart = 0;
        final int seq = ++mQrySeq;
        // Month and day are zero-padded to two digits in both the label and the query range.
        tvDate.setText(String.format("%d/%02d/%02d", year, month, day));
        NetWorkManager.getInstance().qryHeartRate(UserBean.getInstance().deviceBean.sn,
                String.format("%d-%02d-%02d 00:00:00", year, month, day),
                String.format("%d-%02d-%02d 23:59:59", year, month, day), new RequestCallback() {
                    @Override
                    public void onSuccess(Object obj) {
                        // Stale replies and payloads that are not strings are dropped silently.
                        if (seq != mQrySeq || obj == null || !(obj instanceof String)) {
                            return;
                        }
                        try {
                            JSONObject jo = new JSONObject((String) obj);
                            int retCode = jo.optInt("retCode", -1);
                            jo.optString("message");
                            // A non-zero retCode leaves the list, labels and chart as they were.
                            if (retCode == 0) {
                                mList.clear();
                                String data = jo.optString("data");
                                if (!TextUtils.isEmpty(data)) {
                                    JSONArray dataArr = jo.getJSONArray("data");
                                    // Walks the array from last to first, so mList ends up in the
                                    // reverse of the server's order.
                                    for (int i = dataArr.length() - 1; i >= 0; i--) {
                                        JSONObject itemObj = dataArr.getJSONObject(i);
                                        int heart = itemObj.optInt("heartRate");
                                        String time = itemObj.getString("time");
                                        HeartrateChart.DataItem bean = new HeartrateChart.DataItem();
                                        bean.value = heart;
                                        if (!TextUtils.isEmpty(time)) {
                                            try {
                                                Date date = dateFormat.parse(time);
                                                bean.hour = date.getHours();
                                                bean.minute = date.getMinutes();
                                                bean.second = date.getSeconds();
                                                // A sample equal to one already in the list is
                                                // skipped entirely, including the max and min update
                                                // below.
                                                if (mList.indexOf(bean) >= 0) {
                                                    continue;
                                                }
                                                mList.add(bean);
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        if (maxHeart < heart) {
                                            maxHeart = heart;
                                        }
                                        // 0 marks that no minimum is set yet; for example,
                                        // readings 80 then 65 set minHeart to 80 and then 65.
                                        if (minHeart == 0 || minHeart > heart) {
                                            minHeart = heart;
                                        }
                                    }
                                }
                                tvMaxHeart.setText(String.valueOf(maxHeart));
                                tvMinHeart.setText(String.valueOf(minHeart));
                                chart.setData(mList);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(ServerError error) {
                        if (seq != mQrySeq) {
                            return;
                        }
                        // Clears the chart and shows the 0 values set when the query started.
                        mList.clear();
                        tvMaxHeart.setText(String.valueOf(maxHeart));
                        tvMinHeart.setText(String.valueOf(minHeart));
                        chart.setData(mList);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.date_prev_iv:
                // Calendar.add rolls over month and year boundaries, so stepping back from the 1st
                // gives the last day of the previous month.
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                initData();
                break;
            case R.id.date_next_iv:
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                initData();
                break;
            case R.id.date_tv:
                new ChoiceDateDailog(this, R.string.choice_time) {

                    @Override
                    protected void onChoiceDuration(String year, String month, String day) {
                        int y = ContextUtil.toInt(year);
                        int m = ContextUtil.toInt(month);
                        int d = ContextUtil.toInt(day);
                        calendar.set(Calendar.YEAR, y);
                        calendar.set(Calendar.MONTH, m - 1);
                        calendar.set(Calendar.DAY_OF_MONTH, d);
                        // Queries with the parsed numbers directly rather than reading them back
                        // from calendar.
                        qryHeartRate(y, m, d);
                    }
                }.showDialog();
                break;
        }
    }
}
