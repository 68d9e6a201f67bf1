package com.lanvofen.android.ferace.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.DeviceBean;
import com.lanvofen.android.ferace.entity.PlanBean;
import com.lanvofen.android.ferace.entity.SportTypeBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.view.InnerListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class TrainingPlanActivity extends BaseActivity implements View.OnClickListener {

	public ImageView planIv;
	public TextView planNameTv;
	public TextView planDayTv;
	public TextView planDistanceTv;
	public InnerListView mPlanListView;
	public List<SportTypeBean> mTypeList = new ArrayList<>();
	public PlanBean mPlanBean;
	public CommonAdapter<SportTypeBean> mAdapter;
	public Button menuBtn;
	public ImageView mPlanBg;
	public RelativeLayout myPlanLayout;

	// 新手训练计划
	private static final String NOVICE_TRAINING = "1";
	// 5km训练计划
	private static final String FIVE_KM_TRAINING = "2";
	// 10km训练计划
	private static final String TEN_KM_TRAINING = "3";
	// 半程马拉松
	private static final String HALF_OF_MARATHON = "4";
	// 全程马拉松
	private static final String FULL_MARATHON = "5";
	DecimalFormat df = new DecimalFormat("0.00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_training_plan);
		initTitleBar(R.string.training_plan);
		initView();
		initAdapter();
		querySportTypes();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on every resume so a plan that has since ended is not kept; queryMyPlan refills
		// it.
		mPlanBean = null;
		getUserDeviceList();
		// The bind dialog inside queryMyPlan is not reached from here, because this call only runs
		// once a device is set.
		if (UserBean.getInstance().deviceBean != null) {
			queryMyPlan();
		}
		mPlanListView.setFocusable(false);
	}

	private void getUserDeviceList() {
		NetWorkManager.getInstance().getUserDeviceList(UserBean.getInstance().userid, getPackageName(),
				new RequestCallback() {
					@Override
					public void onSuccess(Object object) {
						if (object instanceof String) {
							try {
								JSONObject jo = new JSONObject((String) object);
								String retCode = jo.optString("retCode");
								if ("0".equals(retCode)) {
									List<DeviceBean> tempList = new Gson().fromJson(jo.optString("data"),
											new TypeToken<List<DeviceBean>>() {
											}.getType());
									// An empty or missing device list leaves the stored devices as
									// they are.
									if (null != tempList && tempList.size() > 0) {
										UserBean.getInstance().addDevice(tempList);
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

	private void querySportTypes() {
		HashMap<String, String> params = new HashMap<>();
		params.put("appPackName", mContext.getPackageName());
		NetWorkManager.getInstance().querySportTypes(params, new RequestCallback() {
			@Override
			public void onSuccess(Object object) {
				if (object instanceof String) {
					try {
						JSONObject jo = new JSONObject((String) object);
						String retCode = jo.optString("retCode");
						if ("0".equals(retCode)) {
							// The list is emptied before parsing, so a reply with no types leaves
							// it empty.
							mTypeList.clear();
							List<SportTypeBean> tempList = new Gson().fromJson(jo.optString("data"),
									new TypeToken<List<SportTypeBean>>() {
									}.getType());
							if (null != tempList && tempList.size() > 0) {
								// This depends on queryMyPlan having run first; that is why
								// queryMyPlan calls this method again once the plan is known.
								if (mPlanBean != null) {
									// the current plan is shown separately, so leave its type out of the list
									for (SportTypeBean bean : tempList) {
										if (bean.id.equals(mPlanBean.typeid)) {
											// The break is required: removing from a list inside a
											// for-each loop and then continuing the loop would
											// throw ConcurrentModificationException.
											tempList.remove(bean);
											break;
										}
									}
								} else {
									// Before the plan reply arrives, and when there is no plan,
									// the "my plan" block stays hidden.
									myPlanLayout.setVisibility(View.GONE);
								}
								mTypeList.addAll(tempList);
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

	private void queryMyPlan() {
		if (UserBean.getInstance().deviceBean == null) {
			showBindDialog();
			return;
		}
		HashMap<String, String> params = new HashMap<>();
		params.put("userid", UserBean.getInstance().userid);
		params.put("appPackName", mContext.getPackageName());
		params.put("sn", UserBean.getInstance().deviceBean.sn);
		// Only the first plan with this status is shown; any further entries are ignored.
		params.put("status", "1");
		NetWorkManager.getInstance().queryMyPlan(params, new RequestCallback() {
			@Override
			public void onSuccess(Object object) {
				if (object instanceof String) {
					try {
						JSONObject jo = new JSONObject((String) object);
						String retCode = jo.optString("retCode");
						if ("0".equals(retCode)) {
							List<PlanBean> tempList = new Gson().fromJson(jo.optString("data"),
									new TypeToken<List<PlanBean>>() {
									}.getType());
							if (null != tempList && tempList.size() > 0) {
								mPlanBean = tempList.get(0);
								setMyPlan(mPlanBean);
							} else {
								myPlanLayout.setVisibility(View.GONE);
							}
							// The types are refetched after every plan reply so the current plan's
							// type can be left out of the list.
							querySportTypes();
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
		DialogUtil.showMsgDialog(this, R.string.unbound_device, R.string.go_bind, new DialogUtil.DialogClickListener() {
			@Override
			public void onPositiveClick(Dialog dialog) {
				dialog.dismiss();
				startActivity(new Intent(TrainingPlanActivity.this, AddDeviceActivity.class));
			}

			@Override
			public void onPositiveClickEd(Dialog dialog, String edittext) {
				dialog.dismiss();
			}

			@Override
			public void onNegativeClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
	}

	public void setMyPlan(PlanBean bean) {
		myPlanLayout.setVisibility(View.VISIBLE);
		// Matches on typeid, while the list items match on ordernum. An unknown typeid keeps
		// whatever background was set before.
		if (NOVICE_TRAINING.equals(bean.typeid)) {
			mPlanBg.setBackgroundResource(R.drawable.bg_novice_training);
		} else if (FIVE_KM_TRAINING.equals(bean.typeid)) {
			mPlanBg.setBackgroundResource(R.drawable.bg_plan_five_km);
		} else if (TEN_KM_TRAINING.equals(bean.typeid)) {
			mPlanBg.setBackgroundResource(R.drawable.bg_plan_ten_km);
		} else if (HALF_OF_MARATHON.equals(bean.typeid)) {
			mPlanBg.setBackgroundResource(R.drawable.bg_half_of_marathon);
		} else if (FULL_MARATHON.equals(bean.typeid)) {
			mPlanBg.setBackgroundResource(R.drawable.bg_full_marathon);
		}
		planNameTv.setText(bean.typename);
		// Missing values are shown as 0 rather than as an empty text.
		if (!TextUtils.isEmpty(bean.totaldays)) {
			planDayTv.setText(getString(R.string.sport_day, bean.totaldays));
		} else {
			planDayTv.setText(getString(R.string.sport_day, "0"));
		}
		if (!TextUtils.isEmpty(bean.sportmile)) {
			// The distance is taken as metres and shown in km with two decimals; for example
			// "21097" shows as 21.10.
			float distance = Float.parseFloat(bean.sportmile) / 1000;
			planDistanceTv.setText(getString(R.string.v_km, df.format(distance)));
		} else {
			planDistanceTv.setText(getString(R.string.v_km, "0"));
		}
	}

	private void initAdapter() {
		mAdapter = new CommonAdapter<SportTypeBean>(mContext, mTypeList, R.layout.item_training_plan) {

			@Override
			public void convert(ViewHolder holder, final SportTypeBean item) {
				Glide.with((Context) mContext).load(item.icon).placeholder(R.drawable.default_image_bg)
						.into(holder.getImageView(R.id.plan_iv));
				holder.setTextView(R.id.plan_name_tv, item.name);
				holder.setTextView(R.id.plan_day_tv, getString(R.string.sport_day, item.sportdays));
				// Same metres-to-km conversion as setMyPlan; "5000" shows as 5.00.
				float distance = Float.parseFloat(item.sportdistance) / 1000;
				holder.setTextView(R.id.plan_distance_tv, getString(R.string.v_km, df.format(distance)));
				// Falls back to the novice background when ordernum matches none of the known
				// values.
				int tempId = R.drawable.bg_novice_training;
				if (NOVICE_TRAINING.equals(item.ordernum)) {
					tempId = R.drawable.bg_novice_training;
				} else if (FIVE_KM_TRAINING.equals(item.ordernum)) {
					tempId = R.drawable.bg_plan_five_km;
				} else if (TEN_KM_TRAINING.equals(item.ordernum)) {
					tempId = R.drawable.bg_plan_ten_km;
				} else if (HALF_OF_MARATHON.equals(item.ordernum)) {
					tempId = R.drawable.bg_half_of_marathon;
				} else if (FULL_MARATHON.equals(item.ordernum)) {
					tempId = R.drawable.bg_full_marathon;
				}
				holder.setImageView(R.id.train_plan_bg, tempId);

				// A final copy is needed so the click listener can capture the value; tempId is
				// reassigned above.
				final int iconId = tempId;
				holder.getView(R.id.train_plan_layout).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Flag "1" opens a general plan type and passes the drawable id as the
						// icon. The "my plan" click uses flag "2" and passes the plan's own icon
						// field.
						Intent intent = new Intent(mContext, TrainingPlanDetialActivity.class);
						intent.putExtra("id", item.id);
						intent.putExtra("name", item.name);
						intent.putExtra("icon", iconId);
						intent.putExtra("desction", item.desction);
						intent.putExtra("flag", "1");
						startActivity(intent);
					}
				});
			}
		};
		mPlanListView.setAdapter(mAdapter);
		mPlanListView.setFocusable(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the setFocusable(false) calls in onResume and initAdapter.
		mPlanListView.setFocusable(true);
	}

	private void initView() {
		menuBtn = (Button) findViewById(R.id.menu_btn);
		menuBtn.setOnClickListener(this);
		menuBtn.setBackgroundResource(R.drawable.ic_plan_history);
		menuBtn.setVisibility(View.VISIBLE);
		myPlanLayout = (RelativeLayout) findViewById(R.id.my_plan_layout);
		myPlanLayout.setOnClickListener(this);
		planIv = (ImageView) findViewById(R.id.plan_iv);
		planNameTv = (TextView) findViewById(R.id.my_plan_name_tv);
		planDayTv = (TextView) findViewById(R.id.my_plan_day_tv);
		planDistanceTv = (TextView) findViewById(R.id.my_plan_distance_tv);
		mPlanListView = (InnerListView) findViewById(R.id.plan_list);
		mPlanBg = (ImageView) findViewById(R.id.my_plan_bg);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.menu_btn:
			startActivity(new Intent(mContext, PlanHistoryActivity.class));
			break;
		case R.id.my_plan_layout:
			if (mPlanBean == null) {
				break;
			}
			Intent intent = new Intent(mContext, TrainingPlanDetialActivity.class);
			// mPlanBean is only non-null after a plan reply, and this layout is only made visible
			// in setMyPlan.
			intent.putExtra("id", mPlanBean.id);
			intent.putExtra("name", mPlanBean.typename);
			intent.putExtra("icon", mPlanBean.icon);
			intent.putExtra("totalDay", mPlanBean.totaldays);
			intent.putExtra("sportmile", mPlanBean.sportmile);
			intent.putExtra("flag", "2");
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
