/*
 * Shows a three-column grid of square images loaded by Glide from the string list, reusing cells
 * through a holder stored in the view tag. Each bind stamps the holder with its position and first
 * requests the bitmap at original size into a SimpleTarget. When that arrives, and only if the
 * holder still shows the same position, it loads the same source again into the holder's
 * ImageView. The stamp keeps a recycled cell from showing a late result meant for an earlier
 * position.
 */
package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.utils.DensityUtil;

import java.util.List;

public class PlazaGridImageAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> mList;
    RelativeLayout.LayoutParams params;


    public PlazaGridImageAdapter(Context context, List<String> list) {
        mContext = context;
        mList = list;
        // Four 5dp gaps are subtracted for three columns. For example, a 1080px screen at 3x
        // density gives (1080 - 60) / 3 = 340px per side.
        int itemImageWidth = (DensityUtil.getScreenWidth(context) - DensityUtil.dip2px(context, 5) * 4) / 3;
        params = new RelativeLayout.LayoutParams(itemImageWidth, itemImageWidth);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public String getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_plaza_image, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // One LayoutParams instance is shared by every cell's ImageView, so all cells are the same
        // size.
        holder.imageView.setLayoutParams(params);
        final ViewHolder itemHolder = holder;
        // The position is stamped before the request starts, so the callback can tell whether the
        // holder was rebound meanwhile.
        itemHolder.boundPosition = position;
        Glide.with(mContext).load(getItem(position))
                .asBitmap()
                .placeholder(R.drawable.default_image_bg)
                .dontAnimate()
                .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        // For example, a holder bound to position 2 and then scrolled and rebound
                        // to 7 ignores the late callback for 2.
                        if (itemHolder.boundPosition != position) {
                            return;
                        }
                        Glide.with(mContext).load(getItem(position))
                                .placeholder(R.drawable.default_image_bg)
                                .dontAnimate()
                                .into(itemHolder.imageView);
                    }
                });

        return convertView;
    }

    class ViewHolder {
        public ImageView imageView;
        /**
         * Starts at -1 so a holder that was never bound matches no position.
         */
        public int boundPosition = -1;

        public ViewHolder(View view) {
            imageView = (ImageView) view.findViewById(R.id.imageview);
        }
    }
}
