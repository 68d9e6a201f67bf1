/*
 * Shows one exercise session as switchable track and detail fragments, and builds a shareable
 * image of its statistics. The session comes from SpecialDetailHolder: either a ready
 * HomeSpecialBean, or a history record whose start and end times are sent to qrySportHisDetData,
 * parsed in initData and handed to both fragments. Sharing inflates a separate copy of the detail
 * layout in createFileShare and fills it in setupView. qrySportChart then loads per-sample chart
 * data, and its success callback calls saveBitmap to render, store and share the image. For types
 * with a track, the share waits for the track fragment to report a drawn track through SendFlag
 * and to deliver its map string through SendValue. mType is read once from the holder and chooses
 * units, hidden rows, visible tabs and scaling throughout.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragmentActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.ChartItem;
import com.lanvofen.android.ferace.entity.HistoryRecordBean;
import com.lanvofen.android.ferace.entity.HomeSpecialBean;
import com.lanvofen.android.ferace.entity.HorizontalBarChartItem;
import com.lanvofen.android.ferace.entity.LineChartItem;
import com.lanvofen.android.ferace.entity.SpecialChartBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.fragment.SpecialDetailFragment;
import com.lanvofen.android.ferace.fragment.SpecialTrackFragment;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ActivityCollector;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.FontCache;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.android.ferace.utils.MyValueFormatter;
import com.lanvofen.android.ferace.utils.ShareUtils;
import com.lanvofen.android.ferace.utils.SpecialDetailHolder;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.android.ferace.utils.ViewUtils;
import com.lanvofen.android.ferace.view.CustomScrollView;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.lanvofen.android.ferace.utils.Constant;

/**
 * 专项运动
 */

public class SpecialDetailActivity extends BaseFragmentActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, SpecialTrackFragment.CallBackValue, SpecialDetailFragment.CallShareValue, SpecialTrackFragment.CallBackListener {
    /**
     * Chart kinds passed to generateDataLine and given to the chart items as their type; the
     * values 0 to 3 are also the list item view types, which matches the count of 4 in
     * ChartDataAdapter.
     */
    public final static int TYPE_SPEED = 0;
    public final static int TYPE_HEART_RATE = 1;
    public final static int TYPE_HIGH = 2;
    public final static int TYPE_HEART_RATE_ZONE = 3;
    /**
     * Set only on the history path; its start and end times are what initData sends to the server.
     */
    private HistoryRecordBean mHistoryRecordBean;
    /**
     * The session shown and shared. It is set from the holder on the home path or from the first
     * parsed bean in initData, and setupView and saveBitmap read it.
     */
    private HomeSpecialBean mHomeSpecialBean;
    private RadioGroup mRadioGroup;
    private TextView TvTypeDate;
    private RadioButton mTrackRadioButton;
    private RadioButton mPaceRadioButton;
    /**
     * Sport type code read from SpecialDetailHolder. getTypeName maps 1, 2, 3, 4, 5, 6, 8 and 9 to
     * names, and code 8 (swim) switches units and divisors in parsing, in the share layout and in
     * the charts.
     */
    private int mType;
    private SpecialTrackFragment mTrackFragment;
    private SpecialDetailFragment mDetailFragment;
    /**
     * These layout and text view fields point into the share layout inflated by createFileShare,
     * not into the activity's own content, and stay null until the first share.
     */
    private View mDetailLayout;
    private View mChartLayout;
    private View mPaceLayout;

    private TextView tvDistance, tvDistanceUnit;
    private TextView tvTime;
    private TextView tvCalorie, tvCalorieUnit;
    private TextView tvMaxSpeed, tvMaxSpeedUnit;
    private TextView tvAvgPace, tvAvgPaceUnit;
    private TextView tvAvgSpeed, tvAvgSpeedUnit;
    private TextView tvStepFrequency;
    private TextView tvStride;
    private TextView tvAvgHeartRate;
    private TextView tvMaxHeartRate;
    private TextView tvTotalDecline;
    private TextView tvTotalRise;
    private TextView tvMaxAltitude;
    private TextView tvMinAltitude;
    private TextView tvArmPull;
    private TextView tvSwimRatio;
    private TextView tvSwimGesture;

    private View step_frequency_layout;
    private View stride_layout;
    private View total_decline;
    private View total_rise_layout;
    private View max_altitude_layout;
    private View min_altitude_layout;
    private View arm_pull_layout;
    private View swim_ratio_layout;
    private View swim_gesture_layout;

    private ListView mPaceListView;
    private ListView mChartListView;
    private CommonAdapter<HomeSpecialBean.CicleInfoBean> mPaceAdapter;
    /**
     * Max speed parsed back from the share layout text in setupView; generateDataLine drops speed
     * samples above it.
     */
    private float mMaxSpeed;
    /**
     * Guards initData so that a second request is not started while one is pending; it is cleared
     * in the success callback.
     */
    private boolean isLoading = false;
    /**
     * Lap list behind the pace adapter; setPaceData refills it in place, so the adapter keeps the
     * same list object.
     */
    private List<HomeSpecialBean.CicleInfoBean> mPaceList = new ArrayList<>();
    /**
     * Chart items for the share layout's chart list, cleared and rebuilt on each chart query.
     */
    ArrayList<ChartItem> mChartlist = new ArrayList<ChartItem>();
    /**
     * Samples from the last chart query; generateDataLine reads them for every chart kind.
     */
    private List<SpecialChartBean> mDatas = new ArrayList<>();
    public ImageView button;
    /**
     * True when the holder says the screen was opened with a ready session; false means initData
     * must fetch the session.
     */
    boolean isHomeJump;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_detail);
        initTitleBar(R.string.sport_detail);
        // initView needs the content view and title bar in place, since it looks up views and
        // reads the holder.
        initView();
    }

    private void initView() {
        // Wires the title bar buttons and the tabs, reads the session source from
        // SpecialDetailHolder and selects the starting tab.
        button = (ImageView) findViewById(R.id.menu_iv);
        ImageView menu2 = (ImageView) findViewById(R.id.menu2_iv);
        button.setImageResource(R.mipmap.btn_share_bg);
        menu2.setImageResource(R.mipmap.ic_btn_statistics);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing runs only when the write-storage permission check returns true, since
                // saveBitmap inserts the image into the media store.
                if (ContextUtil.check_WRITE_EXTERNAL_STORAGE(mContext, Constant.REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSIONS)) {
                    // Types with a track need the drawn map first. Types 3 and 8 (indoor run and
                    // swim, which hide the track tab) build the detail image straight away. Any
                    // other code does nothing on tap.
                    switch (mType) {
                        case 1:
                        case 2:
                        case 4:
                        case 7:
                            // flags is set by the track fragment through SendFlag, and only 1 lets
                            // getShareMap run. For these types createFileShare is started from
                            // SendValue once a non-empty map string arrives.
                            if (flags == 1) {
                                mTrackFragment.getShareMap();
                            }else {
                                ToastUtils.showLong(mContext,R.string.drawing_track);
                            }
                            break;
                        case 3:
                        case 8:
                            DialogUtil.showProgress(ActivityCollector.getActivity(), "");
                            createFileShare();
                            break;
                    }
                }
            }
        });
        menu2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpStatistics();
            }
        });
        // The statistics button is hidden right after being wired, so jumpStatistics cannot be
        // reached from it while it stays GONE.
        button.setVisibility(View.VISIBLE);
        menu2.setVisibility(View.GONE);

        mRadioGroup = (RadioGroup) findViewById(R.id.moments_rg);
        mRadioGroup.setOnCheckedChangeListener(this);
        findViewById(R.id.detail_rbtn).setOnClickListener(this);
        findViewById(R.id.chart_rbtn).setOnClickListener(this);
        mTrackRadioButton = (RadioButton) findViewById(R.id.track_rbtn);
        mTrackRadioButton.setOnClickListener(this);
        mPaceRadioButton = (RadioButton) findViewById(R.id.pace_rbtn);
        mPaceRadioButton.setOnClickListener(this);

        TvTypeDate = (TextView) findViewById(R.id.type_date_tv);

        // Both fragments are created before any tab is checked, because the check at the end of
        // this method fires onCheckedChanged, which hands one of them to switchContent.
        isHomeJump = SpecialDetailHolder.getInstance().isHomeJump();
        mType = SpecialDetailHolder.getInstance().getType();
        mTrackFragment = SpecialTrackFragment.newInstance(mType);
        mDetailFragment = SpecialDetailFragment.newInstance(mType);
        // On the home path the bean is complete, so the date line and both fragments are filled at
        // once. On the history path only times are known, and the fragments get their data later
        // from initData's callback.
        if (isHomeJump) {
            mHomeSpecialBean = SpecialDetailHolder.getInstance().getHomeSpecialBean();
            TvTypeDate.setText(getString(R.string.type_date_v, getTypeName(), mHomeSpecialBean.info.startTime));
            mTrackFragment.setHomeSpecialInfoBean(mHomeSpecialBean.info);
            mDetailFragment.setData(mHomeSpecialBean);
        } else {
            mHistoryRecordBean = SpecialDetailHolder.getInstance().getHistoryRecordBean();
            if (mHistoryRecordBean != null) {
                initData(mType, mHistoryRecordBean.startTime, mHistoryRecordBean.endTime);
            }
        }
        // Type 7 has no pace tab.
        if (mType == 7) {
            mPaceRadioButton.setVisibility(View.GONE);
        }
        if (mType == 3
                || mType == 8) {//室内跑、游泳没有轨迹
            mTrackRadioButton.setVisibility(View.GONE);
            mRadioGroup.check(R.id.detail_rbtn);
        } else {
            mRadioGroup.check(R.id.track_rbtn);
        }
    }

    private void jumpStatistics() {
        // Opens a web statistics page for the bound device in WebViewActivity and does nothing
        // when no device is bound. The path depends on whether the locale is Chinese, and the
        // current time in milliseconds is appended as the time parameter.
        if (UserBean.getInstance().deviceBean != null) {
            StringBuilder sportUrl = new StringBuilder();
            sportUrl.append("http://sport.example/watch4g");
            if (ContextUtil.isZh(this)) {
                sportUrl.append("/app/yidongsport/sport.html?sn=");
            } else {
                sportUrl.append("/en/app/yidongsport/sport.html?sn=");
            }
            sportUrl.append(UserBean.getInstance().deviceBean.sn)
                    .append("&sportType=2")
                    .append("&time=")
                    .append(System.currentTimeMillis());
            Intent intent = new Intent(mContext, WebViewActivity.class);
            intent.putExtra("title", getString(R.string.run));
            intent.putExtra("url", sportUrl.toString());
            startActivity(intent);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Runs for every change of the checked id, including the programmatic checks in initView
        // and onScrollChanged. The detail, chart and pace tabs all show the same detail fragment;
        // what differs between them is the scroll done in onClick.
        switch (checkedId) {
            case R.id.detail_rbtn:
                switchContent(mDetailFragment);
                break;
            case R.id.track_rbtn:
                switchContent(mTrackFragment);
                break;
            case R.id.chart_rbtn:
                switchContent(mDetailFragment);
                break;
            case R.id.pace_rbtn:
                switchContent(mDetailFragment);
                break;
        }
    }

    public String getTypeName() {
        // Returns an empty string for codes that have no name here, such as 7.
        String type = "";
        switch (mType) {
            case 2:
                type = getString(R.string.run);
                break;
            case 9:
                type = getString(R.string.sleep);
                break;
            case 6:
                type = getString(R.string.step);
                break;
            case 1:
                type = getString(R.string.hiking);
                break;
            case 5:
                type = getString(R.string.indoor_cycling);
                break;
            case 4:
                type = getString(R.string.cycling);
                break;
            case 8:
                type = getString(R.string.swim);
                break;
            case 3:
                type = getString(R.string.indoor_run);
                break;
        }
        return type;
    }

    public void onScrollChanged(int resId) {
        // Moves the tab selection to match a scroll position, ignoring ids of 0 or below. Checking
        // through the group fires onCheckedChanged only when the selection actually changes.
        if (resId > 0) {
            mRadioGroup.check(resId);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks arrive in addition to check changes. On a new selection the check change runs
        // first and switches to the detail fragment, then the scroll here runs. Tapping a tab that
        // is already checked fires no check change, so only these scroll calls run.
        switch (v.getId()) {
            case R.id.detail_rbtn:
                mDetailFragment.scrollToDetail();
                break;
            case R.id.track_rbtn:
                switchContent(mTrackFragment);
                break;
            case R.id.chart_rbtn:
                mDetailFragment.scrollToChart();
                break;
            case R.id.pace_rbtn:
                mDetailFragment.scrollToPace();
                break;
            case R.id.history_layout:
                startActivity(new Intent(mContext, HistoryRecordActivity.class));
                break;
        }
    }

    /**
     * 获取运动详情数据
     */
    private void initData(final int typeHis, String startTime, String endTime) {
        // The request runs only with a bound device and no other load pending; otherwise the call
        // is dropped.
        if (UserBean.getInstance().deviceBean != null && !isLoading) {
            isLoading = true;
            HashMap<String, String> params = new HashMap<>();
            params.put("sn", UserBean.getInstance().deviceBean.sn);
            params.put("type", String.valueOf(typeHis));
            params.put("startTime", startTime);
            params.put("endTime", endTime);
            NetWorkManager.getInstance().qrySportHisDetData(params, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    isLoading = false;
                    List<HomeSpecialBean> mBeans = new ArrayList<>();
                    try {
                        // A missing retCode counts as -1, so only an explicit 0 is parsed. An
                        // empty data string or a JSON error leaves the fragments unchanged.
                        JSONObject jo = new JSONObject((String) object);
                        int retCode = jo.optInt("retCode", -1);
                        if (retCode == 0) {
                            String dataStr = jo.optString("data");
                            if (!TextUtils.isEmpty(dataStr)) {
                                JSONArray dataArray = new JSONArray(dataStr);
                                // Each array element becomes one HomeSpecialBean, but only the
                                // first one reaches the fragments.
                                if (dataArray != null) {
                                    mBeans.clear();
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        jo = dataArray.getJSONObject(i);
                                        HomeSpecialBean bean = new HomeSpecialBean();
                                        bean.rowKey = jo.optString("rowKey");
                                        bean.sn = jo.optString("sn");
                                        // jo is reused from here on: it points to the nested info
                                        // object, so the following opt calls read info fields.
                                        if (!TextUtils.isEmpty(jo.optString("info"))) {
                                            jo = jo.optJSONObject("info");
                                            HomeSpecialBean.HomeSpecialInfoBean info = new HomeSpecialBean.HomeSpecialInfoBean();
                                            // The raw strings tell a missing field apart from
                                            // zero: a missing field shows as "--", while the
                                            // numeric reads default to 0.
                                            String distance = jo.optString("distance");
                                            String averageSpeed = jo.optString("averageSpeed");
                                            double mileage = jo.optDouble("distance", 0);
                                            // Swim keeps the distance string as sent and applies
                                            // its own divisors to speed and to the pace mileage.
                                            // Other types format the integer distance through
                                            // getKm and divide both speed and mileage by 1000.
                                            if (mType == 8) {//游泳
                                                info.strikeCount = jo.optString("swimWaterNum");
                                                info.gesture = jo.optString("gesture");
                                                info.distance = TextUtils.isEmpty(distance) ? "--" : distance;
                                                info.averageSpeed = TextUtils.isEmpty(averageSpeed) ? "--" :
                                                        ContextUtil.getXiaoshu2String(jo.optDouble("averageSpeed", 0)/ 6000);
                                                mileage = mileage / 100;
                                            } else {
                                                info.distance = TextUtils.isEmpty(distance) ? "--" : ContextUtil.getKm(jo.optInt("distance", 0));
                                                info.averageSpeed = TextUtils.isEmpty(averageSpeed) ? "--" :
                                                        ContextUtil.getXiaoshu2String(jo.optDouble("averageSpeed", 0) / 1000);//米转千米
                                                mileage = mileage / 1000;//km
                                            }
                                            // distanceFormat divides by 1000 for every type, swim
                                            // included.
                                            info.distanceFormat = TextUtils.isEmpty(distance) ? "--" : ContextUtil.getXiaoshu2String(jo.optDouble("distance", 0) / 1000);
                                            String sportMinit = jo.optString("sportMinit");
                                            info.sportMinit = sportMinit;
                                            info.sportMinitFormat = TextUtils.isEmpty(sportMinit) ? "--" : TimeUtils.generateTimeS(jo.optInt("sportMinit", 0));
                                            String calorie = jo.optString("calorie");
                                            info.calorie = calorie;
                                            // Calorie is stored twice: the raw string, which
                                            // setupView uses to choose the unit, and a value
                                            // divided by 1000.
                                            info.calorieFormat = TextUtils.isEmpty(calorie) ? "--" : ContextUtil.getXiaoshu2String(jo.optDouble("calorie", 0) / 1000);
                                            info.circle = jo.optString("circle");
                                            info.startTime = jo.optString("startTime");
                                            info.endTime = jo.optString("endTime");
                                            info.upDistance = jo.optString("upDistance");
                                            info.downDistance = jo.optString("downDistance");
                                            info.stepPerDis = jo.optString("stepPerDis");
                                            info.stepRate = jo.optString("stepRate");
                                            info.averageHeartRate = jo.optString("averageHeartRate");
                                            info.averageHight = jo.optString("averageHight");
                                            info.efficiency = jo.optString("efficiency");
                                            info.type = typeHis;
                                            // Average pace is time per unit of mileage, split into
                                            // minutes and seconds. For example, mileage 2.5 and
                                            // time 1000 give 1/2.5*1000 = 400, which is 6 minutes
                                            // and 40 seconds. Above 999 minutes the result is
                                            // pinned to 999 and 99, and mileage of 0 or less gives
                                            // the fixed 0'00'' text.
                                            if (mileage > 0) {
                                                int time = jo.optInt("sportMinit", 0);
                                                int minute = (int) ((1 / mileage * time) / 60.0D);
                                                int second = (int) ((1 / mileage * time) % 60.0D);
                                                if (minute > 999) {
                                                    minute = 999;
                                                    second = 99;
                                                }
                                                info.averagePaceFormat = getString(R.string.v_minute_v_second, minute, second);
                                            } else {
                                                info.averagePaceFormat = "0'00''";
                                            }
                                            info.maxHeartRate = jo.optString("maxHeartRate");
                                            // The lap list is read through Gson into CicleInfoBean
                                            // objects and appended to the list the info bean
                                            // already holds.
                                            if (!TextUtils.isEmpty(jo.optString("cicleInfoList"))) {
                                                List<HomeSpecialBean.CicleInfoBean> cicleInfoList = new Gson().fromJson(jo.optString("cicleInfoList"), new TypeToken<List<HomeSpecialBean.CicleInfoBean>>() {
                                                }.getType());
                                                info.cicleInfoList.addAll(cicleInfoList);
                                            }
                                            String time = jo.optString("time");
                                            // Only the first 19 characters of time are kept; a
                                            // shorter string is stored unchanged.
                                            if (!TextUtils.isEmpty(time)) {
                                                if (time.length() > 19) {
                                                    time = time.substring(0, 19);
                                                }
                                                info.time = time;
                                            }
                                            String maxSpeed = jo.optString("maxSpeed");
                                            info.maxSpeed = maxSpeed;
                                            // Two max speed texts are kept: the HM one, divided by
                                            // 10000, is shown for swim, and the KM one, divided by
                                            // 1000, is shown for other types in setupView and in
                                            // the speed chart.
                                            info.maxSpeedFormatHM = TextUtils.isEmpty(maxSpeed) ? "--" : ContextUtil.getXiaoshu2String(jo.optDouble("maxSpeed", 0) / 10000);
                                            info.maxSpeedFormatKM = TextUtils.isEmpty(maxSpeed) ? "--" : ContextUtil.getXiaoshu2String(jo.optDouble("maxSpeed", 0) / 1000);
                                            info.maxHight = jo.optString("maxHight");
                                            info.minHight = jo.optString("minHight");
                                            bean.info = info;
                                        }
                                        mBeans.add(bean);
                                    }
                                    // The first parsed session replaces mHomeSpecialBean, and the
                                    // track fragment gets its info as well, so both tabs show the
                                    // same session.
                                    if (!mBeans.isEmpty() && mDetailFragment != null) {
                                        mHomeSpecialBean = mBeans.get(0);
                                        mDetailFragment.setData(mHomeSpecialBean);
                                        mTrackFragment.setHomeSpecialInfoBean(mHomeSpecialBean.info);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail(ServerError error) {

                }

            });
        }
    }

    /**
     * Detail text set by SpecialDetailFragment through sendShare; saveBitmap replaces it with the
     * stored image path when the media store insert returns a location.
     */
    private String shareSpecialDetail;

    @Override
    public void sendShare(String detail) {
        shareSpecialDetail = detail;
        Log.e(TAG, "sendShare shareSpecialDetail" + shareSpecialDetail);
    }

    /**
     * Track-draw state from SpecialTrackFragment. It starts at 2, so sharing a track type shows
     * the drawing toast until the fragment reports 1.
     */
    private int flags = 2;

    @Override
    public void SendFlag(int flag) {
        flags = flag;
    }

    /**
     * Map string from the track fragment, passed on to createShareFile; it stays unset for types 3
     * and 8, which share without it.
     */
    private String sharemap;

    @Override
    public void SendValue(String shareMap) {
        // Each non-empty map string starts a new share build; an empty or null one is stored but
        // starts nothing.
        sharemap = shareMap;
        Log.e(TAG, "SendValue:sharemap:" + shareMap);
        if (!TextUtils.isEmpty(sharemap)) {
            Log.e(TAG, "onClick sharemap:" + sharemap);
            createFileShare();
        }
    }

    /**
     * Root of the share layout, inflated anew for each share; saveBitmap renders it to the image.
     */
    private CustomScrollView layout;

    private void createFileShare() {
        // Inflates a fresh copy of the detail fragment's layout with no parent, so it is not
        // attached to the screen here, and rebinds every view field to it. Rows are then hidden or
        // relabelled by type, and setupView fills the copy and chains on to the chart query and
        // the image save.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        // Inflated on every call, so a later share rebuilds from scratch instead of reusing views
        // that are already filled.
        layout = (CustomScrollView) LayoutInflater.from(mContext).inflate(R.layout.fragment_special_detail, null);
        layout.setLayoutParams(lp);
        mDetailLayout = layout.findViewById(R.id.detail_layout);
        mPaceLayout = layout.findViewById(R.id.pace_layout);
        mChartLayout = layout.findViewById(R.id.chart_layout);
        step_frequency_layout = layout.findViewById(R.id.step_frequency_layout);
        stride_layout = layout.findViewById(R.id.stride_layout);
        total_decline = layout.findViewById(R.id.total_decline);
        total_rise_layout = layout.findViewById(R.id.total_rise_layout);
        max_altitude_layout = layout.findViewById(R.id.max_altitude_layout);
        min_altitude_layout = layout.findViewById(R.id.min_altitude_layout);
        arm_pull_layout = layout.findViewById(R.id.arm_pull_layout);
        swim_ratio_layout = layout.findViewById(R.id.swim_ratio_layout);
        swim_gesture_layout = layout.findViewById(R.id.swim_gesture_layout);
        tvDistance = (TextView) layout.findViewById(R.id.distance_tv);
        tvTime = (TextView) layout.findViewById(R.id.time_tv);
        tvCalorie = (TextView) layout.findViewById(R.id.calorie_tv);
        tvMaxSpeed = (TextView) layout.findViewById(R.id.max_speed_tv);
        tvAvgPace = (TextView) layout.findViewById(R.id.avg_pace_tv);
        tvAvgSpeed = (TextView) layout.findViewById(R.id.avg_speed_tv);
        tvStepFrequency = (TextView) layout.findViewById(R.id.step_frequency_tv);
        tvStride = (TextView) layout.findViewById(R.id.stride_tv);
        tvAvgHeartRate = (TextView) layout.findViewById(R.id.avg_heartrate_tv);
        tvMaxHeartRate = (TextView) layout.findViewById(R.id.max_heartrate_tv);
        tvTotalDecline = (TextView) layout.findViewById(R.id.total_decline_tv);
        tvTotalRise = (TextView) layout.findViewById(R.id.total_rise_tv);
        tvMaxAltitude = (TextView) layout.findViewById(R.id.max_altitude_tv);
        tvMinAltitude = (TextView) layout.findViewById(R.id.min_altitude_tv);
        tvArmPull = (TextView) layout.findViewById(R.id.arm_pull_tv);
        tvSwimRatio = (TextView) layout.findViewById(R.id.swim_ratio_tv);
        tvSwimGesture = (TextView) layout.findViewById(R.id.swim_gesture_tv);

        tvDistanceUnit = (TextView) layout.findViewById(R.id.distance_u_tv);
        tvCalorieUnit = (TextView) layout.findViewById(R.id.calorie_u_tv);
        tvMaxSpeedUnit = (TextView) layout.findViewById(R.id.max_speed_u_tv);
        tvAvgPaceUnit = (TextView) layout.findViewById(R.id.avg_pace_u_tv);
        tvAvgSpeedUnit = (TextView) layout.findViewById(R.id.avg_speed_u_tv);

        // Outdoor cycling hides the step frequency and stride rows, indoor run hides the altitude
        // rows, swim swaps the unit labels and shows the stroke rows, and type 7 drops the pace
        // section. Other types keep the layout as inflated.
        switch (mType) {
            case 4://户外骑行
                step_frequency_layout.setVisibility(View.GONE);
                stride_layout.setVisibility(View.GONE);
                break;
            case 3://室内跑
                total_decline.setVisibility(View.GONE);
                total_rise_layout.setVisibility(View.GONE);
                max_altitude_layout.setVisibility(View.GONE);
                min_altitude_layout.setVisibility(View.GONE);
                break;
            case 8://游泳
                tvMaxSpeedUnit.setText(R.string.max_speed);
                tvDistanceUnit.setText(R.string.distance_unit_m);
                tvAvgPaceUnit.setText(R.string.avg_pace_bu);
                tvAvgSpeedUnit.setText(R.string.avg_speed_bu);
                step_frequency_layout.setVisibility(View.GONE);
                stride_layout.setVisibility(View.GONE);
                total_decline.setVisibility(View.GONE);
                total_rise_layout.setVisibility(View.GONE);
                max_altitude_layout.setVisibility(View.GONE);
                min_altitude_layout.setVisibility(View.GONE);
                arm_pull_layout.setVisibility(View.VISIBLE);
                swim_ratio_layout.setVisibility(View.VISIBLE);
                swim_gesture_layout.setVisibility(View.VISIBLE);
                break;
            case 7:
                mPaceLayout.setVisibility(View.GONE);
                break;
        }
        // The two lists are looked up last because setupView fills them right away.
        mPaceListView = (ListView) layout.findViewById(R.id.pace_lv);
        mChartListView = (ListView) layout.findViewById(R.id.chart_lv);
        setupView();
    }

    private void saveBitmap() {
        // Final step of a share: renders the share layout, stores it in the media store, resolves
        // the stored image to a file path, and hands the session, the map string and that path to
        // ShareUtils, whose callback opens the share for the produced file.
        Bitmap bitmap = ShareUtils.createBitmap(layout);
        String filePath = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), bitmap, null, null);
        // The bitmap is recycled once stored, since only the media store copy is used afterwards.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (!TextUtils.isEmpty(filePath)) {
            shareSpecialDetail = ShareUtils.getRealPathFromURI(mContext, Uri.parse(filePath));
        }
        ShareUtils.createShareFile(ActivityCollector.getActivity(), mHomeSpecialBean.info.type, mHomeSpecialBean, sharemap, shareSpecialDetail, new ShareUtils.OnCreateShareFileListener() {
            @Override
            public void onResult(String path) {
                ShareUtils.shareExercise(ActivityCollector.getActivity(), path);
            }
        });
    }

    private void setupView() {
        // Returns until createFileShare has bound the views and a session with info exists; in
        // that case no chart query and no image save follow.
        if (tvDistance == null || mHomeSpecialBean == null || mHomeSpecialBean.info == null)
            return;
        setPaceData(mHomeSpecialBean.info.cicleInfoList);
        tvDistance.setText(mHomeSpecialBean.info.distance);
        tvTime.setText(mHomeSpecialBean.info.sportMinitFormat);
        // The calorie unit depends on the raw value. Below 1000 the raw text is shown with the
        // small unit; otherwise integer division by 1000 is shown with the k unit, so 2500 shows
        // 2.
        int calorie=ContextUtil.toInt(mHomeSpecialBean.info.calorie);
        if (calorie<1000){
            tvCalorie.setText(mHomeSpecialBean.info.calorie);
            tvCalorieUnit.setText(R.string.run_calorie_cal);
        }else {
            tvCalorie.setText(calorie/1000+"");
            tvCalorieUnit.setText(R.string.run_calorie_k);
        }
        if(mType == 8){//游泳
            tvMaxSpeed.setText(mHomeSpecialBean.info.maxSpeedFormatHM);
        }else {
            tvMaxSpeed.setText(mHomeSpecialBean.info.maxSpeedFormatKM);
        }
        // mMaxSpeed is read back from the text just set, so the speed filter in generateDataLine
        // compares samples against the value shown on screen.
        mMaxSpeed = ContextUtil.toFloat(tvMaxSpeed.getText().toString());
        tvAvgPace.setText(mHomeSpecialBean.info.averagePaceFormat);
        tvAvgSpeed.setText(mHomeSpecialBean.info.averageSpeed);
        tvStepFrequency.setText(mHomeSpecialBean.info.stepRate);
        tvStride.setText(mHomeSpecialBean.info.stepPerDis);
        tvAvgHeartRate.setText(mHomeSpecialBean.info.averageHeartRate);
        tvMaxHeartRate.setText(mHomeSpecialBean.info.maxHeartRate);
        tvTotalDecline.setText(mHomeSpecialBean.info.downDistance);
        tvTotalRise.setText(mHomeSpecialBean.info.upDistance);
        tvMaxAltitude.setText(mHomeSpecialBean.info.maxHight);
        tvMinAltitude.setText(mHomeSpecialBean.info.minHight);
        tvArmPull.setText(mHomeSpecialBean.info.strikeCount);//划水
        tvSwimRatio.setText(mHomeSpecialBean.info.efficiency);
        String[] stringArray = getResources().getStringArray(R.array.swim_gesture_array);
        // Gesture codes from 1 upward index the array one below, so codes 0 and 1 both land on
        // entry 0.
        int value = ContextUtil.toInt(mHomeSpecialBean.info.gesture);
        if (value > 0)
            value = value - 1;
        tvSwimGesture.setText(stringArray[value]);
        // The chart query comes last because its success callback saves and shares the image,
        // which needs every field above already filled.
        qrySportChart(mHomeSpecialBean.info.startTime, mHomeSpecialBean.info.endTime);
    }

    private void setPaceData(List<HomeSpecialBean.CicleInfoBean> list) {
        // Copies the laps into mPaceList in place; a null list leaves it empty.
        mPaceList.clear();
        if (list != null)
            mPaceList.addAll(list);
        initPaceListView();
    }

    private void initPaceListView() {
        // Converts each lap pace of the form minutes'seconds into seconds and keeps the largest as
        // maxPace; for example, 5'30 becomes 5*60+30 = 330. Laps without an apostrophe or with
        // fewer than two parts are not converted.
        List<Float> paces=new ArrayList<>();
        for(HomeSpecialBean.CicleInfoBean bean:mPaceList){
            if(!TextUtils.isEmpty(bean.circleAveragePace)&&bean.circleAveragePace.contains("'")){
                String[] str = bean.circleAveragePace.split("'");
                if(str!=null&&str.length>=2){
                    float pace = ContextUtil.toInt(str[0]) * 60 + ContextUtil.toInt(str[1]);
                    bean.paceFormat=pace;
                    paces.add(pace);
                }
            }
        }
        if (!paces.isEmpty()) {
            maxPace = Collections.max(paces);
        }
        // The header labels the distance column in meters for swim and in kilometers otherwise;
        // passing false makes the header row unselectable.
        View headerView = LayoutInflater.from(mContext).inflate(R.layout.layout_pace_header, null);
        TextView unitTv= (TextView) headerView.findViewById(R.id.distance_u_tv);
        if (mType == 8) {
            unitTv.setText(R.string.m);
        } else {
            unitTv.setText(R.string.km_2);
        }
        mPaceListView.addHeaderView(headerView,null,false);
        TextView emptyView= (TextView) layout.findViewById(R.id.empty_view);
        mPaceListView.setEmptyView(emptyView);
        // Each row shows lap distance, lap time and pace, plus a bar whose layout weight is the
        // lap's pace divided by maxPace, so the slowest lap gets weight 1. For example, 330
        // against a max of 400 gives 0.825.
        mPaceAdapter = new CommonAdapter<HomeSpecialBean.CicleInfoBean>(mContext, mPaceList, R.layout.item_pace_layout) {

            @Override
            public void convert(ViewHolder holder, HomeSpecialBean.CicleInfoBean item) {
                long sportCircleMinit = ContextUtil.toLong(item.sportCircleMinit);
                String distance ;
                if (mType == 8) {//游泳是米
                    distance = item.distance;
                } else {
                    double mileage = ContextUtil.toDouble(item.distance) / 1000;
                    distance = ContextUtil.getXiaoshu2String(mileage);
                }
                    holder.setTextView(R.id.distance_tv, distance);
                // Lap time uses the lap's own duration when it is positive; otherwise it uses the
                // span between the lap's start and end times.
                holder.setTextView(R.id.time_tv, sportCircleMinit > 0?TimeUtils.generateTimeS(sportCircleMinit):TimeUtils.dateSub(item.startTime,item.endTime));
                holder.setTextView(R.id.pace_tv, item.circleAveragePace);
                float weight = item.paceFormat/maxPace;
                holder.getImageView(R.id.pace_iv).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT,weight));
            }
        };
        mPaceListView.setAdapter(mPaceAdapter);
        // The height is set after the adapter is attached, so ViewUtils.setListViewHeight can
        // measure the rows just bound.
        ViewUtils.setListViewHeight(mPaceListView);
    }
    /**
     * Starts at 1 so that the weight division has a nonzero divisor when no lap pace parses.
     */
    float maxPace=1;
    /**
     * 根据选择时间查询相应的运动数值
     *
     * @param startTime
     * @param endTime
     */
    private void qrySportChart(String startTime, String endTime) {
        // Runs only with a bound device; without one, nothing is fetched and saveBitmap is never
        // reached.
        if (UserBean.getInstance().deviceBean != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("sn", UserBean.getInstance().deviceBean.sn);
            params.put("type", String.valueOf(mType));
            params.put("stime", startTime);
            params.put("etime", endTime);
            NetWorkManager.getInstance().qrySportChart(params, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    // saveBitmap at the end of this callback runs whether or not the response
                    // parsed, so an image is produced even without charts. onFail is empty, so a
                    // failed request ends the share with no image.
                    if (object instanceof String) {
                        try {
                            JSONObject jo = new JSONObject((String) object);
                            int retCode = jo.optInt("retCode", -1);
                            LogUtils.i(TAG,"qrySportChart retcode:"+retCode+"  mTYPE:"+mType);
                            if (retCode == 0) {
                                List<SpecialChartBean> list = (List<SpecialChartBean>) new Gson().fromJson(jo.optString("data"), new TypeToken<List<SpecialChartBean>>() {
                                }.getType());
                                mDatas.clear();
                                mChartlist.clear();
                                if (list != null) {
                                    // Three parallel value lists feed the averages: heart rate,
                                    // speed divided by 1000 (or by 100 for swim), and altitude.
                                    ArrayList<Double> tempArr1 = new ArrayList<>();
                                    ArrayList<Double> tempArr2 = new ArrayList<>();
                                    ArrayList<Double> tempArr3 = new ArrayList<>();
                                    for (int i = 0; i < list.size(); i++) {
                                        SpecialChartBean bean = list.get(i);
                                        // day holds the sample time reduced by compactToHourMinute
                                        // and becomes the x label in each line chart.
                                        bean.day = TimeUtils.compactToHourMinute(bean.time);
                                        tempArr1.add(ContextUtil.toDouble(bean.heartRate));//心率
                                        if (mType != 8) {
                                            tempArr2.add(ContextUtil.toDouble(bean.speed) / 1000);
                                        } else {
                                            tempArr2.add(ContextUtil.toDouble(bean.speed) / 100);
                                        }
                                        tempArr3.add(ContextUtil.toDouble(bean.high));//海拔
                                    }
                                    // Sorting puts each list in ascending order; the averages
                                    // computed from them do not depend on order.
                                    Collections.sort(tempArr1, new myComparator());
                                    Collections.sort(tempArr2, new myComparator());
                                    Collections.sort(tempArr3, new myComparator());
                                    mDatas.addAll(list);
                                    // Charts are built only when samples exist. The list holds
                                    // heart rate, heart rate zones and speed, plus altitude only
                                    // when the session's max altitude parses above 0.
                                    if (mDatas.size() > 0 && mContext != null && mChartListView != null) {
                                        String avg = getAvgheartRates(false, tempArr1);
                                        mChartlist.add(new LineChartItem(ActivityCollector.getActivity(), generateDataLine(TYPE_HEART_RATE), TYPE_HEART_RATE, avg, mHomeSpecialBean.info.maxHeartRate, mType));
                                        mChartlist.add(new HorizontalBarChartItem(ActivityCollector.getActivity(), generateDataLine(TYPE_HEART_RATE_ZONE), TYPE_HEART_RATE_ZONE,mType));
                                        // The speed average passes true and so is formatted as a
                                        // decimal string; the heart rate and altitude averages are
                                        // truncated integers.
                                        avg = getAvg(true, tempArr2);
                                        if(mType == 8){
                                            mChartlist.add(new LineChartItem(ActivityCollector.getActivity(), generateDataLine(TYPE_SPEED), TYPE_SPEED, avg, mHomeSpecialBean.info.maxSpeedFormatHM, mType));
                                        }else {
                                            mChartlist.add(new LineChartItem(ActivityCollector.getActivity(), generateDataLine(TYPE_SPEED), TYPE_SPEED, avg, mHomeSpecialBean.info.maxSpeedFormatKM, mType));
                                        }
                                        avg = getAvg(false, tempArr3);
                                        if (ContextUtil.toInt(mHomeSpecialBean.info.maxHight) > 0) {
                                            mChartlist.add(new LineChartItem(ActivityCollector.getActivity(), generateDataLine(TYPE_HIGH), TYPE_HIGH, avg, mHomeSpecialBean.info.maxHight, mType));
                                        }
                                        ChartDataAdapter adapter = new ChartDataAdapter(ActivityCollector.getActivity(), mChartlist);
                                        mChartListView.setAdapter(adapter);
                                        ViewUtils.setListViewHeight(mChartListView);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    saveBitmap();
                }

                @Override
                public void onFail(ServerError error) {

                }
            });
        }
    }

    private ChartData<?> generateDataLine(int type) {

        List<Entry> yVals = new ArrayList<>();
        List<String> xVals = new ArrayList<>();
        List<BarEntry> yBarVals = new ArrayList<>();
        switch (type) {
            case TYPE_SPEED:
                for (int i = 0; i < mDatas.size(); i++) {
                    SpecialChartBean bean = mDatas.get(i);
                    float speed = 0f;
                    if (mType != 8) {
                        speed = ContextUtil.toFloat(bean.speed) / 1000;
                    } else {
                        speed = ContextUtil.toFloat(bean.speed) / 100;
                    }
                    // Speed samples above the session max speed are left out, with their label;
                    // each kept sample sits at its own label.
                    if (speed <= mMaxSpeed) {
                        xVals.add(bean.day);
                        yVals.add(new Entry(speed, xVals.size() - 1));
                    }
                }
                break;
            case TYPE_HEART_RATE:
                // Heart rate and altitude keep every sample, so entry index i always matches label
                // i.
                for (int i = 0; i < mDatas.size(); i++) {
                    SpecialChartBean bean = mDatas.get(i);
                    xVals.add(bean.day);
                    yVals.add(new Entry(ContextUtil.toFloat(bean.heartRate), i));
                }
                break;
            case TYPE_HIGH:
                for (int i = 0; i < mDatas.size(); i++) {
                    SpecialChartBean bean = mDatas.get(i);
                    xVals.add(bean.day);
                    yVals.add(new Entry(ContextUtil.toFloat(bean.high), i));
                }
                break;
            case TYPE_HEART_RATE_ZONE:
                List<Float> heartRates = new ArrayList<>();
                List<Float> warmupHr = new ArrayList<>();//热身
                List<Float> burnHr = new ArrayList<>();//脂肪燃烧
                List<Float> heartLungHr = new ArrayList<>();//心肺功率增强
                List<Float> muscleHr = new ArrayList<>();//肌力增强
                List<Float> cautionHr = new ArrayList<>();//无氧警备
                // The zone limits come from 220 minus the user's age in years, taken from the
                // birth year and the current year.
                String sTime = TimeUtils.yyyy_MM_dd2yyyy(UserBean.getInstance().birthday);
                int age = ContextUtil.toInt(TimeUtils.getCurYear()) - ContextUtil.toInt(sTime);
                int maxHeartRate = 220 - age;
                // Samples of 30 or below are dropped entirely; the rest count toward the total
                // even when they fall outside every zone. For example, an age of 30 gives a max of
                // 190, so the bands are 95-114, 114-133, 133-152, 152-171 and 171-190. Each band
                // includes its lower bound, and the last one also includes its upper bound.
                for (int i = 0; i < mDatas.size(); i++) {
                    float heartRate = ContextUtil.toFloat(mDatas.get(i).heartRate);
                    if (heartRate > 30) {
                        heartRates.add(heartRate);
                        if (heartRate >= maxHeartRate * 0.5 && heartRate < maxHeartRate * 0.6) {
                            warmupHr.add(heartRate);
                        } else if (heartRate >= maxHeartRate * 0.6 && heartRate < maxHeartRate * 0.7) {
                            burnHr.add(heartRate);
                        } else if (heartRate >= maxHeartRate * 0.7 && heartRate < maxHeartRate * 0.8) {
                            heartLungHr.add(heartRate);
                        } else if (heartRate >= maxHeartRate * 0.8 && heartRate < maxHeartRate * 0.9) {
                            muscleHr.add(heartRate);
                        } else if (heartRate >= maxHeartRate * 0.9 && heartRate <= maxHeartRate) {
                            cautionHr.add(heartRate);
                        }
                    }
                }
                // Bars are added in a fixed order, index 0 to 5, each with its label: best (burn
                // plus heartLung together), caution, muscle, heartLung, burn and warmup. Each
                // value is the zone count as a share of all counted samples, computed by
                // ContextUtil.getPercentage.
                xVals.add(getString(R.string.best_hr));
                float bestValue = ContextUtil.getPercentage((burnHr.size() + heartLungHr.size()), heartRates.size());//最高效率心率
                yBarVals.add(new BarEntry(bestValue, 0));
                xVals.add(getString(R.string.caution));
                float cautionValue = ContextUtil.getPercentage((cautionHr.size()), heartRates.size());//无氧警备
                yBarVals.add(new BarEntry(cautionValue, 1));
                xVals.add(getString(R.string.muscle));
                float muscleValue = ContextUtil.getPercentage((muscleHr.size()), heartRates.size());//肌力增强
                yBarVals.add(new BarEntry(muscleValue, 2));
                xVals.add(getString(R.string.heartLung));
                float heartLungValue = ContextUtil.getPercentage((heartLungHr.size()), heartRates.size());//心肺功率增强
                yBarVals.add(new BarEntry(heartLungValue, 3));
                xVals.add(getString(R.string.burn));
                float burnValue = ContextUtil.getPercentage((burnHr.size()), heartRates.size());//脂肪燃烧
                yBarVals.add(new BarEntry(burnValue, 4));
                xVals.add(getString(R.string.warmup));
                float warmValue = ContextUtil.getPercentage((warmupHr.size()), heartRates.size());//热身
                yBarVals.add(new BarEntry(warmValue, 5));
                break;
        }
        if (TYPE_HEART_RATE_ZONE == type) {
            // The colors follow the same order as the bar indices 0 to 5, so changing one order
            // needs the other changed too.
            int[] colors = new int[]{getResources().getColor(R.color.btn_color_top_n),
                    getResources().getColor(R.color.anaerobic_warning),
                    getResources().getColor(R.color.muscle_strength_enhancement),
                    getResources().getColor(R.color.cardiopulmonary_enhancement),
                    getResources().getColor(R.color.fat_burning),
                    getResources().getColor(R.color.warm_up)
            };
            BarDataSet set1 = new BarDataSet(yBarVals, "");
            set1.setColors(colors);
            List<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            BarData data = new BarData(xVals, dataSets);
            data.setValueFormatter(new MyValueFormatter());
            data.setValueTextSize(15f);
            data.setValueTextColor(Color.rgb(13, 32, 47));
            data.setValueTypeface(FontCache.getTypeface("dincond-black.otf", mContext));
            return data;
        } else {
            int color = getResources().getColor(R.color.btn_color_top_n);
            LineDataSet set1 = new LineDataSet(yVals, "");
            // The line is drawn as a filled cubic curve without points or value labels; the
            // gradient fill drawable is applied only on SDK 18 and above.
            set1.setDrawValues(false);
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set1.setColor(color);
            set1.setCircleColor(Color.rgb(13, 32, 47));
            set1.setLineWidth(1f);
            set1.setDrawCircles(false);
            set1.setDrawCircleHole(false);
            set1.setValueTextSize(9f);
            set1.setDrawFilled(true);
            set1.setHighLightColor(Color.TRANSPARENT);
            if (ContextUtil.getSDKVersion() >= 18) {
                // create a drawable and set as fill drawable
                Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.fade_theme);
                set1.setFillDrawable(drawable);
            }
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            LineData data = new LineData(xVals, dataSets);
            return data;
        }

    }

    /**
     * Orders doubles ascending by Double.compareTo, normalized to -1, 0 or 1.
     */
    class myComparator implements Comparator<Double> {

        @Override
        public int compare(Double aDouble, Double t1) {
            return aDouble.compareTo(t1) > 0 ? 1 : aDouble.compareTo(t1) < 0 ? -1 : 0;
        }
    }

    /**
     * 获取平均心率，忽略低于30的值
     */
    private String getAvgheartRates(boolean isSpeed, ArrayList<Double> nums) {
        // Adds only values of 30 and above, while i counts the skipped ones and is taken off the
        // divisor. For example, 0, 120 and 140 give 260 / 2 = 130. It is called here only with
        // isSpeed false.
        double sum = 0;
        int i = 0;
        for (double item : nums) {
            if (item < 30) {
                i += 1;
            } else {
                sum += item;
            }
        }
        return isSpeed ? ContextUtil.getXiaoshu2String(sum / nums.size() - i) : String.valueOf((int) (sum / (nums.size() - i)));
    }

    /**
     * 获取平均
     */
    private String getAvg(boolean isSpeed, ArrayList<Double> nums) {
        // Plain mean over all values; true formats it with getXiaoshu2String and false truncates
        // it to an int. For example, 1, 2 and 4 give 7 / 3, shown as "2" when false.
        double sum = 0;
        for (double item : nums) {
            sum += item;
        }
        return isSpeed ? ContextUtil.getXiaoshu2String(sum / nums.size()) : String.valueOf((int) (sum / nums.size()));
    }


    /**
     * Lets each ChartItem build its own row view and uses the item's type for row recycling.
     */
    private class ChartDataAdapter extends ArrayAdapter<ChartItem> {

        public ChartDataAdapter(Context context, List<ChartItem> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChartItem item = getItem(position);
            // convertView is passed on so the item can reuse a recycled row of the same type.
            return item.getView(position, convertView, getContext());
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getItemType();
        }

        @Override
        public int getViewTypeCount() {
            // ListView needs each getItemViewType value to lie below this count; the chart items
            // here are created with the four TYPE_ values 0 to 3.
            return 4;
        } // we have 4 different item-types
    }
}
