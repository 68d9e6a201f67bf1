/*
 * Shows who liked an item: it takes a serializable list under "mLikeList", puts its count in the
 * title, and binds each entry's avatar and nickname into a list row, loading the avatar with Glide
 * and showing a default image on error. initView has to run before initAdapter because the adapter
 * is attached to the list view found there.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.PlazaCommentBean;

import java.util.List;

public class PlazaLikeMoreActivity extends BaseActivity{

	private ListView mLikeListView;
	private CommonAdapter<PlazaCommentBean> mAdapter;
	private List<PlazaCommentBean> mLikeList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plaza_like_more);
		// The extra is required: without it mLikeList is null and the size call on the next line
		// throws.
		mLikeList = (List<PlazaCommentBean>) getIntent().getSerializableExtra("mLikeList");
		initTitleBar(getString(R.string.likes_counts,String.valueOf(mLikeList.size())));
		initView();
		initAdapter();
	}
	
	private void initAdapter() {
		mAdapter = new CommonAdapter<PlazaCommentBean>(mContext,mLikeList,R.layout.item_plaza_like_more) {
				
				@Override
				public void convert(ViewHolder holder, PlazaCommentBean item) {
					Glide.with((Context) mContext)
                    .load(item.photoid)
                    .error(R.drawable.ic_default_avatar)
                    .into(holder.getImageView(R.id.avatar_iv));
					holder.setTextView(R.id.like_name_tv, item.nickname);
				}
			};
			mLikeListView.setAdapter(mAdapter);
		
	}

	private void initView() {
		mLikeListView = (ListView)findViewById(R.id.like_more_list);
	}



}
