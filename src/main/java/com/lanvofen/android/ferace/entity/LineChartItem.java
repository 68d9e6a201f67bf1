/*
 * Builds one list row holding a line chart with a title, an average label and a maximum label,
 * configured by a metric code and a screen code given at construction. The constructor stores the
 * context and replaces blank average or maximum text with a placeholder. Each getView call
 * inflates a fresh row and picks the title and left-axis floor from the metric code, hiding the
 * whole row for some combinations. It then styles the chart and hands it the data held by the base
 * class. The item also acts as the touch listener for its views and consumes every touch.
 */
package com.lanvofen.android.ferace.entity;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.LineData;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.view.CustomLineChart;

public class LineChartItem extends ChartItem implements View.OnTouchListener {


    private Context mContext;
    /**
     * Metric code read by getView: 0 selects the speed title, 1 heart rate and 2 altitude; any
     * other value leaves the layout's title and the chart's default axis floor unchanged.
     */
    private int mType;
    /**
     * Text for the average and maximum labels; never empty after construction, because null or
     * empty input is swapped for a placeholder.
     */
    private String mAvg;
    private String mMax;

    /**
     * Screen code that refines mType: 8 switches the speed title to the swim variant, and 3 or 8
     * hide the altitude row.
     */
    private int mSpecialType;

    /**
     * Offset added to a non-positive altitude minimum to push the axis floor below the lowest
     * point, e.g. a minimum of -2 gives a floor of -7.
     */
    private static final float Y_MIN_NEGATIVE = -5;

    private static class ViewHolder {

        CustomLineChart chart;
        TextView tvTitle;
        TextView tvAvg;
        TextView tvMax;

    }


    /**
     * @param cd ChartData需要显示的Chart状态
     */
    public LineChartItem(Context context, ChartData<?> cd, int type, String avg, String max, int typeFragment) {
        super(cd);
        mContext = context;
        mType = type;
        // Fallback when there is no context to read the localized placeholder from.
        String empty = "--";
        if (mContext != null) {
            empty = mContext.getString(R.string.empty_data);
        }
        mAvg = TextUtils.isEmpty(avg) ? empty : avg;
        mMax = TextUtils.isEmpty(max) ? empty : max;
        mSpecialType = typeFragment;
    }

    @Override
    public int getItemType() {
        // Fixed type code 1 reported for every line-chart row.
        return 1;
    }

    @Override
    public View getView(int position, View convertView, Context c) {
        ViewHolder holder = null;
        // A new holder and a freshly inflated layout are created on every call, and the passed
        // convertView is replaced, so the holder is never attached to the view.
        holder = new ViewHolder();
        convertView = LayoutInflater.from(c).inflate(R.layout.item_linechart, null);
        holder.chart = (CustomLineChart) convertView.findViewById(R.id.chart);
        holder.tvTitle = (TextView) convertView.findViewById(R.id.title_tv);
        holder.tvAvg = (TextView) convertView.findViewById(R.id.avg_tv);
        holder.tvMax = (TextView) convertView.findViewById(R.id.max_tv);

        View lineView = convertView.findViewById(R.id.line_view);
        // The divider is hidden only for the first row, so no separator appears above it.
        if (position == 0) {
            lineView.setVisibility(View.GONE);
        }

        // Registering this item on the labels and the root means onTouch, which returns true,
        // consumes their touch events.
        holder.tvTitle.setOnTouchListener(this);
        holder.tvAvg.setOnTouchListener(this);
        holder.tvMax.setOnTouchListener(this);
        convertView.setOnTouchListener(this);

        switch (mType) {
            case 0:
                if (mSpecialType == 8) {
                    holder.tvTitle.setText(R.string.swim_speed_u);
                } else {
                    holder.tvTitle.setText(R.string.speed_u);
                }
                holder.tvTitle.setVisibility(View.VISIBLE);
                holder.tvAvg.setVisibility(View.VISIBLE);
                holder.tvMax.setVisibility(View.VISIBLE);
                holder.chart.setVisibility(View.VISIBLE);
                holder.chart.getAxisLeft().setAxisMinValue(0f);
                break;
            case 1:
                holder.tvTitle.setVisibility(View.VISIBLE);
                holder.tvAvg.setVisibility(View.VISIBLE);
                holder.tvMax.setVisibility(View.VISIBLE);
                holder.chart.setVisibility(View.VISIBLE);
                holder.tvTitle.setText(R.string.heart_rate_u);
                holder.chart.getAxisLeft().setAxisMinValue(0f);
                break;
            case 2:
                holder.tvTitle.setText(R.string.altitude_u);
                // Screen codes 3 and 8 hide the title, both labels and the chart, but the axis
                // floor and data below are still set.
                if (mSpecialType == 3 || mSpecialType == 8) {
                    holder.tvTitle.setVisibility(View.GONE);
                    holder.tvAvg.setVisibility(View.GONE);
                    holder.tvMax.setVisibility(View.GONE);
                    holder.chart.setVisibility(View.GONE);
                }
                // The floor is 0 only when every altitude is above 0; a minimum of exactly 0 takes
                // the else branch and gives -5.
                if (mChartData.getYMin() > 0f) {
                    holder.chart.getAxisLeft().setAxisMinValue(0f);
                } else {
                    holder.chart.getAxisLeft().setAxisMinValue(mChartData.getYMin() + Y_MIN_NEGATIVE);
                }
                break;
        }
        holder.tvAvg.setText(mAvg);
        holder.tvMax.setText(mMax);
        // Shared text colour for the left-axis and bottom-axis labels.
        int color = Color.rgb(13, 32, 47);

        holder.chart.setDrawGridBackground(false);
        holder.chart.setDescription(null);
        holder.chart.setTouchEnabled(true);
        holder.chart.setDragEnabled(true);
        // Scaling is off and the minimum scale is 1 on both axes, so the chart keeps its full
        // width while dragging stays enabled.
        holder.chart.setScaleEnabled(false);
        holder.chart.setScaleMinima(1, 1);
        holder.chart.setPinchZoom(true);

        holder.chart.setNoDataText(c.getString(R.string.dont_have_data));
        holder.chart.getAxisRight().setEnabled(false);
        holder.chart.getXAxis().setDrawGridLines(false);
        // 不显示图例
        holder.chart.getLegend().setEnabled(false);

        holder.chart.getAxisLeft().setTextColor(color);
        holder.chart.getXAxis().setTextColor(color);
        // 让x轴在下面
        holder.chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // The cast requires the base-class data to be LineData; any other ChartData subclass
        // throws ClassCastException here.
        holder.chart.setData((LineData) mChartData);
        return convertView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true marks every touch as handled, so the registered views' own touch
        // handling, such as click handling, does not run.
        return true;
    }

}
