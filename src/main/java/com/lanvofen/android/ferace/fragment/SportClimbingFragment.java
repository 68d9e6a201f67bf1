/*
 * Shows the latest climbing record in the shared special-sport layout: distance, duration, pace,
 * calories and a last-sync line. newInstance stores type code 7 in the arguments.
 * onActivityCreated draws the first inherited mBeans entry when one is cached, and otherwise calls
 * qrySportData. The success and failure hooks both render through setupView, and tapping the sync
 * text or icon calls the inherited syncSportData.
 */
package com.lanvofen.android.ferace.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseHomeSpecialFragment;
import com.lanvofen.android.ferace.entity.HomeSpecialBean;
import com.lanvofen.android.ferace.utils.ContextUtil;

/**
 * 爬山\登山
 */

public class SportClimbingFragment extends BaseHomeSpecialFragment implements
		View.OnClickListener {

	private TextView tvSyncTime;
	private ImageView imSyncTime;
	private TextView tvDistanceUnit;
	private TextView tvDistance;
	private TextView tvTime;
	private TextView tvPace;
	private TextView tvCalorie;
	private TextView tvCalorieUnit;

	public static SportClimbingFragment newInstance() {
		SportClimbingFragment fragment = new SportClimbingFragment();
		Bundle bundle = new Bundle();
		// Code 7 is the value SportFragment's record list maps to the climbing icon and label.
		bundle.putInt("type_key", 7);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_special, null);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tvSyncTime = (TextView) mView.findViewById(R.id.sync_time_tv);
		imSyncTime = (ImageView) mView.findViewById(R.id.sync_img_iv);
		tvSyncTime.setOnClickListener(this);
		imSyncTime.setOnClickListener(this);
		tvDistanceUnit = (TextView) mView.findViewById(R.id.distance_u_tv);
		tvDistance = (TextView) mView.findViewById(R.id.distance_tv);
		tvTime = (TextView) mView.findViewById(R.id.time_tv);
		tvCalorie = (TextView) mView.findViewById(R.id.calorie_tv);
		tvCalorieUnit = (TextView) mView.findViewById(R.id.calorie_u_tv);

		tvDistanceUnit.setText(getString(R.string.last_time_mileage_v,
				getTypeName()));
		tvPace = (TextView) mView.findViewById(R.id.pace_tv);
		// An empty mBeans starts a query; a cached first bean is drawn at once without a request.
		if (mBeans.isEmpty()) {
			initData();
		} else {
			setupView(mBeans.get(0));
		}
	}

	private void setupView(HomeSpecialBean bean) {
		// Skips drawing once the fragment is detached, because getString would then throw.
		if (!isAdded() || mActivity == null) {
			return;
		}
		String empty = getString(R.string.empty_data);
		// A missing bean or info puts the empty-data text in every value view; the calorie unit
		// view keeps its previous text.
		if (bean == null || bean.info == null) {
			tvCalorie.setText(empty);
			tvDistance.setText(empty);
			tvTime.setText(empty);
			tvPace.setText(empty);
			tvSyncTime.setText(getString(R.string.step_last_sync_time, empty,
					getTypeName()));
			return;
		}
		try {
			int calorie = ContextUtil.toInt(bean.info.calorie);
			// Integer division drops the remainder, so 2500 shows "2" with kcal and 999 shows
			// "999" with cal.
			if (calorie < 1000) {
				tvCalorie.setText(bean.info.calorie);
				tvCalorieUnit.setText(R.string.cal);
			} else {
				tvCalorie.setText(String.valueOf(calorie / 1000));
				tvCalorieUnit.setText(R.string.kcal);
			}
		} catch (NumberFormatException e) {
			// If a NumberFormatException is thrown, only the calorie views keep their old text;
			// the fields below are still filled.
			e.printStackTrace();
		}
		tvPace.setText(bean.info.averagePaceFormat);
		tvDistance.setText(bean.info.distanceFormat);
		tvTime.setText(bean.info.sportMinitFormat);
		tvSyncTime.setText(getString(R.string.step_last_sync_time,
				TextUtils.isEmpty(bean.info.startTime) ? empty
						: bean.info.startTime, getTypeName()));
	}

	@Override
	public void initData() {
		qrySportData();
	}

	@Override
	public void initDataSuccess() {
		// Reads index 0 without a size check, so mBeans must hold at least one bean when this
		// runs.
		setupView(mBeans.get(0));
	}

	@Override
	public void initDataFail(String msg) {
		setupView(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sync_img_iv:
		case R.id.sync_time_tv:
			syncSportData();
			break;
		}
	}

}
