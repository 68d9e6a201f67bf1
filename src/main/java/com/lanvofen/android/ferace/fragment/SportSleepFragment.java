/*
 * Shows a sleep summary and a seven-slot weekly sleep chart for the type stored under type_key 9.
 * onActivityCreated binds the views and builds one SleepBean per weekday title, each with zero
 * sleep and a date offset from today, then hands the list to the SleepChart through a
 * SleepChartAdapter. initData starts the inherited summary query and, when the user's device has a
 * serial number, a separate chart request. That request writes its values into the same mSleepList
 * and sets a new adapter. The summary result reaches setupView through initDataSuccess or
 * initDataFail, which fills the sync time, sleep range, hour and minute digits and deep and light
 * totals.
 */
package com.lanvofen.android.ferace.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseHomeSpecialFragment;
import com.lanvofen.android.ferace.adapter.SleepChartAdapter;
import com.lanvofen.android.ferace.entity.HomeSpecialBean;
import com.lanvofen.android.ferace.entity.SleepBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DateUtils;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.android.ferace.view.DinCondBlackTextView;
import com.lanvofen.android.ferace.view.SleepChart;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SportSleepFragment extends BaseHomeSpecialFragment implements View.OnClickListener {

    private static final String TAG = "SportSleepFragment";

    private TextView tvSyncTime; //同步时间
    private ImageView imSyncTime; //同步按钮
    private TextView tvSleepStartEndTime; //睡眠开始结束时间
    private TextView deepsleepminit_tv;//深睡时间
    private TextView wakeminit_tv;//浅睡时间

    private DinCondBlackTextView tvDuration1Hour; //小时
    private DinCondBlackTextView tvDuration2Hour;
    private DinCondBlackTextView tvDuration1Minute; //分钟
    private DinCondBlackTextView tvDuration2Minute;

    /**
     * Sent as the nearDay request parameter; the chart itself always has seven slots.
     */
    private static final int NEAR_DAY = 6;// 附近7天

    private SleepChart mSleepChart; //睡眠统计
    /**
     * One entry per weekday slot, in the order of sleep_week_array; the chart response fills in
     * sleep values by matching dates.
     */
    private ArrayList<SleepBean> mSleepList = new ArrayList<>(); //睡眠数据

    private String[] weeks;//周



    public static SportSleepFragment newInstance() {
        SportSleepFragment fragment = new SportSleepFragment();
        Bundle arg = new Bundle();
        arg.putInt("type_key", 9);
        fragment.setArguments(arg);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_sleep, null);
        return mView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tvSyncTime = (TextView) mView.findViewById(R.id.sync_time_tv);
        imSyncTime = (ImageView) mView.findViewById(R.id.sync_img_iv);
        tvSleepStartEndTime = (TextView) mView.findViewById(R.id.sleep_start_end_time_tv);

        deepsleepminit_tv = (TextView) mView.findViewById(R.id.deepsleepminit_tv);

        tvDuration1Hour = (DinCondBlackTextView) mView.findViewById(R.id.sleep_duration_hour1_tv);
        tvDuration2Hour = (DinCondBlackTextView) mView.findViewById(R.id.sleep_duration_hour2_tv);
        tvDuration1Minute = (DinCondBlackTextView) mView.findViewById(R.id.sleep_duration_minute1_tv);
        tvDuration2Minute = (DinCondBlackTextView) mView.findViewById(R.id.sleep_duration_minute2_tv);

        wakeminit_tv = (TextView) mView.findViewById(R.id.wakeminit_tv);


        imSyncTime.setOnClickListener(this);
        tvSyncTime.setOnClickListener(this);

        // The first seven titles are compared with DateUtils.getWeek below, so today is found only
        // if the wording matches exactly.
        weeks = getResources().getStringArray(R.array.sleep_week_array);

        mSleepChart = (SleepChart)mView.findViewById(R.id.sleepChart);
        //默认显示本天周
        String today = DateUtils.getWeek(mActivity , System.currentTimeMillis());
        // Stays 0 when no title matches today; slot 0 is then neither flagged as today nor dated
        // by either loop.
        int today_index = 0;
        mSleepList.clear();
        for (int i =0;i<7;i++){
            SleepBean bean = new SleepBean();
            bean.shallowSleep = 0f;
            bean.depthSleep = 0f;
            if (weeks[i].equals(today)){
                today_index = i;
                bean.isToday = true;
                bean.date = TimeUtils.getTimeYMD();
            }
            bean.title = weeks[i];
            mSleepList.add(bean);
        }

        // Dates every other slot by its offset from today's slot: with today at index 3, slot 0
        // gets the date three days back and slot 6 the date three days ahead.
        for (int i =0;i<mSleepList.size();i++){
            // A fresh Calendar on each pass keeps the day offsets from adding up across slots.
            Calendar calendar = Calendar.getInstance();
            SleepBean bean =  mSleepList.get(i);
            if (i != today_index){
                calendar.add(Calendar.DATE, (i-today_index));
                String date = TimeUtils.getTimeYMD(calendar.getTime());
                bean.date = date;
            }
        }

        // The chart is first drawn with zero values; a successful chart response replaces the
        // adapter.
        mSleepChart.setAdapter(new SleepChartAdapter(mActivity,mSleepList));

        if (mBeans.isEmpty()){
            initData();
        }else {
            setupView(mBeans.get(0));
        }
    }





    @Override
    public void initData() {
        // Returns before any request when the fragment is detached.
        if (!isAdded())return;
        // The summary query starts before the device check, so it runs even when the chart request
        // is skipped.
        qrySportData();
        // With no device or an empty serial number no chart request is sent, and the chart keeps
        // its zero values.
        if (UserBean.getInstance().deviceBean==null|| TextUtils.isEmpty(UserBean.getInstance().deviceBean.sn))return;
        //查询运动健康7天数据
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("sn", UserBean.getInstance().deviceBean.sn);
        hashMap.put("time", TimeUtils.getTime());//当前时间
        hashMap.put("nearDay", String.valueOf(NEAR_DAY));
        NetWorkManager.getInstance().qrySportSleepChart(hashMap, new RequestCallback() {

            @Override
            public void onSuccess(Object object) {
                // Both callbacks end the parent's pull-to-refresh, whether or not the response
                // parses.
                if (sportFragment != null && sportFragment.refreshLayout != null)
                    sportFragment.refreshLayout.refreshComplete();
                if (object instanceof  String){
                    try {
                        JSONObject jsonObject = new JSONObject((String)object);
                        int retCode = jsonObject.optInt("retCode", -1);
                        String message = jsonObject.optString("message");
                        // 获取健康数据成功
                        if (retCode == 0) {
                            Gson gson = new Gson();
                            String data = jsonObject.optString("data");
                            //附近七天数据
                            List<HomeSpecialBean.CicleInfoBean> cicleInfoBeen = gson.fromJson(data, new TypeToken<List<HomeSpecialBean.CicleInfoBean>>() {
                            }.getType());

                            if (cicleInfoBeen != null && cicleInfoBeen.size() > 0) {
                                // Walks from last to first, so when two entries match the same
                                // slot the one nearer the front is written last and wins: entries
                                // 2 and 5 on one date leave entry 2's values.
                                for (int i = cicleInfoBeen.size() -1; i >= 0;i--){
                                    HomeSpecialBean.CicleInfoBean info = cicleInfoBeen.get(i);
                                    for (SleepBean bean : mSleepList){
                                        // Matches when createtime contains the slot's date string,
                                        // so any longer timestamp for that day also matches.
                                        if (info.createtime.contains(bean.date)){
                                            // Both values are divided by 3600 before being stored,
                                            // so 7200 becomes 2.0 on the chart.
                                            bean.depthSleep = ContextUtil.toFloat(info.deepSleepMinit)/3600;
                                            bean.shallowSleep = ContextUtil.toFloat(info.lightSleepMinit)/3600;
                                        }
                                    }
                                }
                                // A new adapter replaces the old one, and only while the activity
                                // is not finishing.
                                if (mActivity != null && !mActivity.isFinishing())mSleepChart.setAdapter(new SleepChartAdapter(mActivity,mSleepList));
                            }
                        } else {//失败
                            Log.d(TAG, message);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError error) {
                if (sportFragment != null && sportFragment.refreshLayout != null)
                    sportFragment.refreshLayout.refreshComplete();//下拉刷新完成
            }
        });


    }


    private void setupView(HomeSpecialBean bean) {
        if (!isAdded() || mActivity == null)return;
        String empty = getString(R.string.empty_data);
        //clear clearAnimation
        if (imSyncTime != null)imSyncTime.clearAnimation();
        // A null bean only resets the sync line; range, duration digits and deep and light totals
        // keep their previous text.
        if(bean==null){
            //没有数据
            tvSyncTime.setText(getString(R.string.step_last_sync_time,empty, getTypeName()));
        }else {
            if (TextUtils.isEmpty(bean.info.startTime)){
                tvSyncTime.setText(getString(R.string.step_last_sync_time,empty, getTypeName()));
            }else {
                tvSyncTime.setText(getString(R.string.step_last_sync_time,bean.info.startTime, getTypeName()));
            }
            // Errors from the cycle list, including a null list, are printed and the remaining
            // views keep their old text.
            try {
                int size = bean.info.cicleInfoList.size();
                if (bean.info.cicleInfoList.size()>0) {
                    // The range runs from the first entry's start to the last entry's end, so the
                    // list order decides the span shown.
                    HomeSpecialBean.CicleInfoBean start = bean.info.cicleInfoList.get(0);
                    HomeSpecialBean.CicleInfoBean end = bean.info.cicleInfoList.get(size - 1);
                    String startTime = TimeUtils.compactToHourMinute(start.startTime);
                    String endTime = TimeUtils.compactToHourMinute(end.endTime);
                    tvSleepStartEndTime.setText(getString(R.string.sleep_start_end_time, startTime, endTime));

                    //统计深睡、浅睡
                    long deepSleepMinitAll =0;
                    long wakeSleepMinitAll =0;

                    // Sums the deep and light values of every cycle, each parsed with
                    // ContextUtil.toLong.
                    for (int i =0 ;i < size;i++){
                        HomeSpecialBean.CicleInfoBean sleep = bean.info.cicleInfoList.get(i);
                        deepSleepMinitAll += ContextUtil.toLong(sleep.deepSleepMinit);
                        wakeSleepMinitAll += ContextUtil.toLong(sleep.lightSleepMinit);
                    }
                    //总睡眠时间
                    long duration =(deepSleepMinitAll + wakeSleepMinitAll) * 1000;
                    int hour = TimeUtils.generateTimeHours(duration);
                    // Splits hours into two display digits: 7 gives 0 and 7, 13 gives 1 and 3, and
                    // 123 gives 12 and 3, so the first view can hold more than one digit.
                    int hour1 = (hour < 10) ? 0 : (hour / 10); //第一个十的小时数
                    int hour2 = (hour < 10) ? hour : (hour % 10); //第二个十的小时数

                    tvDuration1Hour.setText(String.valueOf(hour1));
                    tvDuration2Hour.setText(String.valueOf(hour2));

                    int minute = TimeUtils.generateTimeMinutes(duration);
                    // Same split for minutes: 45 gives 4 and 5, and 8 gives 0 and 8.
                    int minute1 = (minute < 10) ? 0 : (minute / 10); //第一个十的分钟数
                    int minute2 = (minute < 10) ? minute : (minute % 10); //第二个十的分钟数
                    tvDuration1Minute.setText(String.valueOf(minute1));
                    tvDuration2Minute.setText(String.valueOf(minute2));

                    //深睡时间
                    String deepsleepminit = TimeUtils.generateTime(deepSleepMinitAll * 1000);
                    //浅睡时间
                    String wakeminit = TimeUtils.generateTime(wakeSleepMinitAll * 1000);

                    // Deep and light totals use the same times-1000 conversion as the overall
                    // duration, formatted by TimeUtils.generateTime.
                    deepsleepminit_tv.setText(deepsleepminit);
                    wakeminit_tv.setText(wakeminit);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }






    @Override
    public void initDataSuccess() {
        // Needs mBeans to be non-empty, as index 0 is read directly.
        setupView(mBeans.get(0));
    }


    @Override
    public void initDataFail(String msg) {
        // A failed query is drawn like missing data, which only changes the sync line.
        setupView(null);
    }

    @Override
    public void onClick(View view) {
        // The sync icon and sync text share one action; any other id is ignored.
        switch (view.getId()){
            case R.id.sync_img_iv:
            case R.id.sync_time_tv:
                syncSportData();
                break;
            default:
                break;
        }
    }
}
