/*
 * Builds one bar column per SleepBean for a chart of sleep totals, without extending any Android
 * adapter, so the caller drives getCount and getView itself. The constructor finds the largest
 * deep-plus-shallow total once, and every column's bars are weighted relative to it. Each column
 * is one seventh of the screen width. getView reuses a holder from the view tag, writes the total
 * as hours and minutes, sizes the two bars by layout weight, and highlights the label of the bean
 * marked as today.
 */
package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.entity.SleepBean;
import com.lanvofen.android.ferace.utils.DensityUtil;
import com.lanvofen.android.ferace.view.DinCondBlackTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SleepChartAdapter {
    private Context mContext;
    private List<SleepBean> mDatas;
    private LayoutInflater mInflater;
    private int mLayoutWidth;
    /**
     * Stays 0 when the list is null or empty. It is computed only once, so beans added later are
     * scaled against the original maximum.
     */
    private float maxDuration;
    private int weekColor = Color.rgb(150, 150, 150);

    public SleepChartAdapter(Context context, List<SleepBean> datas) {
        mContext = context;
        mDatas = datas;
        if (mDatas != null && !mDatas.isEmpty()) {
            List<Float> list = new ArrayList<>();
            for (SleepBean it : mDatas) {
                list.add(it.depthSleep + it.shallowSleep);
            }
            maxDuration = Collections.max(list);
        }
        mLayoutWidth = DensityUtil.getScreenWidth(mContext) / 7;
        mInflater = LayoutInflater.from(context);
    }


    public int getCount() {
        return mDatas.size();
    }

    public SleepBean getItem(int position) {
        return mDatas.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_sleep_chart_item, parent, false);
            holder = new ViewHolder();

            holder.layout = (View) convertView.findViewById(R.id.item_layout);
            holder.tvDuration = (DinCondBlackTextView) convertView.findViewById(R.id.duration_tv);
            holder.ivDepthSleep = (ImageView) convertView.findViewById(R.id.depthSleep_iv);
            holder.ivShallowSleep = (ImageView) convertView.findViewById(R.id.shallowSleep_iv);
            holder.tvWeek = (TextView) convertView.findViewById(R.id.week_tv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SleepBean sleepBean = getItem(position);
        holder.layout.setLayoutParams(new LinearLayout.LayoutParams(mLayoutWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        float duration = sleepBean.depthSleep + sleepBean.shallowSleep;
        // The positive-total check guards the divisions below. Any positive total also makes
        // maxDuration positive, because maxDuration is the largest total.
        if (duration > 0) {
            holder.tvDuration.setText(getDuration(duration));
            // For example, with a maximum of 8, a day of 6 hours with 2 shallow gives total 0.75,
            // a shallow weight of 2/6*0.75 = 0.25 and a deep weight of 0.75.
            float total = duration / maxDuration;
            float shallowSleepPercent = sleepBean.shallowSleep / duration * total;
            float depthSleepPercent = total;
            holder.ivDepthSleep.setVisibility(View.VISIBLE);
            holder.ivShallowSleep.setVisibility(View.VISIBLE);
            holder.ivShallowSleep.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, shallowSleepPercent));
            holder.ivDepthSleep.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, depthSleepPercent));
        } else {
            holder.ivDepthSleep.setVisibility(View.GONE);
            holder.ivShallowSleep.setVisibility(View.GONE);
        }
        holder.tvWeek.setText(sleepBean.title);
        // Both branches set color and background because a recycled view keeps the styling of its
        // previous day.
        if (sleepBean.isToday) {
            holder.tvWeek.setTextColor(Color.WHITE);
            holder.tvWeek.setBackgroundResource(R.drawable.bg_week_selected);
        } else {
            holder.tvWeek.setTextColor(weekColor);
            holder.tvWeek.setBackground(null);
        }
        return convertView;
    }

    /**
     * Treats the whole part as hours and truncates the fraction to minutes, so 7.5 gives "07:30"
     * and 7.99 gives "07:59".
     */
    private String getDuration(float duration) {
        int H = (int) duration;
        int M = (int) ((duration - H) * 60);
        return String.format("%02d:%02d", H, M);
    }

    private class ViewHolder {
        private View layout;
        private DinCondBlackTextView tvDuration;
        private ImageView ivDepthSleep;
        private ImageView ivShallowSleep;
        private TextView tvWeek;
    }

}
