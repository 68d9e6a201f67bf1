/*
 * Adapts a list of comment beans to a grid of fixed-size round avatars. Each cell is a
 * CircleImageView 30 dp square that is reused when the grid passes one back. Glide loads the
 * bean's photoid into it and shows the default avatar drawable when loading fails.
 */
package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.entity.PlazaCommentBean;
import com.lanvofen.android.ferace.utils.DensityUtil;
import com.lanvofen.android.ferace.view.CircleImageView;

import java.util.List;

/**
 * Row of round avatars of the users who liked a post.
 */
public class PlazaLikesGridImageAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<PlazaCommentBean> mList;
    private final int mSize;

    public PlazaLikesGridImageAdapter(Context context, List<PlazaCommentBean> list) {
        mContext = context;
        mList = list;
        // 30 dp is converted to pixels once and used for both the avatar's width and height; at a
        // density of 2 this gives 60 px.
        mSize = DensityUtil.dip2px(context, 30);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public PlazaCommentBean getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id; no field of the bean is used.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CircleImageView avatar = (CircleImageView) convertView;
        if (avatar == null) {
            avatar = new CircleImageView(mContext);
            avatar.setLayoutParams(new AbsListView.LayoutParams(mSize, mSize));
        }
        // Glide ties the request to the view, so starting a load on a recycled avatar replaces the
        // load it had for its previous row.
        Glide.with(mContext).load(getItem(position).photoid).error(R.drawable.ic_default_avatar).into(avatar);
        return avatar;
    }
}
