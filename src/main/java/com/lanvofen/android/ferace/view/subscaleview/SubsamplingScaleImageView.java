package com.lanvofen.android.ferace.view.subscaleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Photo view that pans and zooms: large images are decoded at a fraction of their size (see
 * ImageSource), pinch and double tap zoom between the minimum scale and the maximum, a drag pans
 * inside the image's edges, and a single tap clicks the view.
 */
public class SubsamplingScaleImageView extends View {
    /** Minimum scale types: the whole image fits the view, or the image fills the view. */
    public static final int SCALE_TYPE_CENTER_INSIDE = 1;
    public static final int SCALE_TYPE_CENTER_CROP = 2;
    /** Double tap zoom styles: the tapped point stays under the finger, or moves to the centre. */
    public static final int ZOOM_FOCUS_FIXED = 1;
    public static final int ZOOM_FOCUS_CENTER = 2;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final GestureDetector mGestures;
    private final ScaleGestureDetector mScaleGestures;
    private Bitmap mBitmap;
    /** Image pixels per bitmap pixel. */
    private int mSample = 1;
    private ImageViewState mPendingState;
    private int mMinimumScaleType = SCALE_TYPE_CENTER_INSIDE;
    private int mDoubleTapZoomStyle = ZOOM_FOCUS_FIXED;
    private float mMaxScale = 2f;
    private boolean mZoomEnabled = true;
    private boolean mQuickScaleEnabled = true;
    /** View pixels per image pixel, and where the image's top-left corner is in the view. */
    private float mScale;
    private float mX;
    private float mY;
    private boolean mReady;
    private float mQuickScaleStartY = -1;
    private float mQuickScaleStart;

    public SubsamplingScaleImageView(Context context) {
        this(context, null);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!mZoomEnabled || !mReady) {
                    return false;
                }
                // Zoomed out, it zooms in twice over; zoomed in, it goes back to the minimum.
                float min = minScale();
                float target = mScale > min * 1.01f ? min : Math.min(Math.max(mMaxScale, min), min * 2);
                if (mDoubleTapZoomStyle == ZOOM_FOCUS_CENTER) {
                    float ix = (e.getX() - mX) / mScale;
                    float iy = (e.getY() - mY) / mScale;
                    mScale = target;
                    mX = getWidth() / 2f - ix * mScale;
                    mY = getHeight() / 2f - iy * mScale;
                    fitToBounds();
                } else {
                    zoomAbout(target, e.getX(), e.getY());
                }
                mQuickScaleStartY = e.getY();
                mQuickScaleStart = mScale;
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // Quick scale: after a double tap, dragging down zooms in and up zooms out.
                if (mQuickScaleEnabled && mZoomEnabled && mQuickScaleStartY >= 0 && e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    zoomAbout(mQuickScaleStart * (1 + 2 * (e.getY() - mQuickScaleStartY) / getHeight()), getWidth() / 2f, getHeight() / 2f);
                }
                if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    mQuickScaleStartY = -1;
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!mReady) {
                    return false;
                }
                float oldX = mX;
                mX -= dx;
                mY -= dy;
                fitToBounds();
                // At a side edge the pager beside may take the drag to turn the page.
                getParent().requestDisallowInterceptTouchEvent(mX != oldX);
                return true;
            }
        });
        mScaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!mZoomEnabled || !mReady) {
                    return false;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                zoomAbout(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setImage(ImageSource source) {
        setImage(source, null);
    }

    /** Shows the image; with a state, it starts at that scale and centre instead of the minimum. */
    public void setImage(ImageSource source, ImageViewState state) {
        int[] sample = new int[1];
        mBitmap = source.decode(getContext(), sample);
        mSample = sample[0];
        mPendingState = state;
        mReady = false;
        setup();
    }

    public void setMinimumScaleType(int scaleType) {
        mMinimumScaleType = scaleType;
        if (mReady) {
            zoomAbout(mScale, 0, 0);
        }
    }

    public void setMaxScale(float maxScale) {
        mMaxScale = maxScale;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        mZoomEnabled = zoomEnabled;
    }

    public void setQuickScaleEnabled(boolean quickScaleEnabled) {
        mQuickScaleEnabled = quickScaleEnabled;
    }

    public void setDoubleTapZoomStyle(int style) {
        mDoubleTapZoomStyle = style;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mReady = false;
        setup();
    }

    /** Places the image once both it and the view's size are known. */
    private void setup() {
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            invalidate();
            return;
        }
        mReady = true;
        if (mPendingState != null) {
            mScale = Math.max(minScale(), Math.min(mMaxScale, mPendingState.mScale));
            mX = getWidth() / 2f - mPendingState.mCenter.x * mScale;
            mY = getHeight() / 2f - mPendingState.mCenter.y * mScale;
            mPendingState = null;
        } else {
            mScale = minScale();
            mX = mY = 0;
        }
        fitToBounds();
    }

    private float imageWidth() {
        return mBitmap.getWidth() * (float) mSample;
    }

    private float imageHeight() {
        return mBitmap.getHeight() * (float) mSample;
    }

    private float minScale() {
        float sx = getWidth() / imageWidth();
        float sy = getHeight() / imageHeight();
        return mMinimumScaleType == SCALE_TYPE_CENTER_CROP ? Math.max(sx, sy) : Math.min(sx, sy);
    }

    /** Scales to scale (kept between the minimum and maximum) keeping the view point (fx, fy) still. */
    private void zoomAbout(float scale, float fx, float fy) {
        if (!mReady) {
            return;
        }
        float target = Math.max(minScale(), Math.min(Math.max(mMaxScale, minScale()), scale));
        mX = fx - (fx - mX) * target / mScale;
        mY = fy - (fy - mY) * target / mScale;
        mScale = target;
        fitToBounds();
    }

    /** An image smaller than the view is centred; a larger one may not leave a gap at an edge. */
    private void fitToBounds() {
        float w = imageWidth() * mScale;
        float h = imageHeight() * mScale;
        mX = w <= getWidth() ? (getWidth() - w) / 2 : Math.max(getWidth() - w, Math.min(0, mX));
        mY = h <= getHeight() ? (getHeight() - h) / 2 : Math.max(getHeight() - h, Math.min(0, mY));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestures.onTouchEvent(event);
        mGestures.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mReady) {
            return;
        }
        canvas.save();
        canvas.translate(mX, mY);
        canvas.scale(mScale * mSample, mScale * mSample);
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
        canvas.restore();
    }
}
