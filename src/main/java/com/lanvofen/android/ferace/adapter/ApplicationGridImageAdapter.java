/*
 * Supplies one fixed-height ImageView per screenshot URL and lets Glide load each picture into its
 * view, with a placeholder until it arrives. A recycled view keeps its scale type and height, so
 * only the picture changes on reuse.
 */
package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.utils.DensityUtil;

import java.util.List;

/**
 * Strip of a watch app's screenshots, one column each, from their URLs.
 */
public class ApplicationGridImageAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<String> mList;
    private final int mHeight;

    public ApplicationGridImageAdapter(Context context, List<String> list) {
        mContext = context;
        mList = list;
        // Columns are 198 dp wide (ApplicationDetailsActivity); pictures are kept upright.
        mHeight = DensityUtil.dip2px(context, 352);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image = (ImageView) convertView;
        // Setup runs only for a new view, because recycled views already carry FIT_CENTER and the
        // height.
        if (image == null) {
            image = new ImageView(mContext);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mHeight));
        }
        // Loading into a reused view hands that view to the new URL, so a late picture from its
        // earlier row does not show.
        Glide.with(mContext).load(getItem(position)).placeholder(R.drawable.default_image_bg).into(image);
        return image;
    }
}
