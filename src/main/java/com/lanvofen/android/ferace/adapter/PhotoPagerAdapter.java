/*
 * Supplies ViewPager pages for zoomable full-screen photos. instantiateItem builds a new
 * SubsamplingScaleImageView for each page, adds it to the container and returns it as the page
 * key. isViewFromObject matches that key by identity, and destroyItem removes it. Each page first
 * shows a placeholder drawable, then Glide downloads the image to a file. The callback reads the
 * file's pixel size and either anchors tall images at the top-left or shows the image with the
 * default scaling. Taps are forwarded to the listener, if one is set.
 */
package com.lanvofen.android.ferace.adapter;

import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.entity.PhotoPickerImage;
import com.lanvofen.android.ferace.utils.DensityUtil;
import com.lanvofen.android.ferace.view.subscaleview.ImageSource;
import com.lanvofen.android.ferace.view.subscaleview.ImageViewState;
import com.lanvofen.android.ferace.view.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {

    private List<PhotoPickerImage> mImages;
    private RequestManager mGlide;
    private onPagerItemClickListener listener;

    public PhotoPagerAdapter(RequestManager glide, List<PhotoPickerImage> images) {
        mGlide = glide;
        mImages = images;
    }

    public void setListener(onPagerItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null image list yields zero pages instead of throwing.
        return mImages == null ? 0 : mImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final SubsamplingScaleImageView photoView = new SubsamplingScaleImageView(container.getContext());
        photoView.setMinimumScaleType(3);
        photoView.setQuickScaleEnabled(true);
        photoView.setMaxScale(15f);
        photoView.setZoomEnabled(true);
        final PhotoPickerImage bean = mImages.get(position);
        // The listener field is read at click time, so calling setListener after pages exist still
        // takes effect.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(container, photoView, position);
                }
            }
        });
        photoView.setImage(ImageSource.resource(R.drawable.default_image_bg));
        mGlide.load(bean.path).downloadOnly(new SimpleTarget<File>() {
            @Override
            public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                ImageSource imageSource = ImageSource.uri(Uri.fromFile(resource));
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds makes decodeFile fill only outWidth/outHeight without
                // allocating a bitmap, so measuring a large file stays cheap.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(resource.getAbsolutePath(), options);
                int width = options.outWidth;//图片原宽度
                int height = options.outHeight;//图片原高度

                int deviceHeight = DensityUtil.getScreenHeight(container.getContext());

                // 图片高度超过屏幕高度且不小于宽度的3倍时, 从左上角开始显示
                if (height > deviceHeight && (height / width) >= 3) {
                    photoView.setMinimumScaleType(2);
                    photoView.setImage(imageSource, new ImageViewState(1.0f, new PointF(0, 0), 0));
                } else {
                    photoView.setMinimumScaleType(3);
                    photoView.setImage(imageSource);
                    photoView.setDoubleTapZoomStyle(3);
                }
            }
        });
        // The view added here is the same object returned as the key, which is what
        // isViewFromObject and destroyItem rely on.
        container.addView(photoView);
        return photoView;
    }


    public interface onPagerItemClickListener {
        void onItemClick(ViewGroup container, View view, int position);
    }


}
