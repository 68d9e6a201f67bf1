/*
 * Binds sport history records to ListView rows, with a date heading above the first row of each
 * date. For each row, getView finds the first index with the same date through
 * getPositionForSection and shows the heading only at that index, so rows must be grouped by date
 * for each date to get one heading. It maps the numeric sport type to an icon and label, and
 * formats distance, duration and calories into resource strings. The row opens
 * HistoryRecordDetailsActivity with the record's type, start time and end time.
 */
package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.activity.HistoryRecordDetailsActivity;
import com.lanvofen.android.ferace.entity.HistoryRecordBean;
import com.lanvofen.android.ferace.utils.ContextUtil;

import java.util.List;

public class HistoryRecordAdapter extends BaseAdapter {
	/**
	 * May be null, in which case getCount returns 0 and no rows are shown.
	 */
	private List<HistoryRecordBean> list = null;
	private Context mContext;

	public HistoryRecordAdapter(Context context, List<HistoryRecordBean> list) {
		this.mContext = context;
		this.list = list;
	}

	
	public int getCount() {
		return list == null ? 0 : this.list.size();
	}

	public HistoryRecordBean getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_history_record, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final HistoryRecordBean bean = getItem(position);
		
		// 如果当前位置等于该日期第一次出现的位置，则显示分类标题
		if (position == getPositionForSection(bean.date)) {
			viewHolder.classifyLayout.setVisibility(View.VISIBLE);
			viewHolder.tvClassify.setText(bean.date);
		} else {
			viewHolder.classifyLayout.setVisibility(View.GONE);
		}
		// Only codes 1–5 and 8 set the icon and label. Any other code clears them.
		int type = ContextUtil.toInt(bean.type);
		switch (type) {
		case 1:
			viewHolder.ivType.setImageResource(R.drawable.ic_sport_hiking);
			viewHolder.tvType.setText(R.string.hiking);
			break;
		case 2:
			viewHolder.ivType.setImageResource(R.drawable.ic_sport_run);
			viewHolder.tvType.setText(R.string.run);
			break;
		case 3:
			viewHolder.ivType.setImageResource(R.drawable.ic_sport_run);
			viewHolder.tvType.setText(R.string.indoor_run);
			break;
		case 4:
			viewHolder.ivType.setImageResource(R.drawable.ic_sport_cycling);
			viewHolder.tvType.setText(R.string.cycling);
			break;
		case 5:
			viewHolder.ivType.setImageResource(R.drawable.ic_sport_cycling);
			viewHolder.tvType.setText(R.string.indoor_cycling);
			break;
		case 8:
			viewHolder.ivType.setImageResource(R.drawable.ic_sport_swim);
			viewHolder.tvType.setText(R.string.swim);
			break;
		default:
			// Clearing is needed because the holder is reused, otherwise a recycled row would keep
			// the previous record's icon and label.
			viewHolder.ivType.setImageDrawable(null);
			viewHolder.tvType.setText("");
			break;
		}
		
		viewHolder.tvDay.setText(bean.day);
		viewHolder.tvTime.setText(bean.time);
		// An empty or null distance is shown as "0" instead of an empty value.
		viewHolder.tvDistance.setText(mContext.getString(R.string.distance_v, TextUtils.isEmpty(bean.distance) ? "0" : bean.distance));
		viewHolder.tvDuration.setText(mContext.getString(R.string.duration_v, bean.sportMinit));
		int calorie = ContextUtil.toInt(bean.calorie);
		// Values of 1000 or more are divided by 1000 with integer truncation and use calorie_v;
		// smaller ones keep their value and use calorie_v_cal. Example: 2500 shows "2" with
		// calorie_v, and 800 shows "800" with calorie_v_cal.
		String calories = String.valueOf(calorie >= 1000 ? calorie/ 1000 : calorie);
		if (calorie >= 1000) {
			viewHolder.tvCalorie.setText(mContext.getString(R.string.calorie_v, calories));
		} else {
			viewHolder.tvCalorie.setText(mContext.getString(R.string.calorie_v_cal, calories));
		}
		// Replaced on every bind so the click sends the extras of the record the recycled row now
		// shows.
		viewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, HistoryRecordDetailsActivity.class);
				intent.putExtra("type", bean.type);
				intent.putExtra("startTime", bean.startTime);
				intent.putExtra("endTime", bean.endTime);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Holds the row's child views, looked up once at inflation and kept in the view's tag.
	 */
	class ViewHolder {
		View classifyLayout;
		View contentLayout;
		TextView tvClassify;
		ImageView ivType;
		TextView tvDay;
		TextView tvTime;
		TextView tvType;
		TextView tvDistance;
		TextView tvDuration;
		TextView tvCalorie;

		public ViewHolder(View view) {
			classifyLayout = view.findViewById(R.id.classify_layout);
			contentLayout = view.findViewById(R.id.content_layout);
			tvClassify = (TextView) view.findViewById(R.id.classify_tv);
			ivType = (ImageView) view.findViewById(R.id.type_iv);
			tvDay = (TextView) view.findViewById(R.id.day_tv);
			tvTime = (TextView) view.findViewById(R.id.time_tv);
			tvType = (TextView) view.findViewById(R.id.type_tv);
			tvDistance = (TextView) view.findViewById(R.id.distance_tv);
			tvDuration = (TextView) view.findViewById(R.id.duration_tv);
			tvCalorie = (TextView) view.findViewById(R.id.calorie_tv);
		}
	}

	public int getPositionForSection(String date) {
		// Linear scan, so each getView call costs up to one pass over the list; date.equals is
		// called on the argument, so the date passed in must be non-null.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).date;
			if (date.equals(sortStr)) {
				return i;
			}
		}
		return -1;
	}
}
