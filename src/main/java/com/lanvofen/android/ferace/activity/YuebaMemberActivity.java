/*
 * Shows the members of an appointment in a grid with live name search. The list comes from the
 * "users" extra and is moved into two lists. mUsers is the full set. mList is what the adapter
 * shows and is changed in place. The member of type "1" goes first. Tapping a cell opens that
 * member's profile.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.YuebaUserAdapter;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.entity.YuebaDetailUserBean;
import com.lanvofen.android.ferace.utils.CharacterParser;

import java.util.ArrayList;
import java.util.List;

public class YuebaMemberActivity extends BaseActivity {
	private GridView gridview;
	private YuebaUserAdapter mAdapter;
	private EditText etSearch;
	private YuebaDetailUserBean mUserBean;
	/**
	 * mList is the adapter's backing list; search and the clear-search path refill it in place and
	 * then call notifyDataSetChanged.
	 */
	private List<YuebaDetailUserBean> mUsers = new ArrayList<YuebaDetailUserBean>();
	private List<YuebaDetailUserBean> mList = new ArrayList<YuebaDetailUserBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yueba_member);
		
		// If the extra is absent, both lists stay empty and the title shows a count of 0.
		List<YuebaDetailUserBean> users = (List<YuebaDetailUserBean>) getIntent().getSerializableExtra("users");
		if (users != null) {
			mUsers.addAll(users);
			mList.addAll(users);
		}
		
		initTitleBar(getString(R.string.all_member_v, mUsers.size()));
		
		initView();
	}

	private void initView() {
		gridview = (GridView) findViewById(R.id.gridview);
		
		// Both mList and mUsers get the type "1" member moved to the front, so clearing the
		// search keeps that member first.
		int index = -1;
		for (YuebaDetailUserBean item : mList) {
			// mUserBean is the entry whose userid matches the logged-in user.
			if (UserBean.getInstance().userid.equals(item.userid)) {
				mUserBean = item;
			}
			if ("1".equals(item.type)) {
				index = mList.indexOf(item);
			}
		}
		if (index != -1) {
			YuebaDetailUserBean lordBean = mList.remove(index);
			mList.add(0, lordBean);
			// Removing the same index from mUsers works because both lists were copied from the
			// same source and still share its order.
			mUsers.remove(index);
			mUsers.add(0, lordBean);
		}
		mAdapter = new YuebaUserAdapter(mContext, mList);
		gridview.setAdapter(mAdapter);
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the filtered mList, which matches what the grid currently
				// shows.
				YuebaDetailUserBean item = mList.get(position);
				Intent intent = new Intent(mContext, FriendInformationActivity.class);
				intent.putExtra("id", item.userid);
				intent.putExtra("nick_name_key", item.username);
				mContext.startActivity(intent);
			}
		});
		
		etSearch = (EditText) findViewById(R.id.search_et);
		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Emptying the search box restores the full list in mUsers order.
				if (TextUtils.isEmpty(s)) {
					mList.clear();
					mList.addAll(mUsers);
					mAdapter.notifyDataSetChanged();
					return;
				}
				search(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	private void search(String keyword) {
		mList.clear();
		for (YuebaDetailUserBean item : mUsers) {
			String name = item.username;
			// An item matches if the keyword appears anywhere in the username or if the converted
			// name starts with it; both checks are case-sensitive.
			if (name.indexOf(keyword) != -1 || CharacterParser.convert(name).startsWith(keyword)) {
				mList.add(item);
			}
		}
		mAdapter.notifyDataSetChanged();
	}
}
