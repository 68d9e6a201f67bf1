/*
 * Lists the plan history for the user's bound device. onCreate sets the title, finds the list
 * view, sends queryMyPlan, then builds the adapter over mList, which the response later fills
 * before notifying. Each row shows the plan type, days run, distance, calories, and a status label
 * with a date range and colour. Without a bound device no request is sent and the list stays
 * empty.
 */
package com.lanvofen.android.ferace.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ListView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.PlanBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 历史记录
 */
public class PlanHistoryActivity extends BaseActivity {

    private ListView mPlanHistoryList;

    private List<PlanBean> mList = new ArrayList<PlanBean>();
    private CommonAdapter<PlanBean> mAdapter;

    /**
     * Status codes compared with item.status. For any other value, convert leaves the status text,
     * date range and colours unset.
     */
    public static final String PROCESSING = "1";//计划进行中
    public static final String COMPLETED = "2";//已完成
    public static final String ABANDONED = "3";//已放弃
    /**
     * Formats distance to two decimals. For example, 1.234 becomes "1.23".
     */
    DecimalFormat df = new DecimalFormat("0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_history);
        initTitleBar(R.string.history_record);
        initView();
        queryMyPlan();
        initAdapter();
    }

    private void queryMyPlan() {
        // Without a bound device there is no sn to query with, so nothing is requested.
        if (UserBean.getInstance().deviceBean != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("userid", UserBean.getInstance().userid);
            params.put("sn", UserBean.getInstance().deviceBean.sn);
            params.put("appPackName", mContext.getPackageName());
            NetWorkManager.getInstance().queryMyPlan(params, new RequestCallback() {
                @Override
                public void onSuccess(Object o) {
                    if (o instanceof String) {
                        try {
                            JSONObject jo = new JSONObject((String) o);
                            String retCode = jo.optString("retCode");
                            if ("0".equals(retCode)) {
                                List<PlanBean> tempList = new Gson().fromJson(jo.optString("data"),
                                        new TypeToken<List<PlanBean>>() {
                                        }.getType());
                                // The adapter is notified only when at least one plan came back.
                                if (tempList != null && tempList.size() > 0) {
                                    mList.addAll(tempList);
                                    mAdapter.notifyDataSetChanged();
                                }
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
    }

    private void initAdapter() {
        mAdapter = new CommonAdapter<PlanBean>(mContext, mList, R.layout.item_plan_history) {
            @Override
            public void convert(ViewHolder helper, PlanBean item) {
                helper.setTextView(R.id.plan_history_tv, item.typename);
                // An empty totaldays shows "0" rather than a blank field.
                if (!TextUtils.isEmpty(item.totaldays)) {
                    helper.setTextView(R.id.run_tv, item.totaldays);
                } else {
                    helper.setTextView(R.id.run_tv, "0");
                }

                if (!TextUtils.isEmpty(item.sportmile)) {
                    // sportmile is divided by 1000 before formatting. For example, "2500" gives
                    // 2.5, shown as "2.50".
                    double distance = Double.parseDouble(item.sportmile) / 1000;
                    Log.e(TAG, "convert distance:" + distance);
                    helper.setTextView(R.id.distance_tv, df.format(distance));
                } else {
                    helper.setTextView(R.id.distance_tv, "0");
                }

                if (!TextUtils.isEmpty(item.calorie)) {
                    // Integer division truncates. For example, "1999" shows 1 and "2000" shows 2.
                    helper.setTextView(R.id.heat_tv, String.valueOf(Integer.parseInt(item.calorie) / 1000));
                } else {
                    helper.setTextView(R.id.heat_tv, "0");
                }

                // A running plan shows its begin date, reformatted with slashes, up to the
                // localized "today" text, with its figures in btn_themer_color_1.
                if (PROCESSING.equals(item.status)) {
                    helper.setTextView(R.id.plan_history_stauts, getString(R.string.processing));

                    String time = TimeUtils.dateToSlashDate(item.begindate);
                    String startEndTime = time + " - " + getResources().getString(R.string.today);
                    helper.setTextView(R.id.plan_history_time, startEndTime);

                    helper.getTextView(R.id.plan_history_stauts).setTextColor(getResources().getColor(R.color.btn_themer_color_1));
                    helper.getTextView(R.id.run_tv).setTextColor(getResources().getColor(R.color.btn_themer_color_1));
                    helper.getTextView(R.id.distance_tv).setTextColor(getResources().getColor(R.color.btn_themer_color_1));
                    helper.getTextView(R.id.heat_tv).setTextColor(getResources().getColor(R.color.btn_themer_color_1));

                } else if (COMPLETED.equals(item.status)) {
                    // A completed plan ends on finishdate when one is present. Otherwise the end
                    // date is computed by TimeUtils.getDate from the slash-formatted begin date
                    // and sportdays, converted by ContextUtil.toInt.
                    helper.setTextView(R.id.plan_history_stauts, getString(R.string.completed));

                    String startEndTime;
                    if (!TextUtils.isEmpty(item.finishdate)){
                        String time = TimeUtils.dateToSlashDate(item.begindate);
                        String endtime = TimeUtils.dateToSlashDate(item.finishdate);
                        startEndTime = time + " - " + endtime;
                    }else {
                        String time1 = TimeUtils.dateToSlashDate(item.begindate);
                        String endtime1 = TimeUtils.getDate(time1, ContextUtil.toInt(item.sportdays));
                        startEndTime = time1 + " - " + endtime1;
                        helper.setTextView(R.id.plan_history_time, startEndTime);
                    }
                    helper.setTextView(R.id.plan_history_time, startEndTime);


                    // Completed and abandoned rows share setting_color_2, which marks them apart
                    // from running plans.
                    helper.getTextView(R.id.plan_history_stauts).setTextColor(getResources().getColor(R.color.setting_color_2));
                    helper.getTextView(R.id.run_tv).setTextColor(getResources().getColor(R.color.setting_color_2));
                    helper.getTextView(R.id.distance_tv).setTextColor(getResources().getColor(R.color.setting_color_2));
                    helper.getTextView(R.id.heat_tv).setTextColor(getResources().getColor(R.color.setting_color_2));
                } else if (ABANDONED.equals(item.status)) {
                    // An abandoned plan also prefers finishdate. Without it, the end date comes
                    // from totaldays, or from 0 days when totaldays is empty.
                    helper.setTextView(R.id.plan_history_stauts, getString(R.string.abandoned));

                    String startEndTime;
                    if (!TextUtils.isEmpty(item.finishdate)){
                        String time = TimeUtils.dateToSlashDate(item.begindate);
                        String endtime = TimeUtils.dateToSlashDate(item.finishdate);
                        startEndTime = time + " - " + endtime;
                    }else {
                        String time1 = TimeUtils.dateToSlashDate(item.begindate);
                        String endtime1 ;
                        if (!TextUtils.isEmpty(item.totaldays)){
                            endtime1 = TimeUtils.getDate(time1, ContextUtil.toInt(item.totaldays));
                        }else {
                            endtime1 = TimeUtils.getDate(time1,0);
                        }
                        startEndTime = time1 + " - " + endtime1;
                    }
                    helper.setTextView(R.id.plan_history_time, startEndTime);

                    helper.getTextView(R.id.plan_history_stauts).setTextColor(getResources().getColor(R.color.setting_color_2));
                    helper.getTextView(R.id.run_tv).setTextColor(getResources().getColor(R.color.setting_color_2));
                    helper.getTextView(R.id.distance_tv).setTextColor(getResources().getColor(R.color.setting_color_2));
                    helper.getTextView(R.id.heat_tv).setTextColor(getResources().getColor(R.color.setting_color_2));
                }
            }
        };
        mPlanHistoryList.setAdapter(mAdapter);
    }

    private void initView() {
        mPlanHistoryList = (ListView) findViewById(R.id.plan_history_listview);
    }
}
