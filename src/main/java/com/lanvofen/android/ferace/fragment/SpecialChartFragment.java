/*
 * Shows sport records as a list of four charts: a heart-rate line, a heart-rate-zone bar chart, a
 * speed line and a height line. qrySportChart fetches the points for mType over a time range,
 * stores them in mDatas and builds ChartItem rows into mChartlist, which ChartDataAdapter renders
 * in the ListView. onActivityCreated rebuilds the same rows from mDatas when data is already
 * present. generateDataLine turns mDatas into the chart data for each row, while sorted copies of
 * the values supply the average and maximum shown with each line. mType survives recreation
 * through the saved-instance Bundle.
 */
package com.lanvofen.android.ferace.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import com.lanvofen.android.ferace.entity.ChartItem;
import com.lanvofen.android.ferace.entity.HorizontalBarChartItem;
import com.lanvofen.android.ferace.entity.LineChartItem;
import com.lanvofen.android.ferace.entity.SpecialChartBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.android.ferace.utils.TimeUtils;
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
 * 专项图表fragment
 */
public class SpecialChartFragment extends BaseFragment {
    private static final String TAG = "SpecialChartFragment";
    private static final String TYPE_KEY = "type_key";
    /**
     * Chart kinds passed to generateDataLine and to the chart items as their type; the values 0 to
     * 3 fit the four view types that getViewTypeCount declares.
     */
    public static final int TYPE_SPEED = 0;
    public static final int TYPE_HEART_RATE = 1;
    public static final int TYPE_HIGH = 2;
    public static final int TYPE_HEART_RATE_ZONE = 3;
    private View mView;
    /**
     * Sent as the query's type parameter. The value 8 switches speed scaling from division by 1000
     * to division by 60. It is saved across recreation under TYPE_KEY.
     */
    private int mType;


    /**
     * Set this before calling qrySportChart, since mType is read when the request parameters are
     * built and again when the response is processed.
     */
    public void setSpecialChartFragmentType(int type) {
        mType = type;
    }


    /**
     * Rows shown by the list, in a fixed order: heart rate, heart-rate zones, speed, height. The
     * adapter is built over this same list object, so the code clears and refills it rather than
     * replacing it.
     */
    ArrayList<ChartItem> mChartlist = new ArrayList<>();
    private ListView listView;
    private ChartDataAdapter mAdapter;

    /**
     * Points from the last successful query. generateDataLine reads it by position, so x label i
     * and entry i describe the same point.
     */
    private List<SpecialChartBean> mDatas = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_chart, null);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores mType when the fragment is recreated, so the charts built below use the same
        // speed scaling as before.
        if (savedInstanceState != null) {
            mType = savedInstanceState.getInt(TYPE_KEY);
        }
        // Charts are rebuilt here only when a query has already filled mDatas, for example when
        // the view is recreated. Otherwise the list starts empty and the empty view shows until
        // qrySportChart returns.
        if (mDatas.size() > 0) {
            mChartlist.clear();
            ArrayList<Double> heartRates = new ArrayList<>();
            ArrayList<Double> speeds = new ArrayList<>();
            ArrayList<Double> highs = new ArrayList<>();
            for (int i = 0; i < mDatas.size(); i++) {
                SpecialChartBean item = mDatas.get(i);
                heartRates.add(ContextUtil.toDouble(item.heartRate));
                // Speed is divided by 60 for type 8 and by 1000 for every other type. For example,
                // a raw speed of 5000 becomes 5.0 on a non-8 type.
                if (mType != 8)
                    speeds.add(ContextUtil.toDouble(item.speed) / 1000.0);
                else
                    speeds.add(ContextUtil.toDouble(item.speed) / 60.0);
                highs.add(ContextUtil.toDouble(item.high));
            }
            mComparator = new Comparator<Double>() {//临时比较器
                @Override
                public int compare(Double o1, Double o2) {
                    return o1 > o2 ? 1 : -1;
                }

            };

            // The ascending sort puts each maximum at the last index, which the max strings below
            // read.
            Collections.sort(heartRates, new myComparator());//按myComparator比较的结果排序，升序
            Collections.sort(speeds, new myComparator());//按myComparator比较的结果排序，升序
            Collections.sort(highs, new myComparator());//按myComparator比较的结果排序，升序
            String avg = getAvgheartRates(false, heartRates);
            // The maximum heart rate is the last sorted value, truncated to a whole number: 152.7
            // shows as 152.
            String max = String.valueOf((int) (heartRates.get(heartRates.size() - 1) + 0.0));
            mChartlist.add(new LineChartItem(getActivity(), generateDataLine(TYPE_HEART_RATE), TYPE_HEART_RATE, avg, max, mType));
            // The zone row has no average or maximum; its bars come from the zone buckets in
            // generateDataLine.
            mChartlist.add(new HorizontalBarChartItem(getActivity(), generateDataLine(TYPE_HEART_RATE_ZONE), TYPE_HEART_RATE_ZONE, mType));

            avg = getAvg(true, speeds);
            // Unlike heart rate and height, the speed maximum keeps its fraction and is formatted
            // by getXiaoshu2String.
            max = ContextUtil.getXiaoshu2String(speeds.get(speeds.size() - 1));
            mChartlist.add(new LineChartItem(getActivity(), generateDataLine(TYPE_SPEED), TYPE_SPEED, avg, max, mType));

            avg = getAvg(false, highs);
            max = String.valueOf((int) (highs.get(highs.size() - 1) + 0.0));
            mChartlist.add(new LineChartItem(getActivity(), generateDataLine(TYPE_HIGH), TYPE_HIGH, avg, max, mType));
        }
        // If no rows exist, the ListView shows emptyView instead.
        listView = (ListView) mView.findViewById(R.id.listview);
        TextView emptyView = (TextView) mView.findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);
        // add data
        mAdapter = new ChartDataAdapter(getActivity(), mChartlist);
        listView.setAdapter(mAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt(TYPE_KEY, mType);
        }
    }

    private Comparator mComparator;

    /**
     * Orders values ascending and returns 0 for equal values, as Collections.sort expects of a
     * comparator.
     */
    class myComparator implements Comparator<Double>//临时比较器
    {
        @Override
        public int compare(Double aDouble, Double t1) {
            return aDouble.compareTo(t1) > 0 ? 1 : aDouble.compareTo(t1) < 0 ? -1 : 0;
        }
    }

    /**
     * Builds the chart data for one row kind from mDatas. Heart rate, speed and height become a
     * LineData with one entry per point, labelled by bean.day. The zone kind becomes a BarData
     * with five fixed categories whose bars are shares of valid heart-rate readings. Any other
     * type returns a LineData with no entries.
     */
    private ChartData<?> generateDataLine(int type) {
        List<Entry> yVals = new ArrayList<Entry>();
        List<String> xVals = new ArrayList<String>();
        List<BarEntry> yBarVals = new ArrayList<BarEntry>();
        switch (type) {
            case TYPE_HEART_RATE: {
                for (int i = 0; i < mDatas.size(); i++) {
                    SpecialChartBean bean = mDatas.get(i);
                    xVals.add(bean.day);
                    yVals.add(new Entry(ContextUtil.toFloat(bean.heartRate), i));
                }
            }
            break;
            case TYPE_SPEED: {
                for (int i = 0; i < mDatas.size(); i++) {
                    SpecialChartBean bean = mDatas.get(i);
                    xVals.add(bean.day);
                    // Uses the same scaling as the speed list in the callers, so the line matches
                    // the average and maximum shown beside it.
                    if (mType != 8)
                        yVals.add(new Entry(ContextUtil.toFloat(bean.speed) / 1000.0f, i));
                    else
                        yVals.add(new Entry(ContextUtil.toFloat(bean.speed) / 60f, i));
                }
            }
            break;
            case TYPE_HIGH: {
                for (int i = 0; i < mDatas.size(); i++) {
                    SpecialChartBean bean = mDatas.get(i);
                    xVals.add(bean.day);
                    yVals.add(new Entry(ContextUtil.toFloat(bean.high), i));
                }
            }
            break;
            case TYPE_HEART_RATE_ZONE:
                List<Float> HRs = new ArrayList<Float>();
                List<Float> warmupHR = new ArrayList<Float>();
                List<Float> burnHR = new ArrayList<Float>();
                List<Float> heartLungHR = new ArrayList<Float>();
                List<Float> muscleHR = new ArrayList<Float>();
                List<Float> cautionHR = new ArrayList<Float>();
                // Age is the current year minus the year taken from the user's birthday, so months
                // are ignored. The maximum heart rate is then 220 minus age.
                String sTime = TimeUtils.yyyy_MM_dd2yyyy(UserBean.getInstance().birthday);
                int age = ContextUtil.toInt(TimeUtils.getCurYear()) - ContextUtil.toInt(sTime);
                int MHR = 220 - age;
                // Readings of 30 or below are dropped. Each remaining reading counts toward the
                // total and falls into at most one zone by its fraction of MHR. With age 30, MHR
                // is 190, so 95 to under 114 is warmup, 114 to under 133 burn, 133 to under 152
                // heart-lung, 152 to under 171 muscle, and 171 to 190 caution. A reading of 120
                // lands in burn. Readings under 95 or above 190 count in the total but in no zone.
                for (int i = 0; i < mDatas.size(); i++) {
                    float heartRate = ContextUtil.toFloat(mDatas.get(i).heartRate);
                    if (heartRate > 30f) {
                        HRs.add(heartRate);
                        if (heartRate >= MHR * 0.5 && heartRate < MHR * 0.6) {
                            warmupHR.add(heartRate);
                        } else if (heartRate >= MHR * 0.6 && heartRate < MHR * 0.7) {
                            burnHR.add(heartRate);
                        } else if (heartRate >= MHR * 0.7 && heartRate < MHR * 0.8) {
                            heartLungHR.add(heartRate);
                        } else if (heartRate >= MHR * 0.8 && heartRate < MHR * 0.9) {
                            muscleHR.add(heartRate);
                        } else if (heartRate >= MHR * 0.9 && heartRate <= MHR) {
                            cautionHR.add(heartRate);
                        }
                    }
                }
                // Categories are added from caution down to warmup, and each bar keeps its fixed x
                // index 0 to 4. A zone whose share is zero gets no bar, while its label stays in
                // place.
                xVals.add(getString(R.string.caution));
                float cautionValue = ContextUtil.getPercentage(cautionHR.size(), HRs.size());
                if (cautionValue != 0) {
                    yBarVals.add(new BarEntry(cautionValue, 0));
                }
                xVals.add(getString(R.string.muscle));
                float muscleValue = ContextUtil.getPercentage(muscleHR.size(), HRs.size());
                if (muscleValue != 0) {
                    yBarVals.add(new BarEntry(muscleValue, 1));
                }
                xVals.add(getString(R.string.heartLung));
                float heartLungValue = ContextUtil.getPercentage(heartLungHR.size(), HRs.size());
                if (heartLungValue != 0) {
                    yBarVals.add(new BarEntry(heartLungValue, 2));
                }
                xVals.add(getString(R.string.burn));
                float burnValue = ContextUtil.getPercentage(burnHR.size(), HRs.size());
                if (burnValue != 0) {
                    yBarVals.add(new BarEntry(burnValue, 3));
                }
                xVals.add(getString(R.string.warmup));
                float warmValue = ContextUtil.getPercentage(warmupHR.size(), HRs.size());
                if (warmValue != 0) {
                    yBarVals.add(new BarEntry(warmValue, 4));
                }
                break;
            default:
                break;
        }

        int color = Color.rgb(16, 222, 211);
        ChartData<?> data;
        if (TYPE_HEART_RATE_ZONE == type) {
            // The bar set draws its values in white on top of the teal bars.
            BarDataSet set1 = new BarDataSet(yBarVals, "");
            set1.setColor(color);
            set1.setDrawValues(true);
            set1.setValueTextColor(Color.WHITE);//环值白色
            set1.setValueTextSize(9f);
            List<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(set1);// add the datasets
            // create a data object with the datasets
            data = new BarData(xVals, dataSets);
            return data;
        } else {

            LineDataSet set1 = new LineDataSet(yVals, "");
            // Lines draw no point values, circles or highlight color, only a smoothed curve with
            // the area below it filled.
            set1.setDrawValues(false);
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set1.setColor(color);
            set1.setCircleColor(Color.WHITE);
            set1.setLineWidth(1f);
            set1.setDrawCircles(false);
            set1.setDrawCircleHole(false);
            set1.setValueTextSize(9f);
            set1.setDrawFilled(true);
            set1.setHighLightColor(Color.TRANSPARENT);

            // The gradient fill drawable is applied only from API level 18; on older versions the
            // set keeps its default fill.
            if (ContextUtil.getSDKVersion() >= 18) {
                // fill the area below the line with a gradient drawable
                Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.fade_theme);
                set1.setFillDrawable(drawable);
            }
            LineData lineData;
            List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1);// add the datasets
            lineData = new LineData(xVals, dataSets);
            return lineData;
        }
    }

    /**
     * adapter that supports 4 different item types
     */
    private class ChartDataAdapter extends ArrayAdapter<ChartItem> {

        /**
         * Layout resource 0 is passed because each ChartItem produces its own view in getView.
         */
        public ChartDataAdapter(Context context, List<ChartItem> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Hands view creation to the row item along with the recycled view. ListView only
            // passes back a recycled view for rows of the same view type.
            return getItem(position).getView(position, convertView, getContext());
        }

        @Override
        public int getItemViewType(int position) {
            // return the views type
            return getItem(position).getItemType();
        }

        @Override
        public int getViewTypeCount() {
            // ListView requires view types from 0 to this count minus 1, and the rows here are
            // built with types 0 to 3.
            return 4; // we have 4 different item-types
        }
    }


    /**
     * Requests points for mType between startTime and endTime for the current device; nothing is
     * sent when no device is set. On a successful reply the old rows are cleared at once and then
     * rebuilt from the new points.
     */
    public void qrySportChart(String startTime, String endTime) {
        if (UserBean.getInstance().deviceBean != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("sn", UserBean.getInstance().deviceBean.sn);
            params.put("type", String.valueOf(mType));
            params.put("stime", startTime);
            params.put("etime", endTime);

            NetWorkManager.getInstance().qrySportChart(params, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    // Only a String reply is parsed. A missing retCode reads as -1, and any code
                    // other than 0 leaves the current charts untouched.
                    if (object instanceof String) {
                        JSONObject jo = null;
                        try {
                            jo = new JSONObject((String) object);
                            int retCode = jo.optInt("retCode", -1);
                            LogUtils.i(TAG, "qrySportChart retcode:" + retCode + "  mTYPE:" + mType);
                            if (retCode == 0) {
                                List<SpecialChartBean> list = new Gson().fromJson(jo.optString("data"), new TypeToken<List<SpecialChartBean>>() {
                                }.getType());
                                // Old data and rows are cleared and the adapter is notified before
                                // the new list is read, so a null or empty list leaves the chart
                                // list empty.
                                mDatas.clear();
                                mChartlist.clear();
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                                if (list != null) {
                                    ArrayList<Double> heartRates = new ArrayList<>();
                                    ArrayList<Double> speeds = new ArrayList<>();
                                    ArrayList<Double> highs = new ArrayList<>();
                                    for (int i = 0; i < list.size(); i++) {
                                        SpecialChartBean item = list.get(i);
                                        // Each point's x label is its time reduced by
                                        // compactToHourMinute.
                                        item.day = TimeUtils.compactToHourMinute(item.time);
                                        heartRates.add(ContextUtil.toDouble(item.heartRate));
                                        if (mType != 8)
                                            speeds.add(ContextUtil.toDouble(item.speed) / 1000.0);
                                        else
                                            speeds.add(ContextUtil.toDouble(item.speed) / 60.0);
                                        highs.add(ContextUtil.toDouble(item.high));
                                    }
                                    Collections.sort(heartRates, new myComparator());//按myComparator比较的结果排序，升序
                                    Collections.sort(speeds, new myComparator());//按myComparator比较的结果排序，升序
                                    Collections.sort(highs, new myComparator());//按myComparator比较的结果排序，升序

                                    // mDatas must be filled before generateDataLine runs, since
                                    // that method reads the points from there.
                                    mDatas.addAll(list);
                                    // Rows are built only when there are points and mActivity is
                                    // set, since the chart items and the zone labels use the
                                    // activity.
                                    if (mDatas.size() > 0 && mActivity != null) {
                                        String avg = getAvgheartRates(false, heartRates);
                                        String max = String.valueOf((int) (heartRates.get(heartRates.size() - 1) + 0.0));
                                        mChartlist.add(new LineChartItem(getActivity(), generateDataLine(TYPE_HEART_RATE), TYPE_HEART_RATE, avg, max, mType));
                                        mChartlist.add(new HorizontalBarChartItem(getActivity(), generateDataLine(TYPE_HEART_RATE_ZONE), TYPE_HEART_RATE_ZONE, mType));

                                        avg = getAvg(true, speeds);
                                        max = ContextUtil.getXiaoshu2String(speeds.get(speeds.size() - 1));
                                        mChartlist.add(new LineChartItem(getActivity(), generateDataLine(TYPE_SPEED), TYPE_SPEED, avg, max, mType));

                                        avg = getAvg(false, highs);
                                        max = String.valueOf((int) (highs.get(highs.size() - 1) + 0.0));
                                        mChartlist.add(new LineChartItem(getActivity(), generateDataLine(TYPE_HIGH), TYPE_HIGH, avg, max, mType));
                                        // Setting the adapter again makes the ListView reload the
                                        // refilled rows.
                                        listView.setAdapter(mAdapter);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }


                }

                @Override
                public void onFail(ServerError error) {

                }
            });
        }
    }

    //心率平均
    private String getAvgheartRates(boolean isSpeed, ArrayList<Double> nums) {
        // Readings under 30 are counted in i and left out of both the sum and the divisor. For 20,
        // 100 and 120, i is 1 and the result is 220 / 2 = 110. If every reading is under 30, the
        // division is 0 / 0, which gives NaN, and the int cast yields 0.
        double sum = 0;
        int i = 0;
        for (double item : nums) {
            if (item < 30) {
                i++;
            } else {
                sum += item;
            }
        }
        return isSpeed ? ContextUtil.getXiaoshu2String((sum / nums.size()) - i) : String.valueOf((int) (sum / (nums.size() - i)));
    }

    //平均速度，高度
    private String getAvg(boolean isSpeed, ArrayList<Double> nums) {
        // Averages every value, and i stays 0. Speeds 2.0, 3.0 and 4.0 give 3.0, formatted by
        // getXiaoshu2String. Heights are truncated, so 10, 11 and 13 give 11.
        double sum = 0;
        int i = 0;
        for (double item : nums) {
            sum += item;
        }
        return isSpeed ? ContextUtil.getXiaoshu2String((sum / nums.size()) - i) : String.valueOf((int) (sum / (nums.size() - i)));
    }
}
