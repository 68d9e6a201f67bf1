/*
 * Shows a training plan as a list that mixes week header rows with day entry rows, and each
 * PlanDetailsBean's flag decides which. getItemViewType maps FLAG_TOP to a header and every other
 * flag to an entry. getViewTypeCount tells the ListView there are two kinds, so a recycled view
 * comes back with the holder type that getView casts its tag to. Header rows show the week against
 * a total taken from the last bean's weeknum. Entry rows show the weekday, the month and day, and
 * the name, colored by the bean's type.
 */
package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.entity.PlanDetailsBean;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.google.gson.Gson;

import java.util.List;

public class TrainingPlanAdapter extends BaseAdapter {
    private Context mContext;
    private List<PlanDetailsBean> list;

    public TrainingPlanAdapter(Context context, List<PlanDetailsBean> list) {
        mContext = context;
        this.list = list;
    }

    /**
     * View type ids. They must stay within 0 to TYPE_COUNT - 1, as BaseAdapter requires of
     * getItemViewType.
     */
    public static final int TYPE_DATE = 0;
    public static final int TYPE_MSG = 1;
    private static final int TYPE_COUNT = 2;

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public PlanDetailsBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        PlanDetailsBean info = list.get(position);
        // FLAG_CENTER, FLAG_BOTTOM, FLAG_ONLY_ONE and any other value all yield TYPE_MSG; only
        // FLAG_TOP makes a header.
        return info.flag == FLAG_TOP ? TYPE_DATE : TYPE_MSG;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlanDetailsBean bean = getItem(position);

        MsgViewHolder msgHolder = null;
        DateViewHolder dateHolder = null;

        int type = getItemViewType(position);
        // A new view is inflated, and its holder built, for the row's type. Otherwise the tag of
        // the recycled view, which the ListView picks by that same type, is reused.
        if (convertView == null) {
            switch (type) {
                case TYPE_DATE:
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_training_plan_date, null);
                    dateHolder = new DateViewHolder();
                    dateHolder.tvLetter = (TextView) convertView.findViewById(R.id.catalog_tv);
                    convertView.setTag(dateHolder);
                    break;
                case TYPE_MSG:
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.item_training_plan_detial, null);
                    msgHolder = new MsgViewHolder();
                    msgHolder.tvDetailsWeek = (TextView) convertView.findViewById(R.id.details_week_tv);
                    msgHolder.tvDetailsDay = (TextView) convertView.findViewById(R.id.details_day_tv);
                    msgHolder.tvDetailsContent = (TextView) convertView.findViewById(R.id.details_content_tv);
                    msgHolder.mItemTrainingPlanLayout = (LinearLayout) convertView.findViewById(R.id.item_training_plan_layout);
                    convertView.setTag(msgHolder);
                    break;
            }
        } else {
            switch (type) {
                case TYPE_DATE:
                    dateHolder = (DateViewHolder) convertView.getTag();
                    break;
                case TYPE_MSG:
                    msgHolder = (MsgViewHolder) convertView.getTag();
                    break;
            }
        }
        Log.e("getView", "getView bean:" +  new Gson().toJson(bean));
        if (type == TYPE_DATE) {
            if (list != null && list.size() > 0) {
                // The total comes from the last bean, so the list is expected in order with the
                // final week last. For example, header weeknum "2" and last weeknum "5" fill
                // total_week with "2" and "5".
                String totalWeek = list.get(list.size() - 1).weeknum;
                dateHolder.tvLetter.setText(mContext.getString(R.string.total_week, bean.weeknum, totalWeek));
            }
        } else {
            msgHolder.tvDetailsWeek.setText(TimeUtils.getWeekByDateStr(mContext, bean.beginTime));
            // Only the first 10 characters of beginTime, its date part, are converted. A beginTime
            // shorter than 10 characters throws StringIndexOutOfBoundsException.
            msgHolder.tvDetailsDay.setText(TimeUtils.slashDateToSlashMonthDay(bean.beginTime.substring(0, 10)));
            msgHolder.tvDetailsContent.setText(bean.name);

            // Type "2" entries use train_plan_color and all others use black. Both branches set
            // all three colors so a recycled row does not keep an earlier row's color.
            if ("2".equals(bean.type))
            {
                msgHolder.tvDetailsWeek.setTextColor(mContext.getResources().getColor(R.color.train_plan_color));
                msgHolder.tvDetailsDay.setTextColor(mContext.getResources().getColor(R.color.train_plan_color));
                msgHolder.tvDetailsContent.setTextColor(mContext.getResources().getColor(R.color.train_plan_color));
            } else {
                msgHolder.tvDetailsWeek.setTextColor(mContext.getResources().getColor(R.color.black));
                msgHolder.tvDetailsDay.setTextColor(mContext.getResources().getColor(R.color.black));
                msgHolder.tvDetailsContent.setTextColor(mContext.getResources().getColor(R.color.black));
            }
        }

        return convertView;
    }

    /**
     * Values of PlanDetailsBean.flag. In this adapter only FLAG_TOP changes how a row is drawn.
     */
    public final static int FLAG_TOP = 0;//top
    public final static int FLAG_CENTER = 1;//中间
    public final static int FLAG_BOTTOM = 2;//结束
    public final static int FLAG_ONLY_ONE = 3;

    /**
     * Views of an entry row, looked up once when the row is inflated.
     */
    class MsgViewHolder {
        TextView tvDetailsWeek;//星期
        TextView tvDetailsDay;//第几天
        TextView tvDetailsContent;//文本
        LinearLayout mItemTrainingPlanLayout;//背景
    }

    /**
     * View of a week header row.
     */
    class DateViewHolder {
        TextView tvLetter;
    }

}
