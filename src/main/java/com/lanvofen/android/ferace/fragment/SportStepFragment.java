/*
 * Shows a step-count summary (progress ring, steps, distance, target, calories and last sync time)
 * and a seven-day chart strip for the user's device. onActivityCreated builds seven placeholder
 * StepBeans, one per weekday name, dates each one relative to today, passes the list to
 * StepChartAdapter and then calls initData. initData sends two requests. The first fills mStepBean
 * and redraws the summary through setupView. The second writes daily totals into the shared
 * mStepList and refreshes the adapter. A "ferace_action_step_target_changed" broadcast updates the
 * target on mStepBean and redraws the view; the receiver registered in onActivityCreated is
 * unregistered in onDestroy.
 */
package com.lanvofen.android.ferace.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseHomeSpecialFragment;
import com.lanvofen.android.ferace.adapter.StepChartAdapter;
import com.lanvofen.android.ferace.entity.StepBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DateUtils;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.android.ferace.view.CircleProgressBar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SportStepFragment extends BaseHomeSpecialFragment implements View.OnClickListener {

	private static final String TAG = "SportStepFragment";

	private TextView tvSyncTime;
	private ImageView ivSyncImg;
	private CircleProgressBar mProgressBar;
	private TextView tvStep;
	private TextView tvMileage;
	private TextView tvTarget;
	private TextView tvCalorie;
	private RecyclerView mRecyclerView;
	private StepChartAdapter mAdapter;
	private String[] weeks;
	/**
	 * Latest summary from queryStep. It stays null until that request succeeds, and while it is
	 * null setupView shows placeholders.
	 */
	public StepBean mStepBean;

	/**
	 * Seven chart slots passed to mAdapter. initData edits these same objects and then calls
	 * notifyDataSetChanged.
	 */
	private ArrayList<StepBean> mStepList = new ArrayList<StepBean>();

	public static SportStepFragment newInstance() {
		SportStepFragment fragment = new SportStepFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("type_key", 6);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_step, null);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tvSyncTime = (TextView) mView.findViewById(R.id.sync_time_tv);
		tvSyncTime.setOnClickListener(this);
		ivSyncImg = (ImageView) mView.findViewById(R.id.sync_img_iv);
		ivSyncImg.setOnClickListener(this);
		mProgressBar = (CircleProgressBar) mView.findViewById(R.id.progress);

		tvStep = (TextView) mView.findViewById(R.id.step_tv);
		tvMileage = (TextView) mView.findViewById(R.id.mileage_tv);
		tvTarget = (TextView) mView.findViewById(R.id.target_tv);
		tvCalorie = (TextView) mView.findViewById(R.id.calorie_tv);

		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mRecyclerView.setNestedScrollingEnabled(false);

		// The loop below reads indices 0 to 6 of this array, so it needs at least seven entries.
		// Today's slot is found by exact string comparison with DateUtils.getWeek's result.
		weeks = getResources().getStringArray(R.array.sleep_week_array);
		String week = DateUtils.getWeek(mActivity, System.currentTimeMillis());

		// index of today within the week array
		int day = 0;
		// mStepList is a field that is created only once, so clearing it stops a repeated
		// onActivityCreated from appending a second set of seven slots.
		mStepList.clear();
		for (int i = 0; i < 7; i++) {
			StepBean stepBean = new StepBean();
			stepBean.stepNum = String.valueOf(0);
			// If no entry matches, day stays 0 and slot 0 gets neither isToday nor a date, because
			// the next loop skips index day.
			if (weeks[i].equals(week)) {
				day = i;
				stepBean.isToday = true;
				stepBean.weekDate = TimeUtils.formatPhotoDate(new Date());
			}
			stepBean.week = weeks[i];
			mStepList.add(stepBean);
		}
		// Dates every other slot by its offset from today. With today at index 3, slot 0 gets the
		// date three days back and slot 6 gets the date three days ahead. A fresh Calendar on each
		// pass stops the offsets from adding up.
		for (int i = 0; i < mStepList.size(); i++) {
			Calendar calendar = Calendar.getInstance();
			StepBean stepBean = mStepList.get(i);
			if (i != day) {
				calendar.add(Calendar.DAY_OF_MONTH, i - day);
				String date1 = TimeUtils.formatPhotoDate(calendar.getTime());
				stepBean.weekDate = date1;
			}
		}

		mAdapter = new StepChartAdapter(mActivity, mStepList);
		mRecyclerView.setAdapter(mAdapter);
		initData();
		// Registered through mActivity here and unregistered through mActivity in onDestroy, so
		// both calls use the same context.
		IntentFilter filter = new IntentFilter();
		filter.addAction("ferace_action_step_target_changed");
		mActivity.registerReceiver(mReceiver, filter);
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ferace_action_step_target_changed".equals(action)) {
				// Falls back to 10000 when the intent has no "value" extra. If no summary has
				// loaded yet, the new target is dropped and setupView still shows placeholders.
				int targetStep = intent.getIntExtra("value", 10000);
				if (mStepBean != null) {
					mStepBean.target = targetStep + "";
				}
				setupView();
			}
		}
	};

	private void setupView() {
		// Returns early when the fragment is detached, because getString needs an attached
		// fragment and network callbacks can arrive after detach.
		if (!isAdded()) {
			return;
		}
		final String emptyString = getString(R.string.empty_data);
		if (mStepBean == null) {
			tvStep.setText(emptyString);
			mProgressBar.setProgress(0);
			tvMileage.setText(getString(R.string.step_mileage_km_v, (emptyString)));
			tvTarget.setText(emptyString);
			tvCalorie.setText(getString(R.string.step_calorie_v, emptyString));
			tvSyncTime.setText(getString(R.string.step_last_sync_time, (emptyString), getTypeName()));
			return;
		} else {
			double step = ContextUtil.toDouble(mStepBean.stepNum);
			double target = ContextUtil.toDouble(mStepBean.target);
			// Progress is steps as a percentage of the target, clamped to 0 to 100: 4000 of 10000
			// gives 40. When the target parses to 0, any positive step count takes the 100 branch,
			// so the division never sees a zero target.
			if (step <= 0) {
				mProgressBar.setProgress(0);
			} else if (step >= target) {
				mProgressBar.setProgress(100);
			} else {
				int progress = (int) (step / target * 100);
				mProgressBar.setProgress(progress);
			}
			tvStep.setText(TextUtils.isEmpty(mStepBean.stepNum) ? emptyString : mStepBean.stepNum);
			if (!TextUtils.isEmpty(mStepBean.stepDistance)) {
				// The stored distance is divided by 1000 twice before display: 2,500,000 becomes
				// 2.5, which is then formatted by getXiaoshu2String.
				double m = ContextUtil.toDouble(mStepBean.stepDistance) / 1000;
				double km = m / 1000;
				tvMileage.setText(getString(R.string.step_mileage_km_v, ContextUtil.getXiaoshu2String(km)));
			} else {
				tvMileage.setText(getString(R.string.step_mileage_km_v, (emptyString)));
			}

			tvTarget.setText(TextUtils.isEmpty(mStepBean.target) ? emptyString : mStepBean.target);
			// A value under 1000 is shown with the cal string. From 1000 up, integer division
			// gives whole thousands, so 2500 shows as 2 with the other string.
			int c = (int) ContextUtil.toDouble(mStepBean.calorie);
			if (TextUtils.isEmpty(mStepBean.calorie)) {
				tvCalorie.setText(getString(R.string.step_calorie_v, emptyString));
			} else if (c < 1000) {
				tvCalorie.setText(getString(R.string.step_calorie_v_cal, c));
			} else {
				tvCalorie.setText(getString(R.string.step_calorie_v, "" + c / 1000));
			}
			tvSyncTime.setText(getString(R.string.step_last_sync_time,
                    TextUtils.isEmpty(mStepBean.createTime) ? emptyString : mStepBean.createTime, getTypeName()));
		}
	}

	@Override
	public void initData() {
		final UserBean bean = UserBean.getInstance();
		if (bean.deviceBean == null || !isAdded()) {
			return;
		}
		// Two independent requests whose callbacks have no set order: this one fetches the
		// summary, and the one below fetches the per-day list.
		NetWorkManager.getInstance().queryStep(bean.deviceBean.sn, null, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				if (object instanceof String) {
					try {
						JSONObject jo = new JSONObject((String) object);
						// A missing retCode reads as -1, so only an explicit 0 replaces mStepBean.
						// Any other code, or malformed JSON, leaves the view as it was.
						int code = jo.optInt("retCode", -1);
						if (code == 0) {
							mStepBean = new Gson().fromJson(jo.optString("data"), StepBean.class);
							setupView();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFail(ServerError error) {
				// On failure the view is redrawn from whatever mStepBean already holds, which may
				// be null.
				setupView();
			}
		});
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("sn", bean.deviceBean.sn);
		// A nearDay value of 7 matches the seven slots built in onActivityCreated.
		params.put("nearDay", "7");
		NetWorkManager.getInstance().qryStepDetList(params, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				// The refresh on sportFragment's layout is completed on both success and failure
				// of this list request, not the summary request.
				if (sportFragment != null && sportFragment.refreshLayout != null) {
					sportFragment.refreshLayout.refreshComplete();
				}
				if (object instanceof String) {
					try {
						JSONObject jo = new JSONObject((String) object);
						int code = jo.optInt("retCode", -1);
						if (code == 0) {
							@SuppressWarnings("serial")
							List<StepBean> list = new Gson().fromJson(jo.optString("data"),
									new TypeToken<List<StepBean>>() {
									}.getType());
							if (list != null && list.size() > 0) {
								for (StepBean stepBean : list) {
									for (StepBean bean : mStepList) {
										// A record is merged into every slot whose formatted date
										// appears in its createTime. When several records match
										// one slot, the last one in the list wins. Slots with no
										// matching record keep a stepNum of 0.
										if (stepBean.createTime.contains(bean.weekDate)) {
											bean.stepNum = stepBean.stepNum;
											bean.target = stepBean.target;
										}
									}
								}
							}
							// The list has already been updated in place; only the adapter refresh
							// is skipped once the activity is gone.
							if (mActivity == null || mActivity.isFinishing()) {
								return;
							}
							mAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFail(ServerError error) {
				if (sportFragment != null && sportFragment.refreshLayout != null) {
					sportFragment.refreshLayout.refreshComplete();
				}
			}
		});

	}

	@Override
	public void onClick(View v) {
		// Both the sync icon and the sync time text trigger syncSportData.
		switch (v.getId()) {
		case R.id.sync_img_iv:
		case R.id.sync_time_tv:
			syncSportData();
			break;

		default:
			break;
		}
	}

	@Override
	public void initDataSuccess() {
	}

	@Override
	public void initDataFail(String retMsg) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mActivity.unregisterReceiver(mReceiver);
	}
}
