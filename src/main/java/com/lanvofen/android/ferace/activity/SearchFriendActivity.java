/*
 * Lists recommended users page by page, lets the user follow someone from a row or from a scanned
 * code, and sends a typed keyword to a user search whose hits open in SearchResultActivity.
 * onCreate builds the views, then the adapter bound to mList, then requests the first
 * recommendation page; the batch buttons call initData again for the next page. Follow requests go
 * through attention, which drops the followed row from mList only after the server answers retCode
 * "0". Search hits are copied into mListSearch and passed on as a Serializable extra with type
 * "1".
 */
package com.lanvofen.android.ferace.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.FriendBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.Base64Util;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.view.InnerListView;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SearchFriendActivity extends BaseActivity implements View.OnClickListener {

	private InnerListView listView;
	
	private EditText edtSearch;
	
	private View ivClear;
	
	private CommonAdapter<FriendBean> mAdapter;
	
	/**
	 * Rows shown by mAdapter. initData replaces the contents only when a page is non-empty, so the
	 * list shows one page at a time rather than a growing list.
	 */
	private List<FriendBean> mList = new ArrayList<FriendBean>();
	
	private List<FriendBean> mListSearch = new ArrayList<FriendBean>();
	
	private final static int PAGESIZE = 10;
	
	/**
	 * Next recommendation page to request. It advances as each request is built and goes back to 1
	 * when a page comes back empty.
	 */
	private int mCurPage = 1;
	
	/**
	 * Page sent with each keyword search. Nothing here changes it, so every search asks for page
	 * 1.
	 */
	private int mSearchCurPages = 1;

	/**
	 * The order matters: initAdapter needs listView from initView, and initData's callback calls
	 * mAdapter.notifyDataSetChanged, so the adapter must exist before the first request.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_friend);
		initTitleBar(R.string.search);
		
		// The menu button gets the scan background and this activity's click handler, but it
		// starts hidden.
		Button btnMenu = (Button)findViewById(R.id.menu_btn);
		btnMenu.setBackgroundResource(R.drawable.btn_call_forward_scan_bg);
		btnMenu.setOnClickListener(this);
		btnMenu.setVisibility(View.GONE);
		
		initView();
		initAdapter();
		initData();
	}
	
	/**
	 * curPage uses a post-increment. The first call sends "1" and leaves mCurPage at 2, and the
	 * next batch click sends "2".
	 */
	private void initData() {
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("userid", UserBean.getInstance().userid);
		params.put("pageSize", String.valueOf(PAGESIZE));
		params.put("curPage", String.valueOf(mCurPage++));
		
		NetWorkManager.getInstance().recommendFriend(params, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				if(object instanceof String) {
					try {
						JSONObject jo = new JSONObject((String)object);
						String retCode = jo.optString("retCode");
						if("0".equals(retCode)) {
							List<FriendBean> tempList = new Gson().fromJson(jo.optString("data"), new TypeToken<List<FriendBean>>(){}.getType());
							if(tempList != null && tempList.size() > 0) {
								mList.clear();
								mList.addAll(tempList);
							}
							mAdapter.notifyDataSetChanged();
							
							// An empty page shows a toast and restarts paging. For example, if
							// pages 1 and 2 had rows and page 3 is empty, mCurPage becomes 1 and
							// the next click asks for page 1 again. The rows from page 2 stay on
							// screen because mList is only cleared for a non-empty page.
							if(tempList != null && tempList.size() == 0) {
								ToastUtils.show(mContext, R.string.no_friend, 0);
								mCurPage = 1;
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFail(ServerError error) {
				
			}
			
		});
		
	}

	private void initView() {
		
		listView = (InnerListView)findViewById(R.id.search_friend_list);
		edtSearch = (EditText)findViewById(R.id.search_et);
		ivClear = findViewById(R.id.clear_iv);
		
		findViewById(R.id.iv_in_batch).setOnClickListener(this);
		findViewById(R.id.tv_in_batch).setOnClickListener(this);
		findViewById(R.id.tv_friend_recommend).setOnClickListener(this);
		findViewById(R.id.search_tv).setOnClickListener(this);
		
		ivClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				edtSearch.setText(null);
				ivClear.setVisibility(View.GONE);
			}
			
		});

		edtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A non-empty field shows the clear icon. Emptying the field makes the icon
				// INVISIBLE, while tapping it sets GONE.
				if(s != null && s.length() > 0) {
					ivClear.setVisibility(View.VISIBLE);
				} else {
					ivClear.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				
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
				
				// For an already followed user, the label changes and the click listener is set to
				// null, so tapping the button does nothing.
				if("1".equals(item.isFocus)) {
					holder.getButton(R.id.attention_btn).setText(R.string.already_focus);
					holder.getButton(R.id.attention_btn).setOnClickListener(null);
				} else {
					holder.getButton(R.id.attention_btn).setText(R.string.add_attention);
					holder.getButton(R.id.attention_btn).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							attention(item.userid, item);
						}
						
					});
				}
				// Tapping anywhere in the row opens the profile screen, passing the user's id and
				// nickname.
				holder.getView(R.id.attention_layout).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,FriendInformationActivity.class);
	                	intent.putExtra("id",item.userid);
	                	intent.putExtra("nick_name_key",item.nickname);
						startActivity(intent);
					}
				});
				
				holder.getView(R.id.infomation_tv).setVisibility(View.GONE);
			}
			
		};
		
		
		listView.setAdapter(mAdapter);
		listView.setFocusable(false);
	}

	/**
	 * Sends a follow request with type "0". item is null when the id comes from a scanned code,
	 * and in that case no row is removed.
	 */
	private void attention(String id, final FriendBean item) {
		String type = "0";
		NetWorkManager.getInstance().focusOrCancel(UserBean.getInstance().userid, id, type, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				if(object instanceof String) {
					try {
						JSONObject jo = new JSONObject((String)object);
						String retCode = jo.optString("retCode");
						if("0".equals(retCode)) {
							ToastUtils.showLong(mContext, R.string.attention_success);
							// The row is removed only after a successful reply.
							if(item != null) {
								// The row is removed by equality with the object bound to it, so
								// the list shrinks by one visible entry.
								mList.remove(item);
								mAdapter.notifyDataSetChanged();
							}
						} else {
							ToastUtils.showLong(mContext, R.string.attention_fail);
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

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		
		case R.id.menu_btn:
			Intent intent =  new Intent(mContext, CaptureActivity.class);
            startActivityForResult(intent, 0);
			break;
			
		// This button's click does nothing.
		case R.id.tv_friend_recommend:
			break;	
			
		case R.id.iv_in_batch:
		case R.id.tv_in_batch:
			initData();
			break;
		case R.id.search_tv:
			// The text is sent as typed. An empty field still issues a search.
			String keyword = edtSearch.getText().toString();
			searchUser(keyword);
			break;
		default:
			break;
		}
	}

	private void searchUser(String nicknameAccountPhone) {
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("nicknameAccountPhone", nicknameAccountPhone);
		params.put("userid", UserBean.getInstance().userid);
		params.put("pageSize", String.valueOf(PAGESIZE));
		params.put("curPage", String.valueOf(mSearchCurPages));
		
		NetWorkManager.getInstance().searchUser(params, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				if(object instanceof String) {
					try {
						JSONObject jo = new JSONObject((String)object);
						String retCode = jo.optString("retCode");
						if("0".equals(retCode)) {
							List<FriendBean> tempList = new Gson().fromJson(jo.optString("data"), new TypeToken<List<FriendBean>>(){}.getType());
							if(tempList != null && tempList.size() > 0) {
								// The server may answer with a row whose nickname is empty. That
								// case is treated the same as no match.
								if(TextUtils.isEmpty(tempList.get(0).nickname)) {
									ToastUtils.show(mContext, R.string.user_not_exits, 0);
								} else {
									mListSearch.clear();
									mListSearch.addAll(tempList);
									Intent intent = new Intent(mContext,SearchResultActivity.class);
									intent.putExtra("type", "1");
									// mListSearch is an ArrayList, which is Serializable, so it
									// can travel as an extra.
									intent.putExtra("list", (Serializable)mListSearch);
									startActivity(intent);
								}
							} else {
								ToastUtils.show(mContext, R.string.user_not_exits, 0);
							}
						}
					} catch(Exception e) {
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
	 * Handles the scanner result started with request code 0. Only a successful result with that
	 * code is processed, and any path that does not reach the return ends in the failure toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            String bar = data.getStringExtra("_extra_result");
            if(!TextUtils.isEmpty(bar)) {
            	if(bar.contains("?")) {	
					// split takes a regex, so "?" is escaped. array[1] is the text between the
					// first and second "?". For example, "a?b?c" yields "b".
					String[] array = bar.split("\\?");
					if(null!=array && array.length>1){
						String userid = array[1];						
						if (!TextUtils.isEmpty(userid)) {
							try {
								// The segment is Base64-decoded and read as UTF-8. It must parse
								// to a positive int. For example, text that reads "12" follows
								// user "12", while "0" or non-numeric text falls through to the
								// failure toast.
								String userid1 = new String(Base64Util.decryptBASE64(userid), "UTF-8");
								int id = ContextUtil.toInt(userid1);
								if(id > 0) {
									attention(userid1, null);
									return;
								}   
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}	
					}
				}
			}
            ToastUtils.showLong(mContext, R.string.attention_fail);
        }// end of resultCode==RESULT_OK
	}
	
	
	
}
