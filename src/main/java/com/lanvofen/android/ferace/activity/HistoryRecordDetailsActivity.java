/*
 * Shows the details of one sport history record, taking the sport type and time range from the
 * launching intent. It builds a pager whose pages depend on the type, then requests the records
 * from the server and parses the response into HomeSpecialBean objects. The first parsed record
 * fills the summary views and is handed to the track, pace and chart fragments. The radio buttons
 * and the pager mirror each other: a checked button moves the pager, and a selected page checks
 * its button. Both directions use the same indoor/type-7 split that decides which pages exist.
 */
package com.lanvofen.android.ferace.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.TextureMapView;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragmentActivity;
import com.lanvofen.android.ferace.adapter.FragmentViewPagerAdapter;
import com.lanvofen.android.ferace.entity.HomeSpecialBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.fragment.SpecialChartFragment;
import com.lanvofen.android.ferace.fragment.SpecialDetailFragment;
import com.lanvofen.android.ferace.fragment.SpecialPaceFragment;
import com.lanvofen.android.ferace.fragment.SpecialTrackFragment;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.TimeUtils;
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
 * 历史信息详情界面
 */
public class HistoryRecordDetailsActivity extends BaseFragmentActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Assigned last in onCreate, after the fragments exist; setupView treats it being null as the
     * screen not being ready yet.
     */
    private RadioGroup mRadioGroup;

    private TextureMapView mMapView;
    private TextView tvDistance;
    private TextView tvTime;
    private TextView tvCalorie;

    /**
     * Unit label next to the calorie value, switched by setupView between the small-unit and
     * thousands labels.
     */
    private TextView tvCalorieShow;

    /**
     * Distance title, relabelled with the metre string when mType is 8.
     */
    private TextView tvDistanceTitile;

    private ViewPager mViewPager;
    /**
     * Stays null for indoor types, because initViewPager only creates it when isIndoor() is false.
     */
    private SpecialTrackFragment mTrackFragment;
    private SpecialDetailFragment mDetailFragment;
    private SpecialPaceFragment mPaceFragment;
    private SpecialChartFragment mChartFragment;

    /**
     * Info of the record last passed to setupView.
     */
    private HomeSpecialBean.HomeSpecialInfoBean mInfoBean;

    /**
     * Set before a request and cleared in onSuccess, so initData does nothing while a request is
     * pending.
     */
    private boolean isLoading = false;
    /**
     * Pager pages in display order; the index mappings in onPageSelected and onCheckedChanged
     * assume this order.
     */
    private List<Fragment> mList = new ArrayList<>();
    /**
     * Parsed from the "type" extra. The values 3, 5 and 8 count as indoor, 7 drops the pace page,
     * and 8 switches units to swimming.
     */
    public int mType;
    /**
     * Replaced wholesale on each successful response, one bean per element of the data array.
     */
    public List<HomeSpecialBean> mBeans = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_record_details);
        String type = getIntent().getStringExtra("type");
        String startTime = getIntent().getStringExtra("startTime");
        String endTime = getIntent().getStringExtra("endTime");
        // mType must be set here, before the init calls, because the title, hidden buttons and
        // page list all branch on it.
        mType = ContextUtil.toInt(type);
        initTitle();
        initView();
        initData(type, startTime, endTime);
        initViewPager();
        mRadioGroup = (RadioGroup) findViewById(R.id.moments_rg);
        mRadioGroup.setOnCheckedChangeListener(this);
        // For indoor types the track button is hidden and has no case in onCheckedChanged, so the
        // pager stays on page 0, the detail page.
        mRadioGroup.check(R.id.track_rbtn);
    }

    /**
     * Sends sn, type, startTime and endTime to the sport-history query and turns each element of
     * the returned data array into a HomeSpecialBean.
     */
    private void initData(String type, String startTime, String endTime) {
        // Without a bound device no request is made, and the summary views keep their layout text.
        if (UserBean.getInstance().deviceBean == null) {
            return;
        }
        if (isLoading) {
            return;
        }
        isLoading = true;
        HashMap<String, String> params = new HashMap<>();
        params.put("sn", UserBean.getInstance().deviceBean.sn);
        params.put("type", type);
        params.put("startTime", startTime);
        params.put("endTime", endTime);
        NetWorkManager.getInstance().qrySportHisDetData(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                isLoading = false;
                try {
                    JSONObject jo = new JSONObject((String) object);
                    // Only retCode 0 is processed; any other code, or a missing one (defaulting to
                    // -1), leaves mBeans unchanged.
                    int retCode = jo.optInt("retCode", -1);
                    if (retCode == 0) {
                        String data = jo.optString("data");
                        if (!TextUtils.isEmpty(data)) {
                            // "data" holds the records as JSON array text, so it is parsed a
                            // second time.
                            JSONArray array = new JSONArray(data);
                            if (array != null) {
                                mBeans.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    jo = array.getJSONObject(i);
                                    HomeSpecialBean bean = new HomeSpecialBean();
                                    bean.rowKey = jo.optString("rowKey");
                                    bean.sn = jo.optString("sn");
                                    // A record with an empty "info" is still added, but its info
                                    // stays null, which setupView shows as placeholders.
                                    if (!TextUtils.isEmpty(jo.optString("info"))) {
                                        jo = jo.optJSONObject("info");
                                        HomeSpecialBean.HomeSpecialInfoBean info = new HomeSpecialBean.HomeSpecialInfoBean();
                                        String distance = jo.optString("distance");
                                        String averageSpeed = jo.optString("averageSpeed");

                                        double mileage = 0;
                                        // Swimming divides distance by 100 and keeps the raw
                                        // distance text, while other types divide by 1000; for
                                        // example, 5000 gives mileage 5 for a run.
                                        if (mType == 8) {
                                            mileage = jo.optDouble("distance", 0) / 100;
                                            info.strikeCount = jo.optString("swimWaterNum");
                                            info.distance = TextUtils.isEmpty(distance) ? "--" : distance;
                                            // The swimming average speed is divided by 100 and
                                            // then by 60 before it is formatted.
                                            info.averageSpeed = TextUtils.isEmpty(averageSpeed) ? "--" : ContextUtil.getXiaoshu2String(jo.optDouble("averageSpeed", 0) / 100 / 60);
                                        } else {
                                            mileage = jo.optDouble("distance", 0) / 1000;
                                            info.distance = TextUtils.isEmpty(distance) ? "--" : ContextUtil.getXiaoshu2String(jo.optDouble("distance", 0) / 1000);
                                            info.averageSpeed = TextUtils.isEmpty(averageSpeed) ? "--" : ContextUtil.getXiaoshu2String(jo.optDouble("averageSpeed", 0) / 1000);
                                        }

                                        // Always divided by 1000, whatever the type; setupView
                                        // shows this except for type 8, where it shows the raw
                                        // distance instead.
                                        info.distanceFormat = TextUtils.isEmpty(distance) ? "--" : ContextUtil.getXiaoshu2String(jo.optDouble("distance", 0) / 1000);

                                        String sportMinit = jo.optString("sportMinit");
                                        info.sportMinit = sportMinit;
                                        info.sportMinitFormat = TextUtils.isEmpty(sportMinit) ? "--" : TimeUtils.generateTimeS(jo.optInt("sportMinit", 0));
                                        String calorie = jo.optString("calorie");
                                        info.calorie = calorie;
                                        // Calorie is formatted after dividing by 1000; setupView,
                                        // however, uses the raw calorie string.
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

                                        // Average pace is sportMinit per unit of mileage split
                                        // into minutes and seconds; for example, mileage 3 and
                                        // sportMinit 1000 give 333.3, so 5 and 33. With mileage 0
                                        // this branch avoids a division by zero and shows the
                                        // empty-data text.
                                        if (mileage > 0) {
                                            int time = jo.optInt("sportMinit", 0);
                                            int minute = (int) (1 / mileage * time / 60);
                                            int second = (int) (1 / mileage * time % 60);
                                            info.averagePaceFormat = getString(R.string.v_minute_v_second, minute, second);
                                        } else {
                                            info.averagePaceFormat = getString(R.string.empty_data);
                                        }

                                        info.maxHeartRate = jo.optString("maxHeartRate");

                                        if (!TextUtils.isEmpty(jo.optString("cicleInfoList"))) {
                                            // Gson parses the lap list from its JSON text into
                                            // CicleInfoBean objects.
                                            List<HomeSpecialBean.CicleInfoBean> cicleInfoList = new Gson().fromJson(jo.optString("cicleInfoList"), new TypeToken<List<HomeSpecialBean.CicleInfoBean>>() {
                                            }.getType());
                                            // Swimming keeps the raw speed and stores the clock
                                            // text in speedFormat, while other types overwrite
                                            // speed itself with the clock text.
                                            if (mType == 8) {
                                                for (HomeSpecialBean.CicleInfoBean cicleInfoBean : cicleInfoList) {
                                                    cicleInfoBean.speedFormat = TextUtils.isEmpty(cicleInfoBean.speed) ? "--" : TimeUtils.secondsToQuotedClock(ContextUtil.toLong(cicleInfoBean.speed));
                                                }
                                            } else {
                                                for (HomeSpecialBean.CicleInfoBean cicleInfoBean : cicleInfoList) {
                                                    cicleInfoBean.speed = TextUtils.isEmpty(cicleInfoBean.speed) ? "--" : TimeUtils.secondsToQuotedClock(ContextUtil.toLong(cicleInfoBean.speed));
                                                }
                                            }


                                            info.cicleInfoList.addAll(cicleInfoList);
                                        }
                                        String maxSpeed = jo.optString("maxSpeed");
                                        info.maxSpeed = maxSpeed;
                                        // Two renderings of maxSpeed: divided by 100 (HM) and
                                        // divided by 1000 (KM).
                                        info.maxSpeedFormatHM = TextUtils.isEmpty(maxSpeed) ? "--" : ContextUtil.getXiaoshu2String(jo.optDouble("maxSpeed", 0) / 100);
                                        info.maxSpeedFormatKM = TextUtils.isEmpty(maxSpeed) ? "--" : ContextUtil.getXiaoshu2String(jo.optDouble("maxSpeed", 0) / 1000);

                                        info.maxHight = jo.optString("maxHight");
                                        info.minHight = jo.optString("minHight");
                                        bean.info = info;
                                    }
                                    mBeans.add(bean);
                                }
                                // Only the first record is displayed.
                                if (!mBeans.isEmpty()) {
                                    setupView(mBeans.get(0));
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

    /**
     * Fills the three summary views from one record and passes its info to the fragments.
     */
    private void setupView(HomeSpecialBean bean) {
        String value = getString(R.string.empty_data);
        // Shows the empty-data text when the screen isn't ready or the record has no info.
        if (mRadioGroup == null || bean == null || bean.info == null) {
            tvCalorie.setText(value);
            tvDistance.setText(value);
            tvTime.setText(value);
            return;
        }
        mInfoBean = bean.info;

        // Below 1000 the raw calorie text is shown with the small unit; otherwise it is shown in
        // whole thousands, so "2500" becomes "2" with the thousands label.
        int calorie = ContextUtil.toInt(bean.info.calorie);
        if (calorie < 1000) {
            tvCalorie.setText(bean.info.calorie);
            tvCalorieShow.setText(R.string.run_calorie_cal);
        } else {
            tvCalorie.setText(calorie / 1000 + "");
            tvCalorieShow.setText(R.string.run_calorie_k);
        }
        tvDistance.setText(bean.info.distanceFormat);

        // For swimming, the /1000 text set just above is replaced by the raw distance, and the
        // title switches to metres.
        if (mType == 8) {
            tvDistance.setText(bean.info.distance);
            tvDistanceTitile.setText(R.string.run_mileage_m);
        }

        tvTime.setText(bean.info.sportMinitFormat);

        // The track fragment is absent for indoor types, hence the null check.
        if (mTrackFragment != null) {
            mTrackFragment.setHomeSpecialInfoBean(bean.info);
        }
        // The pace and chart fragments are always created by initViewPager, even when the pace
        // page isn't in the pager (type 7).
        mPaceFragment.setData(bean.info.cicleInfoList);
        mChartFragment.qrySportChart(bean.info.startTime, bean.info.endTime);
    }

    /**
     * Builds the page list per type. Indoor types get detail, pace and chart; type 7 gets track,
     * detail and chart; all other types get track, detail, pace and chart.
     */
    private void initViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        if (!isIndoor()) {
            mTrackFragment = SpecialTrackFragment.newInstance(mType);
            mList.add(mTrackFragment);
        }

        mDetailFragment = SpecialDetailFragment.newInstance(mType);
        mList.add(mDetailFragment);

        mPaceFragment = new SpecialPaceFragment();
        mPaceFragment.setSpecialPaceFragmentType(mType);
        // Lets the pace fragment move the pager: a left swipe goes to the next page and a right
        // swipe to the previous one.
        mPaceFragment.setOnViewPageListener(new SpecialPaceFragment.OnViewPageListener() {
            @Override
            public void onLeftViewPage() {
                int i = mViewPager.getCurrentItem();
                mViewPager.setCurrentItem(i + 1);
            }

            @Override
            public void onRightViewPage() {
                int i = mViewPager.getCurrentItem();
                mViewPager.setCurrentItem(i - 1);
            }
        });

        // Type 7 leaves the pace page out of the pager, even though its fragment was created and
        // still receives data in setupView.
        if (mType != 7) {
            mList.add(mPaceFragment);
        }

        mChartFragment = new SpecialChartFragment();
        mChartFragment.setSpecialChartFragmentType(mType);
        mList.add(mChartFragment);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Maps page index to button and must match the order in which pages were added to
                // mList above.
                if (isIndoor()) { // 室内运动
                    switch (position) {
                        case 0:
                            mRadioGroup.check(R.id.detail_rbtn);
                            break;
                        case 1:
                            mRadioGroup.check(R.id.pace_rbtn);
                            break;

                        case 2:
                            mRadioGroup.check(R.id.chart_rbtn);
                            break;
                    }
                } else if (mType == 7) {
                    switch (position) {
                        case 0:
                            mRadioGroup.check(R.id.track_rbtn);
                            break;
                        case 1:
                            mRadioGroup.check(R.id.detail_rbtn);
                            break;
                        case 2:
                            mRadioGroup.check(R.id.chart_rbtn);
                            break;
                    }
                } else {
                    switch (position) {
                        case 0:
                            mRadioGroup.check(R.id.track_rbtn);
                            break;
                        case 1:
                            mRadioGroup.check(R.id.detail_rbtn);
                            break;
                        case 2:
                            mRadioGroup.check(R.id.pace_rbtn);
                            break;
                        case 3:
                            mRadioGroup.check(R.id.chart_rbtn);
                            break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        new FragmentViewPagerAdapter(this.getSupportFragmentManager(), mViewPager, mList);
        mViewPager.setCurrentItem(0);
    }

    /**
     * Binds the summary views and hides the button whose page initViewPager will leave out, so the
     * visible buttons match the pages.
     */
    private void initView() {
        tvDistance = (TextView) findViewById(R.id.distance_tv);
        tvTime = (TextView) findViewById(R.id.time_tv);
        tvCalorie = (TextView) findViewById(R.id.calorie_tv);
        tvCalorieShow = (TextView) findViewById(R.id.calorie_show_tv);
        tvDistanceTitile = (TextView) findViewById(R.id.tv_histor_swin_m);

        if (isIndoor()) {
            findViewById(R.id.track_rbtn).setVisibility(View.GONE);
        } else if (mType == 7) {
            findViewById(R.id.pace_rbtn).setVisibility(View.GONE);
        }
    }

    private void initTitle() {
        // Types 5 and 7, and any other type not listed, set no title here.
        switch (mType) {
            case 1:
                initTitleBar(R.string.hiking);
                break;
            case 2:
                initTitleBar(R.string.run);
                break;
            case 3:
                initTitleBar(R.string.indoor_run);
                break;
            case 4:
                initTitleBar(R.string.cycling);
                break;
            case 8:
                initTitleBar(R.string.swim);
                break;
            case 9:
                initTitleBar(R.string.sleep);
                break;
        }
        Button btnMenu = (Button) findViewById(R.id.menu_btn);
        btnMenu.setBackgroundResource(R.mipmap.btn_share_bg);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        btnMenu.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (isIndoor()) {
            switch (checkedId) {
                case R.id.detail_rbtn:
                    mViewPager.setCurrentItem(0);
                    break;
                case R.id.pace_rbtn:
                    mViewPager.setCurrentItem(1);
                    break;
                case R.id.chart_rbtn:
                    mViewPager.setCurrentItem(2);
                    break;
            }
        } else if (mType == 7) {
            switch (checkedId) {
                case R.id.track_rbtn:
                    mViewPager.setCurrentItem(0);
                    break;
                case R.id.detail_rbtn:
                    mViewPager.setCurrentItem(1);
                    break;
                case R.id.chart_rbtn:
                    mViewPager.setCurrentItem(2);
                    break;
            }
        } else {
            switch (checkedId) {
                case R.id.track_rbtn:
                    mViewPager.setCurrentItem(0);
                    break;
                case R.id.detail_rbtn:
                    mViewPager.setCurrentItem(1);
                    break;
                case R.id.pace_rbtn:
                    mViewPager.setCurrentItem(2);
                    break;
                case R.id.chart_rbtn:
                    mViewPager.setCurrentItem(3);
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the map view only if one has been assigned.
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    /**
     * Indoor types have no track page or track button.
     */
    private boolean isIndoor() {
        return mType == 3 || mType == 5 || mType == 8;
    }
}
