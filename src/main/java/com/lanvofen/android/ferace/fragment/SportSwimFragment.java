/*
 * Shows the first entry of mBeans as one sport record: calories with a cal or kcal unit, distance,
 * duration, pace, and its start time as the sync time. When the view is first shown, initData
 * queries through qrySportData unless mBeans already holds data. initDataSuccess then redraws from
 * mBeans.get(0), and initDataFail redraws with placeholders. Tapping the sync icon or the sync
 * text calls syncSportData.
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

public class SportSwimFragment extends BaseHomeSpecialFragment implements android.view.View.OnClickListener {

	private ImageView imSyncTime;
	private TextView tvDistanceUnit;
	private TextView tvDistance;
	private TextView tvTime;
	private TextView tvCalorieUnit;
	private TextView tvCalorie;
	private TextView tvSyncTime;
	private TextView tvPace;

	public static SportSwimFragment newInstance() {
		SportSwimFragment fragment = new SportSwimFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("type_key", 8);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
		// The distance label includes getTypeName and is set only here, not in setupView.
		tvDistanceUnit.setText(getString(R.string.last_time_mileage_m_v, getTypeName()));
		tvPace = (TextView) mView.findViewById(R.id.pace_tv);
		// Reusing already-loaded beans avoids a new query when the view is recreated.
		if (mBeans.isEmpty()) {
			initData();
		} else {
			setupView(mBeans.get(0));
		}
	}

	private void setupView(HomeSpecialBean bean) {
		if (!isAdded() || mActivity == null) {
			return;
		}
		final String emptyString = getString(R.string.empty_data);
		// A null bean or missing info resets the values to placeholders, while tvCalorieUnit and
		// tvDistanceUnit keep their current text.
		if (bean == null || bean.info == null) {
			tvCalorie.setText(emptyString);
			tvDistance.setText(emptyString);
			tvTime.setText(emptyString);

			tvPace.setText(emptyString);
			tvSyncTime.setText(getString(R.string.step_last_sync_time, (emptyString), getTypeName()));
		} else {
			try {
				// If toInt throws NumberFormatException, both calorie views keep their previous
				// text. Under 1000 the raw string is shown with cal; otherwise whole thousands are
				// shown with kcal, so 1800 shows as 1.
				int calorie = ContextUtil.toInt(bean.info.calorie);
				if (calorie < 1000) {
					tvCalorie.setText(bean.info.calorie);
					tvCalorieUnit.setText(R.string.cal);
				} else {
					tvCalorie.setText(String.valueOf(calorie / 1000));
					tvCalorieUnit.setText(R.string.kcal);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// These three fields are shown as received, with no empty-data fallback, unlike the
			// start time below.
			tvPace.setText(bean.info.averagePaceFormat);
			tvDistance.setText(bean.info.distance);
			tvTime.setText(bean.info.sportMinitFormat);
			tvSyncTime.setText(getString(R.string.step_last_sync_time,
					TextUtils.isEmpty(bean.info.startTime) ? emptyString : bean.info.startTime, getTypeName()));
		}

	}

	@Override
	public void initData() {
		qrySportData();
	}

	@Override
	public void onClick(View v) {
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
		// Always shows the first bean, so this needs mBeans to be non-empty; an empty list throws
		// IndexOutOfBoundsException.
		setupView(mBeans.get(0));
	}

	@Override
	public void initDataFail(String retMsg) {
		setupView(null);
	}
}
