/*
 * Renders bar chart data as a list of coloured horizontal bars with percent labels rather than as
 * a drawn chart. getView reads the titles, values and colours of the first data set, copies them
 * into DataBean rows in reverse order and binds them through a CommonAdapter. Each bar's layout
 * weight is its value. A help icon opens HeartRateHelpActivity, and the divider is hidden at
 * position 0.
 */
package com.lanvofen.android.ferace.entity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.activity.HeartRateHelpActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.ViewUtils;
import com.lanvofen.android.ferace.view.HeartRateAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向进度条
 */
public class HorizontalBarChartItem extends ChartItem {

    private Context mContext;
    HeartRateAxisValueFormatter mFormatter;

    private int mTypeFragment;
    private int mType;

    public HorizontalBarChartItem(Context context, ChartData<?> cd, int type, int typeFragment) {
        super(cd);
        this.mContext = context;
        mTypeFragment = typeFragment;
        mType = type;
        mFormatter = new HeartRateAxisValueFormatter();

    }

    @Override
    public int getItemType() {
        return TYPE_BARCHART;
    }

    @Override
    public View getView(int position, View convertView, Context c) {

        // Inflates a new layout on every call, without a parent and without using convertView.
        View view = LayoutInflater.from(c).inflate(R.layout.item_horizontalbarchart, null);
        // Assumes the data is BarData whose first set is a BarDataSet; any other type throws
        // ClassCastException.
        BarData data = (BarData) mChartData;
        List<String> titles = data.getXVals();
        BarDataSet dataSet = (BarDataSet) data.getDataSetByIndex(0);
        List<BarEntry> yVals = dataSet.getYVals();
        List<Integer> colors = dataSet.getColors();
        List<DataBean> list = new ArrayList<>();
        DataBean bean;
        // 倒序填充，使列表顺序与图表相反
        for (int i = titles.size()-1; i >=0; i--) {
            bean = new DataBean();
            bean.title = titles.get(i);
            // yVals and colors are indexed with the same i as titles, so each needs at least as
            // many entries as there are titles or get throws IndexOutOfBoundsException; titles [A,
            // B, C] give rows C, B, A.
            bean.value = yVals.get(i).getVal();
            bean.color = colors.get(i);
            list.add(bean);
        }
        ListView listView = (ListView) view.findViewById(R.id.listview);

        ImageView ivHelp = (ImageView) view.findViewById(R.id.help_iv);
        View line = view.findViewById(R.id.line_view);
        // Only the first position hides the divider view.
        if(position == 0){
            line.setVisibility(View.GONE);
        }
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the activity with the context given to the constructor, not the c passed
                // to getView.
                mContext.startActivity(new Intent(mContext , HeartRateHelpActivity.class));
            }
        });
        CommonAdapter<DataBean> adapter = new CommonAdapter<DataBean>(mContext, list, R.layout.item_zone_hearrate_layout) {
            @Override
            public void convert(ViewHolder helper, DataBean item) {
                helper.setTextView(R.id.title_tv, item.title);
                ImageView ivValue = helper.getImageView(R.id.value_iv);
                ivValue.setBackgroundColor(item.color);
                // The value doubles as the layout weight; for example, 25.5 gives weight 25.5
                // against the weights of the other views in the row layout.
                float weight = item.value;
                ivValue.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT, weight));

                // The label is the value formatted by ContextUtil.getXiaoshu2String with a percent
                // sign appended, so the data is treated as percentages.
                helper.setTextView(R.id.value_tv, ContextUtil.getXiaoshu2String(item.value) + "%");
            }
        };
        listView.setAdapter(adapter);
        ViewUtils.setListViewHeight(listView);
        return view;
    }

    /**
     * Row holder with a title, a bar value and a colour int taken from the data set.
     */
    class DataBean {
        public String title;
        public float value;
        public int color;
    }
}
