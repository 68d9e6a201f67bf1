/*
 * Builds the main sport tab: today's workout count and distance, plus a list of up to five recent
 * records that open a detail screen or the full history. queryHistorySports fetches one page of
 * records, rewrites each record's fields into display strings, sums the records that started today
 * and refills the adapter. The refresh button first asks for a device push through syncSportData.
 * When that push succeeds, mSyncSportDataHandler polls queryHistorySports every five seconds for
 * three rounds. The isLoading flag and the shared progress dialog tie these requests together.
 */
package com.lanvofen.android.ferace.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragment;
import com.lanvofen.android.ferace.activity.HistoryRecordActivity;
import com.lanvofen.android.ferace.activity.MainActivity;
import com.lanvofen.android.ferace.activity.SpecialDetailActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.HistoryRecordBean;
import com.lanvofen.android.ferace.entity.PageBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.SpecialDetailHolder;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.android.ferace.view.InnerListView;
import com.lanvofen.android.ferace.view.PtrClassicRefreshLayout;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 运动 一级UI
 */

public class SportFragment extends BaseFragment implements View.OnClickListener {

	public PtrClassicRefreshLayout refreshLayout;
	private TextView tvEmpty;
	private InnerListView listView;
	private CommonAdapter<HistoryRecordBean> adapter;
	/**
	 * Backs the adapter and holds at most five records; it is cleared and refilled on each
	 * successful query.
	 */
	private List<HistoryRecordBean> mList = new ArrayList<>();
	private TextView tvTodaySportCount;
	private TextView tvTodaySportDistance;
	/**
	 * These totals count every record on the fetched page that started today, not only the five
	 * shown.
	 */
	private int todaySportsCount;
	private int todaySportsDistance;
	/**
	 * Parses each record's startTime; text that does not match this pattern raises ParseException
	 * in the loop below.
	 */
	private SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * True while a history request is pending, so overlapping calls from onResume and poll ticks
	 * return early; both callbacks clear it.
	 */
	private boolean isLoading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_sport, null);
		return mView;
	}

	/**
	 * Message code for the delayed poll ticks that follow a successful sync push.
	 */
	private static final int AUTO_F5 = 10;

	/**
	 * Counts poll ticks since the last successful push, which resets it to 0.
	 */
	private int mCount = 0;

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tvEmpty = (TextView) mView.findViewById(R.id.empty_tv);
		listView = (InnerListView) mView.findViewById(R.id.listview);
		tvTodaySportCount = (TextView) mView
				.findViewById(R.id.today_sport_times_tv);
		tvTodaySportDistance = (TextView) mView
				.findViewById(R.id.today_sport_distance_tv);
		mView.findViewById(R.id.refresh_iv).setOnClickListener(this);
		tvEmpty.setVisibility(View.GONE);
		adapter = new CommonAdapter<HistoryRecordBean>(getActivity(), mList,
				R.layout.item_sport_recorder) {
			@Override
			public void convert(ViewHolder holder, final HistoryRecordBean item) {
				ImageView iconIV = holder.getImageView(R.id.icon_iv);
				TextView tvType = holder.getTextView(R.id.date_tv);
				// A type code outside the switch, such as 6, leaves the icon unchanged and the
				// label empty.
				int type = ContextUtil.toInt(item.type);
				String type2 = "";
				switch (type) {
				case 1:
					iconIV.setImageResource(R.drawable.ic_sports_hiking);
					type2 = getResources().getString(R.string.hiking);
					break;
				case 2:
					iconIV.setImageResource(R.drawable.ic_sports_running);
					type2 = getResources().getString(R.string.run);
					break;
				case 4:
					iconIV.setImageResource(R.drawable.ic_sports_cycling);
					type2 = getResources().getString(R.string.cycling);
					break;
				case 3:
					iconIV.setImageResource(R.drawable.ic_sports_indoor_running);
					type2 = getResources().getString(R.string.indoor_run);
					break;
				case 5:
					iconIV.setImageResource(R.drawable.ic_sports_cycling);
					type2 = getResources().getString(R.string.indoor_cycling);
					break;
				case 7:
					iconIV.setImageResource(R.drawable.ic_sports_mountaineer);
					type2 = getResources().getString(R.string.climbing);
					break;
				case 8:
					iconIV.setImageResource(R.drawable.ic_sports_swiming);
					type2 = getResources().getString(R.string.swim);
					break;

				}
				// The date and time strings are written by queryHistorySports, and time already
				// starts with a space.
				tvType.setText(item.date + item.time + " " + type2);

				holder.setTextView(R.id.distance_tv, item.distance);
				holder.setTextView(R.id.sport_time_tv, item.sportMinit);
				int calorie = ContextUtil.toInt(item.calorie);
				holder.setTextView(R.id.calorie_tv, item.averageHeartRate);
				holder.setTextView(R.id.speed_pace_tv, item.averagePace);
				holder.getView(R.id.sport_recoder_layout).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent(getContext(),
										SpecialDetailActivity.class);
								// The detail screen receives its record through the
								// SpecialDetailHolder singleton rather than intent extras, so the
								// holder is set before startActivity.
								SpecialDetailHolder.getInstance().setData(
										ContextUtil.toInt(item.type), false,
										item);
								getContext().startActivity(intent);
							}
						});

			}
		};
		listView.setAdapter(adapter);
		listView.setFocusable(false);
		mView.findViewById(R.id.more_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getContext().startActivity(
								new Intent(getContext(),
										HistoryRecordActivity.class));
					}
				});

	}

	// 运动数据同步
	private Handler mSyncSportDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == AUTO_F5) {
				// After a push, queries run at 5, 10 and 15 seconds; the tick at 20 seconds reads
				// 3 and stops rescheduling. A tick whose query returns early because isLoading is
				// set still counts.
				if (mCount++ < 3) {
					queryHistorySports();
					Message msg2 = obtainMessage();
					msg2.what = AUTO_F5;
					sendMessageDelayed(msg2, 5000);
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the list each time the fragment resumes, for example on return from the detail
		// or history screen.
		queryHistorySports();
	}

	@Override
	public void onDestroyView() {
		// Removes pending poll ticks so that none calls queryHistorySports after the views are
		// gone.
		mSyncSportDataHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	public void refreshData() {
		// A null listView means onActivityCreated has not run yet, so the caller's progress dialog
		// is closed instead of starting a sync.
		if (listView == null) {
			DialogUtil.closeProgress();
			return;
		}
		syncSportData();

	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setStatusBar();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// Reapplies the status bar color each time the fragment is shown again.
			setStatusBar();
		}
	}

	private void setStatusBar() {
		// The color is changed only on API 23 and later.
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			StatusBarCompat.setStatusBarColor(getActivity(), getResources()
					.getColor(R.color.layout_title_color));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh_iv:
			// This cast requires MainActivity as the host; without a bound device, the bind dialog
			// replaces the refresh.
			MainActivity mainActivity = (MainActivity) mActivity;
			if (!mainActivity.isBindDevice()) {
				mainActivity.showBindDialog();
			} else {
				// This dialog is closed by the history query callbacks, by the sync callbacks when
				// no poll follows, or by the early exits in refreshData and syncSportData.
				DialogUtil.showProgress(getActivity(), R.string.loading);
				refreshData();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 查询历史运动记录
	 */
	private void queryHistorySports() {
		// Without a device, no request is sent: the dialog closes and the empty view appears.
		if (UserBean.getInstance().deviceBean == null) {
			DialogUtil.closeProgress();
			showEmtyView(true);
			return;
		}
		// Returns without closing the dialog, which the pending request's callback closes instead.
		if (isLoading) {
			return;
		}
		isLoading = true;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sn", UserBean.getInstance().deviceBean.sn);
		// Requests page 1 with up to 20 records and an empty type filter.
		params.put("type", "");
		params.put("curPage", "1");
		params.put("pageSize", "20");
		NetWorkManager.getInstance().qrySportHisData(params,
				new RequestCallback() {
					@Override
					public void onSuccess(Object object) {
						DialogUtil.closeProgress();
						// Stops before touching any view while the host activity is finishing.
						if (mActivity.isFinishing()) {
							return;
						}
						isLoading = false;
						if (object instanceof String) {
							try {
								String data = (String) object;
								JSONObject jo = new JSONObject(data);
								// A missing retCode reads as -1 and falls through to the empty
								// view below.
								int retCode = jo.optInt("retCode", -1);
								PageBean pageBean = new Gson().fromJson(
										jo.optString("page"), PageBean.class);
								if (retCode == 0) {
									List<HistoryRecordBean> list = new Gson()
											.fromJson(
													jo.optString("data"),
													new TypeToken<List<HistoryRecordBean>>() {
													}.getType());
									// Clearing the list and totals first keeps repeated queries
									// from accumulating.
									mList.clear();
									todaySportsCount = 0;
									todaySportsDistance = 0;
									if (list != null && !list.isEmpty()) {
										showEmtyView(false);
										Calendar calendar;
										try {
											for (HistoryRecordBean item : list) {
												Date date = format
														.parse(item.startTime);
												// Today's year, month and day are read from a fresh
												// Calendar before setTime moves it to the record's
												// start.
												calendar = Calendar
														.getInstance();
												int year = calendar
														.get(Calendar.YEAR);
												int month = calendar
														.get(Calendar.MONTH);
												int day = calendar
														.get(Calendar.DATE);

												calendar.setTime(date);
												int year2 = calendar
														.get(Calendar.YEAR);
												int month2 = calendar
														.get(Calendar.MONTH);
												int day2 = calendar
														.get(Calendar.DATE);
												int mileage = ContextUtil
														.toInt(item.distance);
												int sportMinit = ContextUtil
														.toInt(item.sportMinit);

												if (year == year2
														&& month == month2
														&& day == day2) {
													todaySportsCount++;
													todaySportsDistance += mileage;
													item.date = getResources()
															.getString(
																	R.string.today);
													item.time = String
															.format(" %02d:%02d",
																	calendar.get(Calendar.HOUR_OF_DAY),
																	calendar.get(Calendar.MINUTE));
												} else {
													// Calendar.MONTH is zero-based, so month index 2 and
													// day 7 give "03/07".
													item.date = String.format(
															"%02d/%02d",
															month2 + 1, day2);
													item.time = String
															.format(" %02d:%02d",
																	calendar.get(Calendar.HOUR_OF_DAY),
																	calendar.get(Calendar.MINUTE));
												}
												// Overwrites distance and sportMinit with display
												// text after their int values were kept in mileage
												// and sportMinit.
												item.distance = ContextUtil
														.getKm(mileage);
												item.sportMinit = TimeUtils
														.generateTimeS(sportMinit);
												// Pace uses the reciprocal of kilometres: mileage
												// 2000 and sportMinit 600 give 0.5 × 600 = 300, so h
												// = 5 and m = 0.
												if (mileage > 0) {
													float dist = mileage / 1000F;
													int h = (int) (1F / dist
															* sportMinit / 60F);
													int m = (int) (1F / dist
															* sportMinit % 60F);
													// Tiny distances give huge values: mileage 10 with
													// sportMinit 600 gives 60000 / 60 = 1000, so the
													// pace is capped at 999 and 99.
													if (h > 999) {
														h = 999;
														m = 99;
													}

													item.averagePace = getResources()
															.getString(
																	R.string.v_minute_v_second,
																	String.valueOf(h),
																	String.valueOf(m));
												} else {
													// Zero or negative mileage skips the division and
													// uses a fixed zero pace.
													item.averagePace = "0'00''";
												}
												// Only the first five records of the page are shown,
												// while the loop keeps summing all of them.
												if (mList.size() < 5) {
													mList.add(item);
												}
											}
										} catch (ParseException e) {
											e.printStackTrace();
										}
									} else {
										showEmtyView(true);
									}

									tvTodaySportCount.setText(getResources()
											.getString(
													R.string.today_sport_times,
													String.valueOf(todaySportsCount)));
									tvTodaySportDistance
											.setText(ContextUtil
													.getKm(todaySportsDistance));
									adapter.notifyDataSetChanged();
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// This is reached when retCode is non-zero or when the JSON cannot be
							// parsed.
							showEmtyView(true);
						}
					}

					@Override
					public void onFail(ServerError error) {
						DialogUtil.closeProgress();
						isLoading = false;
						showEmtyView(true);
					}
				});
	}

	/**
	 * INVISIBLE keeps the list's space in the layout while the empty text shows.
	 */
	private void showEmtyView(boolean isShow) {
		tvEmpty.setVisibility(isShow ? View.VISIBLE : View.GONE);
		listView.setVisibility(isShow ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * 同步手表端运动数据
	 */
	public void syncSportData() {
		// With no device or a detached fragment, the dialog is closed and no push is sent.
		if (UserBean.getInstance().deviceBean == null || !isAdded()) {
			DialogUtil.closeProgress();
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sn", UserBean.getInstance().deviceBean.sn);
		params.put("type", "1");
		NetWorkManager.getInstance().pushRefreshComm(params,
				new RequestCallback() {
					@Override
					public void onSuccess(Object object) {
						if (object instanceof String) {
							String data = (String) object;
							try {
								JSONObject jo = new JSONObject(data);
								int retCode = jo.optInt("retCode", -1);
								String msg = jo.optString("message");
								// On success the dialog stays open; the first poll fires five
								// seconds later, and the query callback closes it.
								if (retCode == 0) {
									mCount = 0;
									Message msg2 = mSyncSportDataHandler
											.obtainMessage();
									msg2.what = AUTO_F5;
									mSyncSportDataHandler.sendMessageDelayed(
											msg2, 5000);
								} else {
									DialogUtil.closeProgress();
								}
								// The server message appears as a toast whether or not retCode was
								// 0.
								if (!TextUtils.isEmpty(msg)) {
									ToastUtils.showShort(mActivity, msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								DialogUtil.closeProgress();
							}
						} else {
							DialogUtil.closeProgress();
						}
					}

					@Override
					public void onFail(ServerError error) {
						DialogUtil.closeProgress();
						ToastUtils.showShort(mActivity, R.string.sync_fail);
					}
				});
	}

}
