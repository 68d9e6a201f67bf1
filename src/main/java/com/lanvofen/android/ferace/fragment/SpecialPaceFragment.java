/*
 * Lists lap records supplied through setData; each row shows the distance, the duration and the
 * pace derived from them. mType picks the distance scale and label format, and is saved and
 * restored across recreation. Horizontal flings on the HSlidableListView are passed to an
 * OnViewPageListener so the host can page left or right.
 */
package com.lanvofen.android.ferace.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragment;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.HomeSpecialBean;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.android.ferace.view.HSlidableListView;

import java.util.ArrayList;
import java.util.List;

/**
 *专项配速 fragment
 */
public class SpecialPaceFragment extends BaseFragment {
    private static final String TYPE_KEY = "type_key";
    private View mView;
    /**
     * Type 8 divides distance by 100 and labels it with the raw distance. Any other value divides
     * by 1000 and labels the resulting km figure.
     */
    private int mType;

    public void setSpecialPaceFragmentType(int type) {
        mType = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_pace, null);
        return mView;
    }

    /**
     * Rows handed to the adapter; setData replaces its contents in place.
     */
    private List<HomeSpecialBean.CicleInfoBean> mList = new ArrayList<>();
    private HSlidableListView mListView;
    private CommonAdapter<HomeSpecialBean.CicleInfoBean> mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mType = savedInstanceState.getInt(TYPE_KEY);
        }
        mListView = (HSlidableListView) mView.findViewById(R.id.listview);
        // Flings are forwarded only when a listener is set; before setOnViewPageListener is called
        // they are ignored.
        mListView.setOnFlingListener(new HSlidableListView.OnFlingListener() {
            @Override
            public void onLeftFling() {
                if (mOnViewPageListener != null) {
                    mOnViewPageListener.onLeftViewPage();
                }
            }

            @Override
            public void onRightFling() {
                if (mOnViewPageListener != null) {
                    mOnViewPageListener.onRightViewPage();
                }
            }
        });
        TextView emptyView = (TextView) mView.findViewById(R.id.empty_view);
        mListView.setEmptyView(emptyView);
        // Runs after mListView is found, since initAdapter sets the adapter on it.
        initAdapter();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt(TYPE_KEY, mType);
        }
    }

    private void initAdapter() {
        mAdapter = new CommonAdapter<HomeSpecialBean.CicleInfoBean>(mActivity, mList, R.layout.item_pace_layout) {
            @Override
            public void convert(ViewHolder holder, HomeSpecialBean.CicleInfoBean item) {
                int index = mList.indexOf(item);
                long sportCircleTime = ContextUtil.toLong(item.sportCircleMinit);
                String k = "";
                double km = 0;
                if (mType == 8) {
                    // With type 8, distance 250 gives km 2.5 for the pace, and the label formats
                    // the integer 250 with hm_m.
                    km = ContextUtil.toDouble(item.distance) / 100.0;
                    k = getString(R.string.hm_m, ContextUtil.toInt(item.distance));
                } else {
                    km = ContextUtil.toDouble(item.distance) / 1000.0;
                    k = getString(R.string.km_v, ContextUtil.getXiaoshu2String(km));
                }

                long time;
                // A positive sportCircleMinit takes precedence. Otherwise the duration comes from
                // millisBetween divided by 1000.
                if (sportCircleTime > 0)
                    time = sportCircleTime;
                else
                    time = TimeUtils.millisBetween(item.startTime, item.endTime) / 1000;
                // Pace is time per unit of km. With distance 1000 on a non-8 type, km is 1.0, so
                // time 330 gives 5 min 30 s. A zero or unparsable distance shows a pace of
                // 0 min 0 s.
                int Min = km > 0 ? (int) (1.0 / km * time / 60.0) : 0;
                // Seconds come from the same per-unit time. For type 8, distance 50 and time 120
                // give 240 seconds per unit, which is 4 min 0 s.
                int second = km > 0 ? (int) (1.0 / km * time % 60.0) : 0;
                holder.setTextView(R.id.distance_tv, k);
                // The shown duration follows the same choice: generateTimeS for a positive
                // sportCircleMinit, otherwise dateSub over the start and end times.
                holder.setTextView(R.id.time_tv, sportCircleTime > 0 ? TimeUtils.generateTimeS(sportCircleTime) : TimeUtils.dateSub(item.startTime, item.endTime));
                holder.setTextView(R.id.pace_tv, getString(R.string.v_minute_v_second, Min, second));
            }
        };
        mListView.setAdapter(mAdapter);
    }

    /**
     * A null list clears the rows. Before onActivityCreated the adapter is still null, so only
     * mList changes, and initAdapter later builds the adapter from it.
     */
    public void setData(List<HomeSpecialBean.CicleInfoBean> list) {
        mList.clear();
        if (list != null) {
            mList.addAll(list);
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Lets the host page between data sets when the user flings the list left or right.
     */
    public interface OnViewPageListener {
        /**
         * 向左右加载
         */
        void onLeftViewPage();

        void onRightViewPage();
    }

    private OnViewPageListener mOnViewPageListener;

    public void setOnViewPageListener(OnViewPageListener onViewPageListener) {
        mOnViewPageListener = onViewPageListener;
    }
}
