/*
 * Binds a list of DynamicBean posts to rows that show a square cover image, a description, the
 * author's avatar and name, and a like counter. getView fills each row through a cached
 * ViewHolder. Tapping the like counter flips isLikes and likecount on the bean at once, redraws
 * the list and calls likesOrCancel. That call's server reply or failure may run undoLike, which
 * applies the same flip again and so restores isLikes. One lastClickTime is shared by every row,
 * so taps anywhere in the list that come less than MIN_CLICK_DELAY_TIME apart are dropped.
 */
package com.lanvofen.android.ferace.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.entity.DynamicBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DensityUtil;
import com.lanvofen.android.ferace.view.CircleImageView;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TopNewsAdapter extends BaseAdapter {
    private Context mContext;

    private List<DynamicBean> mList;

    private Activity mActivity;

    /**
     * Source for the square cover's size: the screen width minus 260 px. Both the cover and the
     * description column use half of it.
     */
    private final int mImageHeight;
    private int mFiveDp;
    /**
     * Built once in the constructor and reused for every row's cover image, because the cover size
     * does not change after construction.
     */
    LinearLayout.LayoutParams params;
    public static final int MIN_CLICK_DELAY_TIME = 1000;

    /**
     * Time in milliseconds of the last accepted like tap. Starting at 0 lets the first tap
     * through.
     */
    private long lastClickTime = 0;

    public TopNewsAdapter(Context context, List<DynamicBean> list) {
        this.mContext = context;
        this.mList = list;
        int scw = DensityUtil.getScreenWidth(context);
        mFiveDp = DensityUtil.dip2px(mContext, 5);
        int imageWidth = DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 2) * 2;
        // On a 1080 px wide screen this gives 820, so the cover is 410 x 410 px with 5 dp margins
        // on every side.
        mImageHeight = DensityUtil.getScreenWidth(context) - 260;
        Log.e("TopNewsAdapter", "TopNewsAdapter imageWidth:" + imageWidth + ", imageHeight:" + mImageHeight + " scw = " + scw);

        params = new LinearLayout.LayoutParams(mImageHeight / 2, mImageHeight / 2);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(mFiveDp, mFiveDp, mFiveDp, mFiveDp);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public DynamicBean getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only a new row is inflated and has its child views looked up. A recycled row reuses the
        // ViewHolder kept in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_top_news, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.imageView.setLayoutParams(params);
        final DynamicBean item = getItem(position);
        // contenturl may hold several comma-separated image URLs, and only the first is shown:
        // "p1,p2" loads p1. A null or empty contenturl leaves the list empty, and no cover request
        // is made for the row.
        ArrayList<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(item.contenturl)) {
            String path = item.contenturl;
            if (path.contains(",")) {
                String[] paths = path.split(",");
                list.addAll(Arrays.asList(paths));
            } else {
                list.add(path);
            }
        }

        if (list != null && list.size() > 0) {
            Glide.with(mContext).load(list.get(0)).placeholder(R.drawable.default_image_bg).dontAnimate().into(holder.imageView);
        }

        // The description width equals the cover width (mImageHeight / 2), so the text wraps under
        // the image. Its height follows the text.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(mImageHeight / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.setMargins(mFiveDp, mFiveDp, mFiveDp, mFiveDp);

        holder.topNewsTv.setLayoutParams(params1);
        holder.topNewsTv.setText(item.description);
        holder.userNameTv.setText(item.nickname);
        // The avatar falls back to ic_default_avatar when loading photoid fails.
        Glide.with(mContext).load(item.photoid).error(R.drawable.ic_default_avatar).into(holder.userHeadIv);
        // likecount is a String, so setText shows it as text. An int passed here would be taken as
        // a resource id.
        holder.likeCountTv.setText(item.likecount);
        holder.likeCountTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = Calendar.getInstance().getTimeInMillis();
                // A tap within 1000 ms of the last accepted tap, on any row, is ignored.
                if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                    lastClickTime = currentTime;
                    // The request starts before the local flip, but its callback runs later on the
                    // already flipped bean, which undoLike then flips back.
                    likesOrCancel(item);
                    // Example: isLikes "0" with likecount "7" becomes "1" and "8", and isLikes "1"
                    // with "7" becomes "0" and "6". Any value other than "0" counts as liked, and
                    // the count is clamped so it never goes below 0.
                    int likeCount = ContextUtil.toInt(item.likecount);
                    if ("0".equals(item.isLikes)) {
                        item.isLikes = "1";
                        likeCount += 1;
                        item.likecount = String.valueOf(likeCount);
                    } else {
                        item.isLikes = "0";
                        likeCount -= 1;
                    }

                    if (likeCount < 0) {
                        likeCount = 0;
                    }
                    item.likecount = String.valueOf(likeCount);
                    // Redraws so the counter text and the heart icon show the new state.
                    notifyDataSetChanged();
                }
            }
        });

        Drawable praiseDrawable = mContext.getDrawable(R.drawable.ic_like_d);     //点赞按钮背景
        Drawable unpraiseDrawable = mContext.getDrawable(R.drawable.ic_like_n); //取消点赞按钮背景

        // setCompoundDrawables draws each drawable within its bounds, so the bounds are set to the
        // minimum size first. With empty bounds the icon would not appear.
        praiseDrawable.setBounds(0, 0, praiseDrawable.getMinimumWidth(), praiseDrawable.getMinimumHeight());
        unpraiseDrawable.setBounds(0, 0, unpraiseDrawable.getMinimumWidth(), unpraiseDrawable.getMinimumHeight());

        // Only "1" shows the liked icon; any other value, including null, shows the unliked one.
        if ("1".equals(item.isLikes)) {
            holder.likeCountTv.setCompoundDrawables(praiseDrawable, null, null, null);
        } else {
            holder.likeCountTv.setCompoundDrawables(unpraiseDrawable, null, null, null);
        }

        return convertView;
    }

    /**
     * Sends the like/unlike toggle for one item. If the reply's retCode is not 0, the local toggle
     * made in onClick is flipped back. A failed request flips the local toggle back in the same
     * way.
     */
    private void likesOrCancel(final DynamicBean bean) {
        // The request body holds the logged-in user's id and the post's id.
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", UserBean.getInstance().userid);
        params.put("dynamicid", bean.id);

        NetWorkManager.getInstance().likesOrCancel(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                // A result that is not a String, or JSON that fails to parse, leaves the local
                // toggle in place.
                if (object instanceof String) {
                    try {
                        JSONObject job = new JSONObject((String) object);
                        // A missing retCode defaults to -1, so it counts as a rejection and the
                        // toggle is undone.
                        int retCode = job.optInt("retCode", -1);
                        if (retCode != 0) {
                            undoLike(bean);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError serverError) {
                undoLike(bean);
            }
        });
    }

    /** Flips the like state and count back, as they were before onClick. */
    private void undoLike(DynamicBean bean) {
        // Uses the same flip and clamp as the tap handler, e.g. liked with "8" goes back to not
        // liked with "7".
        int likeCount = ContextUtil.toInt(bean.likecount);
        if ("0".equals(bean.isLikes)) {
            bean.isLikes = "1";
            likeCount += 1;
            bean.likecount = String.valueOf(likeCount);
        } else {
            bean.isLikes = "0";
            likeCount -= 1;
        }

        if (likeCount < 0) {
            likeCount = 0;
        }
        bean.likecount = String.valueOf(likeCount);
        // Refreshes the list so the restored state is drawn.
        notifyDataSetChanged();
    }

    /**
     * Holds a row's child views, looked up once per inflated row and kept in that row's tag.
     */
    class ViewHolder {
        public ImageView imageView;
        public CircleImageView userHeadIv;
        public TextView userNameTv, topNewsTv, likeCountTv;

        public ViewHolder(View view) {
            imageView = (ImageView) view.findViewById(R.id.imageview);
            userHeadIv = (CircleImageView) view.findViewById(R.id.user_head_iv);
            userNameTv = (TextView) view.findViewById(R.id.user_name_tv);
            topNewsTv = (TextView) view.findViewById(R.id.top_news_tv);
            likeCountTv = (TextView) view.findViewById(R.id.like_count_tv);
        }
    }

}
