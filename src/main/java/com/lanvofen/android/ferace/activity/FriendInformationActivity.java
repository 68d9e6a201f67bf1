/*
 * Shows a user's profile page with their recent posts. The user is picked by the "id" extra of the
 * launching intent. onCreate reads the extras, binds the views, builds a post adapter over mList
 * and then requests the details. The success callback stores the result in mBean and mList and
 * calls setView to render it. Row actions and buttons (like, delete, follow, edit remark) call
 * NetWorkManager; when the server returns retCode 0 they change mBean or mList in place, refresh
 * the adapter and send the "ferace_action_dynamic_change" broadcast. When the page belongs to the
 * logged-in user, the follow and fans counters and the message entry become clickable and each
 * post row shows a delete icon.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.PlazaGridImageAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.DynamicBean;
import com.lanvofen.android.ferace.entity.FriendDetailsBean;
import com.lanvofen.android.ferace.entity.PageBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DateUtils;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.android.ferace.view.CircleImageView;
import com.lanvofen.android.ferace.view.InnerListView;
import com.lanvofen.android.ferace.view.NoScrollGridView;
import com.google.gson.Gson;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友信息界面
 */
public class FriendInformationActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = FriendInformationActivity.class.getSimpleName();
	/**
	 * Intent extra key for a nickname. initView uses it to fill the title before the details load,
	 * and setView replaces that title with the loaded name.
	 */
	public static final String NICK_NAME_KEY = "nick_name_key";

	private CircleImageView headImage;
	private TextView tvNickName;
	private TextView tvTrueName;
	private TextView tvAcount;
	private TextView tvHobby;
	private TextView tvRecentMovement;
	private TextView tvAttentionNumber;
	private TextView tvFansNumber;
	private TextView tvSendMessage;
	private TextView tvMessage;
	private InnerListView listView;
	private TextView tvTitle;
	private TextView tvBelowNickName;
	private Button btnAttention;
	/**
	 * Id of the user whose page is shown, taken from the "id" extra. initView calls equals on it,
	 * so the launching intent is expected to carry it.
	 */
	private String targetid;
	private String nickTetile;
	private LinearLayout mLinearLayoutBelow;

	/**
	 * Request codes passed to startActivityForResult so that onActivityResult can tell a returning
	 * remark editor apart from a returning post-detail screen.
	 */
	private final int REQUEST_REMARK_NAME = 0;
	private final int REQUEST_DYNAMIC_DETAIL = 1;
	/**
	 * Details from the last successful load. The field stays null until then, which is why the
	 * avatar and counter click branches check it before use.
	 */
	private FriendDetailsBean mBean;
	private CommonAdapter<DynamicBean> mAdapter;
	/**
	 * The adapter is built over this instance, so every update changes it in place through clear,
	 * addAll or remove, never by reassignment.
	 */
	private List<DynamicBean> mList = new ArrayList<DynamicBean>();
	private PageBean mPageBean;
	/**
	 * Set in setView when the loaded user id equals the logged-in user's id. The row binder reads
	 * it to decide whether each post shows a delete icon.
	 */
	private boolean isOneself = false;
	private int mCurPage = 1;
	private boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_information);
		targetid = getIntent().getStringExtra("id");
		nickTetile = getIntent().getStringExtra(NICK_NAME_KEY);
		// The order matters. initAdapter attaches the adapter to the listView that initView binds,
		// and setView, reached from initData, calls mAdapter.notifyDataSetChanged, so the adapter
		// must exist before any data arrives.
		initView();
		initAdapter();
		initData();
	}

	private void initView() {
		tvNickName = (TextView) findViewById(R.id.name_tv);
		tvTrueName = (TextView) findViewById(R.id.tv_true_name);
		tvAcount = (TextView) findViewById(R.id.number_tv);
		headImage = (CircleImageView) findViewById(R.id.device_head_iv);
		headImage.setOnClickListener(this);
		tvHobby = (TextView) findViewById(R.id.hobby_tv);
		tvRecentMovement = (TextView) findViewById(R.id.recent_movement_tv);
		tvAttentionNumber = (TextView) findViewById(R.id.attention_number_tv);
		tvFansNumber = (TextView) findViewById(R.id.fans_number_tv);
		tvSendMessage = (TextView) findViewById(R.id.send_message_tv);
		tvSendMessage.setOnClickListener(this);
		listView = (InnerListView) findViewById(R.id.recent_news_listview);
		findViewById(R.id.back_message_btn).setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.title_pe);
		// Temporary title built from the extra. setView overwrites it once the server data
		// arrives, using the remark name when one exists.
		if (!TextUtils.isEmpty(nickTetile)) {
			tvTitle.setText(getString(R.string.so_and_so_on_the_homepage, nickTetile));
		}
		btnAttention = (Button) findViewById(R.id.attention_btn);
		btnAttention.setOnClickListener(this);
		mLinearLayoutBelow = (LinearLayout) findViewById(R.id.nick_name_layout);
		tvBelowNickName = (TextView) findViewById(R.id.nick_nameform_rename_tv);

		// On one's own page the follow and fans counters open the matching lists, the message
		// entry is shown, and the row under the name that pairs a remark with the nickname is
		// hidden.
		if (targetid.equals(UserBean.getInstance().userid)) {
			tvAttentionNumber.setOnClickListener(this);
			tvFansNumber.setOnClickListener(this);

			tvMessage = (TextView) findViewById(R.id.message_tv);
			tvMessage.setVisibility(View.VISIBLE);
			tvMessage.setOnClickListener(this);
			mLinearLayoutBelow.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_message_btn:
			finish();
			break;
		case R.id.send_message_tv:
			Intent intent = new Intent(mContext, ChatActivity.class);
			intent.putExtra("name", mBean.nickname);
			intent.putExtra("id", mBean.userid);
			intent.putExtra("chatType", 1);
			startActivity(intent);
			break;
		// Opens the pager with a one-item list holding only the avatar URL, starting at index 0.
		case R.id.device_head_iv:
			// 显示头像
			if (null != mBean) {
				ArrayList<String> list = new ArrayList<String>();
				list.add(mBean.photoid);
				Intent photoIntent = new Intent(mContext, PhotoPagerActivity.class);
				photoIntent.putExtra("_flag", 0);
				photoIntent.putStringArrayListExtra("image_list", list);
				photoIntent.putExtra("current_item", 0);
				photoIntent.putExtra("extra_image_save", true);
				startActivity(photoIntent);
			}
			break;
		// Opens the same list screen as the fans counter, but with "fansOrFocus" set to "2"
		// instead of "1", along with this user's id and nickname.
		case R.id.attention_number_tv:
			if (null == mBean) {
				break;
			}
			Intent attentionnIntent = new Intent(mContext, MyFansOrFocusActivity.class);
			attentionnIntent.putExtra("fansOrFocus", "2");
			attentionnIntent.putExtra("userid", mBean.userid);
			attentionnIntent.putExtra("userName", mBean.nickname);
			startActivity(attentionnIntent);
			break;
		case R.id.fans_number_tv:
			if (null == mBean) {
				break;
			}
			Intent fansIntent = new Intent(mContext, MyFansOrFocusActivity.class);
			fansIntent.putExtra("fansOrFocus", "1");
			fansIntent.putExtra("userid", mBean.userid);
			fansIntent.putExtra("userName", mBean.nickname);
			startActivity(fansIntent);
			break;
		case R.id.message_tv:
			Intent mesIntent = new Intent(mContext, SingleChatListActivity.class);
			startActivity(mesIntent);
			break;
		case R.id.attention_btn:
			attention();
			break;
		// This row only gets a click listener in setView, when isFocus is "1". It opens the editor
		// with the current text and a length of 10, and the result comes back as
		// REQUEST_REMARK_NAME.
		case R.id.tv_true_name: {
			Intent tIntent = new Intent(mContext, InfoEditActivity.class);
			tIntent.putExtra("_title", getString(R.string.remark_name));
			tIntent.putExtra("_value", tvTrueName.getText().toString());
			tIntent.putExtra("_length", 10);
			startActivityForResult(tIntent, REQUEST_REMARK_NAME);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Runs only when targetid is non-empty. It is called from onCreate, after a successful follow
	 * toggle and after returning from post detail with RESULT_OK, and each successful call
	 * replaces mBean and the contents of mList.
	 */
	private void initData() {
		if (!TextUtils.isEmpty(targetid)) {
			NetWorkManager.getInstance().dynamicDetail(UserBean.getInstance().userid, targetid, new RequestCallback() {
				@Override
				public void onSuccess(Object object) {
					if (object instanceof String) {
						try {
							JSONObject jo = new JSONObject((String) object);
							String retCode = jo.optString("retCode");
							// 解析分页信息
							mPageBean = new Gson().fromJson(jo.optString("page"), PageBean.class);

							if ("0".equals(retCode)) {
								// Parsing of the data only happens when retCode is "0", and a null
								// bean leaves the current page state untouched.
								FriendDetailsBean bean = new Gson().fromJson(jo.optString("data"), FriendDetailsBean.class);

								if (null != bean) {
									mBean = bean;
									// The list is cleared before adding, so a reload replaces the
									// posts instead of appending a second copy.
									mList.clear();

									if (null != bean.dynamics) {
										for (DynamicBean item : bean.dynamics) {
											// The display time is computed once per load, so the
											// row binder only reads createtimeFormat and does no
											// date formatting while scrolling.
											item.createtimeFormat = DateUtils.getPlazaTimeString(mContext, item.createtime);
										}
										mList.addAll(bean.dynamics);
									}
									setView();

								}
							}
						} catch (Exception e) {
							// A parse failure is only printed, and the page keeps whatever it
							// showed before.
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

	private void setView() {
		if (null != mBean) {
			Glide.with(this).load(mBean.photoid).error(R.drawable.ic_default_avatar).into(headImage);
			tvNickName.setText(mBean.nickname);
			// With a remark, the remark fills the name row and the title and the nickname appears
			// in the lower row. Without one, the nickname fills the name row and the title and the
			// lower row is hidden.
			if (!TextUtils.isEmpty(mBean.remarkname)) {
				tvTrueName.setText(mBean.remarkname);
				tvBelowNickName.setText(mBean.nickname);
				tvTitle.setText(getString(R.string.so_and_so_on_the_homepage, mBean.remarkname));
				mLinearLayoutBelow.setVisibility(View.VISIBLE);
			} else {
				tvTitle.setText(getString(R.string.so_and_so_on_the_homepage, mBean.nickname));
				tvTrueName.setText(mBean.nickname);
				mLinearLayoutBelow.setVisibility(View.GONE);
			}
			// The send-message entry is only made visible for other users.
			if (!targetid.equals(UserBean.getInstance().userid)) {
				tvSendMessage.setVisibility(View.VISIBLE);
			}
			tvAcount.setText(mBean.userid);
			tvAttentionNumber.setText(getString(R.string.attention_number, mBean.focusCount));
			tvFansNumber.setText(getString(R.string.fans_number, mBean.fansCount));
			tvHobby.setText(TextUtils.isEmpty(mBean.hobby) ? getString(R.string.no_hobby) : mBean.hobby);

			// 计算单位
			double mileage = ContextUtil.toDouble(mBean.lastSportDistance) / 1000;
			// The distance is divided by 1000 and written back into mBean; for example, "2500"
			// becomes mileage 2.5 before formatting. setView is only reached right after initData
			// installs a freshly parsed bean, so the division happens once per load.
			mBean.lastSportDistance = ContextUtil.getXiaoshu2String(mileage);

			// With no sport name the no_exercise text is shown. Otherwise the text is the date,
			// the name and the distance joined by spaces, followed by the km string.
			tvRecentMovement.setText(TextUtils.isEmpty(mBean.lastSportName) ? getString(R.string.no_exercise)
					: TimeUtils.dateTimeToDate(mBean.lastSportDate) + " " + mBean.lastSportName + " " + mBean.lastSportDistance
							+ getString(R.string.km));
			// setCompoundDrawables draws using the drawable's own bounds, so the bounds are set
			// here from its minimum size.
			Drawable praiseDrawable = mContext.getDrawable(R.drawable.ic_sleep_time_set);
			praiseDrawable.setBounds(0, 0, praiseDrawable.getMinimumWidth(), praiseDrawable.getMinimumHeight());
			isOneself = UserBean.getInstance().userid.equals(mBean.userid);

			// Only for other users. An isFocus of "0" shows add_attention and disables the remark
			// row without an icon. "1" shows sub_attention, adds the icon and makes the remark row
			// open the editor. Any other value leaves the button and the remark row unchanged.
			if (!isOneself) {
				if ("0".equals(mBean.isFocus)) {
					btnAttention.setVisibility(View.VISIBLE);
					btnAttention.setText(R.string.add_attention);
					tvTrueName.setCompoundDrawables(null, null, null, null);
					tvTrueName.setEnabled(false);
				} else if ("1".equals(mBean.isFocus)) {
					btnAttention.setVisibility(View.VISIBLE);
					btnAttention.setText(R.string.sub_attention);
					tvTrueName.setCompoundDrawables(null, null, praiseDrawable, null);
					tvTrueName.setEnabled(true);
					tvTrueName.setOnClickListener(this);
				}

			}

			// Rebinds all rows so they pick up the new list and the new isOneself value for the
			// delete icons.
			mAdapter.notifyDataSetChanged();
		}
	}

	private void initAdapter() {
		// Both like icons are created once and shared by all rows. Their bounds are set because
		// the rows attach them with setCompoundDrawables.
		final Drawable praiseDrawable = mContext.getDrawable(R.drawable.ic_like_d);
		final Drawable unpraiseDrawable = mContext.getDrawable(R.drawable.ic_like_n);
		praiseDrawable.setBounds(0, 0, praiseDrawable.getMinimumWidth(), praiseDrawable.getMinimumHeight());
		unpraiseDrawable.setBounds(0, 0, unpraiseDrawable.getMinimumWidth(), unpraiseDrawable.getMinimumHeight());
		mAdapter = new CommonAdapter<DynamicBean>(mContext, mList, R.layout.item_plaza_layout) {

			@Override
			public void convert(ViewHolder holder, final DynamicBean item) {
				// A non-empty remark name is shown in place of the nickname.
				if (TextUtils.isEmpty(item.remarkname)) {
					holder.setTextView(R.id.username_tv, item.nickname);
				} else {
					holder.setTextView(R.id.username_tv, item.remarkname);
				}

				// 是否显示删除图标
				if (isOneself) {
					holder.getView(R.id.delete_iv).setVisibility(View.VISIBLE);
				} else {
					holder.getView(R.id.delete_iv).setVisibility(View.GONE);
				}

				holder.setTextView(R.id.time_tv, item.createtimeFormat);

				// 优先转发的内容
				holder.getTextView(R.id.fwcontent_tv).setVisibility(View.GONE);

				// 是否是转发
				if ("1".equals(item.isforward)) {
					// fwcontent_tv is hidden at the start of every bind so a reused row view does
					// not keep an earlier item's forward text. It is shown again only for forwards
					// with non-empty fwcontent.
					if (!TextUtils.isEmpty(item.fwcontent)) {
						holder.setTextView(R.id.fwcontent_tv, item.fwcontent);
						holder.getTextView(R.id.fwcontent_tv).setVisibility(View.VISIBLE);
					}
					// The name comes from the forwarded remark name if present, otherwise from the
					// forwarded nickname. It is formatted with at_v and then prefixed with "@".
					String nickname = getString(R.string.at_v, item.fwnickname);
					if (TextUtils.isEmpty(item.fwremarkname)) {
						nickname = getString(R.string.at_v, item.fwnickname);
					} else {
						nickname = getString(R.string.at_v, item.fwremarkname);
					}
					nickname = "@" + nickname;
					// Both the name and the description are HTML-escaped before Html.fromHtml, so
					// only the font tag added here is read as markup.
					String html = "<font color='#10E8D0'>" + TextUtils.htmlEncode(nickname) + "</font> "
							+ TextUtils.htmlEncode(String.valueOf(item.description));
					holder.getTextView(R.id.content_tv).setText(Html.fromHtml(html));
					holder.getTextView(R.id.content_tv).setVisibility(View.VISIBLE);
				} else {
					if (!TextUtils.isEmpty(item.description)) {
						holder.setTextView(R.id.content_tv, item.description);
						holder.getTextView(R.id.content_tv).setVisibility(View.VISIBLE);
					} else {
						holder.getTextView(R.id.content_tv).setVisibility(View.GONE);
					}
				}

				// 地址
				if (!TextUtils.isEmpty(item.address)) {
					// The address row is hidden when the address is empty, which also resets a
					// reused row.
					holder.setTextView(R.id.address_tv, item.address);
					holder.getTextView(R.id.address_tv).setVisibility(View.VISIBLE);
				} else {
					holder.getTextView(R.id.address_tv).setVisibility(View.GONE);
				}

				Glide.with((Context) mContext).load(item.photoid).error(R.drawable.ic_default_avatar).into(holder.getImageView(R.id.avatar_iv));

				// 点击图片查看大图
				final ArrayList<String> list = new ArrayList<String>();
				// contenturl holds comma-separated paths, so "a.jpg,b.jpg" gives two entries and
				// "a.jpg" gives one. An empty value gives an empty list and a grid with no cells.
				// String.split drops trailing empty pieces, so "a.jpg," gives one entry.
				if (!TextUtils.isEmpty(item.contenturl)) {
					String path = item.contenturl;
					if (path.contains(",")) {
						String[] paths = path.split(",");
						list.addAll(Arrays.asList(paths));
					} else {
						list.add(path);
					}
				}
				NoScrollGridView gridview = (NoScrollGridView) holder.getView(R.id.gridview);
				// A new grid adapter is built on each bind. The list is final so the click
				// listener can open the pager at the tapped position over this row's images.
				gridview.setAdapter(new PlazaGridImageAdapter(mContext, list));
				gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = new Intent(mContext, PhotoPagerActivity.class);
						intent.putExtra("_flag", 0);
						intent.putStringArrayListExtra("image_list", list);
						intent.putExtra("current_item", position);
						intent.putExtra("extra_image_save", true);
						startActivity(intent);
					}
				});

				// A touch that misses every grid cell opens the post detail, the same as a tap on
				// the row. Returning false reports the touch as unconsumed.
				gridview.setOnTouchInvalidPositionListener(new NoScrollGridView.OnTouchInvalidPositionListener() {

					@Override
					public boolean onTouchInvalidPosition(int motionEvent) {
						jumpPlazaDetail(item);
						return false;
					}
				});
				// 点击进入详情页面
				holder.getView(R.id.plaza_layout).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						jumpPlazaDetail(item);
					}
				});

				// The counts are set straight from the server strings. The like icon is the filled
				// one only when isLikes is "1".
				holder.getTextView(R.id.comment_count_tv).setText(item.commentcount);
				holder.getTextView(R.id.like_count_tv).setText(item.likecount);
				if ("1".equals(item.isLikes)) {
					holder.getTextView(R.id.like_count_tv).setCompoundDrawables(praiseDrawable, null, null, null);
				} else {
					holder.getTextView(R.id.like_count_tv).setCompoundDrawables(unpraiseDrawable, null, null, null);
				}
				holder.getTextView(R.id.transpond_count_tv).setText(item.forwardcount);

				/**
				 * 评论代码
				 */
				holder.getView(R.id.comment_layout).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						jumpPlazaDetail(item);
					}
				});
				/**
				 * 点赞代码
				 */
				holder.getView(R.id.praise_layout).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						likesOrCancel(item);
					}
				});

				/**
				 * 转发代码
				 */
				holder.getView(R.id.forward_layout).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						jumpPlazaDetail(item);
					}
				});

				/**
				 * 删除代码
				 */
				holder.getView(R.id.delete_iv).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showDeleteDialog(item);
					}
				});
			}
		};
		// The list is made non-focusable right after it gets its adapter. onResume does the same
		// again each time the page returns.
		listView.setAdapter(mAdapter);
		listView.setFocusable(false);
	}

	/**
	 * 界面可见时列表不获取焦点
	 */
	@Override
	protected void onResume() {
		super.onResume();
		listView.setFocusable(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Focusability is restored while the page is paused. onResume turns it off again.
		listView.setFocusable(true);
	}

	/**
	 * The post is deleted only after the positive button is pressed. The negative button just
	 * closes the dialog.
	 */
	private void showDeleteDialog(final DynamicBean bean) {
		DialogUtil.showMsgDialog(this, R.string.delete_hint, new DialogUtil.DialogClickListener() {

			@Override
			public void onPositiveClickEd(Dialog dialog, String text) {

			}

			@Override
			public void onPositiveClick(Dialog dialog) {
				deleteDynamic(bean);
				dialog.dismiss();
			}

			@Override
			public void onNegativeClick(Dialog dialog) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * The detail screen is opened for a result, so coming back with RESULT_OK reloads the whole
	 * page through initData.
	 */
	private void jumpPlazaDetail(DynamicBean bean) {
		Intent intent = new Intent(mContext, PlazaDetailActivity.class);
		intent.putExtra("bean", bean);
		startActivityForResult(intent, REQUEST_DYNAMIC_DETAIL);
	}

	/**
	 * The server gets the user id and the post id and toggles the like. The local state changes
	 * only after retCode 0, and optInt yields -1 when the code is missing or not a number.
	 */
	private void likesOrCancel(final DynamicBean bean) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", UserBean.getInstance().userid);
		params.put("dynamicid", bean.id);
		NetWorkManager.getInstance().likesOrCancel(params, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				if (object instanceof String) {
					try {
						JSONObject jo = new JSONObject((String) object);
						int retCode = jo.optInt("retCode", -1);

						if (0 == retCode) {
							ContextUtil.toInt(bean.likecount);
							// If isLikes was "0" it becomes "1" and the count goes up, so "4"
							// becomes "5". Otherwise it becomes "0" and the count goes down, never
							// below 0, so "0" stays "0".
							if ("0".equals(bean.isLikes)) {
								bean.isLikes = "1";

								int num = ContextUtil.toInt(bean.likecount);
								num++;
								bean.likecount = String.valueOf(num);
							} else {
								bean.isLikes = "0";

								int num = ContextUtil.toInt(bean.likecount);
								num--;
								bean.likecount = String.valueOf(num < 0 ? 0 : num);
							}
							mAdapter.notifyDataSetChanged();

							// 通知广播
							sendBroadcast(new Intent("ferace_action_dynamic_change"));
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
	 * 关注和取消关注
	 */
	private void attention() {
		// The request type copies the current isFocus, "0" or "1". Any other value sends a null
		// type.
		if (null != mBean) {
			String type = null;
			if ("0".equals(mBean.isFocus)) {
				type = "0";
			} else if ("1".equals(mBean.isFocus)) {
				type = "1";
			}
			NetWorkManager.getInstance().focusOrCancel(UserBean.getInstance().userid, mBean.userid, type, new RequestCallback() {

				@Override
				public void onSuccess(Object object) {
					if (object instanceof String) {
						try {
							JSONObject jo = new JSONObject((String) object);
							String retCode = jo.optString("retCode");
							if ("0".equals(retCode)) {
								// mBean still holds the old isFocus at this point, so the label
								// flips from it: "0" now shows sub_attention and "1" shows
								// add_attention. initData then reloads to pick up the new state
								// from the server.
								if ("0".equals(mBean.isFocus)) {
									btnAttention.setText(R.string.sub_attention);
								} else if ("1".equals(mBean.isFocus)) {
									btnAttention.setText(R.string.add_attention);
								}
								btnAttention.setVisibility(View.VISIBLE);

								// 通知广播
								sendBroadcast(new Intent("ferace_action_dynamic_change"));
								initData();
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

	/**
	 * 删除广场动态
	 * 
	 * @param bean
	 */
	private void deleteDynamic(final DynamicBean bean) {
		// Sends the user id and the post id. Only after retCode 0 is this same bean removed from
		// mList and the list refreshed.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", UserBean.getInstance().userid);
		params.put("id", bean.id);
		NetWorkManager.getInstance().deleteDynamic(params, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				if (object instanceof String) {
					try {
						JSONObject jo = new JSONObject((String) object);
						int retCode = jo.optInt("retCode", -1);

						if (0 == retCode) {
							mList.remove(bean);
							mAdapter.notifyDataSetChanged();

							// 通知广播
							sendBroadcast(new Intent("ferace_action_dynamic_change"));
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
	 * 跟新备注
	 * 
	 * @param remarkname
	 */
	private void updateRemark(final String remarkname) {
		// Does nothing until details have loaded. On retCode 0 it stores the remark in mBean and
		// in every entry of mList, so both the header and the post rows show it without a reload.
		if (null != mBean) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userid", UserBean.getInstance().userid);
			params.put("focusid", mBean.userid);
			params.put("remarkname", remarkname);
			NetWorkManager.getInstance().updateRemark(params, new RequestCallback() {
				@Override
				public void onSuccess(Object object) {
					if (object instanceof String) {
						try {
							JSONObject jo = new JSONObject((String) object);
							int retCode = jo.optInt("retCode", -1);

							if (0 == retCode) {
								mBean.remarkname = remarkname;
								for (DynamicBean item : mList) {
									item.remarkname = remarkname;
								}

								tvTrueName.setText(remarkname);
								tvBelowNickName.setText(mBean.nickname);
								// Shows the lower row with the nickname, which setView hides when
								// no remark existed before.
								if (mLinearLayoutBelow.getVisibility() != View.VISIBLE) {
									mLinearLayoutBelow.setVisibility(View.VISIBLE);
								}
								mAdapter.notifyDataSetChanged();

								// 通知广播
								sendBroadcast(new Intent("ferace_action_dynamic_change"));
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled. A returning remark editor sends its non-empty "_result" to
		// the server and ignores an empty one, while a return from post detail reloads the page.
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case REQUEST_REMARK_NAME: {
				String remarkName = data.getStringExtra("_result");
				if (!TextUtils.isEmpty(remarkName)) {
					updateRemark(remarkName);
				}
				break;
			}
			case REQUEST_DYNAMIC_DETAIL: {
				initData();
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
