/*
 * Shows one training plan's day-by-day schedule in one of two modes, chosen by the "flag" intent
 * extra: a catalog plan the user can join, or a plan the user has already joined, with a progress
 * bar and a drop button. onCreate reads the extras, binds the views, and starts one server query
 * whose callback fills a list shared with the list adapter. Both queries give each day a date
 * based on a start date, then insert week header rows before the entries are added to that list.
 * Joining and dropping both require UserBean's deviceBean to be set; onResume fetches the user's
 * device list on every resume, and a successful join reopens this activity in mode "2" with the id
 * the server returns.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.MyTrainingPlanAdapter;
import com.lanvofen.android.ferace.adapter.TrainingPlanAdapter;
import com.lanvofen.android.ferace.entity.DeviceBean;
import com.lanvofen.android.ferace.entity.MyPlanDetialsBean;
import com.lanvofen.android.ferace.entity.PlanBean;
import com.lanvofen.android.ferace.entity.PlanDetailsBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class TrainingPlanDetialActivity extends BaseActivity {
	/**
	 * Values of the "flag" extra. Only TRAIN selects the joinable-catalog mode; MY_TRAIN, or any
	 * other value including a missing extra, selects the joined-plan mode.
	 */
	public final static String TRAIN = "1";
	public final static String MY_TRAIN = "2";

	private Button mJoinIssuedBtn;
	private Button mDropPlanBtn;
	private TextView mTrainPlanName;
	private TextView mTrainPlanContent;
	public ListView mPlanDetailsList;
	public ProgressBar mProgressBar;
	public TextView mTotalDistanceTv;
	public TextView mTotalDaysTv;
	private ImageView mTrainingPlanIv;
	private LinearLayout myTrainingPlanLayout;
	/**
	 * Copies of intent extras. In joined-plan mode, id is the joined plan's id rather than a plan
	 * type id. sportmile is the distance covered, scaled by 1000 for display the same way as the
	 * plan's sportdistance.
	 */
	private String desction;
	private String sportmile;
	/**
	 * Number of detail entries in the joined plan, counted before header rows are inserted. It is
	 * used as the "out of" figure in the days text.
	 */
	private String allDay;
	private String totalDay;
	private String flag;
	private String name, id;
	/**
	 * Backing lists for the two adapters. Each holds header rows (flag 0) mixed with day entries
	 * (flag 1), so its size is larger than the server's day count.
	 */
	public List<PlanDetailsBean> mList = new ArrayList<PlanDetailsBean>();
	public List<MyPlanDetialsBean> mMyPlanDetialsList = new ArrayList<MyPlanDetialsBean>();
	private int iconId;
	private TrainingPlanAdapter mAdapter;
	private MyTrainingPlanAdapter mPlanAdapter;
	/**
	 * Summary of the joined plan. It stays null until queryMyPlanDetail succeeds, and giveUpPlan
	 * does nothing while it is null.
	 */
	public PlanBean mBean;
	/**
	 * Formats to two decimal places, so a raw value of 5230 becomes 5.23 after division by 1000.
	 */
	DecimalFormat df = new DecimalFormat("0.00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_training_plan_detial);
		id = getIntent().getStringExtra("id");
		name = getIntent().getStringExtra("name");
		sportmile = getIntent().getStringExtra("sportmile");
		desction = getIntent().getStringExtra("desction");
		flag = getIntent().getStringExtra("flag");
		iconId = getIntent().getIntExtra("icon", R.drawable.bg_novice_training);
		totalDay = getIntent().getStringExtra("totalDay");
		initTitleBar(name);
		mPlanDetailsList = (ListView) findViewById(R.id.plan_details_list);
		mTrainPlanName = (TextView) findViewById(R.id.train_plan_name);
		mTrainPlanContent = (TextView) findViewById(R.id.train_plan_content);
		myTrainingPlanLayout = (LinearLayout) findViewById(R.id.my_training_plan_layout);
		mJoinIssuedBtn = (Button) findViewById(R.id.join_issued_btn);
		mDropPlanBtn = (Button) findViewById(R.id.drop_plan_btn);
		mTotalDistanceTv = (TextView) findViewById(R.id.total_distance_tv);
		mTotalDaysTv = (TextView) findViewById(R.id.total_days_tv);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mTrainingPlanIv = (ImageView) findViewById(R.id.training_plan_iv);
		mTrainPlanName.setText(name);
		mTrainingPlanIv.setImageResource(iconId);
		// Calling equals on the constant keeps a null flag safe. In the else branch, the query is
		// started before initMyTrainingView creates mPlanAdapter, and its callback uses that
		// adapter, so the response has to be delivered after onCreate finishes.
		if (TRAIN.equals(flag)) {
			initTrainingPlanView();
			initTrainingPlanData();
			myTrainingPlanLayout.setVisibility(View.GONE);
			mTrainPlanContent.setVisibility(View.VISIBLE);
		} else {
			initMyTrainingData();
			initMyTrainingView();
			myTrainingPlanLayout.setVisibility(View.VISIBLE);
			mTrainPlanContent.setVisibility(View.GONE);
		}
	}

	private void initMyTrainingView() {
		mPlanAdapter = new MyTrainingPlanAdapter(mContext, mMyPlanDetialsList);
		mPlanDetailsList.setAdapter(mPlanAdapter);
		mDropPlanBtn.setVisibility(View.VISIBLE);
		mDropPlanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDorpDialog();
			}
		});
	}

	public void showDorpDialog() {
		DialogUtil.showMsgDialog(TrainingPlanDetialActivity.this,
				R.string.drop_my_plan, R.string.confirm,
				new DialogUtil.DialogClickListener() {

					@Override
					public void onPositiveClick(Dialog dialog) {
						// The drop request is sent before the dialog closes. The activity closes
						// only if the server answers with retCode "0".
						giveUpPlan();
						dialog.dismiss();
					}

					@Override
					public void onPositiveClickEd(Dialog dialog, String text) {
						dialog.dismiss();
					}

					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();
					}
				});
	}

	private void giveUpPlan() {
		// Dropping needs the plan id from mBean, so taps made before the plan details have loaded
		// are ignored.
		if (mBean == null) {
			return;
		}
		// Without a bound device there is no sn to send, so the user is sent to the bind prompt
		// instead.
		if (UserBean.getInstance().deviceBean == null) {
			showBindDialog();
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", UserBean.getInstance().userid);
		params.put("sn", UserBean.getInstance().deviceBean.sn);
		params.put("myplanid", mBean.id);
		NetWorkManager.getInstance().giveUpPlan(params,
				new RequestCallback() {
					@Override
					public void onSuccess(Object object) {
						if (object instanceof String) {
							try {
								JSONObject jo = new JSONObject(
										(String) object);
								String retCode = jo.optString("retCode");
								String message = jo.optString("message");
								// Only retCode "0" shows the server message and closes the screen.
								// Other codes and network failures leave the screen unchanged with
								// no feedback.
								if ("0".equals(retCode)) {
									ToastUtils.showLong(mContext, message);
									finish();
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

	private void initMyTrainingData() {
		HashMap<String, String> params = new HashMap<String, String>();
		// In this mode, the id extra is the joined plan's own id, such as the "data" value that
		// saveMyPlan passes on after joining.
		params.put("myPlanId", id);
		NetWorkManager.getInstance().queryMyPlanDetail(params,
				new RequestCallback() {
					@Override
					public void onSuccess(Object object) {
						if (object instanceof String) {
							try {
								JSONObject jo = new JSONObject(
										(String) object);
								String retCode = jo.optString("retCode");
								if ("0".equals(retCode)) {
									JSONObject json = new JSONObject(
											jo.optString("data"));
									// The "data" field is itself a JSON string. Its "myPlan"
									// object becomes the summary, and its "detailList" array
									// becomes the day entries.
									mBean = new Gson()
											.fromJson(
													json.getString("myPlan"),
													PlanBean.class);
									List<MyPlanDetialsBean> tempList = new Gson()
											.fromJson(
													json.optString("detailList"),
													new TypeToken<List<MyPlanDetialsBean>>() {
													}.getType());
									if (tempList != null && !tempList.isEmpty()
											&& tempList.size() > 0) {
										// The day count is taken here, before
										// getMyTrainingPlanDatas adds header rows. For example, 10
										// days spread over 2 weeks gives allDay "10", not 12.
										allDay = String.valueOf(tempList.size());
										// Dates are only assigned when the plan has a begin date.
										// Entry i gets TimeUtils.getDate of the slash-formatted
										// begin date with i + 1, so the numbering starts at 1 and
										// follows list order.
										if (!TextUtils.isEmpty(mBean.begindate)) {
											for (int i = 0; i < tempList.size(); i++) {
												MyPlanDetialsBean bean = tempList
														.get(i);
												String time = TimeUtils
														.dateToSlashDate(mBean.begindate);
												String beginTime = TimeUtils
														.getDate(time, i + 1);
												bean.beginTime = beginTime;
											}
										}
										tempList = getMyTrainingPlanDatas(tempList);
										mMyPlanDetialsList.addAll(tempList);
										mPlanAdapter.notifyDataSetChanged();
									}
									// The summary views are filled whenever "myPlan" was parsed,
									// even if the detail list was empty. In that case allDay keeps
									// whatever value it had before.
									if (mBean != null) {
										setupView();
									}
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

	private void setupView() {
		// The first figure is the days counted from the begin date by TimeUtils.calculateDays, and
		// the second is the plan length. Without a begin date, the first figure is 0.
		if (!TextUtils.isEmpty(mBean.begindate)) {
			mTotalDaysTv.setText(getString(R.string.total_day, TimeUtils
					.calculateDays(mBean.begindate), allDay));
		} else {
			mTotalDaysTv.setText(getString(R.string.total_day, 0 + "", allDay));
		}
		// Both distances are divided by 1000, so "5000" becomes 5.00. A null or non-numeric
		// sportdistance throws here, and the callback's catch swallows the exception, leaving the
		// days text set but the distance and progress unset.
		float distance = Float.parseFloat(mBean.sportdistance) / 1000f;
		if (!TextUtils.isEmpty(sportmile)) {
			float mile = Float.parseFloat(sportmile) / 1000f;
			mTotalDistanceTv.setText(getString(R.string.total_distance,
					df.format(mile), df.format(distance)));
			setView(mile, distance);
		} else {
			// With no sportmile extra, as after a fresh join, covered distance is shown as 0 and
			// the progress bar is set to 0.
			mTotalDistanceTv.setText(getString(R.string.total_distance, 0,
					df.format(distance)));
			setView(0, distance);
		}
	}

	private void setView(float mile, float distance) {
		// Progress is a whole percentage clamped to the range 0 to 100. For example, 2.5 out of 10
		// gives 25. Any positive mile with a zero distance takes the 100 branch, so the division
		// is only reached when distance is greater than mile.
		if (mile <= 0) {
			setProgressBar(0);
		} else if (mile >= distance) {
			setProgressBar(100);
		} else {
			int progress = (int) ((mile / distance) * 100);
			setProgressBar(progress);
		}
	}

	public void setProgressBar(int progress) {
		mProgressBar.setProgress(progress);
	}

	private void initTrainingPlanData() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("typeid", id);
		// Catalog plans are requested by plan type id and by this app's package name.
		params.put("appPackName", mContext.getPackageName());
		NetWorkManager.getInstance().querySportPlanDetail(params,
				new RequestCallback() {
					@Override
					public void onSuccess(Object object) {
						if (object instanceof String) {
							try {
								JSONObject jo = new JSONObject(
										(String) object);
								String retCode = jo.optString("retCode");
								if ("0".equals(retCode)) {
									List<PlanDetailsBean> tempList = new Gson()
											.fromJson(
													jo.optString("data"),
													new TypeToken<List<PlanDetailsBean>>() {
													}.getType());
									Log.e(TAG, "onSuccess tempList:" + new Gson().toJson(tempList));
									 // Only a non-empty list gets dates, headers and the
									 // description. The adapter is refreshed either way.
									 if (tempList != null
												&& !tempList.isEmpty()
												&& tempList.size() > 0) {
											for (int i = 0; i < tempList.size(); i++) {
												PlanDetailsBean bean = tempList
														.get(i);
												// Catalog days are dated from today. The first ten
												// characters of TimeUtils.getTime are converted to
												// slash form, and day i is offset with i + 1, just
												// as in the joined-plan query.
												String time = TimeUtils
														.dateToSlashDate(TimeUtils
																.getTime()
																.substring(0, 10));
												String beginTime = TimeUtils
														.getDate(time, i + 1);
												bean.beginTime = beginTime;
											}
											tempList = getTrainingPlanDatas(tempList);
											mList.addAll(tempList);
											setTrainPlanView();
									    }
									   mAdapter.notifyDataSetChanged();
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

	private void setTrainPlanView() {
		if (!TextUtils.isEmpty(desction)) {
			mTrainPlanContent.setText(desction);
		}
	}

	private void initTrainingPlanView() {
		mAdapter = new TrainingPlanAdapter(mContext, mList);
		mPlanDetailsList.setAdapter(mAdapter);
		// Joining is possible only in catalog mode. The drop button is wired only in joined-plan
		// mode.
		mJoinIssuedBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveMyPlan();
			}
		});
		mJoinIssuedBtn.setVisibility(View.VISIBLE);
	}

	private void saveMyPlan() {
		// Joining also requires a bound device, for the same reason as dropping.
		if (UserBean.getInstance().deviceBean == null) {
			showBindDialog();
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("typeid", id);
		params.put("userid", UserBean.getInstance().userid);
		params.put("sn", UserBean.getInstance().deviceBean.sn);
		// The begin date sent to the server is the current time, passed through
		// dateTimeToDate.
		params.put("begindate",
				TimeUtils.dateTimeToDate(TimeUtils.getTime()));
		NetWorkManager.getInstance().saveMyPlan(params, new RequestCallback() {
			@Override
			public void onSuccess(Object object) {
				if (object instanceof String) {
					try {
						JSONObject jo = new JSONObject((String) object);
						String retCode = jo.optString("retCode");
						String message = jo.optString("message");
						// On success, "data" holds the new joined-plan id. The activity reopens
						// itself in MY_TRAIN mode with only id, name and icon, so desction and
						// sportmile are absent there. The current screen is then finished so that
						// Back does not return to the join view.
						if ("0".equals(retCode)) {
							String data = jo.optString("data");
							ToastUtils.showLong(mContext, message);
							Intent intent = new Intent(mContext,
									TrainingPlanDetialActivity.class);
							intent.putExtra("id", data);
							intent.putExtra("name", name);
							intent.putExtra("icon", iconId);
							intent.putExtra("flag", MY_TRAIN);
							startActivity(intent);
							finish();
						} else if ("11032".equals(retCode)) {
							showIssuedDialog();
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

	public void showIssuedDialog() {
		DialogUtil.showSingleMsgDialog(this, R.string.join_plan_fail,
				R.string.confirm, new DialogUtil.DialogClickListener() {

					@Override
					public void onPositiveClick(Dialog dialog) {
						dialog.dismiss();
					}

					@Override
					public void onPositiveClickEd(Dialog dialog, String text) {
						dialog.dismiss();
					}

					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The device list is fetched on every resume, including after returning from
		// AddDeviceActivity, so it is fetched again before the user retries joining or dropping.
		getUserDeviceList();
	}

	private void getUserDeviceList() {
		NetWorkManager.getInstance().getUserDeviceList(
				UserBean.getInstance().userid, getPackageName(),
				new RequestCallback() {
					@Override
					public void onSuccess(Object object) {
						if (object instanceof String) {
							try {
								JSONObject jo = new JSONObject((String) object);
								String retCode = jo.optString("retCode");
								if ("0".equals(retCode)) {
									List<DeviceBean> tempList = new Gson()
											.fromJson(jo.optString("data"),
													new TypeToken<List<DeviceBean>>() {
													}.getType());
									// An empty or missing device list leaves UserBean untouched.
									// Only a non-empty list is passed to addDevice.
									if (tempList != null && !tempList.isEmpty()
											&& tempList.size() > 0) {
										UserBean.getInstance().addDevice(
												tempList);
									}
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

	public void showBindDialog() {
		DialogUtil.showMsgDialog(this, R.string.unbound_device,
				R.string.go_bind, new DialogUtil.DialogClickListener() {

					@Override
					public void onPositiveClick(Dialog dialog) {
						// The dialog is dismissed before leaving for the device-binding screen.
						// This activity stays on the back stack, and onResume runs when the user
						// comes back.
						dialog.dismiss();
						startActivity(new Intent(
								TrainingPlanDetialActivity.this,
								AddDeviceActivity.class));
					}

					@Override
					public void onPositiveClickEd(Dialog dialog, String text) {
						dialog.dismiss();
					}

					@Override
					public void onNegativeClick(Dialog dialog) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * Builds the adapter's row list. A header row (a new bean with flag 0 and only weeknum set)
	 * goes before the first entry and before every entry whose weeknum differs from the previous
	 * entry's, and each entry is marked flag 1. For example, weeknums [1,1,2] become [H1, d1, d2,
	 * H2, d3]. Only neighbouring entries are compared, so [1,2,1] gets three headers.
	 */
	private List<MyPlanDetialsBean> getMyTrainingPlanDatas(
			List<MyPlanDetialsBean> tempList) {
		List<MyPlanDetialsBean> resultList = new ArrayList<MyPlanDetialsBean>();
		int length = tempList.size();
		// A single entry gets one header. This case is handled on its own because the loop's first
		// step reads index 1.
		if (length == 1) {
			MyPlanDetialsBean info = tempList.get(0);
			MyPlanDetialsBean date = new MyPlanDetialsBean();
			date.flag = 0;
			date.weeknum = info.weeknum;
			resultList.add(date);
			info.flag = 1;
			resultList.add(info);
		} else {
			for (int i = 0; i < length; i++) {
				if (i == 0) {
					MyPlanDetialsBean curInfo = tempList.get(i);
					MyPlanDetialsBean bean = tempList.get(i + 1);
					MyPlanDetialsBean date = new MyPlanDetialsBean();
					date.flag = 0;
					date.weeknum = curInfo.weeknum;
					resultList.add(date);
					curInfo.flag = 1;
					resultList.add(curInfo);
				} else if (i + 1 < length) {
					MyPlanDetialsBean lastInfo = tempList.get(i - 1);
					MyPlanDetialsBean curInfo = tempList.get(i);
					MyPlanDetialsBean bean = tempList.get(i + 1);
					if (lastInfo.weeknum.equals(curInfo.weeknum)) {
						curInfo.flag = 1;
						resultList.add(curInfo);
					} else {
						MyPlanDetialsBean date = new MyPlanDetialsBean();
						date.flag = 0;
						date.weeknum = curInfo.weeknum;
						resultList.add(date);
						curInfo.flag = 1;
						resultList.add(curInfo);
					}
				} else {
					MyPlanDetialsBean lastInfo = tempList.get(i - 1);
					MyPlanDetialsBean curInfo = tempList.get(i);
					if (lastInfo.weeknum.equals(curInfo.weeknum)) {
						curInfo.flag = 1;
						resultList.add(curInfo);
					} else {
						MyPlanDetialsBean date = new MyPlanDetialsBean();
						date.flag = 0;
						date.weeknum = curInfo.weeknum;
						resultList.add(date);
						curInfo.flag = 1;
						resultList.add(curInfo);
					}
				}
			}
		}
		return resultList;
	}

	/**
	 * Same grouping as getMyTrainingPlanDatas, but for catalog entries: one header row before each
	 * run of equal weeknums, and flag 1 on every day entry. Callers pass only non-empty lists. An
	 * empty list would fall through to the loop and return an empty result.
	 */
	private List<PlanDetailsBean> getTrainingPlanDatas(
			List<PlanDetailsBean> tempList) {
		List<PlanDetailsBean> resultList = new ArrayList<PlanDetailsBean>();
		int length = tempList.size();
		if (length == 1) {
			PlanDetailsBean info = tempList.get(0);
			PlanDetailsBean date = new PlanDetailsBean();
			date.flag = 0;
			date.weeknum = info.weeknum;
			resultList.add(date);
			info.flag = 1;
			resultList.add(info);
		} else {
			for (int i = 0; i < length; i++) {
				if (i == 0) {
					PlanDetailsBean curInfo = tempList.get(i);
					PlanDetailsBean bean = tempList.get(i + 1);
					PlanDetailsBean date = new PlanDetailsBean();
					date.flag = 0;
					date.weeknum = curInfo.weeknum;
					resultList.add(date);
					curInfo.flag = 1;
					resultList.add(curInfo);
				} else if (i + 1 < length) {
					PlanDetailsBean lastInfo = tempList.get(i - 1);
					PlanDetailsBean curInfo = tempList.get(i);
					PlanDetailsBean bean = tempList.get(i + 1);
					if (lastInfo.weeknum.equals(curInfo.weeknum)) {
						curInfo.flag = 1;
						resultList.add(curInfo);
					} else {
						PlanDetailsBean date = new PlanDetailsBean();
						date.flag = 0;
						date.weeknum = curInfo.weeknum;
						resultList.add(date);
						curInfo.flag = 1;
						resultList.add(curInfo);
					}
				} else {
					// The last entry is compared only with its predecessor, so a week change at
					// the end of the list still gets its own header.
					PlanDetailsBean lastInfo = tempList.get(i - 1);
					PlanDetailsBean curInfo = tempList.get(i);
					if (lastInfo.weeknum.equals(curInfo.weeknum)) {
						curInfo.flag = 1;
						resultList.add(curInfo);
					} else {
						PlanDetailsBean date = new PlanDetailsBean();
						date.flag = 0;
						date.weeknum = curInfo.weeknum;
						resultList.add(date);
						curInfo.flag = 1;
						resultList.add(curInfo);
					}
				}
			}
		}
		return resultList;
	}
}
