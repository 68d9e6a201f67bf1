/*
 * Shows one appointment, identified by the "id" extra, and lets the current user join it. onCreate
 * binds the views and then calls initData. initData's detail request fills mBean, the member lists
 * and the labels, then calls setupView to render them. The join button sends a join request; on
 * success the screen broadcasts "ferace_action_change_yueba", returns RESULT_OK and closes.
 * Tapping the member count opens YuebaMemberActivity with the full member list in mUsers.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.entity.YuebaBean;
import com.lanvofen.android.ferace.entity.YuebaDetailLableBean;
import com.lanvofen.android.ferace.entity.YuebaDetailUserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.view.CircleImageView;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class YuebaDetailsViewActivity extends BaseActivity implements View.OnClickListener {
	private TextView tvCount;
	private TextView tvName;
	private TextView tvLabel;
	private TextView tvSite;
	private TextView tvIntro;
	private Button joinBtn;
	private CircleImageView iv_avatar;

	private YuebaBean mBean;
	private YuebaDetailUserBean mUserBean;
	private String mId;
	/**
	 * Upper bound on how many entries initData copies into mUserList.
	 */
	private final int MAX_SIZE = 30;

	/**
	 * mUsers keeps the member list in server order and is what the member screen receives;
	 * mUserList holds the reordered copy, capped at MAX_SIZE.
	 */
	private List<YuebaDetailLableBean> mLables = new ArrayList<YuebaDetailLableBean>();
	private List<YuebaDetailUserBean> mUsers = new ArrayList<YuebaDetailUserBean>();
	private List<YuebaDetailUserBean> mUserList = new ArrayList<YuebaDetailUserBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yueba_details_view);
		initTitleBar(R.string.view_details);
		// The same id is sent as "id" in the detail request and as "appointmentid" in the join
		// request.
		mId = getIntent().getStringExtra("id");
		initView();
		initData(mId);
	}

	private void initView() {
		tvCount = (TextView) findViewById(R.id.count_tv);
		tvName = (TextView) findViewById(R.id.name_tv);
		tvLabel = (TextView) findViewById(R.id.label_tv);
		tvSite = (TextView) findViewById(R.id.site_tv);
		tvIntro = (TextView) findViewById(R.id.intro_tv);
		joinBtn = (Button) findViewById(R.id.button);
		joinBtn.setOnClickListener(this);
		tvCount.setOnClickListener(this);
		iv_avatar = (CircleImageView) findViewById(R.id.avatar_iv);
	}

	private void setupView() {
		// setupView is called from the network callback, so it renders only when an appointment
		// was parsed, the call is on the main thread, and the activity is not finishing.
		if (mBean != null && Util.isOnMainThread() && !isFinishing()) {
			int count = ContextUtil.toInt(mBean.hadjoinnum);
			tvCount.setText(getString(R.string.all_member_v, String.valueOf(count)));
			tvName.setText(mBean.name);
			tvSite.setText(mBean.activityaddr);
			tvIntro.setText(mBean.desction);

			// Both the placeholder and the error image are the default avatar; thumbnail(0.1f)
			// shows a tenth-size preview while the full image loads.
			Glide.with(mContext)
					.load(mBean.photourl)
					.placeholder(R.drawable.ic_default_avatar)
					.error(R.drawable.ic_default_avatar)
					.thumbnail(0.1f)
					.into(iv_avatar);

			// The first label replaces the old text and later ones are appended with commas, so
			// ["a","b"] gives "a,b"; with no labels, tvLabel keeps its previous text.
			for (int i = 0; i < mLables.size(); i++) {
				YuebaDetailLableBean label = mLables.get(i);
				if (i == 0) {
					tvLabel.setText(label.labelname);
				} else {
					tvLabel.append("," + label.labelname);
				}
			}
		}
	}

	private void joinYueba() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appointmentid", mId);
		params.put("userid", UserBean.getInstance().userid);
		
		NetWorkManager.getInstance().joinYueba(params, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				// A retCode of "0" counts as success; any other code shows the server's message
				// and keeps the screen open.
				if (object != null) {
					try {
						JSONObject jo = new JSONObject((String) object);
						String retCode = jo.optString("retCode");
						String message = jo.optString("message");
						if ("0".equals(retCode)) {
							// Announces the membership change before returning RESULT_OK to the
							// caller and closing.
							sendBroadcast(new Intent("ferace_action_change_yueba"));
							setResult(RESULT_OK);
							ToastUtils.showLong(mContext, R.string.join_success);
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

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.button:
				joinYueba();
				break;
			case R.id.count_tv:
				Intent intent = new Intent(mContext, YuebaMemberActivity.class);
				// The member screen reads this list from the "users" extra and does its own
				// reordering.
				intent.putExtra("users", (Serializable) mUsers);
				startActivity(intent);
				break;
		}
	}

	private void initData(String id) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", id);
		params.put("userid", UserBean.getInstance().userid);
		
		NetWorkManager.getInstance().queryYuebaDetail(params, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				if (object != null) {
					try {
						JSONObject jo = new JSONObject((String) object);
						String retCode = jo.optString("retCode");
						String message = jo.optString("message");
						if ("0".equals(retCode)) {
							// If the response has no "data" object, nothing is updated and
							// setupView is not called.
							jo = jo.optJSONObject("data");
							if (jo != null) {
								String appointment = jo.optString("appointment");
								String users = jo.optString("userlist");
								String lables = jo.optString("labellist");
								
								// mBean is replaced only when "appointment" is non-empty;
								// otherwise it keeps its earlier value, which is null on the first
								// load.
								if (!TextUtils.isEmpty(appointment)) {
									mBean = new Gson().fromJson(appointment, YuebaBean.class);
								}
								
								if (!TextUtils.isEmpty(users)) {
									List<YuebaDetailUserBean> tempList = new Gson().fromJson(users, new TypeToken<List<YuebaDetailUserBean>>(){}.getType());
									// Both lists are cleared before refilling, so a repeated
									// response does not duplicate members.
									mUsers.clear();
									mUserList.clear();
									// Because the loop keeps overwriting it, index ends at the
									// position of the last member whose type is "1".
									int index = -1;
									if (tempList != null && !tempList.isEmpty()) {
										mUsers.addAll(tempList);
										for (YuebaDetailUserBean item : tempList) {
											// mUserBean becomes the entry matching the logged-in
											// user; if there is no match, it keeps its earlier
											// value.
											if (UserBean.getInstance().userid.equals(item.userid)) {
												mUserBean = item;
											}
											if ("1".equals(item.type)) {
												index = tempList.indexOf(item);
											}
										}
										
										if (index != -1) {
											// mUsers was filled before this move, so only tempList
											// and mUserList are reordered: [A,B,C] with C of type
											// "1" becomes [C,A,B].
											YuebaDetailUserBean lordBean = tempList.remove(index);
											tempList.add(0, lordBean);
										}
										
										// With 45 members, mUserList gets the first 30 of the
										// reordered list.
										if (tempList.size() <= MAX_SIZE) {
											mUserList.addAll(tempList);
										} else {
											for (int i = 0; i < MAX_SIZE; i++) {
												mUserList.add(tempList.get(i));
											}
										}
									}
								}
								
								// Labels are cleared and refilled only when "labellist" is
								// non-empty.
								if (!TextUtils.isEmpty(lables)) {
									List<YuebaDetailLableBean> tempList = new Gson().fromJson(lables, new TypeToken<List<YuebaDetailLableBean>>(){}.getType());
									mLables.clear();
									if (tempList != null && !tempList.isEmpty()) {
										mLables.addAll(tempList);
									}
								}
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pauses Glide's requests for this activity only when called on the main thread and the
		// activity is not finishing.
		if (Util.isOnMainThread() && !isFinishing()) {
			Glide.with(this).pauseRequests();
		}
	}

}
