/*
 * Shows sport records grouped by month in an ExpandableListView. Each group row shows its
 * year-month, total kilometers and an arrow for its expanded state, and each child row shows one
 * record's type, day, time, distance, duration, heart rate and pace. Child rows sit in a
 * SwipeLayout that drags open a delete control, and mSwipeLayout remembers the last opened row so
 * that starting to open another closes it first. Tapping delete sends the device sn and the
 * record's type and times to the server through remove; only a reply whose retCode is "0" drops
 * the record, drops its group if it is left empty, and refreshes the list.
 */
package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.activity.SpecialDetailActivity;
import com.lanvofen.android.ferace.entity.HistoryRecordBean;
import com.lanvofen.android.ferace.entity.HostoryRecordExpandableBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.SpecialDetailHolder;
import com.lanvofen.android.ferace.view.swipeLayout.SwipeLayout;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class HistoryRecordExpandableListAdapter extends BaseExpandableListAdapter{
	private Context mContext;
	/**
	 * Kept as the caller's list; remove changes it in place, so the caller sees the deletions too.
	 */
	private List<HostoryRecordExpandableBean> mGroups;
	/**
	 * 最近打开的SwipeLayout
	 */
	private SwipeLayout mSwipeLayout;
	public HistoryRecordExpandableListAdapter(Context context, List<HostoryRecordExpandableBean> groups) {
		mContext = context;
		mGroups = groups;
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Read on every call, so removals made in remove are reflected once notifyDataSetChanged
		// runs.
		return mGroups.get(groupPosition).getHistoryBeanList().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).getHistoryBeanList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions within the group and hasStableIds reports false, so rows are not
		// tracked by id across data changes.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Inflates a fresh header on every call instead of reusing convertView, so the arrow icon
		// always matches the current isExpanded.
		View v = LayoutInflater.from(mContext).inflate(R.layout.item_history_record_title, null);
		HostoryRecordExpandableBean hostoryRecordExpandableBean = mGroups.get(groupPosition);
		TextView tv = (TextView) v.findViewById(R.id.classify_tv);
		TextView tvTotalDistance = (TextView) v.findViewById(R.id.total_distance_tv);
		ImageView imageView = (ImageView) v.findViewById(R.id.classify_img);
		if (isExpanded) {
			imageView.setImageResource(R.drawable.icon_down_arrow);
		} else {
			imageView.setImageResource(R.drawable.icon_right_arrow);
		}
		tv.setText(hostoryRecordExpandableBean.getYearMonth());
		// The month's total kilometers are formatted by ContextUtil.getXiaoshu2String and placed
		// into the v_km string.
		tvTotalDistance.setText(mContext.getString(R.string.v_km, ContextUtil.getXiaoshu2String(hostoryRecordExpandableBean.getTotalKilometer())));
		return v;
	}

	@Override
	public View getChildView(final int groupPosition,final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		final HistoryRecordBean bean = (HistoryRecordBean) mGroups.get(groupPosition).getHistoryBeanList().get(childPosition);
		ViewHolder viewHolder;
		// Recorded before convertView is replaced, so the swipe listener below is attached only
		// once per inflated row.
		boolean isNewRow = convertView == null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_history_record_content, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Codes 1–5, 7 and 8 are handled. Any other code clears the icon and label.
		int type = ContextUtil.toInt(bean.type);
		switch (type) {
		case 1://远足
			viewHolder.ivType.setImageResource(R.drawable.ic_sports_hiking);
			viewHolder.tvType.setText(R.string.hiking);
			break;
		case 2://跑步
			viewHolder.ivType.setImageResource(R.drawable.ic_sports_running);
			viewHolder.tvType.setText(R.string.run);
			break;
		case 3://室内跑步
			viewHolder.ivType.setImageResource(R.drawable.ic_sports_indoor_running);
			viewHolder.tvType.setText(R.string.indoor_run);
			break;
		case 4://骑行
			viewHolder.ivType.setImageResource(R.drawable.ic_sports_cycling);
			viewHolder.tvType.setText(R.string.cycling);
			break;
		case 5://室内骑行
			viewHolder.ivType.setImageResource(R.drawable.ic_sports_cycling);
			viewHolder.tvType.setText(R.string.indoor_cycling);
			break;
		case 7://登山
			viewHolder.ivType.setImageResource(R.drawable.ic_sports_mountaineer);
			viewHolder.tvType.setText(R.string.climbing);
			break;
		case 8://游泳
			viewHolder.ivType.setImageResource(R.drawable.ic_sports_swiming);
			viewHolder.tvType.setText(R.string.swim);
			break;
		default:
			// Clearing stops a recycled row from keeping the previous record's icon and label.
			viewHolder.ivType.setImageDrawable(null);
			viewHolder.tvType.setText("");
			break;
		}
		
		viewHolder.tvDay.setText(bean.day);
		viewHolder.tvTime.setText(bean.time);
		// An empty or null distance shows as "0"; the other fields are shown as stored.
		viewHolder.tvDistance.setText(TextUtils.isEmpty(bean.distance) ? "0" : bean.distance);
		viewHolder.tvDuration.setText(bean.sportMinit);
		ContextUtil.toInt(bean.calorie);
		// The view named for calories shows the average heart rate, as the holder's field comment
		// also says.
		viewHolder.tvCalorie.setText(bean.averageHeartRate);
		viewHolder.tvAveragePace.setText(bean.averagePace);
		viewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SpecialDetailActivity.class);
				// The record reaches the detail screen through the SpecialDetailHolder singleton
				// rather than Intent extras, so it must be set before startActivity runs.
				SpecialDetailHolder.getInstance().setData(ContextUtil.toInt(bean.type), false, bean);
				mContext.startActivity(intent);
			}
		});
		viewHolder.tvDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captures groupPosition and bean from this bind; remove later takes the bean out
				// of the group's list using equals.
				remove(groupPosition,bean);
			}
		});
		// The listener refers only to the adapter's mSwipeLayout field and to the layout it is
		// given, not to row data, so one listener per inflated row stays valid when the row is
		// recycled.
		if (isNewRow) {
		viewHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener(){
			@Override
			public void onUpdate(SwipeLayout layout, int leftOffset,
					int topOffset) {
			}
			@Override
			public void onStartOpen(SwipeLayout layout) {
				// Closes the previously opened row as soon as another begins opening, so normally
				// only one row stays swiped open.
				if (mSwipeLayout != null && layout != mSwipeLayout) {
					mSwipeLayout.close(true);
				}
			}
			@Override
			public void onStartClose(SwipeLayout layout) {
			}
			@Override
			public void onOpen(SwipeLayout layout) {
				// Set only once a row is fully open; a successful delete in remove closes this
				// row.
				mSwipeLayout = layout;
			}
			@Override
			public void onHandRelease(SwipeLayout layout,
					float xvel, float yvel) {
			}
			@Override
			public void onClose(SwipeLayout layout) {
			}
		});
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	class ViewHolder {
		SwipeLayout swipeLayout;			// 滑动布局
		TextView tvDelete;					// 删除
		View contentLayout;					// 内布
		ImageView ivType;					// 运动类型
		TextView tvDay;						// 月 日
		TextView tvTime;					// 时间
		TextView tvType;					// 运动类型
		TextView tvDistance;				// 距离
		TextView tvDuration;				// 花费时间
		TextView tvCalorie;					// 平均心率
		TextView tvAveragePace;				// 平均配速
		public ViewHolder(View view) {
			swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe);
			// Registers the delete layout as the view revealed when dragging from the right edge.
			swipeLayout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.delete_layout));
			tvDelete = (TextView) view.findViewById(R.id.delete_tv);
			contentLayout = view.findViewById(R.id.content_layout);
			ivType = (ImageView) view.findViewById(R.id.type_iv);
			tvDay = (TextView) view.findViewById(R.id.day_tv);
			tvTime = (TextView) view.findViewById(R.id.time_tv);
			tvType = (TextView) view.findViewById(R.id.type_tv);
			tvDistance = (TextView) view.findViewById(R.id.distance_tv);
			tvDuration = (TextView) view.findViewById(R.id.duration_tv);
			tvCalorie = (TextView) view.findViewById(R.id.calorie_tv);
			tvAveragePace = (TextView) view.findViewById(R.id.average_pace_tv);
		}
	}
	
	/**
	 * 删除数据
	 * <br/>
	 * @param resultBean
	 */
	private void remove(final int groupPosition, final HistoryRecordBean resultBean) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Needs UserBean's deviceBean to be set, since its sn is read here before any request is
		// sent.
		params.put("sn", UserBean.getInstance().deviceBean.sn);
		params.put("type", resultBean.type);
		params.put("startTime", resultBean.startTime);
		params.put("endTime", resultBean.endTime);
		NetWorkManager.getInstance().removeSportResult(params, new RequestCallback(){

			@Override
			public void onSuccess(Object object) {
				// Only String replies are parsed; any other reply type, or any exception caught
				// below, leaves the data unchanged.
				if (object instanceof String) {
					try {
						JSONObject jsonObject = new JSONObject((String) object);
						String retCode = jsonObject.optString("retCode");
						if ("0".equals(retCode)) {
							if (mSwipeLayout != null) {
								mSwipeLayout.close(true);
							}
							// Example: if group 2 holds one record, its list becomes empty after
							// the delete, so group 2 is removed and the later groups each move
							// down one position.
							HostoryRecordExpandableBean hostoryRecordExpandableBean = mGroups.get(groupPosition);
							hostoryRecordExpandableBean.getHistoryBeanList().remove(resultBean);
							if (hostoryRecordExpandableBean.getHistoryBeanList().isEmpty()) {
								mGroups.remove(groupPosition);
							}
							notifyDataSetChanged();
						}
					} catch (Exception e) {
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
