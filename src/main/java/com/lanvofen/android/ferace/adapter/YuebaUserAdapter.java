/*
 * Backs a list view with YuebaDetailUserBean rows, each drawn as a square cell sized so five fit
 * across the screen with four 5 dp gaps between them. Cells are recycled through a ViewHolder kept
 * in the view's tag. Each bind records the bound item in that holder, so an asynchronous Glide
 * callback can tell whether its cell has since been reused. Two sentinel userid values turn a row
 * into an add or delete control. Other rows show the user's photo and name, and an admin badge
 * when type is "1".
 */
package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.entity.YuebaDetailUserBean;
import com.lanvofen.android.ferace.utils.DensityUtil;
import com.lanvofen.android.ferace.view.CircleImageView;

import java.util.List;

public class YuebaUserAdapter extends BaseAdapter {


    /**
     * A bean whose userid equals one of these sentinels is drawn as the add or delete control
     * rather than as a user.
     */
    public static final String FLAG_ADD = "+1";
    public static final String FLAG_SUB = "-1";

    private Context mContext;
    private LayoutInflater mInflater;
    private List<YuebaDetailUserBean> mList;
    RelativeLayout.LayoutParams params;
    RequestManager requestManager;

    public YuebaUserAdapter(Context mContext, List<YuebaDetailUserBean> mList) {
        this.mContext = mContext;
        this.mList = mList;
        this.mInflater = LayoutInflater.from(mContext);

        // Screen width minus four gaps, split into five equal columns. For example, a 1080 px
        // screen and a 15 px gap give (1080 - 60) / 5 = 204 px. One params object is shared by
        // every cell.
        int width = (DensityUtil.getScreenWidth(mContext) - DensityUtil.dip2px(mContext, 5) * 4) / 5;
        params = new RelativeLayout.LayoutParams(width, width);
        requestManager = Glide.with(mContext);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public YuebaDetailUserBean getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow position, so they change whenever rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final ViewHolder holder;

        // A fresh view gets a new holder stored in its tag. A recycled view reuses the holder that
        // is already there, so the findViewById lookups run once per view.
        if (view == null) {
            view = mInflater.inflate(R.layout.item_yueba_user, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final YuebaDetailUserBean item = getItem(position);
        // This is set before any image load starts. The callback below compares against it, so a
        // photo that arrives after the cell is rebound to another row is dropped.
        holder.boundItem = item;
        holder.layout.setLayoutParams(params);
        if (FLAG_ADD.equals(item.userid)) {
            Glide.with(mContext).load(R.drawable.ic_yueba_user_add_n).into(holder.ivAvatar);
            holder.tvUserName.setText(R.string.add);
        } else if (FLAG_SUB.equals(item.userid)) {
            Glide.with(mContext).load(R.drawable.ic_yueba_user_sub_n).into(holder.ivAvatar);
            holder.tvUserName.setText(R.string.delete);
        } else {
            // The photo goes straight into the avatar, with the default avatar on error. A second
            // bitmap load into a detached full-size target follows, and when it finishes the photo
            // is loaded into the avatar again with a placeholder and no animation.
            Glide.with(mContext).load(item.userphoto).error(R.drawable.ic_default_avatar).into(holder.ivAvatar);
            Glide.with(mContext).load(item.userphoto).asBitmap().placeholder(R.drawable.ic_default_avatar).dontAnimate().into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                    // This is an identity check against the item bound at request time. A recycled
                    // cell now holds a different bean, so the stale result is ignored.
                    if (holder.boundItem != item) {
                        return;
                    }
                    Glide.with(mContext).load(item.userphoto).placeholder(R.drawable.ic_default_avatar).dontAnimate().into(holder.ivAvatar);
                }
            });
            holder.tvUserName.setText(item.username);

            // A non-empty remark name replaces the user name. A null or empty remark keeps the
            // user name.
            if (!TextUtils.isEmpty(item.remarkname)) {
                holder.tvUserName.setText(item.remarkname);
            }
            holder.tvUserName.setVisibility(View.VISIBLE);
        }

        // The constant goes first so a null type just hides the badge. The badge is reset on every
        // bind, so a recycled cell never keeps a previous row's badge.
        if ("1".equals(item.type)) {
            holder.ivAdmin.setVisibility(View.VISIBLE);
        } else {
            holder.ivAdmin.setVisibility(View.GONE);
        }

        return view;
    }

    class ViewHolder {


        RelativeLayout layout;
        TextView tvUserName;
        CircleImageView ivAvatar;
        ImageView ivAdmin;
        YuebaDetailUserBean boundItem;

        public ViewHolder(View view) {

            layout = (RelativeLayout) view.findViewById(R.id.layout);
            tvUserName = (TextView) view.findViewById(R.id.username_tv);
            ivAvatar = (CircleImageView) view.findViewById(R.id.avatar_iv);
            ivAdmin = (ImageView) view.findViewById(R.id.admin_iv);
        }
    }
}
