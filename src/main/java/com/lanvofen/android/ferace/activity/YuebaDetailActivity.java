/*
 * Shows one Yueba appointment, chosen by the "id" intent extra, and lets the current user join,
 * leave or delete it, or, as host, edit its name, labels, location, intro and photo and hand it to
 * another member. onCreate builds the views and then starts two independent requests. The detail
 * reply fills mBean, mUsers, mLables and the grid list mUserList, then calls setupView. The label
 * catalogue reply fills mLableList, which the label picker and the label save step read. Edits
 * open child activities for a result; onActivityResult updates the text views and posts only the
 * changed field plus appointment.id through updateYueBa, while member-changing screens trigger a
 * fresh detail load.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.YuebaUserAdapter;
import com.lanvofen.android.ferace.entity.Chat;
import com.lanvofen.android.ferace.entity.LabelListBean;
import com.lanvofen.android.ferace.entity.SportLabe;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.entity.YuebaBean;
import com.lanvofen.android.ferace.entity.YuebaDetailLableBean;
import com.lanvofen.android.ferace.entity.YuebaDetailUserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DensityUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.android.ferace.utils.PathUtil;
import com.lanvofen.android.ferace.utils.PhotoPicker;
import com.lanvofen.android.ferace.utils.luban.Luban;
import com.lanvofen.android.ferace.utils.luban.OnCompressListener;
import com.lanvofen.android.ferace.view.CircleImageView;
import com.lanvofen.android.ferace.view.NoScrollGridView;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class YuebaDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Most members the grid shows; initData copies at most this many into mUserList, and
	 * setupView's size checks use the same count, 30, as a literal.
	 */
	private final int MAX_SIZE = 30;

	/**
	 * Photo picker request code; it shares the onActivityResult dispatch with REQUEST_NAME through
	 * REQUEST_MEMBER_CHANGE, so its value must stay distinct from 0 to 4.
	 */
	private static final int REQUEST_IMAGE = 0x06;

	private CircleImageView iv_avatar;

	private TextView tvCount, tvName, tvLabel, tvSite, tvIntro, tvTransfer;
	private NoScrollGridView gridView; // 成员
	private View nameLayout, labelLayout, locationLayout, introLayout,
			disturbLayout, transferLayout;
	private Button button;
	private CheckBox cBoxDisturb;

	private YuebaUserAdapter mAdapter;

	/**
	 * Appointment parsed from the "appointment" field; null until a detail reply carries it, and
	 * while null the button branch in onClick does nothing and setupView draws nothing.
	 */
	private YuebaBean mBean;
	/**
	 * The current user's own entry in the member list, matched by userid; null means not joined,
	 * which selects the join path, and type "1" marks the host.
	 */
	private YuebaDetailUserBean mUserBean;
	private String mId;

	private final int REQUEST_NAME = 0;
	private final int REQUEST_LOCATION = 1;
	private final int REQUEST_INTRO = 2;
	private final int REQUEST_LABEL = 3;
	private final int REQUEST_MEMBER_CHANGE = 4; // 加入/退出/转让
	private Gson gson = new Gson();

	/**
	 * Labels attached to this appointment, shown comma-joined in tvLabel.
	 */
	private List<YuebaDetailLableBean> mLables = new ArrayList<>(); // 运动标签实体
	/**
	 * Full member list in server order; it is passed to the member screens and drives the host's
	 * member-count checks.
	 */
	private List<YuebaDetailUserBean> mUsers = new ArrayList<>();

	/**
	 * Backing list of mAdapter: host first, capped at MAX_SIZE, plus the "+1" and "-1" marker
	 * entries that setupView appends.
	 */
	private List<YuebaDetailUserBean> mUserList = new ArrayList<>(); // 显示list
	/**
	 * Catalogue of every selectable label, used to turn chosen names back into ids when saving.
	 */
	private List<LabelListBean> mLableList = new ArrayList<>(); // 运动标签列表

	/**
	 * Tag value used in exitYueba to delete this appointment's local Chat rows; built in onCreate
	 * from "g_", the appointment id and the user id.
	 */
	private String mChatTag;
	private View phton_layout;
	/**
	 * Path of the last compressed photo; the file is deleted when another photo is picked.
	 */
	private String mLocImagePath;
	private String mImageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yueba_detail);
		initTitleBar(R.string.yueba_info);

		mId = getIntent().getStringExtra("id");

		mChatTag = "g_" + mId + "_" + UserBean.getInstance().userid;

		// initView must run first, because setupView, which runs from the detail reply, uses the
		// views and mAdapter created there; the label catalogue is only read later, when the label
		// editor opens or its result is saved.
		initView();
		initData(mId);
		queryLabelList();
	}

	private void initView() {
		gridView = (NoScrollGridView) findViewById(R.id.gridview);
		mAdapter = new YuebaUserAdapter(mContext, mUserList);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped entry may be a marker bean from getSpecialBean rather than a real
				// member, so its userid decides what to open.
				YuebaDetailUserBean item = mUserList.get(position);
				if ("+1".equals(item.userid)) {
					// 添加成员
					ArrayList<String> seleted = new ArrayList<>();
					// Ids come from mUsers, not the capped grid list, so the add screen can mark
					// every current member as already chosen.
					for (YuebaDetailUserBean user : mUsers) {
						seleted.add(user.userid);
					}

					Intent intent = new Intent(mContext,
							YuebaMemberAddActivity.class);
					intent.putExtra("seleted", seleted);
					// hadjoinnum is sent as the current member count; mBean is set here because
					// markers only enter the grid through setupView, which needs mBean.
					intent.putExtra("nubmer",
							ContextUtil.toInt(mBean.hadjoinnum));
					intent.putExtra("appointmentid", mId);
					startActivityForResult(intent, REQUEST_MEMBER_CHANGE);
				} else if ("-1".equals(item.userid)) {
					// 减少成员
					Intent intent = new Intent(mContext,
							YuebaMemberSubActivity.class);
					// mUsers is an ArrayList, so the cast holds and the whole uncapped list is
					// sent.
					intent.putExtra("users", (Serializable) mUsers);
					intent.putExtra("appointmentid", mId);
					startActivityForResult(intent, REQUEST_MEMBER_CHANGE);
				} else {
					// A real member opens their profile without a request code, since viewing a
					// profile does not change membership.
					Intent intent = new Intent(mContext,
							FriendInformationActivity.class);
					intent.putExtra("id", item.userid);
					intent.putExtra("nick_name_key", item.username);
					mContext.startActivity(intent);
				}
			}
		});

		nameLayout = findViewById(R.id.name_layout);
		labelLayout = findViewById(R.id.label_layout);
		locationLayout = findViewById(R.id.location_layout);
		introLayout = findViewById(R.id.intro_layout);
		disturbLayout = findViewById(R.id.disturb_layout);
		transferLayout = findViewById(R.id.transfer_layout);
		phton_layout = findViewById(R.id.phton_layout);

		tvCount = (TextView) findViewById(R.id.count_tv);
		tvName = (TextView) findViewById(R.id.name_tv);
		tvLabel = (TextView) findViewById(R.id.label_tv);
		tvSite = (TextView) findViewById(R.id.site_tv);
		tvIntro = (TextView) findViewById(R.id.intro_tv);
		tvTransfer = (TextView) findViewById(R.id.transfer_tv);
		button = (Button) findViewById(R.id.button);

		// The button and the count text are always clickable; the edit rows get listeners later in
		// setupView, and only for the host.
		button.setOnClickListener(this);
		tvCount.setOnClickListener(this);

		cBoxDisturb = (CheckBox) findViewById(R.id.disturb_cb);

		iv_avatar = (CircleImageView) findViewById(R.id.avatar_iv);
	}

	/**
	 * Runs after every detail load. The main-thread check covers Glide.with(this) and the view
	 * updates; when it fails, nothing is drawn. Markers are appended to the list built by
	 * initData. Example with a host and 30 members: m29 is dropped, "+1" is added (30 entries),
	 * m28 is dropped so "+1" stays last, and "-1" is added, leaving 28 members plus both markers.
	 */
	private void setupView() {
		if (mBean != null && Util.isOnMainThread()) {

			// hadjoinnum is a string; it is parsed for the "all members" label.
			int count = ContextUtil.toInt(mBean.hadjoinnum);
			tvCount.setText(getString(R.string.all_member_v,
					String.valueOf(count)));
			tvName.setText(mBean.name);
			tvSite.setText(mBean.activityaddr);
			tvIntro.setText(mBean.desction);
			Glide.with(this).load(mBean.photourl)
					.error(R.drawable.ic_default_avatar).into(iv_avatar);
			// Labels are joined as "a,b,c": the first replaces the text and the rest are appended;
			// with no labels the text is left as it was.
			for (int i = 0; i < mLables.size(); i++) {
				YuebaDetailLableBean label = mLables.get(i);
				if (i == 0) {
					tvLabel.setText(label.labelname);
				} else {
					tvLabel.append("," + label.labelname);
				}
			}

			if (mUserBean != null) {

				// Makes room for the "+1" marker when the grid is already full.
				if (mUserList.size() == 30) {
					mUserList.remove(mUserList.size() - 1);
				}
				mUserList.add(getSpecialBean("+1")); // +

				if ("1".equals(mUserBean.type)) {
					// 活动主持人
					Drawable arrowDrawable = mContext
							.getDrawable(R.drawable.icon_right_arrow);
					arrowDrawable.setBounds(0, 0,
							arrowDrawable.getMinimumWidth(),
							arrowDrawable.getMinimumHeight());
					tvName.setCompoundDrawables(null, null, arrowDrawable, null);
					tvName.setCompoundDrawablePadding(DensityUtil
							.dip2px(mContext, 5));

					tvLabel.setCompoundDrawables(null, null, arrowDrawable,
							null);
					tvLabel.setCompoundDrawablePadding(DensityUtil.dip2px(
							mContext, 5));

					tvSite.setCompoundDrawables(null, null, arrowDrawable, null);
					tvSite.setCompoundDrawablePadding(DensityUtil.dip2px(
							mContext, 5));

					tvIntro.setCompoundDrawables(null, null, arrowDrawable,
							null);
					tvIntro.setCompoundDrawablePadding(DensityUtil.dip2px(
							mContext, 5));

					tvTransfer.setCompoundDrawables(null, null, arrowDrawable,
							null);
					tvTransfer.setCompoundDrawablePadding(DensityUtil.dip2px(
							mContext, 5));

					nameLayout.setOnClickListener(this);
					labelLayout.setOnClickListener(this);
					locationLayout.setOnClickListener(this);
					introLayout.setOnClickListener(this);
					transferLayout.setOnClickListener(this);

					phton_layout.setOnClickListener(this);

					// Keeps "+1" as the last entry and frees a slot for "-1" (see the trace above
					// setupView).
					if (mUserList.size() == 30) {
						mUserList.remove(mUserList.size() - 2);
					}
					// With other members present, the host can remove members and transfer; alone,
					// the button becomes delete-and-exit, which onClick routes to deleteYueba
					// because mUsers.size() is then at most 1.
					if (mUsers.size() > 1) { // 有不只一个人加入活动
						mUserList.add(getSpecialBean("-1")); // -
						transferLayout.setVisibility(View.VISIBLE);
					} else {
						// 只有一个人参加活动
						button.setText(R.string.del_and_exit);
						button.setVisibility(View.VISIBLE);
					}

					nameLayout.setVisibility(View.VISIBLE);
				} else {
					// 普通成员
					nameLayout.setVisibility(View.VISIBLE);
					transferLayout.setVisibility(View.GONE);
					nameLayout.setOnClickListener(null);
					labelLayout.setOnClickListener(null);
					locationLayout.setOnClickListener(null);
					phton_layout.setOnClickListener(null);
					introLayout.setOnClickListener(null);

					tvName.setCompoundDrawables(null, null, null, null);
					tvLabel.setCompoundDrawables(null, null, null, null);
					tvSite.setCompoundDrawables(null, null, null, null);
					tvIntro.setCompoundDrawables(null, null, null, null);
					tvTransfer.setCompoundDrawables(null, null, null, null);

					button.setVisibility(View.VISIBLE);
					button.setText(R.string.del_and_exit);
				}

				// The box is checked when notdisturb is "2". On the first load this runs before
				// the listener is attached, so it sends nothing; on later reloads the listener is
				// already set, and a changed state sends an update.
				cBoxDisturb.setChecked("2".equals(mUserBean.notdisturb));
				disturbLayout.setVisibility(View.VISIBLE);

			} else {
				// 没参加运动
				button.setVisibility(View.VISIBLE);
			}

			cBoxDisturb.setOnCheckedChangeListener(checkedListener);

			// mAdapter wraps mUserList itself, so setting it again redraws the grid from the
			// rebuilt list.
			gridView.setAdapter(mAdapter);
		}
	}

	/**
	 * Fires for user taps and for setChecked calls that change the state; each time it sends the
	 * current state.
	 */
	CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			updateAppointmentUser();
		}
	};

	/**
	 * Marker entry with only userid set, used by the grid click handler to tell add ("+1") and
	 * remove ("-1") from real members.
	 */
	private YuebaDetailUserBean getSpecialBean(String flag) {
		YuebaDetailUserBean userBean = new YuebaDetailUserBean();
		userBean.userid = flag;
		return userBean;
	}

	/**
	 * Loads the appointment detail for the given id as seen by the current user, then rebuilds the
	 * model lists and the screen.
	 */
	private void initData(String id) {

		HashMap<String, String> params = new HashMap<>();
		params.put("id", id);
		params.put("userid", UserBean.getInstance().userid);

		NetWorkManager.getInstance().queryYuebaDetail(params,
				new RequestCallback() {

					@Override
					public void onSuccess(Object object) {
						if (object != null) {
							try {
								JSONObject jo = new JSONObject((String) object);
								String retCode = jo.optString("retCode");
								String message = jo.optString("message");
								if ("0".equals(retCode)) {

									// The fields of "data" are JSON strings, read with optString
									// and parsed by Gson.
									jo = jo.optJSONObject("data");
									if (jo != null) {

										String appointment = jo
												.optString("appointment");
										String users = jo.optString("userlist");
										String lables = jo
												.optString("labellist");

										// mBean is replaced only when "appointment" is present;
										// otherwise the previous value stays.
										if (!TextUtils.isEmpty(appointment)) {
											mBean = gson.fromJson(appointment,
													YuebaBean.class);
										}

										if (!TextUtils.isEmpty(users)) {
											List<YuebaDetailUserBean> tempList = new Gson()
													.fromJson(
															users,
															new TypeToken<List<YuebaDetailUserBean>>() {
															}.getType());
											// Both lists are cleared before refilling, so the
											// reload after REQUEST_MEMBER_CHANGE does not
											// duplicate members.
											mUsers.clear();
											mUserList.clear();
											int index = -1;
											if (tempList != null
													&& !tempList.isEmpty()) {
												mUsers.addAll(tempList);

												// A single pass finds the user's own entry and the
												// host's index; if several entries have type "1",
												// the last one wins.
												for (YuebaDetailUserBean item : tempList) {
													if (UserBean.getInstance().userid
															.equals(item.userid)) {
														mUserBean = item;
													}

													if ("1".equals(item.type)) {
														index = tempList
																.indexOf(item);
													}
												}

												// The host is moved to the front of tempList only;
												// mUsers already holds the server order. Example:
												// [a, b(host), c] becomes [b, a, c] for the grid.
												if (index != -1) {
													YuebaDetailUserBean lordBean = tempList
															.remove(index);
													tempList.add(0, lordBean);
												}

												// Example: 45 members fill mUserList with the first
												// 30 after the reorder.
												if (tempList.size() <= MAX_SIZE) {
													mUserList.addAll(tempList);
												} else {
													for (int i = 0; i < MAX_SIZE; i++) {
														mUserList
																.add(tempList
																		.get(i));
													}
												}
											}
										}

										if (!TextUtils.isEmpty(lables)) {
											List<YuebaDetailLableBean> tempList = new Gson()
													.fromJson(
															lables,
															new TypeToken<List<YuebaDetailLableBean>>() {
															}.getType());
											mLables.clear();
											if (tempList != null
													&& !tempList.isEmpty()) {
												mLables.addAll(tempList);
											}
										}

										// setupView runs only when "data" is an object; an error
										// code shows the server message, and onFail does nothing,
										// so a failed load leaves the screen as it was.
										setupView();
									}
								} else {
									ToastUtils.showLong(mContext, message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFail(ServerError error) {

					}
				});
	}

	/**
	 * Fetches the whole label catalogue with no parameters; the list is replaced only by a
	 * non-empty reply, so an empty one keeps the previous catalogue.
	 */
	private void queryLabelList() {
		HashMap<String, String> params = new HashMap<>();
		NetWorkManager.getInstance().queryLabelList(params,
				new RequestCallback() {

					@Override
					public void onSuccess(Object object) {
						if (object != null) {
							try {
								JSONObject jo = new JSONObject((String) object);
								String retCode = jo.optString("retCode");
								String message = jo.optString("message");
								if ("0".equals(retCode)) {
									List<LabelListBean> tempList = new Gson()
											.fromJson(
													jo.optString("data"),
													new TypeToken<List<LabelListBean>>() {
													}.getType());
									if (tempList != null && tempList.size() > 0) {
										mLableList.clear();
										mLableList.addAll(tempList);
									}
								} else {
									ToastUtils.showLong(mContext, message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFail(ServerError error) {
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button:
			// A host with other members must transfer first rather than delete; a host alone
			// deletes; a member leaves, passing their member entry id rather than their user id; a
			// non-member joins.
			if (mBean != null) {
				if (mUserBean != null) {
					if ("1".equals(mUserBean.type)) {
						// 主持人
						if (mUsers.size() > 1) {
							jumpMemberTransfer();
						} else {
							deleteYueba();
						}
					} else {
						// 退出活动
						exitYueba(mUserBean.id);
					}
				} else {
					// 加入活动
					joinYueba();
				}
			}

			break;
		case R.id.transfer_layout:
			// 转让
			jumpMemberTransfer();
			break;
		case R.id.count_tv:
			// Opens the full member list from mUsers, not the capped grid list.
			Intent intent = new Intent(mContext, YuebaMemberActivity.class);
			intent.putExtra("users", (Serializable) mUsers);
			startActivity(intent);
			break;
		case R.id.name_layout:
			// Name editor gets the current text and a 10-character limit; its answer returns as
			// "_result" under REQUEST_NAME.
			intent = new Intent(mContext, InfoEditActivity.class);
			intent.putExtra("_title", getString(R.string.yue_ba_name));
			intent.putExtra("_value", tvName.getText().toString());
			intent.putExtra("_length", 10);
			startActivityForResult(intent, REQUEST_NAME);
			break;
		case R.id.location_layout:
			if (mBean != null) {
				intent = new Intent(mContext, LocationMapActivity.class);
				String address = tvSite.getText().toString();
				if (!TextUtils.isEmpty(address)) {
					intent.putExtra("lat",
							ContextUtil.toDouble(mBean.activitylat));
					intent.putExtra("lon",
							ContextUtil.toDouble(mBean.activitylon));
				}
				startActivityForResult(intent, REQUEST_LOCATION);
			}
			break;

		case R.id.intro_layout:
			intent = new Intent(mContext, InfoEditActivity.class);
			intent.putExtra("_title", getString(R.string.yue_ba_intro));
			intent.putExtra("_value", tvIntro.getText().toString());
			intent.putExtra("_length", 100);
			startActivityForResult(intent, REQUEST_INTRO);
			break;

		case R.id.label_layout:

			// Choices are the catalogue names. If the catalogue request has not answered yet, the
			// list is empty.
			ArrayList<String> datas = new ArrayList<>();
			for (LabelListBean item : mLableList) {
				datas.add(item.name);
			}

			intent = new Intent(mContext, InfoChooseActivity.class);
			intent.putExtra("_title", getString(R.string.sport_label));
			intent.putExtra("_mode", 1);
			intent.putExtra("_data", datas);

			String labels = tvLabel.getText().toString();
			if (!TextUtils.isEmpty(labels)) {

				ArrayList<String> selects = new ArrayList<>();
				// The current labels are split on commas to preselect them; for example,
				// "run,swim" gives ["run", "swim"].
				if (labels.contains(",")) {
					String[] strings = labels.split(",");
					selects.addAll(Arrays.asList(strings));
				} else {
					selects.add(labels);
				}

				intent.putExtra("default_list", selects);
			}

			startActivityForResult(intent, REQUEST_LABEL);
			break;
		case R.id.phton_layout:
			// Single image with a camera option; the picked path returns as "select_result" under
			// REQUEST_IMAGE.
			PhotoPicker.create().showCamera(true).single()
					.start(this, REQUEST_IMAGE);
			break;
		}
	}

	/**
	 * Only type "2" entries are offered, which leaves out the host; it reads mUserBean.id, and
	 * both callers run only when mUserBean is the host.
	 */
	private void jumpMemberTransfer() {
		List<YuebaDetailUserBean> members = new ArrayList<>();
		Intent intent;
		intent = new Intent(mContext, YuebaMemberTransferActivity.class);
		for (YuebaDetailUserBean item : mUsers) {
			if ("2".equals(item.type)) {
				members.add(item);
			}
		}
		intent.putExtra("users", (Serializable) members);
		intent.putExtra("adminUserId", mUserBean.id);
		startActivityForResult(intent, REQUEST_MEMBER_CHANGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; each edit updates its view and then posts just that field
		// with appointment.id.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_NAME) {
				String value = data.getStringExtra("_result");
				// An empty name is rejected locally, and neither the view nor the server is
				// touched.
				if (TextUtils.isEmpty(value)) {
					ToastUtils.showLong(mContext, R.string.name_cant_empty);
				} else {
					tvName.setText(value);
					HashMap<String, String> params = appointmentUpdateParams();
					params.put("appointment.name", value);
					updateYueBa(params);
				}
			} else if (requestCode == REQUEST_LOCATION) {

				// Missing extras default to -1, which is then saved as "-1.0".
				double lat = data.getDoubleExtra("lat", -1);
				double lon = data.getDoubleExtra("lon", -1);
				String address = data.getStringExtra("address");
				tvSite.setText(address);

				// Updating mBean makes the next location tap reopen the map at the new point.
				if (null != mBean) {
					mBean.activityaddr = address;
					mBean.activitylat = String.valueOf(lat);
					mBean.activitylon = String.valueOf(lon);
				}

				HashMap<String, String> params = appointmentUpdateParams();
				params.put("appointment.activitylat", String.valueOf(lat));
				params.put("appointment.activitylon", String.valueOf(lon));
				params.put("appointment.activityaddr", address);
				updateYueBa(params);
			} else if (requestCode == REQUEST_INTRO) {
				String value = data.getStringExtra("_result");
				tvIntro.setText(value);
				HashMap<String, String> params = appointmentUpdateParams();
				params.put("appointment.desction", value);
				updateYueBa(params);
			} else if (requestCode == REQUEST_LABEL) {
				ArrayList<String> lables = data
						.getStringArrayListExtra("_result");
				// Labels are rejoined the same way as in setupView.
				tvLabel.setText(null);
				for (int i = 0; i < lables.size(); i++) {
					if (i == 0) {
						tvLabel.setText(lables.get(i));
					} else {
						tvLabel.append("," + lables.get(i));
					}
				}

				HashMap<String, String> params = appointmentUpdateParams();

				// An empty choice is sent as "-1". Otherwise names are mapped to ids through
				// mLableList, and names missing from it are dropped; for example, ["run"] with
				// catalogue entry id 3 "run" sends the Gson JSON of [SportLabe(3)].
				if (lables == null || lables.isEmpty()) {
					params.put("lablejsonarr", "-1");
				} else {

					List<SportLabe> sportLabes = new ArrayList<>();
					for (int i = 0; i < lables.size(); i++) {
						String labelName = lables.get(i);
						for (LabelListBean item : mLableList) {
							if (labelName.equals(item.name)) {
								sportLabes.add(new SportLabe(item.id));
							}
						}
					}

					params.put("lablejsonarr", new Gson().toJson(sportLabes));
				}

				updateYueBa(params);
			} else if (requestCode == REQUEST_MEMBER_CHANGE) {
				// 新成员加入（转让），人员减少重新请求数据
				initData(mId);
			} else if (requestCode == REQUEST_IMAGE) {
				ArrayList<String> images = data
						.getStringArrayListExtra("select_result");
				// The previous compressed file is deleted and the picked image shown at once;
				// Luban compresses the original, success uploads the result, and failure restores
				// the saved photo.
				if (images != null && !images.isEmpty()) {
					PathUtil.deleteFile(mLocImagePath);
					mImageUrl = null;

					String path = images.get(0);
					Glide.with(mContext).load(path).into(iv_avatar);
					// 压缩图片
					Luban.get(this).load(path)
							// 原图路径
							.setCompressListener(new OnCompressListener() {

								@Override
								public void onSuccess(File file) {
									String localTmpPath = file
											.getAbsolutePath();
									Log.d(TAG, "Luban_onSuccess");
									mLocImagePath = localTmpPath;

									// 开始上传文件到服务器
									uploadFile(mLocImagePath);
								}

								@Override
								public void onStart() {
									Log.d(TAG, "Luban_onStart");
								}

								@Override
								public void onError(Throwable e) {
									Log.d(TAG, "Luban_onError");
									ToastUtils.showLong(mContext,
											R.string.send_fail);
									if (mBean != null) {
										Glide.with(mContext).load(mBean.photourl)
												.error(R.drawable.ic_default_avatar)
												.into(iv_avatar);
									}
								}
							}).launch();
				}
			}
		}
	}

	/**
	 * params is captured by the callback, so on success it can tell a name change apart; only that
	 * case broadcasts "ferace_action_change_yueba" with the new name read from tvName.
	 */
	private void updateYueBa(HashMap<String, String> params) {

		NetWorkManager.getInstance().updateAppointment(params,
				new RequestCallback() {

					@Override
					public void onSuccess(Object object) {
						if (object != null) {
							try {
								JSONObject jo = new JSONObject((String) object);
								String retCode = jo.optString("retCode");
								String message = jo.optString("message");
								if ("0".equals(retCode)) {
									ToastUtils.showLong(mContext,
											R.string.update_success);

									// 更新相关界面UI
									if (params.containsKey("appointment.name")) {
										Intent intent = new Intent(
												"ferace_action_change_yueba");
										intent.putExtra(
												"yueba_name",
												tvName.getText().toString());
										sendBroadcast(intent);
									}

								} else {
									ToastUtils.showLong(mContext, message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFail(ServerError error) {

					}
				});
	}

	/**
	 * Every update carries appointment.id; callers add their fields under the "appointment."
	 * prefix, except the label update, which uses "lablejsonarr".
	 */
	private HashMap<String, String> appointmentUpdateParams() {
		HashMap<String, String> params = new HashMap<>();
		params.put("appointment.id", mId);
		return params;
	}

	/**
	 * 退出活动
	 * 
	 * @param id
	 */
	private void exitYueba(String id) {

		// The id is the member entry id from mUserBean. On success, local Chat rows tagged
		// mChatTag are deleted through LitePal, an "exit_yueba" broadcast is sent and the screen
		// closes.
		HashMap<String, String> params = new HashMap<>();
		params.put("id", id);
		params.put("userid", UserBean.getInstance().userid);

		NetWorkManager.getInstance().exitYueba(params, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				if (object != null) {
					try {
						JSONObject jo = new JSONObject((String) object);
						String retCode = jo.optString("retCode");
						String message = jo.optString("message");
						if ("0".equals(retCode)) {
							// 退出活动后删除聊天相关信息
							int count = DataSupport.deleteAll(Chat.class,
									"tag = ?", mChatTag);
							LogUtils.d(TAG, "delete count：" + count);

							Intent intent = new Intent(
									"ferace_action_change_yueba");
							intent.putExtra(
									"exit_yueba",
									true);
							sendBroadcast(intent);

							finish();
						} else {
							ToastUtils.showLong(mContext, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFail(ServerError error) {
			}
		});
	}

	private void deleteYueba() {
		// Deletion is keyed by the appointment id and the user id, and on success it sends the
		// same "exit_yueba" broadcast as leaving.
		HashMap<String, String> params = new HashMap<>();
		params.put("id", mId);
		params.put("userid", UserBean.getInstance().userid);

		NetWorkManager.getInstance().deleteYueba(params,
				new RequestCallback() {

					@Override
					public void onSuccess(Object object) {
						if (object != null) {
							try {
								JSONObject jo = new JSONObject((String) object);
								String retCode = jo.optString("retCode");
								String message = jo.optString("message");
								if ("0".equals(retCode)) {

									Intent intent = new Intent(
											"ferace_action_change_yueba");
									intent.putExtra(
											"exit_yueba",
											true);
									sendBroadcast(intent);

									finish();
								} else {
									ToastUtils.showLong(mContext, message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFail(ServerError error) {
					}
				});
	}

	private void joinYueba() {
		// On success the screen sends a plain change broadcast, returns RESULT_OK and closes
		// rather than refreshing.
		HashMap<String, String> params = new HashMap<>();
		params.put("appointmentid", mId);
		params.put("userid", UserBean.getInstance().userid);

		NetWorkManager.getInstance().joinYueba(params, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				if (object != null) {
					try {
						JSONObject jo = new JSONObject((String) object);
						String retCode = jo.optString("retCode");
						String message = jo.optString("message");
						if ("0".equals(retCode)) {
							sendBroadcast(new Intent(
									"ferace_action_change_yueba"));
							setResult(RESULT_OK);
							finish();
						} else {
							ToastUtils.showLong(mContext, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFail(ServerError error) {
			}
		});
	}

	/**
	 * 更新用户免打扰设置
	 */
	public void updateAppointmentUser() {
		if (mUserBean != null) {
			// Keyed by the member entry id; checked sends "2" and unchecked "1", matching how
			// setupView reads notdisturb. The reply is not read.
			HashMap<String, String> params = new HashMap<>();
			params.put("id", mUserBean.id);
			params.put("notdisturb", cBoxDisturb.isChecked() ? "2" : "1");
			NetWorkManager.getInstance().updateAppointmentUser(params,
					new RequestCallback() {

						@Override
						public void onSuccess(Object object) {
						}

						@Override
						public void onFail(ServerError error) {
						}
					});
		}
	}

	private void uploadFile(String locPath) {
		// Uploads the compressed file under "p_appPic" with the user id; on retCode "0" the
		// returned "url" is saved as the appointment photo through updateYueBa.
		NetWorkManager.getInstance().upload("p_appPic", locPath,
				UserBean.getInstance().userid, new RequestCallback() {

					@Override
					public void onSuccess(Object object) {

						DialogUtil.closeProgress();

						if (object instanceof String) {
							String data = (String) object;
							try {
								JSONObject jo = new JSONObject(data);
								String retCode = jo.optString("retCode");
								if ("0".equals(retCode)) {

									String url = jo.optString("url");

									HashMap<String, String> params = appointmentUpdateParams();
									params.put("appointment.photourl", url);
									updateYueBa(params);

								} else {
									ToastUtils.showLong(mContext,
											R.string.send_fail);
									DialogUtil.closeProgress();
								}
							} catch (JSONException e) {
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
