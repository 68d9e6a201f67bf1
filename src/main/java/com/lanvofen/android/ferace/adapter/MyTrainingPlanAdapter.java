/*
 * Feeds a ListView with a training plan that mixes two row kinds: week header rows, whose bean
 * flag equals FLAG_TOP, and day rows for every other flag. getItemViewType sorts each row into one
 * of the two kinds and getViewTypeCount reports two, so the ListView only hands back a recycled
 * view built for the same kind. getView inflates or reuses the matching holder kept in the view's
 * tag, then binds it. Header rows show their week number against the weeknum of the last list
 * entry. Day rows show weekday, month-day, name and content, and pick a status icon and background
 * by comparing the row's start date with today.
 */
package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.entity.MyPlanDetialsBean;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 我的训练计划Adapter
 */
public class MyTrainingPlanAdapter extends BaseAdapter {
    /**
     * TRAINING and REST are compared with bean.type, while COMPLETED is compared with
     * bean.finishstatus, so the shared value "1" means different things in each field.
     */
    public static final String TRAINING = "1";// 训练
    public static final String REST = "2";// 休息
    public static final String COMPLETED = "1";// 已完成

    public static final int FLAG_CENTER = 1;
    public static final int FLAG_BOTTOM = 2;
    public static final int FLAG_ONLY_ONE = 3;

    /**
     * Held by reference and never null-checked in getCount, so the caller must pass a non-null
     * list and call notifyDataSetChanged after changing it.
     */
    private List<MyPlanDetialsBean> list;
    private Context mContext;

    public static final int TYPE_DATE = 0;
    public static final int TYPE_MSG = 1;
    /**
     * Only flag 0 makes a header row; FLAG_CENTER, FLAG_BOTTOM, FLAG_ONLY_ONE and any other value
     * all render as day rows.
     */
    public static final int FLAG_TOP = 0;
    /**
     * Must match the number of distinct values getItemViewType can return, and those values must
     * lie in 0..TYPE_COUNT-1, or the ListView's recycler breaks.
     */
    private static final int TYPE_COUNT = 2;


    public MyTrainingPlanAdapter(Context context, List<MyPlanDetialsBean> list) {
        mContext = context;
        this.list = list;

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MyPlanDetialsBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        MyPlanDetialsBean info = list.get(position);
        int type = 0;
        if (info.flag == FLAG_TOP) {
            type = TYPE_DATE;
        } else {
            type = TYPE_MSG;
        }
        return type;
    }


    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyPlanDetialsBean bean = getItem(position);
        DateViewHolder dateHolder = null;
        MsgViewHolder msgHolder = null;
        int type = getItemViewType(position);
        if (convertView == null) {
            switch (type) {
                case TYPE_DATE:
                    convertView = LayoutInflater.from(mContext).inflate(
                            R.layout.item_training_plan_date, null);
                    dateHolder = new DateViewHolder();
                    dateHolder.tvLetter = (TextView) convertView.findViewById(R.id.catalog_tv);
                    convertView.setTag(dateHolder);
                    break;
                case TYPE_MSG:
                    convertView = LayoutInflater.from(mContext).inflate(
                            R.layout.item_my_training_plan_detial, null);
                    msgHolder = new MsgViewHolder();
                    msgHolder.tvDetailsWeek = (TextView) convertView.findViewById(R.id.my_details_week_tv);
                    msgHolder.tvDetailsDay = (TextView) convertView.findViewById(R.id.my_details_day_tv);
                    msgHolder.tvDetailsName = (TextView) convertView.findViewById(R.id.my_details_name_tv);
                    msgHolder.tvDetailsContent = (TextView) convertView.findViewById(R.id.my_details_tv);
                    msgHolder.ivMyDetails = (ImageView) convertView.findViewById(R.id.my_details_iv);
                    msgHolder.mItemMyTrainPlanLayout = (LinearLayout) convertView.findViewById(R.id.item_my_train_plan_layout);
                    convertView.setTag(msgHolder);
                    break;
            }
        } else {
            // The cast to a holder is valid only because the ListView reuses views by view type,
            // so the tag always holds the holder of this kind.
            switch (type) {
                case TYPE_DATE:
                    dateHolder = (DateViewHolder) convertView.getTag();
                    break;
                case TYPE_MSG:
                    msgHolder = (MsgViewHolder) convertView.getTag();
                    break;
            }
        }
        Log.e("getView", "getView bean:" + new Gson().toJson(bean));
        if (type == TYPE_DATE) {
            if (list != null && list.size() > 0) {
                // The total is read from the last element, so the list is expected to end with the
                // final week. For example, a header with weeknum "3" in a list ending at "12"
                // formats total_week with "3" and "12".
                String totalWeek = list.get(list.size() - 1).weeknum;
                dateHolder.tvLetter.setText(mContext.getString(R.string.total_week, bean.weeknum, totalWeek));
            }
        } else {
            msgHolder.tvDetailsWeek.setText(TimeUtils.getWeekByDateStr(mContext, bean.beginTime));
            // substring(0, 10) keeps the leading date part of beginTime, so a beginTime shorter
            // than ten characters throws here.
            msgHolder.tvDetailsDay.setText(TimeUtils.slashDateToSlashMonthDay(bean.beginTime.substring(0, 10)));
            msgHolder.tvDetailsName.setText(bean.detailname);
            msgHolder.tvDetailsContent.setText(bean.content);

            // Today is turned into a slash date string and parsed with the same day-only pattern
            // as beginTime, so the before/after checks below compare calendar days.
            String time = TimeUtils.dateToSlashDate(TimeUtils.dateTimeToDate(TimeUtils.getTime()));
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
            Date persentTime = TimeUtils.string2Date(time, format);
            Date beginTime = TimeUtils.string2Date(bean.beginTime, format);
            // Completion wins over the date. Otherwise an unfinished row dated yesterday gets
            // ic_no_complete, one dated tomorrow gets ic_not_start, and one dated today gets
            // ic_processing.
            if (!TextUtils.isEmpty(bean.finishstatus) && bean.finishstatus.equals(COMPLETED)) {// 已完成
                msgHolder.ivMyDetails.setImageResource(R.drawable.ic_complete);
            } else if (beginTime.before(persentTime)) {// 未完成
                msgHolder.ivMyDetails.setImageResource(R.drawable.ic_no_complete);
            } else if (beginTime.after(persentTime)) {// 未开始
                msgHolder.ivMyDetails.setImageResource(R.drawable.ic_not_start);
            } else {// 进行中
                msgHolder.ivMyDetails.setImageResource(R.drawable.ic_processing);
            }

            // 判断是否为过去日期
            if (beginTime.before(persentTime)) {// 过去日期
                msgHolder.mItemMyTrainPlanLayout.setBackgroundColor(mContext.getResources().getColor(R.color.setting_color));
            } else {// 今天或未来日期
                msgHolder.mItemMyTrainPlanLayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            }

            // 设置休息类型不显示完成状态图标
            if (REST.equals(bean.type)) {
                msgHolder.ivMyDetails.setVisibility(View.INVISIBLE);
            } else {
                msgHolder.ivMyDetails.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    class MsgViewHolder {
        TextView tvDetailsWeek;
        TextView tvDetailsDay;
        TextView tvDetailsName;
        TextView tvDetailsContent;
        ImageView ivMyDetails;
        LinearLayout mItemMyTrainPlanLayout;
    }

    class DateViewHolder {
        TextView tvLetter;
    }
}
