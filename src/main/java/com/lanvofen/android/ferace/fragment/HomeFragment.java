/*
 * Fills a home screen with step, last-workout, sleep/heart-rate, health-news and daily
 * activity-log panels, all loaded from the network each time the fragment resumes. queryHomeData
 * always requests the news list; when a device is bound it also loads the sport summary for that
 * device's sn and, through quetLogViewData, the activity log for today's date. A pull-to-refresh
 * on the step panel asks the server to push fresh data; on success a Handler re-runs queryHomeData
 * every 5 seconds a limited number of times. A broadcast receiver patches the cached step target
 * or triggers a first load, and the cached summary bean, the isInit flag and the retry counter are
 * the state these paths share.
 */
package com.lanvofen.android.ferace.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.githang.statusbar.StatusBarCompat;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragment;
import com.lanvofen.android.ferace.entity.HealthAdvisoryBean;
import com.lanvofen.android.ferace.entity.HomeSpecialBean;
import com.lanvofen.android.ferace.entity.HomeSportsBean;
import com.lanvofen.android.ferace.entity.LogActivityBean;
import com.lanvofen.android.ferace.entity.PageBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.android.ferace.view.home.HealthNewsView;
import com.lanvofen.android.ferace.view.home.LastSportView;
import com.lanvofen.android.ferace.view.home.SleepHeartView;
import com.lanvofen.android.ferace.view.home.StepView;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment{

    /**
     * The three values match the ratioType codes 3, 2 and 1 that quetLogViewData branches on,
     * although that method compares against the literals.
     */
    private final String TAG = "HomeFragment";
    private final int TYPE_STAND = 3;
    private final int TYPE_SPORT = 2;
    private final int TYPE_CALORIE = 1;

    private StepView stepView;
    private LastSportView lastSportView;
    private SleepHeartView sleepHeartView;
    private HealthNewsView healthNewsView;
    private ScrollView scrollview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in mView from BaseFragment so onActivityCreated can look up the panels;
        // the panels must exist before onResume calls queryHomeData, which the fragment lifecycle
        // guarantees.
        mView = inflater.inflate(R.layout.fragment_home, null);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        stepView = (StepView) mView.findViewById(R.id.layout);
        lastSportView = (LastSportView) mView.findViewById(R.id.last_sport_v);
        sleepHeartView = (SleepHeartView) mView.findViewById(R.id.bracelet_data_v);
        healthNewsView = (HealthNewsView) mView.findViewById(R.id.health_news_v);

        scrollview = (ScrollView) mView.findViewById(R.id.scrollview);

        // Every path through syncSportData closes the progress dialog opened here: the success
        // callback, the failure callback and the no-device branch.
        stepView.setOnRefreshListener(new StepView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DialogUtil.showProgress(getActivity(), R.string.loading);
                syncSportData();
            }
        });


        // The receiver is registered on the host activity, so onDestroy must unregister it from
        // the same activity.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ferace_action_step_target_changed");
        filter.addAction("ferace_action_user_info_change");
        mActivity.registerReceiver(mReceiver, filter);
    }

    /**
     * Message code for the delayed automatic reload posted after a successful sync and re-posted
     * by mSyncSportDataHandler.
     */
    private static final int AUTO_F5 = 10;
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Becomes true the first time queryHomeData reaches the bound-device branch; the receiver then
     * stops reloading on user-info changes.
     */
    private boolean isInit=false;
    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading in onResume means returning to the screen always refreshes every panel.
        queryHomeData();
    }

    /**
     * Sends the device sn with type "1" to pushRefreshComm. The server message is toasted whatever
     * the retCode, and non-String responses only close the dialog.
     */
    public void syncSportData(){
        if(UserBean.getInstance().deviceBean!=null && isAdded()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("sn", UserBean.getInstance().deviceBean.sn);
            params.put("type", "1");
            NetWorkManager.getInstance().pushRefreshComm(params, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    DialogUtil.closeProgress();
                    if (object instanceof String) {
                        try {
                            JSONObject jo = new JSONObject((String) object);

                            // A missing retCode defaults to -1, so it is treated as a failure and
                            // no reload is scheduled.
                            int retCode = jo.optInt("retCode", -1);
                            String msg = jo.optString("message");
                            if (retCode == 0) {
                                //成功
                                mCount=0;
                                // Resetting mCount before scheduling gives this sync a fresh
                                // budget of reloads, the first one 5000 ms later.
                                Message message = mSyncSportDataHandler.obtainMessage();
                                message.what = AUTO_F5;
                                mSyncSportDataHandler.sendMessageDelayed(message, 5000);
                            }
                            if(!TextUtils.isEmpty(msg)){
                                ToastUtils.showShort(mActivity,msg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFail(ServerError error) {
                    DialogUtil.closeProgress();
                    ToastUtils.showShort(mActivity,R.string.sync_fail);
                }
            });
        }else{
            DialogUtil.closeProgress();
        }

    }

   

    private HomeSportsBean mHomeSportsbean;

    private void queryHomeData() {
        // The news callback parses "data" into a list for healthNewsView and scrolls back to the
        // top; a non-zero retCode clears the list with null, while parse errors and onFail leave
        // the panel unchanged.
        NetWorkManager.getInstance().queryHealthInfoPage(1,2, new RequestCallback() {
            @Override
            public void onSuccess(Object obj) {
                // Results are dropped once the activity is finishing so no views of a closing
                // screen are touched.
                if(mActivity.isFinishing()){
                    return;
                }
                try {
                    JSONObject jo = new JSONObject((String) obj);
                    int retCode = jo.optInt("retCode", -1);
                    String message = jo.optString("message");
                    PageBean bean = new Gson().fromJson(jo.optString("page"), PageBean.class);
                    if (retCode == 0) {
                        List<HealthAdvisoryBean> tempList = new Gson().fromJson(jo.optString("data"), new TypeToken<List<HealthAdvisoryBean>>(){}.getType());
                        healthNewsView.setListData(tempList);
                        scrollview.smoothScrollTo(0,0);
                    }else{
                        healthNewsView.setListData(null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(ServerError serverError) {

            }
        });
        // Without a bound device, or when the fragment is not attached, no sport or log request is
        // sent and all four data panels are reset with null.
        if (UserBean.getInstance().deviceBean != null && isAdded()) {
            isInit = true;
            NetWorkManager.getInstance().querySportHome(UserBean.getInstance().deviceBean.sn, new RequestCallback() {
                @Override
                public void onSuccess(Object o) {
                    DialogUtil.closeProgress();
                    if(mActivity.isFinishing()){
                        return;
                    }
                    boolean isSucc = false;
                    try {
                        JSONObject jo = new JSONObject((String) o);

                        int retCode = jo.optInt("retCode", -1);
                        String message = jo.optString("message");
                        PageBean bean = new Gson().fromJson(jo.optString("page"), PageBean.class);
                        if (retCode == 0) {
                            // A new bean replaces the cached one on every successful response, so
                            // sections absent from this response become null instead of keeping
                            // stale values; the receiver reads this cached bean.
                            mHomeSportsbean = new HomeSportsBean();
                            if(!jo.isNull("data")) {
                                JSONObject dataObj = jo.getJSONObject("data");
                                // Each section is parsed only when its key yields a non-empty
                                // string, because optString returns an empty string for a missing
                                // key.
                                if (!TextUtils.isEmpty(dataObj.optString("stepVo"))) {
                                    mHomeSportsbean.stepVo = new Gson().fromJson(dataObj.optString("stepVo"), new TypeToken<HomeSportsBean.StepVo>() {
                                    }.getType());
                                }
                                if (!TextUtils.isEmpty(dataObj.optString("sport"))) {
                                    // getJSONObject throws if "sport" is not an object; the catch
                                    // below then leaves isSucc false and all panels are cleared.
                                    JSONObject sportObj = dataObj.getJSONObject("sport");
                                    mHomeSportsbean.lastSports = parserSportBean(sportObj);
                                }
                                if (!TextUtils.isEmpty(dataObj.optString("sleepVo"))) {
                                    mHomeSportsbean.sleepVo = new Gson().fromJson(dataObj.optString("sleepVo"), new TypeToken<HomeSportsBean.Sleep>() {
                                    }.getType());
                                }
                                if (!TextUtils.isEmpty(dataObj.optString("heartVo"))) {
                                    // The heart-rate data sits one level deeper, under "info"
                                    // inside "heartVo".
                                    JSONObject heartVo = dataObj.getJSONObject("heartVo");
                                    if (!TextUtils.isEmpty(heartVo.optString("info"))) {
                                        mHomeSportsbean.heartVo = new Gson().fromJson(heartVo.optString("info"), new TypeToken<HomeSportsBean.HeartRate>() {
                                        }.getType());
                                    }
                                }
                            }
                            isSucc = true;
                            // Views are updated only after parsing finishes, so a parse failure
                            // never leaves the panels half-filled from this response.
                            stepView.updateStepUI(mHomeSportsbean.stepVo);
                            lastSportView.setSportData(mHomeSportsbean.lastSports);
                            sleepHeartView.setSleepData(mHomeSportsbean.sleepVo);
                            sleepHeartView.setHeartrateData(mHomeSportsbean.heartVo);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A non-zero retCode, or any exception thrown before isSucc is set, clears all
                    // four panels.
                    if(!isSucc){
                        stepView.updateStepUI(null);
                        lastSportView.setSportData(null);
                        sleepHeartView.setSleepData(null);
                        sleepHeartView.setHeartrateData(null);
                    }

            }

            @Override
            public void onFail(ServerError serverError) {
                // A failed request only closes the dialog; the panels keep whatever they last
                // showed.
                DialogUtil.closeProgress();
                }
            });

            /** 获取Log记录 */
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            // Today's date in the device's default time zone, formatted as yyyy-MM-dd, is the day
            // the activity log is requested for.
            String formatTime = f.format(new Date(System.currentTimeMillis()));

            quetLogViewData(formatTime);
        }else{
            DialogUtil.closeProgress();
            stepView.updateStepUI(null);
            lastSportView.setSportData(null);
            sleepHeartView.setSleepData(null);
            sleepHeartView.setHeartrateData(null);
        }
    }

    /** 获取logview数据 */
    private void quetLogViewData(String time) {
        // queryHomeData only calls this after checking for a device, so the toast appears only
        // when the method is called from elsewhere.
        if (UserBean.getInstance().deviceBean == null) {
            ToastUtils.showShort(mActivity, R.string.not_bind_curr_devices);
            return;
        }
        NetWorkManager.getInstance().queryDoingLogActivity(UserBean.getInstance().deviceBean.sn, time, new RequestCallback() {
            @Override
            public void onSuccess(Object o) {
                // Null or non-String responses are ignored without a log line.
                if (null == o || !(o instanceof String)) return;
                try {
                    JSONObject jo = new JSONObject((String) o);
                    Log.d(TAG, "onSuccess: o" + jo.toString());
                    int resCode = jo.optInt("retCode", -1);
                    if (resCode == 0) {
                        LogActivityBean logActivityBean = new LogActivityBean();

                        // Each array element is one metric: ratioType 1 fills mCalories, 2 fills
                        // mSportTime and 3 fills mStandNumber; any other value is skipped, and a
                        // later element of the same type overwrites the scalar fields and adds to
                        // the lists.
                        JSONArray dataArray = jo.optJSONArray("data");
                        if (null != dataArray && dataArray.length() > 0) {
                            for (int x = 0; x < dataArray.length(); x++) {
                                JSONObject jsonObject = dataArray.optJSONObject(x);
                                if (null != jsonObject) {
                                    int type = jsonObject.optInt("ratioType");
                                    if (type == 1) {
                                        logActivityBean.mCalories.ratioType = type;
                                        logActivityBean.mCalories.ratio = jsonObject.optString("ratio");
                                        logActivityBean.mCalories.turrentTotal = jsonObject.optString("turrentTotal");

                                        JSONObject mapJson = jsonObject.optJSONObject("map");
                                        if (null != mapJson) {
                                            // Each key of "map" is a sport-type number in string
                                            // form, parsed with Integer.parseInt, and its value
                                            // holds the per-type figures.
                                            Iterator<String> mapKey = mapJson.keys();
                                            while (mapKey.hasNext()) {
                                                String key = mapKey.next();
                                                JSONObject jsonDisCal = mapJson.optJSONObject(key);
                                                LogActivityBean.SportType sportType = new LogActivityBean.SportType();
                                                sportType.dis = jsonDisCal.optString("dis");
                                                sportType.cal = jsonDisCal.optString("cal");
                                                sportType.sportType = Integer.parseInt(key);

                                                logActivityBean.mCalories.mSportTypeList.add(sportType);
                                            }
                                        }

                                    } else if (type == 2) {

                                        logActivityBean.mSportTime.ratioType = type;
                                        logActivityBean.mSportTime.ratio = jsonObject.optString("ratio");
                                        logActivityBean.mSportTime.turrentTotal = jsonObject.optString("turrentTotal");

                                        JSONObject mapJson = jsonObject.optJSONObject("map");
                                        if (null != mapJson) {
                                            Iterator<String> mapKey = mapJson.keys();
                                            while (mapKey.hasNext()) {
                                                String key = mapKey.next();
                                                JSONObject jsonDisCal = mapJson.optJSONObject(key);
                                                LogActivityBean.SportType sportType = new LogActivityBean.SportType();
                                                sportType.dis = jsonDisCal.optString("dis");
                                                // For the sport-time metric the "minit" value is
                                                // stored in the cal field, so readers of mSportTime
                                                // entries find minutes there.
                                                sportType.cal = jsonDisCal.optString("minit");
                                                sportType.sportType = Integer.parseInt(key);

                                                logActivityBean.mSportTime.mSportTypeList.add(sportType);
                                            }
                                        }

                                    } else if (type == 3) {
                                        logActivityBean.mStandNumber.ratioType = type;
                                        logActivityBean.mStandNumber.ratio = jsonObject.optString("ratio");
                                        logActivityBean.mStandNumber.turrentTotal = jsonObject.optString("turrentTotal");

                                        JSONObject mapJson = jsonObject.optJSONObject("map");
                                        if (null != mapJson) {
                                            Iterator<String> mapKey = mapJson.keys();
                                            while (mapKey.hasNext()) {
                                                String key = mapKey.next();
                                                // For the stand metric the map key is kept as a
                                                // time-point string and "dis" is read as an int,
                                                // defaulting to 0 when missing.
                                                JSONObject jsonDisCal = mapJson.optJSONObject(key);
                                                LogActivityBean.StandSub standSub = new LogActivityBean.StandSub();
                                                standSub.dis = jsonDisCal.optInt("dis");
                                                standSub.timePoint = key;

                                                logActivityBean.mStandNumber.mStandSubList.add(standSub);
                                            }
                                        }
                                    }
                                }
                            }

                            // The bean reaches the view only when the data array is non-empty;
                            // otherwise the view keeps the previous log.
                            logActivityBean.time = time;
                            sleepHeartView.setDoningLog(logActivityBean);
                        } else {
                            Log.d(TAG, "onSuccess: dataArray is NULL or length is Zero");
                        }

                    } else {
                        Log.d(TAG, "onSuccess: resCode = " + resCode);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(ServerError serverError) {
                Log.d(TAG, "onFail: -------");
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing pending AUTO_F5 messages stops scheduled reloads from running after the
        // fragment is destroyed.
        mSyncSportDataHandler.removeCallbacksAndMessages(null);
        mActivity.unregisterReceiver(mReceiver);
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ferace_action_step_target_changed".equals(action)) {
                // A missing extra defaults the target to 10000; the value is stored as text, so
                // 8000 becomes "8000". The step panel is redrawn even when no summary is cached,
                // and then it receives null.
                int target = intent.getIntExtra("value", 10000);
                if(mHomeSportsbean!=null && mHomeSportsbean.stepVo !=null){
                    mHomeSportsbean.stepVo.target = target +"";
                }
                stepView.updateStepUI(mHomeSportsbean != null ? mHomeSportsbean.stepVo : null);
            }else if ("ferace_action_user_info_change".equals(action)) {
                // This covers a device bound after the first load: only a fragment that has never
                // reached the device branch reloads here.
                if(!isInit){
                    queryHomeData();
                }
            }
        }
    };

    private int mCount=0;

    /**
     * A Handler built with no arguments posts to the looper of the thread that creates the
     * fragment, so reloads run on that thread.
     */
    private Handler mSyncSportDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == AUTO_F5) {
                // With mCount reset to 0 by the sync, messages at 5, 10 and 15 seconds reload and
                // re-post; the one at 20 seconds sees 3 < 3 false and ends the chain, giving three
                // reloads.
                if(mCount++<3){
                    queryHomeData();

                    /** 延迟发送 还可能有数据 */
                    Message message = this.obtainMessage();
                    message.what = AUTO_F5;
                    this.sendMessageDelayed(message, 5000);
                }
            }
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The status bar colour is set when the view is created and again each time the fragment
        // is shown in onHiddenChanged.
        setStatusBar();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
            // Showing the fragment restores the status bar colour; hiding it scrolls the page back
            // to the top.
            if (!hidden) {
                setStatusBar();
            }else{
                scrollview.smoothScrollTo(0,0);
            }
    }

    private void setStatusBar(){
        // The status bar colour is only changed on API level 23 and above.
        if (Build.VERSION.SDK_INT >= 23) {
            StatusBarCompat.setStatusBarColor(getActivity(), getResources().getColor(R.color.layout_title_color));
        }
    }

    /**
     * 解析体育数据
     */
    private HomeSpecialBean parserSportBean(JSONObject jo) {
        // Builds a HomeSpecialBean from the "sport" object: rowKey and sn are always copied, and
        // the detailed info bean is built only when "info" is present. Formatted fields fall back
        // to "--" when their raw string is empty.
        HomeSpecialBean parserData = new HomeSpecialBean();

        parserData.rowKey = jo.optString("rowKey");
        parserData.sn = jo.optString("sn");
        if (!TextUtils.isEmpty(jo.optString("info"))) {
            JSONObject object = jo.optJSONObject("info");
            HomeSpecialBean.HomeSpecialInfoBean bean = new HomeSpecialBean.HomeSpecialInfoBean();

            String distance = object.optString("distance");
            String averageSpeed = object.optString("averageSpeed");

            double mileage = object.optDouble("distance", 0);
            int mType = object.optInt("type");
            // Type 8 keeps the raw distance string, divides averageSpeed by 6000 and mileage by
            // 100; every other type divides distance, averageSpeed and mileage by 1000, so a
            // distance of 5000 gives 5.0 before formatting.
            if (mType == 8) {
                /**
                 * 游泳
                 */
                bean.strikeCount = object.optString("swimWaterNum");
                bean.distance = TextUtils.isEmpty(distance) ? "--" : distance;
                bean.averageSpeed = TextUtils.isEmpty(averageSpeed) ? "--" : ContextUtil.getXiaoshu2String(object.optDouble("averageSpeed", 0) / 6000);
                mileage = mileage / 100;
            } else {
                bean.distance = TextUtils.isEmpty(distance) ? "--" : ContextUtil.getXiaoshu2String(object.optDouble("distance", 0) / 1000);
                bean.averageSpeed = TextUtils.isEmpty(averageSpeed) ? "--" : ContextUtil.getXiaoshu2String(object.optDouble("averageSpeed", 0) / 1000);
                mileage = mileage / 1000;
            }

            // distanceFormat always divides by 1000, whatever the sport type.
            bean.distanceFormat = TextUtils.isEmpty(distance) ? "--" : ContextUtil.getXiaoshu2String(object.optDouble("distance", 0) / 1000);

            String sportMinit = object.optString("sportMinit");
            bean.sportMinit = sportMinit;
            bean.sportMinitFormat = TextUtils.isEmpty(sportMinit) ? "--" : TimeUtils.generateTimeS(object.optInt("sportMinit", 0));

            String calorie = object.optString("calorie");
            bean.calorie = calorie;
            // The calorie display is the raw value divided by 1000, so 250000 becomes 250.0 before
            // formatting.
            bean.calorieFormat = TextUtils.isEmpty(calorie) ? "--" : ContextUtil.getXiaoshu2String(object.optDouble("calorie", 0) / 1000);

            bean.circle = object.optString("circle");


            bean.startTime = object.optString("startTime");
            bean.endTime = object.optString("endTime");
            bean.upDistance = object.optString("upDistance");
            bean.downDistance = object.optString("downDistance");
            bean.stepPerDis = object.optString("stepPerDis");
            bean.stepRate = object.optString("stepRate");
            bean.averageHeartRate = object.optString("averageHeartRate");
            bean.averageHight = object.optString("averageHight");
            bean.averagePace = object.optString("averagePace");
            bean.efficiency = object.optString("efficiency");

            // The pace is sportMinit divided by mileage, split into minutes and seconds. For
            // example, distance 5000 on a non-type-8 sport gives mileage 5, and sportMinit 1500
            // gives 300, so the pace is 5 minutes 0 seconds. The mileage > 0 check avoids dividing
            // by zero.
            if (mileage > 0) {
                int time = object.optInt("sportMinit", 0);
                int minute = (int) ((1 / mileage * time) / 60);
                int second = (int) ((1 / mileage * time) % 60);
                // Very large paces are clamped so the display shows at most 999 minutes, with
                // seconds set to 99.
                if(minute >999){
                    minute =999;
                    second =99;
                }
                bean.averagePaceFormat = getResources().getString(R.string.v_minute_v_second, String.valueOf(minute), String.valueOf(second));
            } else {
                bean.averagePaceFormat = "0'00''";
            }
            bean.maxHeartRate = object.optString("maxHeartRate");

            if (!TextUtils.isEmpty(object.optString("cicleInfoList"))) {
                // The parsed circle list is appended to the bean's own list rather than replacing
                // it.
                List<HomeSpecialBean.CicleInfoBean> cicleInfoList = new Gson().fromJson(object.optString("cicleInfoList"), new TypeToken<List<HomeSpecialBean.CicleInfoBean>>() {
                }.getType());
                bean.cicleInfoList.addAll(cicleInfoList);
            }

            bean.type = mType;

            String time = object.optString("time");

            if (!TextUtils.isEmpty(time)) {
                // Time strings longer than 19 characters keep only their first 19 characters.
                if (time.length() > 19) {
                    time = time.substring(0, 19);
                }
                bean.time = time;
            }
            String maxSpeed = object.optString("maxSpeed");
            bean.maxSpeed = maxSpeed;
            // maxSpeed gets two displays from the same raw value: divided by 10000 and by 1000, so
            // 36000 gives 3.6 and 36.0 before formatting.
            bean.maxSpeedFormatHM = TextUtils.isEmpty(maxSpeed) ? "--" : ContextUtil.getXiaoshu2String(object.optDouble("maxSpeed", 0) / (10000));
            bean.maxSpeedFormatKM = TextUtils.isEmpty(maxSpeed) ? "--" : ContextUtil.getXiaoshu2String(object.optDouble("maxSpeed", 0) / (1000));

            bean.maxHight = object.optString("maxHight");
            bean.minHight = object.optString("minHight");

            parserData.info = bean;

        }

        return parserData;
    }
}
