/*
 * Shows one workout's summary figures, its per-lap pace list and its charts inside a single scroll
 * view, and keeps the host activity's section tabs in step with the scroll position. newInstance
 * stores the sport type, which decides which rows are shown. onActivityCreated binds the views and
 * setData supplies the bean; both end in setupView, which does nothing until both are present, so
 * either order works. setupView fills the pace list and text fields, then requests chart samples.
 * The request callback builds chart items with generateDataLine, binds them, scrolls, and renders
 * the scroll view into an image that is passed to the activity for sharing. The isTabClick flag
 * keeps scrolls started by the code from being echoed back to the activity's tabs.
 */
package com.lanvofen.android.ferace.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.lanvofen.android.ferace.BaseFragment;
import com.lanvofen.android.ferace.activity.SpecialDetailActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.ChartItem;
import com.lanvofen.android.ferace.entity.HomeSpecialBean;
import com.lanvofen.android.ferace.entity.HorizontalBarChartItem;
import com.lanvofen.android.ferace.entity.LineChartItem;
import com.lanvofen.android.ferace.entity.SpecialChartBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.FontCache;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.android.ferace.utils.MyValueFormatter;
import com.lanvofen.android.ferace.utils.ShareUtils;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.android.ferace.utils.ViewUtils;
import com.lanvofen.android.ferace.view.CustomScrollView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ScrollViewListener so the CustomScrollView reports its offsets to onScrollChanged,
 * which maps them to a tab in the host activity.
 */
public class SpecialDetailFragment extends BaseFragment implements CustomScrollView.ScrollViewListener{

    private static final String TAG = "SpecialDetailFragment";

    /**
     * Chart kinds passed to generateDataLine and to the chart items; these are separate from the
     * mType sport values used for layout and requests.
     */
    public static final int TYPE_SPEED = 0;
    public static final int TYPE_HEART_RATE = 1;
    public static final int TYPE_HIGH = 2;
    public static final int TYPE_HEART_RATE_ZONE = 3;

	private static final String TYPE_KEY = "type_key";
	/**
	 * Upper bound of the age formula in generateDataLine: a user's maximum heart rate is taken as
	 * this value minus their age.
	 */
	private final int MAX_HEARTREATE = 220;  //最大心率
	/**
	 * Sport type read from the arguments; it is sent to the server as "type", selects which rows
	 * are hidden and picks the unit handling for distance and speed.
	 */
	private int mType;
    private SpecialDetailActivity mActivity;
    private CustomScrollView mScrollView;
    private View mDetailLayout;
    private View mPaceLayout;
    private View mChartLayout;
    private ListView mPaceListView;
    private ListView mChartListView;
    private TextView tvDistance,tvTime,tvCalorie,tvMaxSpeed,tvAvgPace,tvAvgSpeed,tvStepFrequency,tvAvgHeartRate;
    private TextView tvMaxHeartRate,tvStride,tvTotalRise,tvTotalDecline,tvMinAltitude,tvMaxAltitude;
    private TextView tvArmPull,tvSwimRatio,tvSwimGesture,tvDistanceUnit,tvCalorieUnit,tvAvgPaceUnit,tvAvgSpeedUnit,tvMaxSpeedUnit;

    private View step_frequency_layout, stride_layout, total_rise_layout, total_decline, max_altitude_layout, min_altitude_layout,
            arm_pull_layout, swim_ratio_layout, swim_gesture_layout;

    /**
     * Backing list of the pace adapter; setPaceData refills it in place rather than replacing it.
     */
    private List<HomeSpecialBean.CicleInfoBean> mPaceList = new ArrayList<>();

    private CommonAdapter<HomeSpecialBean.CicleInfoBean> mPaceAdapter;
    /**
     * Null until setData delivers a non-null bean, so setupView leaves the views empty before
     * then.
     */
    private HomeSpecialBean mBean;
    /**
     * Parsed back from the max-speed text shown on screen; generateDataLine drops speed points
     * above it, so it must be set before the charts are built.
     */
    private float mMaxSpeed;
    /**
     * Items of the chart list adapter; it is cleared and rebuilt on each response whose retCode is
     * 0.
     */
    ArrayList<ChartItem> mChartlist = new ArrayList<ChartItem>();
    private TextView tvChartEmpty;
    private String shareSpecial;
    /**
     * Chart samples from the latest successful response, read by generateDataLine for every chart
     * kind.
     */
    private List<SpecialChartBean> mDatas = new ArrayList<>();

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // The host must be a SpecialDetailActivity, otherwise this cast throws a
        // ClassCastException; scroll and tab callbacks go through this reference.
        mActivity = (SpecialDetailActivity)activity;
    }

    /**
     * Factory that carries the sport type in the arguments bundle so the fragment can recover it
     * in onCreate.
     */
    public static SpecialDetailFragment newInstance(int type) {
        SpecialDetailFragment fragment = new SpecialDetailFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE_KEY, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mType stays 0, which matches none of the layout cases below.
        if (getArguments() != null) {
            mType = getArguments().getInt(TYPE_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_special_detail,null);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The views are looked up here because mView is only set in onCreateView.
        super.onActivityCreated(savedInstanceState);
        mScrollView = (CustomScrollView)mView.findViewById(R.id.scrollview);
        mDetailLayout = mView.findViewById(R.id.detail_layout);
        mPaceLayout = mView.findViewById(R.id.pace_layout);
        mChartLayout = mView.findViewById(R.id.chart_layout);
        // The touch listener clears isTabClick when a finger goes down, so scrolling by hand
        // drives the tabs again after a tab-triggered scroll.
        mScrollView.setOnTouchListener(mScrollTouch);
        mScrollView.setScrollViewListener(this);
        step_frequency_layout = findViewById(R.id.step_frequency_layout);
        stride_layout = findViewById(R.id.stride_layout);
        total_decline = findViewById(R.id.total_decline);
        total_rise_layout = findViewById(R.id.total_rise_layout);
        max_altitude_layout = findViewById(R.id.max_altitude_layout);
        min_altitude_layout = findViewById(R.id.min_altitude_layout);
        arm_pull_layout = findViewById(R.id.arm_pull_layout);
        swim_ratio_layout = findViewById(R.id.swim_ratio_layout);
        swim_gesture_layout = findViewById(R.id.swim_gesture_layout);

        tvDistance = (TextView)findViewById(R.id.distance_tv);
        tvTime = (TextView)findViewById(R.id.time_tv);
        tvCalorie = (TextView)findViewById(R.id.calorie_tv);
        tvMaxSpeed = (TextView)findViewById(R.id.max_speed_tv);
        tvAvgPace = (TextView)findViewById(R.id.avg_pace_tv);
        tvAvgSpeed = (TextView)findViewById(R.id.avg_speed_tv);
        tvStepFrequency = (TextView)findViewById(R.id.step_frequency_tv);
        tvStride = (TextView)findViewById(R.id.stride_tv);
        tvAvgHeartRate = (TextView)findViewById(R.id.avg_heartrate_tv);
        tvMaxHeartRate = (TextView)findViewById(R.id.max_heartrate_tv);
        tvTotalDecline = (TextView)findViewById(R.id.total_decline_tv);
        tvTotalRise = (TextView)findViewById(R.id.total_rise_tv);
        tvMaxAltitude = (TextView)findViewById(R.id.max_altitude_tv);
        tvMinAltitude = (TextView)findViewById(R.id.min_altitude_tv);

        tvArmPull = (TextView)findViewById(R.id.arm_pull_tv);
        tvSwimRatio = (TextView)findViewById(R.id.swim_ratio_tv);
        tvSwimGesture = (TextView)findViewById(R.id.swim_gesture_tv);

        tvDistanceUnit = (TextView)findViewById(R.id.distance_u_tv);
        tvCalorieUnit = (TextView)findViewById(R.id.calorie_u_tv);
        tvMaxSpeedUnit = (TextView)findViewById(R.id.max_speed_u_tv);
        tvAvgPaceUnit = (TextView)findViewById(R.id.avg_pace_u_tv);
        tvAvgSpeedUnit = (TextView)findViewById(R.id.avg_speed_u_tv);
        mPaceListView = (ListView)findViewById(R.id.pace_lv);
        mChartListView = (ListView)findViewById(R.id.chart_lv);
        tvChartEmpty = (TextView)findViewById(R.id.chart_empty_tv);
        mChartListView.setEmptyView(tvChartEmpty);

        // Types not listed keep the layout's default rows. Type 7 hides the whole pace section,
        // which onScrollChanged checks. Type 8 swaps the unit labels and replaces the stride, step
        // and altitude rows with the arm-pull, ratio and gesture rows.
        switch (mType){
            case 4:
                step_frequency_layout.setVisibility(View.GONE);
                stride_layout.setVisibility(View.GONE);
                break;
            case 7:
                mPaceLayout.setVisibility(View.GONE);
                break;
            case 8:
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
            case 3:
                total_decline.setVisibility(View.GONE);
                total_rise_layout.setVisibility(View.GONE);
                max_altitude_layout.setVisibility(View.GONE);
                min_altitude_layout.setVisibility(View.GONE);
                break;
        }
        // Applies a section request made through scrollToDetail, scrollToPace or scrollToChart
        // before the views existed; with scrollType still 0 the handler scrolls nowhere.
        scrollTo();
        // Fills the views at once if setData already ran before the views were bound.
        setupView();
    }

    /**
     * Converts each lap's pace text of the form minutes'seconds into seconds, for example "5'30"
     * gives 5*60+30 = 330, and stores it in paceFormat. The largest value becomes maxPace, so each
     * row's bar is its share of the slowest lap.
     */
    private void initPaceListView(){
        List<Float> paces = new ArrayList<>();
        for (HomeSpecialBean.CicleInfoBean bean : mPaceList){
            // Laps without an apostrophe, or without text after it, are skipped and do not count
            // toward maxPace.
            if (!TextUtils.isEmpty(bean.circleAveragePace) && bean.circleAveragePace.contains("'")){
                String str[] = bean.circleAveragePace.split("'");
                if (str != null && str.length >= 2){
                    bean.paceFormat = ContextUtil.toInt(str[0]) * 60 + ContextUtil.toInt(str[1]);
                    paces.add(bean.paceFormat);
                }
            }
        }
        // With no parseable lap, maxPace keeps its previous value, which starts at 1.
        if (!paces.isEmpty()){
            maxPace = Collections.max(paces);
        }
        View headerView = LayoutInflater.from(mActivity).inflate(R.layout.layout_pace_header,null);
        TextView tv = (TextView) headerView.findViewById(R.id.distance_u_tv);
        // Type 8 labels the distance column with the metre string, matching the raw distance that
        // convert shows for that type.
        if (mType == 8){
            tv.setText(R.string.m);
        } else
            tv.setText(R.string.km_2);

        // The header is added with isSelectable false, so tapping it does nothing.
        mPaceListView.addHeaderView(headerView,null,false);

        TextView emptyTV = (TextView)findViewById(R.id.empty_view);
        mPaceListView.setEmptyView(emptyTV);
        mPaceAdapter = new CommonAdapter<HomeSpecialBean.CicleInfoBean>(mActivity,mPaceList,R.layout.item_pace_layout) {
            @Override
            public void convert(ViewHolder holder, HomeSpecialBean.CicleInfoBean item) {
                double mileage;
                String distance = "";
                long sportCircleMinit = ContextUtil.toLong(item.sportCircleMinit);
                // For type 8 the lap distance is shown as received. Otherwise it is divided by
                // 1000 and formatted, so "2500" becomes the formatted value of 2.5.
                if (mType == 8){
                    distance = item.distance;
                }else {
                    mileage = ContextUtil.toDouble(item.distance) / 1000;
                    distance = ContextUtil.getXiaoshu2String(mileage);
                }
                holder.setTextView(R.id.distance_tv,distance);

                // Uses the lap's own duration when it is positive; otherwise the time is derived
                // from the lap's start and end times.
                String timeText = sportCircleMinit > 0 ? TimeUtils.generateTimeS(sportCircleMinit) : TimeUtils.dateSub(item.startTime,item.endTime);
                holder.setTextView(R.id.time_tv,timeText);
                holder.setTextView(R.id.pace_tv,item.circleAveragePace);
                // Bar weight relative to the slowest lap. For example, paces 300 and 330 give
                // maxPace 330, so the rows get weights of about 0.91 and 1.0.
                float weight = item.paceFormat / maxPace;
                holder.getImageView(R.id.pace_iv).setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        weight));
            }
        };
        mPaceListView.setAdapter(mPaceAdapter);

        ViewUtils.setListViewHeight(mPaceListView);
    }

    /**
     * Records the target section. While the views are unbound the scroll is deferred, and
     * onActivityCreated performs it through scrollTo.
     */
    public void scrollToDetail() {
        scrollType = R.id.detail_layout;
        if (mScrollView != null && mDetailLayout != null){
            scrollTo();
        }
    }

    public void scrollToPace() {
        scrollType = R.id.pace_layout;
        if (mScrollView != null && mPaceLayout != null){
            scrollTo();
        }
    }

    public void scrollToChart() {
        scrollType = R.id.chart_layout;
        if (mScrollView != null && mChartLayout != null){
            scrollTo();
        }
    }
    /**
     * Layout id of the section the handler scrolls to; it holds 0 until a scrollTo method sets it.
     */
    private int scrollType;
    /**
     * Reads each section's getTop when the delayed message arrives rather than when scrollTo is
     * called, so content bound in between is taken into account.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (scrollType){
                case R.id.detail_layout:
                    mScrollView.smoothScrollTo(0,mDetailLayout.getTop());
                    break;
                case R.id.pace_layout:
                    mScrollView.smoothScrollTo(0,mPaceLayout.getTop());
                    break;
                case R.id.chart_layout:
                    mScrollView.smoothScrollTo(0,mChartLayout.getTop());
                    break;
            }
        }
    };
    /**
     * Marks the coming scroll as tab-driven so onScrollChanged ignores it, then posts the scroll
     * with a 200 ms delay; the next ACTION_DOWN clears the flag.
     */
    private void scrollTo(){
        isTabClick = true;
        mHandler.sendEmptyMessageDelayed(0, 200);
    }

    /**
     * A null bean is ignored and the previous data stays; before the views are bound, setupView
     * leaves everything unchanged.
     */
    public void setData(HomeSpecialBean bean) {
        if (bean != null){
            mBean = bean;
            setupView();
        }
    }

    /**
     * tvDistance stands in for all bound views, since they are all looked up together in
     * onActivityCreated.
     */
    private void setupView(){
        if (tvDistance != null && mBean != null && mBean.info != null){
            setPaceData(mBean.info.cicleInfoList);
            tvDistance.setText(mBean.info.distance);
            tvTime.setText(mBean.info.sportMinitFormat);
            int calorie = ContextUtil.toInt(mBean.info.calorie);
            // Values below 1000 are shown as received with the cal unit. Larger ones use integer
            // division with the k unit, so 2500 is shown as "2".
            if (calorie < 1000)
            {
                tvCalorie.setText(mBean.info.calorie);
                tvCalorieUnit.setText(R.string.run_calorie_cal);
            }else {
                tvCalorie.setText(""+ calorie / 1000);
                tvCalorieUnit.setText(R.string.run_calorie_k);
            }
            // Type 8 shows the max speed in the HM format and the others in the KM format;
            // mMaxSpeed is parsed from whichever was shown.
            if (mType == 8) {
                tvMaxSpeed.setText(mBean.info.maxSpeedFormatHM);
            } else
                tvMaxSpeed.setText(mBean.info.maxSpeedFormatKM);
            mMaxSpeed =  ContextUtil.toFloat(tvMaxSpeed.getText().toString());
            tvAvgPace.setText(mBean.info.averagePaceFormat);
            tvAvgSpeed.setText(mBean.info.averageSpeed);
            tvStepFrequency.setText(mBean.info.stepRate);
            tvStride.setText(mBean.info.stepPerDis);
            tvAvgHeartRate.setText(mBean.info.averageHeartRate);
            tvMaxHeartRate.setText(mBean.info.maxHeartRate);
            tvTotalDecline.setText(mBean.info.downDistance);
            tvTotalRise.setText(mBean.info.upDistance);
            tvMaxAltitude.setText(mBean.info.maxHight);
            tvMinAltitude.setText(mBean.info.minHight);

            tvArmPull.setText(mBean.info.strikeCount);
            // The gesture value is treated as 1-based: "3" shows entry 2, while "0" and "1" both
            // show entry 0.
            String[] gestureArray = getResources().getStringArray(R.array.swim_gesture_array);
            int value = ContextUtil.toInt(mBean.info.gesture);
            if (value > 0)
                value --;
            tvSwimGesture.setText(gestureArray[value]);
            tvSwimGesture.getPaint().setFakeBoldText(true);
            tvSwimRatio.setText(mBean.info.efficiency);

            // The chart request runs last so it uses this bean's start and end times and the
            // mMaxSpeed set above; each setupView call sends a new request.
            qrySportChart(mBean.info.startTime, mBean.info.endTime);
        }
    }

    /**
     * Renders the whole scroll view to a bitmap and stores it through MediaStore. The bitmap is
     * recycled once stored, and the returned content URI is resolved to a file path. The activity,
     * which must implement CallShareValue or the cast throws, receives that path.
     */
    private void createFileShare() {
        Bitmap b = ShareUtils.createBitmap(mScrollView);
        if (b != null){
            String tempString =
                    MediaStore.Images.Media.insertImage(
                            mActivity.getContentResolver(),
                            b, null, null);
            if (!b.isRecycled()){
                b.recycle();
            }
            if (!TextUtils.isEmpty(tempString)){
                shareSpecial = ShareUtils.getRealPathFromURI(mActivity, Uri.parse(tempString));
            }

            if (!TextUtils.isEmpty(shareSpecial)){
                CallShareValue callBackValue = (CallShareValue)getActivity();
                if (callBackValue != null)
                    callBackValue.sendShare(shareSpecial);
            }

        }
    }

    /**
     * Callback the host activity implements to receive the file path of the saved screenshot.
     */
    public interface CallShareValue {
        public void sendShare(String value);
    }

    /**
     * Refills the shared list in place so the adapter built in initPaceListView sees it; a null
     * list leaves it empty and the empty view shows instead.
     */
    private void setPaceData(List<HomeSpecialBean.CicleInfoBean> list){
        mPaceList.clear();
        if (list != null)
            mPaceList.addAll(list);
        initPaceListView();
    }

    /**
     * Builds chart data from mDatas for one chart kind. Heart-rate, speed and altitude return
     * LineData with each sample's formatted time as its x label. The heart-rate-zone kind returns
     * BarData with six fixed bars.
     */
    private ChartData<?> generateDataLine(int type) {

        ArrayList<Entry> yVals = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<>();
        SpecialChartBean chartBean;
        ArrayList<BarEntry> yBarVals = new ArrayList<BarEntry>();
        switch (type) {
            case TYPE_HEART_RATE:
                // One point per sample, with the x index equal to the sample's position.
                for (int i = 0; i < mDatas.size(); i++) {
                    chartBean = mDatas.get(i);
                    xVals.add(chartBean.day);
                    yVals.add(new Entry(ContextUtil.toFloat(chartBean.heartRate), i));
                }
                break;
            case TYPE_SPEED:
                // Uses the same divisors as qrySportChart, 1000 normally and 10000 for type 8, so
                // the plotted values match the average shown with the chart.
                float speed;
                for (int i = 0; i < mDatas.size(); i++) {
                    chartBean = mDatas.get(i);
                    if (mType != 8)
                        speed = ContextUtil.toFloat(chartBean.speed) / 1000;
                    else
                        speed = ContextUtil.toFloat(chartBean.speed) / 10000;
                    // Points faster than the displayed maximum speed are left out, together with
                    // their x label. Each kept entry sits at its own label.
                    if (speed <= mMaxSpeed) {
                        xVals.add(chartBean.day);
                        yVals.add(new Entry(speed, xVals.size() - 1));
                    }
                }
                break;

            case TYPE_HIGH:
                for (int i = 0; i < mDatas.size(); i++) {
                    chartBean = mDatas.get(i);
                    xVals.add(chartBean.day);
                    yVals.add(new Entry(ContextUtil.toFloat(chartBean.high), i));
                }
                break;

            // The zone limits are fractions of 220 minus the user's age. At age 30 the maximum is
            // 190: warm-up is 95 to 114, burn 114 to 133, heart-lung 133 to 152, muscle 152 to 171
            // and caution 171 to 190. Samples of 30 or less are dropped. Samples below 95 or above
            // 190 count toward the total but fall in no zone.
            case TYPE_HEART_RATE_ZONE:
                List<Float> heartRates = new ArrayList<>();
                List<Float> warmupHr = new ArrayList<Float>();//热身即：50%---60%
                List<Float> burnHr = new ArrayList<Float>();//燃脂即：60%---70%
                List<Float> heartLungHr = new ArrayList<Float>();//心肺即：70%---80%
                List<Float> muscleHr = new ArrayList<Float>();//增肌即：80%---90%
                List<Float> cautionHr = new ArrayList<Float>();//警戒即：90%---极限
                float s;
                //计算每个心率区间的百分比
                String sTime = UserBean.getInstance().birthday;
                String cTime = TimeUtils.yyyy_MM_dd2yyyy(sTime);
                int age = ContextUtil.toInt(TimeUtils.getCurYear()) - ContextUtil.toInt(cTime);
                // An age above 220 is reset to 0, which gives a maximum of 220.
                if (age > 220 ) age = 0;
                int maxHeartRate = MAX_HEARTREATE - age;
                for (int i = 0; i < mDatas.size(); i++) {
                    s = ContextUtil.toFloat(mDatas.get(i).heartRate);
                    if (s > 30) {
                        heartRates.add(s);
                        if (s >= maxHeartRate * .5 && s < maxHeartRate * .6) {
                            warmupHr.add(s);
                        } else if (s >= maxHeartRate * .6 && s < maxHeartRate * .7) {
                            burnHr.add(s);
                        } else if (s >= maxHeartRate * .7 && s < maxHeartRate * .8) {
                            heartLungHr.add(s);
                        } else if (s >= maxHeartRate * .8 && s < maxHeartRate * .9) {
                            muscleHr.add(s);
                        } else if (s >= maxHeartRate * .9 && s <= maxHeartRate) {
                            cautionHr.add(s);
                        }
                    }
                }
                //最佳心率带 通过 燃脂区和心肺区之和占总体的百分比来显示
                xVals.add(getString(R.string.best_hr));
                // The best bar combines the burn and heart-lung zones. For example, 30 burn and 25
                // heart-lung samples out of 100 counted ask getPercentage for 55 of 100.
                float bestValue = ContextUtil.getPercentage(burnHr.size() + heartLungHr.size(), heartRates.size());
                yBarVals.add(new BarEntry(bestValue, 0));

                //警戒区
                xVals.add(getString(R.string.caution));
                float cautionValue = ContextUtil.getPercentage(cautionHr.size(), heartRates.size());
                yBarVals.add(new BarEntry(cautionValue, 1));

                //增肌区
                xVals.add(getString(R.string.muscle));
                float muscleValue = ContextUtil.getPercentage(muscleHr.size(), heartRates.size());
                yBarVals.add(new BarEntry(muscleValue, 2));

                //心肺
                xVals.add(getString(R.string.heartLung));
                float heartLungValue = ContextUtil.getPercentage(heartLungHr.size(), heartRates.size());
                yBarVals.add(new BarEntry(heartLungValue, 3));

                //燃脂
                xVals.add(getString(R.string.burn));
                float burnValue = ContextUtil.getPercentage(burnHr.size(), heartRates.size());
                yBarVals.add(new BarEntry(burnValue, 4));

                //热身等级
                xVals.add(getString(R.string.warmup));
                float warmValue = ContextUtil.getPercentage(warmupHr.size(), heartRates.size());
                yBarVals.add(new BarEntry(warmValue, 5));
                break;
        }

        if (TYPE_HEART_RATE_ZONE == type) {
            // The colours are listed in bar-index order, best first and warm-up last, so each bar
            // keeps a fixed colour.
            int[] colorSets = {
                    getResources().getColor(R.color.btn_color_top_n),
                    getResources().getColor(R.color.anaerobic_warning),
                    getResources().getColor(R.color.muscle_strength_enhancement),
                    getResources().getColor(R.color.cardiopulmonary_enhancement),
                    getResources().getColor(R.color.fat_burning),
                    getResources().getColor(R.color.warm_up)
            };
            BarDataSet barDataSet = new BarDataSet(yBarVals, "");
            barDataSet.setColors(colorSets);

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(barDataSet);

            BarData barData = new BarData(xVals, dataSets);
            barData.setValueFormatter(new MyValueFormatter());
            barData.setValueTextSize(15);
            barData.setValueTextColor(Color.rgb(13, 32, 47));
            barData.setValueTypeface(FontCache.getTypeface("dincond-black.otf", mActivity));
            return barData;
        } else {
            int color = getResources().getColor(R.color.btn_color_top_n);
            LineDataSet set1;

            set1 = new LineDataSet(yVals, "");
            set1.setDrawValues(false);

            // The speed line is drawn with horizontal Bezier curves and every other line with
            // cubic Bezier curves.
            if (type != TYPE_SPEED) {
                set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            } else{
                set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            }
            set1.setColor(color);

            set1.setCircleColor(Color.rgb(13, 32, 47));
        	set1.setLineWidth(1f);
			set1.setDrawCircles(false);
            set1.setDrawCircleHole(false);
            set1.setValueTextSize(9f);
            set1.setDrawFilled(true);
            set1.setHighLightColor(Color.TRANSPARENT);

            // The gradient fill drawable is applied only from API 18 on; on older versions the
            // fill keeps the data set's default.
            if (ContextUtil.getSDKVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.fade_theme);
                set1.setFillDrawable(drawable);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(xVals, dataSets);

            return data;
        }
    }

    /**
     * Averages only the values of 30 or more, removing lower readings from both the sum and the
     * count. For example, [0, 120, 140] gives 260/2 = 130. b selects the two-decimal string;
     * otherwise the mean is truncated to an int.
     */
    private String getAvgheartRates(boolean b, ArrayList<Double> nums) {
        double temp = 0;
        int count = 0;
        for (double a : nums) {
            if (a < 30) {//排除小于30的心率
                count++;
            } else {
                temp += a;
            }
        }
        return b ? ContextUtil.getXiaoshu2String(temp / (nums.size() - count)) : String.valueOf((int) (temp / (nums.size() - count)));
    }

    /**
     * Plain mean over every value; b selects the two-decimal string instead of the truncated int.
     */
    private String getAvg(boolean b, ArrayList<Double> nums) {
        double temp = 0;
        for (double a : nums) {
            temp += a;
        }
        return b ? ContextUtil.getXiaoshu2String(temp / nums.size()) : String.valueOf((int) (temp / nums.size()));
    }

    /**
     * Each ChartItem builds its own row view and reports its row type. ListView requires every
     * getItemViewType result to be lower than getViewTypeCount.
     */
    private class ChartDataAdapter extends ArrayAdapter<ChartItem> {

        public ChartDataAdapter(Context context, List<ChartItem> objects) {
            super(context, 0, objects);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItem(position).getView(position, convertView, getContext());
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getItemType();
        }

        @Override
        public int getViewTypeCount() {
            return 4; // we have four different types of mChartlist
        }
    }

    /**
     * Sends no request when no device is bound. On success the data is parsed only when retCode is
     * 0. Otherwise mChartlist keeps its previous items, and they are bound again below.
     */
    private void qrySportChart(String startTime, String endTime){
        if (UserBean.getInstance().deviceBean != null){
            HashMap<String,String> params = new HashMap<>();
            params.put("sn", UserBean.getInstance().deviceBean.sn);
            params.put("type",String.valueOf(mType));
            params.put("stime",startTime);
            params.put("etime",endTime);
            NetWorkManager.getInstance().qrySportChart(params,
                    new RequestCallback() {
                        @Override
                        public void onSuccess(Object object) {
                            if (object instanceof String){
                                try {
                                    JSONObject jo = new JSONObject((String)object);
                                    int retCode = jo.optInt("retCode",-1);
                                    LogUtils.i(TAG,"qrySportChart retcode:" + retCode + "  mTYPE:"+ mType);
                                    if (retCode == 0 ){

                                        Gson gson = new Gson();
                                        List<SpecialChartBean> list = gson.fromJson(jo.optString("data"), new TypeToken<List<SpecialChartBean>>() {}.getType());
                                        mDatas.clear();
                                        mChartlist.clear();
                                        if (list != null){
                                            ArrayList<Double> heartRatesSum = new ArrayList<Double>();
                                            ArrayList<Double> speedSum = new ArrayList<Double>();
                                            ArrayList<Double> highSum = new ArrayList<Double>();
                                            for (int i = 0; i < list.size(); i++) {
                                                SpecialChartBean item = list.get(i);
                                                // The formatted time becomes the x label that
                                                // generateDataLine reads from each sample.
                                                String time6 = TimeUtils.compactToHourMinute(item.time);
                                                item.day = (time6);
                                                heartRatesSum.add(ContextUtil.toDouble(item.heartRate));

                                                if (mType != 8)
                                                    speedSum.add(ContextUtil.toDouble(item.speed) / 1000);
                                                else
                                                    speedSum.add(ContextUtil.toDouble(item.speed) / 10000);

                                                highSum.add(ContextUtil.toDouble(item.high));

                                            }
                                            Collections.sort(heartRatesSum,new myComparator());
                                            Collections.sort(speedSum,new myComparator());
                                            Collections.sort(highSum,new myComparator());
                                            mDatas.addAll(list);
                                            // Chart items are only built while the fragment is
                                            // attached and has samples; otherwise the list stays
                                            // empty and tvChartEmpty is shown.
                                            if (mDatas.size() > 0 && mActivity != null && mChartListView != null && isAdded() ) {
                                                //数据列表表单的心率取集合平均值
                                                String avg = getAvgheartRates(false, heartRatesSum);

                                                // Items are added in a fixed order: heart rate,
                                                // heart-rate zones, speed, then altitude for every
                                                // type except 8 and 3. The heart-rate and altitude
                                                // averages are integers and the speed average has
                                                // two decimals.
                                                mChartlist.add(new LineChartItem(getActivity(),
                                                        generateDataLine(TYPE_HEART_RATE), TYPE_HEART_RATE, avg,mBean.info.maxHeartRate,mType));

                                                mChartlist.add(new HorizontalBarChartItem(getActivity(),
                                                        generateDataLine(TYPE_HEART_RATE_ZONE), TYPE_HEART_RATE_ZONE, mType));

                                                avg = getAvg(true, speedSum);
                                                if (mType == 8)
                                                    mChartlist.add(new LineChartItem(getActivity(),
                                                            generateDataLine(TYPE_SPEED), TYPE_SPEED, avg,mBean.info.maxSpeedFormatHM,mType));
                                                else
                                                    mChartlist.add(new LineChartItem(getActivity(),
                                                            generateDataLine(TYPE_SPEED), TYPE_SPEED, avg,mBean.info.maxSpeedFormatKM,mType));
                                                if(mType != 8 && mType != 3)   {

                                                    avg = getAvg(false, highSum);
                                                    mChartlist.add(new LineChartItem(getActivity(),
                                                            generateDataLine(TYPE_HIGH), TYPE_HIGH, avg,mBean.info.maxHight,mType));
                                                }
                                            }
                                        }
                                    }

                                    // Binding happens only while the fragment is attached.
                                    // scrollTo then reapplies the selected section, since the list
                                    // height has changed.
                                    if (isAdded()){
                                        ChartDataAdapter cda = new ChartDataAdapter(getActivity(), mChartlist);
                                        mChartListView.setAdapter(cda);
                                        ViewUtils.setListViewHeight(mChartListView);
                                        scrollTo();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Runs after every success callback, even when the reply is not a
                            // String or fails to parse, so the snapshot shows whatever the scroll
                            // view holds at that moment.
                            createFileShare();
                        }

                        // A failed request leaves the charts as they were and produces no share
                        // image.
                        @Override
                        public void onFail(ServerError error) {
                        }
                    });
        }
    }

    /**
     * Orders values in ascending order, the same as Double's natural order.
     */
    class myComparator implements Comparator<Double> {
        @Override
        public int compare(Double o1, Double o2) {
            return o1.compareTo(o2) > 0 ? 1 : o1.compareTo(o2) < 0 ? -1 : 0;
        }
    }


    /**
     * 事件监听
     */
    boolean isTabClick = false;
    /**
     * Starts at 1 so that, when no lap pace is parsed, bar weights are paceFormat divided by 1.
     */
    float maxPace = 1;
	/**
	 * Returns false so the scroll view still receives and handles the touch.
	 */
	View.OnTouchListener mScrollTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isTabClick = false;
				break;
            }
			return false;
        }
    };
    /**
     * Maps the offset to a tab. For example, with the pace top at 800 and the chart top at 1500,
     * y=1000 selects the pace tab and y=1600 the chart tab. When the pace section is hidden, only
     * the detail and chart tabs are used.
     */
    @Override
    public void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy) {
        if(!isTabClick){
            if (mPaceLayout.getVisibility() == View.VISIBLE){
                if (y < mPaceLayout.getTop()) {
                    mActivity.onScrollChanged(R.id.detail_rbtn);
                } else if (y >= mPaceLayout.getTop() && y < mChartLayout.getTop()) {
                    mActivity.onScrollChanged(R.id.pace_rbtn);
                } else if (y >= mChartLayout.getTop()) {
                    mActivity.onScrollChanged(R.id.chart_rbtn);
                }
            }else {
                if (y < mChartLayout.getTop()) {
                    mActivity.onScrollChanged(R.id.detail_rbtn);
                } else if (y >= mChartLayout.getTop()) {
                    mActivity.onScrollChanged(R.id.chart_rbtn);
                }
            }
        }
    }
}
