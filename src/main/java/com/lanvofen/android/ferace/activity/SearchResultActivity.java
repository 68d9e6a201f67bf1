/*
 * Shows search results in one of two modes chosen by the "type" extra. "1" lists users passed in
 * the intent and lets each be followed, while "2" queries Yueba entries matching a keyword and
 * lets the user join one. In mode 2, queryYuebaList and joinYueba share mYuebaList, mCurPage and
 * isLoading, and a successful join triggers a reload through the same query path. Follow state in
 * mode 1 is written back onto the passed-in FriendBean objects.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.FriendBean;
import com.lanvofen.android.ferace.entity.PageBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.entity.YuebaBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends BaseActivity {

	private ListView searchList;
	
	/**
	 * User rows taken from the intent's "list" extra in mode "1".
	 */
	private List<FriendBean> mList;
	
	private CommonAdapter<FriendBean> mAdapter;

	private String type;
	
	private String keyword;
	
	private List<YuebaBean> mYuebaList = new ArrayList<YuebaBean>();
	
	private CommonAdapter<YuebaBean> mYuebaAdapter;
	
	private PageBean mPageBean;
	
	/**
	 * Stops a second query from starting while one is in flight. Both callbacks clear it, so a
	 * failed request does not block later reloads.
	 */
	private boolean isLoading = false;
	
	private final int PAGE_SIZE = 10;
	
	/**
	 * Nothing here changes it from 1, so every query reloads the first page and clears mYuebaList
	 * before filling it.
	 */
	private int mCurPage = 1;
	
	/**
	 * The "type" extra must be present, because equals is called on it. Any value other than "1"
	 * or "2" leaves the list without an adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		initTitleBar(R.string.search_result);
		
		type = getIntent().getStringExtra("type");
		
		searchList = (ListView)findViewById(R.id.search_result_list);
		
		if(type.equals("1")) {
			mList = (List<FriendBean>)getIntent().getSerializableExtra("list");
			initAdapter();
		} else if(type.equals("2")) {
			keyword = getIntent().getStringExtra("keyword");
			// The request is sent before the adapter is built. Its callback uses mYuebaAdapter,
			// which initYueBaAdapter assigns right after the request is sent.
			queryYuebaList();
			initYueBaAdapter();
		}
		
	}
	
	private void initYueBaAdapter() {
		mYuebaAdapter = new CommonAdapter<YuebaBean>(this, mYuebaList, R.layout.item_yueba_search) {

			@Override
			public void convert(ViewHolder holder, final YuebaBean item) {
				Glide.with((Context) mContext)
					.load(item.photourl)
					.placeholder(R.drawable.ic_default_avatar)
					.error(R.drawable.ic_default_avatar)
					.thumbnail(0.1f)
					.into(holder.getImageView(R.id.avatar_iv));
				holder.setTextView(R.id.title_tv, item.name);
				holder.setTextView(R.id.desc_tv, item.desction);
				// The count line formats the joined count against the capacity. For example,
				// hadjoinnum "3" and joinnum "10" are passed to join_v as 3 and 10.
				int joined = ContextUtil.toInt(item.hadjoinnum);
				int count = ContextUtil.toInt(item.joinnum);
				holder.setTextView(R.id.count_tv, getString(R.string.join_v, joined, count));
				holder.getTextView(R.id.join_btn).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						joinYueba(item.id);
					}
					
				});
			}
			
		};
		searchList.setAdapter(mYuebaAdapter);
	}
	
	private void queryYuebaList() {
		if(isLoading) {
			return;
		}
		isLoading = true;
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		// The name filter is sent only when a keyword exists. nouserid carries the current user's
		// id.
		if(!TextUtils.isEmpty(keyword)) {
			params.put("appointmentname", keyword);
		}
		
		params.put("pageSize", String.valueOf(PAGE_SIZE));
		params.put("curPage", String.valueOf(mCurPage));
		params.put("nouserid", UserBean.getInstance().userid);
		
		NetWorkManager.getInstance().queryYuebaList(params, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				isLoading = false;
				if(object != null) {
					try {
						JSONObject jo = new JSONObject((String)object);
						String retCode = jo.optString("retCode");
						String message = jo.optString("message");
						// "page" is read with optString before retCode is checked. A reply without
						// it leaves mPageBean null.
						mPageBean = new Gson().fromJson(jo.optString("page"), PageBean.class);
						if("0".equals(retCode)) {
							List<YuebaBean> tempList = new Gson().fromJson(jo.optString("data"), new TypeToken<List<YuebaBean>>(){}.getType());
							
							// On page 1 the old rows are cleared first, so a reload replaces the
							// list instead of appending to it.
							if(mCurPage == 1) {
								mYuebaList.clear();
							}
							
							if(tempList != null && tempList.size() > 0) {
								mYuebaList.addAll(tempList);
							}
							mYuebaAdapter.notifyDataSetChanged();
							
							// After a first-page load that has rows, the list scrolls back to the
							// top.
							if(mCurPage == 1 && !mYuebaList.isEmpty()) {
								searchList.setSelection(0);
							}
												
						} else {
							// A non-zero retCode shows the server's message text.
							ToastUtils.showLong(mContext, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFail(ServerError error) {
				isLoading = false;
			}
			
		});
	}
	
	/**
	 * On success, broadcasts "ferace_action_change_yueba", reloads the list through queryYuebaList
	 * and shows a toast. Any other retCode shows the server message.
	 */
	private void joinYueba(String mId) {
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("appointmentid", mId);
		params.put("userid", UserBean.getInstance().userid);
		
		NetWorkManager.getInstance().joinYueba(params, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				if(object != null) {
					try {
						JSONObject jo = new JSONObject((String)object);
						String retCode = jo.optString("retCode");
						String message = jo.optString("message");
						
						if("0".equals(retCode)) {
							Intent intent = new Intent("ferace_action_change_yueba");
							sendBroadcast(intent);
							
							queryYuebaList();
							
							// This runs before the reload's reply arrives, so it only redraws the
							// rows already held.
							mYuebaAdapter.notifyDataSetChanged();
							
							ToastUtils.showLong(mContext, R.string.join_success);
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
	
	private void initAdapter() {
		mAdapter = new CommonAdapter<FriendBean>(this, mList, R.layout.item_search_friend) {

			@Override
			public void convert(ViewHolder holder, final FriendBean item) {
				Glide.with((Context) mContext)
            	.load(item.photoid)
            	.error(R.drawable.ic_default_avatar)
            	.into(holder.getImageView(R.id.friend_head_iv));
			
				holder.setTextView(R.id.username_tv, item.nickname);
				// The follow button shows only for users not yet followed who are not the current
				// user. INVISIBLE keeps its space in the row layout.
				if(!"1".equals(item.isFocus) && !UserBean.getInstance().userid.equals(item.userid)) {
					holder.getButton(R.id.attention_btn).setVisibility(View.VISIBLE);
				} else {
					holder.getButton(R.id.attention_btn).setVisibility(View.INVISIBLE);
				}
				// The listener is set even when the button is hidden. The click passes the button
				// itself so the callback can hide it.
				holder.getButton(R.id.attention_btn).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						attention(item, (Button)arg0);
					}
					
				});
				
				holder.getView(R.id.attention_layout).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent(mContext,FriendInformationActivity.class);
	                	intent.putExtra("id",item.userid);
	                	intent.putExtra("nick_name_key",item.nickname);
	                	startActivity(intent);
					}
					
				});
				holder.getTextView(R.id.infomation_tv).setVisibility(View.GONE);
			}
			
		};
		searchList.setAdapter(mAdapter);
	}
	
	/**
	 * Does nothing for a null item. On retCode "0", it sets isFocus to "1" on the shared
	 * FriendBean so a later rebind keeps the button hidden, and it hides the clicked button right
	 * away.
	 */
	private void attention(final FriendBean item, final Button btn) {
		if(item != null) {
			String type = "0";
			NetWorkManager.getInstance().focusOrCancel(UserBean.getInstance().userid, item.userid, type, new RequestCallback() {

				@Override
				public void onSuccess(Object object) {
					if(object instanceof String) {
						try {
							JSONObject jo = new JSONObject((String)object);
							String retCode = jo.optString("retCode");
							if("0".equals(retCode)) {
								item.isFocus = "1";
								btn.setVisibility(View.INVISIBLE);
							}
						}catch (Exception e) {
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
	
}
