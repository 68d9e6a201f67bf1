/*
 * Fills a friend ListView from a list of FriendBean rows, showing a letter header above the first
 * row of each sort letter, an avatar loaded through Glide, and the remark name or, when that is
 * empty, the nickname. getView asks getSectionForPosition for the row's first sort character and
 * getPositionForSection for the first row whose upper-cased first character matches it, and shows
 * the header only when that row is the current one. Tapping a row opens FriendInformationActivity
 * with the friend's id and nickname. The attention button shows only when isFocus is "0" and
 * forwards its clicks to the listener given to setOnClickListenerAttention; updateListView swaps
 * the data and redraws.
 */
package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.activity.FriendInformationActivity;
import com.lanvofen.android.ferace.entity.FriendBean;
import com.lanvofen.android.ferace.view.CircleImageView;

import java.util.List;

public class FriendListAdapter extends BaseAdapter implements SectionIndexer {
	/**
	 * Must not be null, since getCount calls size() on it directly; an empty list simply shows no
	 * rows.
	 */
	private List<FriendBean> list = null;
	private Context mContext;
	/**
	 * Stays null until setOnClickListenerAttention is called, and attention clicks are ignored
	 * until then.
	 */
	private OnClickAttention mAttention;
	
	public FriendListAdapter(Context mContext, List<FriendBean> list) {
		this.mContext = mContext;
		this.list = list;
	}
	
	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 * @param list
	 */
	public void updateListView(List<FriendBean> list){
		// Replaces the reference rather than copying the rows, so later changes the caller makes
		// to this list show up on the next redraw.
		this.list = list;
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return this.list.size();
	}

	public FriendBean getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup arg2) {
		// A row with empty sortLetters shows no letter header. A row that fails to bind
		// returns the view unbound, or null if there was none to recycle.
		try{
		final FriendBean item = getItem(position);
		ViewHolder viewHolder;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item_friend_list, null);
			viewHolder = new ViewHolder(view);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// 根据position获取首字母作为目录catalog
		int section = TextUtils.isEmpty(item.sortLetters) ? -1 : getSectionForPosition(position);
		
		// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
		if (section != -1 && position == getPositionForSection(section)) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(item.sortLetters);
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}
		Glide.with(mContext).load(item.photoid).error(R.drawable.ic_default_avatar).into(viewHolder.ivImage);
		if (TextUtils.isEmpty(item.remarkname)) {
			viewHolder.tvTitle.setText(item.nickname);
		} else {
			viewHolder.tvTitle.setText(item.remarkname);
		}
		// Set again on every bind so a recycled row opens the friend it currently shows, not the
		// one it was first built for.
		viewHolder.friendsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, FriendInformationActivity.class);
				intent.putExtra("id", item.userid);
				intent.putExtra("nick_name_key", item.nickname);
				mContext.startActivity(intent);
			}
		});

		if("0".equals(item.isFocus)){
			viewHolder.btn_attention.setVisibility(View.VISIBLE);
		}else{
			viewHolder.btn_attention.setVisibility(View.GONE);
		}
		viewHolder.btn_attention.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mAttention!= null){
							mAttention.Attention(v, item);
						}
					}
				});

		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
		}
		return view;
	}
	
	/**
	 * Caches the row's child views in the view's tag so recycled rows skip the findViewById
	 * lookups.
	 */
	final static class ViewHolder {
		TextView tvTitle;
		TextView tvPhone;
		TextView tvLetter;
		CircleImageView ivImage;
		LinearLayout friendsLayout;
		Button btn_attention;

		public ViewHolder(View view) {
			tvTitle = (TextView) view.findViewById(R.id.title_tv_friend);
			tvPhone = (TextView) view.findViewById(R.id.phone_tv_friend);
			tvLetter = (TextView) view.findViewById(R.id.catalog_tv);
			ivImage = (CircleImageView) view.findViewById(R.id.image_iv_head);
			friendsLayout = (LinearLayout) view.findViewById(R.id.friends_layout);
			btn_attention =  (Button) view.findViewById(R.id.attention_btn);
		}
	}

	public int getSectionForPosition(int position) {
		// Returns the raw first character as its char code, e.g. "A" gives 65; callers must first
		// check that sortLetters is non-empty.
		return list.get(position).sortLetters.charAt(0);
	}

	/**
	 * Scans from the top and returns the first row whose upper-cased first character equals
	 * section, skipping rows with empty sortLetters, or -1 if none matches; each call costs up to
	 * one pass over the list.
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).sortLetters;
			if (TextUtils.isEmpty(sortStr)) {
				continue;
			}
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		
		return -1;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
	
	/**
	 * Receives the clicked button and the friend of that row.
	 */
	public interface OnClickAttention{
		void Attention(View v, FriendBean friend);
	}
	public void setOnClickListenerAttention(OnClickAttention onitemAttention){
		mAttention = onitemAttention;
		
	}

}
