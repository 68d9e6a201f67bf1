/*
 * Backs a RecyclerView of daily step circles for a week. onCreateViewHolder inflates a row whose
 * holder looks up its views once. onBindViewHolder sizes the progress circle to a square, labels
 * the day and highlights the day marked as today. It then sets the circle's maximum from the
 * bean's target string and its progress from the step count string, both converted through
 * ContextUtil.toInt.
 */
package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.entity.StepBean;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DensityUtil;
import com.lanvofen.android.ferace.view.CircleProgressBar;

import java.util.List;

public class StepChartAdapter extends RecyclerView.Adapter<StepChartAdapter.ViewHolder> {
    private Context mContext;
    private List<StepBean> mDatas;
    private LayoutInflater mInflater;
    private int mLayoutWidth;
    private int weekColor = Color.rgb(150, 150, 150);

    public StepChartAdapter(Context context, List<StepBean> datas) {
        mContext = context;
        mDatas = datas;
        mInflater = LayoutInflater.from(context);
        // Seven columns, each minus 6dp. For example, a 1080px screen at 3x density gives 1080 / 7
        // = 154, minus 18, for a 136px circle.
        mLayoutWidth = DensityUtil.getScreenWidth(mContext) / 7
                - DensityUtil.dip2px(mContext, 6);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout layout;
        private CircleProgressBar progressBar;
        private TextView tvWeek;

        public ViewHolder(View convertView) {
            super(convertView);
            layout = (LinearLayout) convertView.findViewById(R.id.item_layout);
            progressBar = (CircleProgressBar) convertView.findViewById(R.id.progress_bar);
            tvWeek = (TextView) convertView.findViewById(R.id.week_tv);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.layout_step_chart_item, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        StepBean data = getItem(position);

        holder.progressBar.setLayoutParams(new LinearLayout.LayoutParams(mLayoutWidth, mLayoutWidth));

        holder.tvWeek.setText(data.week);
        // Both branches set color and background because a recycled holder keeps the styling of
        // its previous day.
        if (data.isToday) {
            holder.tvWeek.setTextColor(Color.WHITE);
            holder.tvWeek.setBackgroundResource(R.drawable.bg_week_selected);
        } else {
            holder.tvWeek.setTextColor(weekColor);
            holder.tvWeek.setBackground(null);
        }
        // The maximum is set before the progress, so each circle's fill is measured against its
        // own day's target.
        holder.progressBar.setMaxProgress(ContextUtil.toInt(data.target, 10000));
        holder.progressBar.setProgress(ContextUtil.toInt(data.stepNum));
    }

    @Override
    public int getItemCount() {
        // mDatas is never null-checked, so the caller must pass a non-null list.
        return mDatas.size();
    }

    public StepBean getItem(int i) {
        return mDatas.get(i);
    }

}
