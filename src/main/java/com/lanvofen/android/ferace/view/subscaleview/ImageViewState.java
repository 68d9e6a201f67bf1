package com.lanvofen.android.ferace.view.subscaleview;

import android.graphics.PointF;

/**
 * Where a SubsamplingScaleImageView starts: the scale (view pixels per image pixel) and the image
 * point, in image pixels, placed at the view's centre as far as the edges allow.
 */
public class ImageViewState {
    final float mScale;
    final PointF mCenter;

    /** orientation: images are shown as stored, so only 0 (unrotated) is meant. */
    public ImageViewState(float scale, PointF center, int orientation) {
        mScale = scale;
        mCenter = center;
    }
}
