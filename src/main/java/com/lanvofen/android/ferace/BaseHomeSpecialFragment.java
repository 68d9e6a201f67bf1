/*
 * Base for home-screen sport cards keyed by an integer activity type. It restores that type,
 * fetches the records for it from the server and turns each JSON record into a HomeSpecialBean
 * with display-ready strings. It then reports the outcome through the abstract initDataSuccess or
 * initDataFail hooks. A tap on the card's layout opens a detail screen chosen by type, handing the
 * first bean over through SpecialDetailHolder. syncSportData asks the server to push fresh data
 * and, on success, starts a handler loop that calls initData up to three times, five seconds
 * apart, until qrySportData gets a non-empty array and cancels the rest.
 */
package com.lanvofen.android.ferace;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.activity.SleepDetailActivity;
import com.lanvofen.android.ferace.activity.SpecialDetailActivity;
import com.lanvofen.android.ferace.activity.StepDetailActivity;
import com.lanvofen.android.ferace.entity.HomeSpecialBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.fragment.SportFragment;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.SpecialDetailHolder;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply initData and the two result hooks; mType comes from the arguments under
 * TYPE_KEY, and without it mType stays 0, which matches no tap target and has no type name.
 */
public abstract class BaseHomeSpecialFragment extends BaseFragment {
    /**
     * Set only when the parent fragment is a SportFragment; otherwise null, and the
     * pull-to-refresh indicator is simply not finished by this class.
     */
    public SportFragment sportFragment;
    /**
     * 标测项目类型
     */
    public int mType;

    /**
     * Same key for the arguments bundle and the saved instance state, so both paths restore mType
     * the same way.
     */
    protected static final String TYPE_KEY = "type_key";

    /**
     * Rebuilt only when the server returns a non-empty array; index 0 is the record exposed by
     * getBean and handed to detail screens.
     */
    public List<HomeSpecialBean> mBeans = new ArrayList<>();
    private static final int AUTO_F5 = 10;
    /**
     * Number of re-fetches done in the current polling round; syncSportData resets it to 0 on
     * success.
     */
    private int mCount = 0;
    /**
     * Bound to the Looper of the thread that constructs the fragment, so initData runs on that
     * thread.
     */
    private Handler mSyncSportDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case AUTO_F5:
                    //再获取三次数据
                    if (mCount++ < 3) {
                        initData();
                        Message m = this.obtainMessage();
                        m.what = AUTO_F5;
                        this.sendMessageDelayed(m, 5 * 1000);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mType keeps its default of 0.
        if (getArguments() != null) {
            mType = getArguments().getInt(TYPE_KEY);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation the saved value overrides whatever the arguments held.
        if (savedInstanceState != null) {
            mType = savedInstanceState.getInt(TYPE_KEY);
        }
        Fragment fragment = getParentFragment();
        if (fragment instanceof SportFragment) {
            sportFragment = (SportFragment) fragment;
        }
        // Taps are detected by hand: the press and release positions are recorded and compared on
        // release.
        mView.findViewById(R.id.layout).setOnTouchListener(new View.OnTouchListener() {
            float downX, downY, upX, upY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        upX = event.getX();
                        upY = event.getY();
                        //点击的意思
                        if (Math.abs(upX - downX) < 40 && Math.abs(upY - downY) < 40) {
                            Intent intent = null;
                            // Types 1, 2, 3, 4, 7 and 8 share SpecialDetailActivity, 6 goes to
                            // StepDetailActivity, 9 to SleepDetailActivity; any other type, such
                            // as 5, opens nothing.
                            switch (mType) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 7:
                                case 8:
                                    // Before any data has loaded a tap does nothing, because there
                                    // is no bean to put in SpecialDetailHolder.
                                    if (!mBeans.isEmpty()) {
                                        intent = new Intent();
                                        intent.setClass(mActivity, SpecialDetailActivity.class);
                                        SpecialDetailHolder.getInstance().setData(mType, true, mBeans.get(0));
                                    }
                                    break;
                                // Step detail opens even with no data, and nothing is stored in
                                // SpecialDetailHolder for it.
                                case 6:
                                    intent = new Intent();
                                    intent.setClass(mActivity, StepDetailActivity.class);
                                    break;
                                case 9:
                                    if (!mBeans.isEmpty()) {
                                        intent = new Intent();
                                        intent.setClass(mActivity, SleepDetailActivity.class);
                                        SpecialDetailHolder.getInstance().setData(mType, true, mBeans.get(0));
                                    }
                                    break;
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                }
                // Every event is consumed, which keeps ACTION_UP coming to this listener; the
                // layout's own click handling never sees these events.
                return true;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt(TYPE_KEY, mType);
        }
    }

    @Override
    public void onDestroy() {
        // Drops every queued AUTO_F5 so no pending re-fetch calls initData after the fragment is
        // destroyed.
        mSyncSportDataHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 项目数据初始化
     */
    public abstract void initData();

    /**
     * 项目数据初始化 失败
     */
    public abstract void initDataFail(String message);

    /**
     * 项目数据初始化 成功
     */
    public abstract void initDataSuccess();

    /**
     * 查询运动记录
     */
    public void qrySportData() {
        // With no bound device the method returns without calling either hook, so a running
        // refresh indicator is left as it is.
        if (UserBean.getInstance().deviceBean == null) {
            return;
        }
        // Also returns silently when detached; the parsing below calls getString, which needs an
        // attached fragment.
        if (!isAdded()) {
            return;
        }
        //查询数据
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sn", UserBean.getInstance().deviceBean.sn);
        params.put("type", String.valueOf(mType));
        NetWorkManager.getInstance().qrySportData(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                if (object instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        //响应结果
                        int code = jo.optInt("retCode", -1);
                        String info = jo.optString("message");
                        if (code == 0) {//成功
                            //处理数据
                            String data = jo.optString("data");
                            // An empty data string or an empty array falls through to
                            // qrySportDataFail(null) at the end and leaves mBeans unchanged.
                            if (!TextUtils.isEmpty(data)) {
                                JSONArray array = new JSONArray(data);
                                if (array.length() > 0) {
                                    // Data has arrived, so the remaining polls started by
                                    // syncSportData are cancelled.
                                    mSyncSportDataHandler.removeMessages(AUTO_F5);
                                }
                                if (array.length() > 0) {
                                    // The list is cleared only here; a JSONException later in the
                                    // loop leaves it partly rebuilt and reports failure.
                                    mBeans.clear();
                                    for (int i = 0; i < array.length(); i++) {
                                        jo = array.getJSONObject(i);
                                        HomeSpecialBean bean = new HomeSpecialBean();
                                        bean.rowKey = jo.optString("rowKey");
                                        bean.sn = jo.optString("sn");
                                        // Entries without an info object are still added, with
                                        // bean.info left at its default.
                                        if (!TextUtils.isEmpty(jo.optString("info"))) {
                                            jo = jo.optJSONObject("info");
                                            //解析数据
                                            HomeSpecialBean.HomeSpecialInfoBean infoBean = new HomeSpecialBean.HomeSpecialInfoBean();
                                            String distanceN = jo.optString("distance");
                                            String averageSpeedN = jo.optString("averageSpeed");
                                            double m = jo.optDouble("distance", 0);
                                            // Swim (type 8) shows distance as received, divides
                                            // averageSpeed by 6000 and sets m to distance over
                                            // 100; other types divide distance and averageSpeed by
                                            // 1000 and set m to distance over 1000. Example:
                                            // distance 5000 gives m = 5 for type 2 and m = 50 for
                                            // type 8.
                                            if(mType == 8){
                                                infoBean.strikeCount = jo.optString("swimWaterNum");
                                                infoBean.distance = TextUtils.isEmpty(distanceN) ? "--" : distanceN;
                                                infoBean.averageSpeed = TextUtils.isEmpty(averageSpeedN) ? "--" : ContextUtil.getXiaoshu2String(jo.optDouble("averageSpeed", 0) / 6000);
                                                m = m / 100;
                                            }else{
                                                infoBean.distance = TextUtils.isEmpty(distanceN) ? "--" : ContextUtil.getXiaoshu2String(jo.optDouble("distance", 0) / 1000);
                                                infoBean.averageSpeed = TextUtils.isEmpty(averageSpeedN) ? "--" : ContextUtil.getXiaoshu2String(jo.optDouble("averageSpeed", 0) / 1000);
                                                m = m / 1000;
                                            }
                                            // distanceFormat divides by 1000 for every type,
                                            // including swim, unlike distance above.
                                            infoBean.distanceFormat = TextUtils.isEmpty(distanceN) ? "--" : ContextUtil.getXiaoshu2String(jo.optDouble("distance", 0) / 1000);
                                            String sportMinitN = jo.optString("sportMinit");
                                            infoBean.sportMinit = sportMinitN;
                                            // As with the other Format fields, an empty source
                                            // string shows "--" rather than a formatted zero; the
                                            // numeric default only applies when the string is
                                            // present but not a number.
                                            infoBean.sportMinitFormat = TextUtils.isEmpty(sportMinitN) ? "--" : TimeUtils.generateTimeS(jo.optInt("sportMinit", 0));
                                            String calorieN = jo.optString("calorie");
                                            infoBean.calorie = calorieN;
                                            infoBean.calorieFormat = TextUtils.isEmpty(calorieN) ? "--" :  ContextUtil.getXiaoshu2String(jo.optDouble("calorie", 0) / 1000);
                                            infoBean.circle = jo.optString("circle");
                                            infoBean.startTime = jo.optString("startTime");
                                            infoBean.endTime = jo.optString("endTime");
                                            infoBean.upDistance = jo.optString("upDistance");
                                            infoBean.downDistance = jo.optString("downDistance");
                                            infoBean.stepPerDis = jo.optString("stepPerDis");
                                            infoBean.stepRate = jo.optString("stepRate");
                                            infoBean.averageHeartRate = jo.optString("averageHeartRate");
                                            infoBean.averageHight = jo.optString("averageHight");
                                            infoBean.averagePace = jo.optString("averagePace");
                                            infoBean.efficiency = jo.optString("efficiency");
                                            // Pace is sportMinit divided by m, split by 60:
                                            // distance 5000 on type 2 gives m = 5, and sportMinit
                                            // 1530 gives 306, so fen = 5 and miao = 6. A zero or
                                            // missing distance skips the division and shows the
                                            // fixed zero pace.
                                            if(m > 0){
                                                int t = jo.optInt("sportMinit", 0);
                                                int fen = (int) (((1 /m) * t)/60);
                                                int miao = (int) (((1 /m) * t)%60);
                                                infoBean.averagePaceFormat = getString(R.string.v_minute_v_second, fen, miao);
                                            }else{
                                                infoBean.averagePaceFormat = "0'00''";
                                            }
                                            infoBean.maxHeartRate = jo.optString("maxHeartRate");

                                            // The circle list is parsed from the same JSON text
                                            // with Gson and appended to the list already on
                                            // infoBean.
                                            if (!TextUtils.isEmpty(jo.optString("cicleInfoList"))) {
                                                List<HomeSpecialBean.CicleInfoBean> cicleInfoList = new Gson().fromJson(jo.optString("cicleInfoList"), new TypeToken<List<HomeSpecialBean.CicleInfoBean>>() {
                                                }.getType());
                                                infoBean.cicleInfoList.addAll(cicleInfoList);
                                            }

                                            infoBean.type = mType;
                                            String time = jo.optString("time");
                                            // An empty time leaves infoBean.time unset; a longer
                                            // one keeps only its first 19 characters and a shorter
                                            // one is kept whole.
                                            if (!TextUtils.isEmpty(time)) {
                                                //截取前19位
                                                if (time.length() > 19) {
                                                    time = time.substring(0, 19);
                                                }
                                                infoBean.time = time;
                                            }
                                            String maxSpeedN = jo.optString("maxSpeed");
                                            infoBean.maxSpeed = maxSpeedN;
                                            // The same maxSpeed is scaled two ways: 36000 becomes
                                            // 3.6 for the HM field and 36 for the KM field before
                                            // ContextUtil.getXiaoshu2String.
                                            infoBean.maxSpeedFormatHM = TextUtils.isEmpty(maxSpeedN) ? "--" : ContextUtil.getXiaoshu2String(jo.optDouble("maxSpeed", 0) / 10000);
                                            infoBean.maxSpeedFormatKM = TextUtils.isEmpty(maxSpeedN) ? "--" : ContextUtil.getXiaoshu2String(jo.optDouble("maxSpeed", 0) / 1000);
                                            infoBean.maxHight = jo.optString("maxHight");//最大海拔
                                            infoBean.minHight = jo.optString("minHight");//最小海拔
                                            bean.info = infoBean;
                                        }

                                        mBeans.add(bean);
                                    }

                                    // After a non-empty array this always holds; the refresh
                                    // indicator is finished before the success hook, and the
                                    // return skips the failure call at the end.
                                    if (mBeans.size() > 0) {
                                        if (sportFragment != null && sportFragment.refreshLayout != null) {
                                            sportFragment.refreshLayout.refreshComplete();
                                        }
                                        initDataSuccess();
                                        return;
                                    }
                                }

                            }

                        } else {
                            // A non-zero code passes the server's own message to the failure hook.
                            qrySportDataFail(info);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached for a non-String response, a JSONException, empty data or an empty
                // array, always with a null message.
                qrySportDataFail(null);
            }

            @Override
            public void onFail(ServerError error) {
                qrySportDataFail(null);
            }

        });
    }

    /**
     * Both failure paths finish the refresh indicator before calling the subclass hook; message is
     * null except for non-zero server codes.
     */
    private void qrySportDataFail(String message) {
        if (sportFragment != null && sportFragment.refreshLayout != null) {
            sportFragment.refreshLayout.refreshComplete();
        }
        initDataFail(message);
    }

    /**
     * 同步运动纪录
     */
    public void syncSportData() {
        // With no bound device nothing is sent, no toast is shown and no polling starts.
        if (UserBean.getInstance().deviceBean == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sn", UserBean.getInstance().deviceBean.sn);
        params.put("type", String.valueOf(mType));
        NetWorkManager.getInstance().pushRefreshComm(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                if (object instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        int code = jo.optInt("retCode", -1);
                        switch (code) {
                            case 0:
                                ToastUtils.showShort(mActivity, R.string.down_sync_succes);
                                // Resetting the count gives each successful sync a fresh round of
                                // three re-fetches, the first one five seconds from now.
                                mCount = 0;
                                Message msg = mSyncSportDataHandler.obtainMessage();
                                msg.what = AUTO_F5;
                                mSyncSportDataHandler.sendMessageDelayed(msg, 5 * 1000);
                                break;
                            default:
                                // Any non-zero code only shows a toast; no polling is started.
                                ToastUtils.showShort(mActivity, R.string.down_sync_fail);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError error) {
                ToastUtils.showShort(mActivity, R.string.sync_fail);
            }

        });
    }

    /**
     * Null when nothing has loaded; it can also be null when the first record had no info object.
     */
    public HomeSpecialBean.HomeSpecialInfoBean getBean() {
        return mBeans.isEmpty() ? null : mBeans.get(0).info;
    }

    /**
     * 类型名称
     */
    public String getTypeName() {
        // Type 7 has no case here and, like any unknown type, yields an empty string, while type 5
        // has a name but no tap target.
        switch (mType) {
            case 1:
                return getString(R.string.hiking);
            case 2:
                return getString(R.string.run);
            case 3:
                return getString(R.string.indoor_run);
            case 4:
                return getString(R.string.cycling);
            case 5:
                return getString(R.string.indoor_cycling);
            case 6:
                return getString(R.string.step);
            case 9:
                return getString(R.string.sleep);
            case 8:
                return getString(R.string.swim);
        }
        return "";
    }

}
