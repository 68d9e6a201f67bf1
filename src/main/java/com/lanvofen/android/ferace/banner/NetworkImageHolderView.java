/*
 * A ConvenientBanner holder for pages whose data is an image URL. createView makes a cropping
 * ImageView and keeps it. UpdateUI then loads the URL into that view with Glide, showing the
 * default image until it arrives, so createView must run first.
 */
package com.lanvofen.android.ferace.banner;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.banner.adapter.Holder;

/**
 * Banner page showing the picture at a URL, cropped to fill the page.
 */
public class NetworkImageHolderView implements Holder<String> {
    /**
     * Set by createView; one holder serves one page.
     */
    private ImageView mImageView;

    @Override
    public View createView(Context context) {
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return mImageView;
    }

    @Override
    public void UpdateUI(Context context, int position, String data) {
        Glide.with(context).load(data).placeholder(R.drawable.default_image_bg).into(mImageView);
    }
}
