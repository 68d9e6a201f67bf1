/*
 * Draws two arcs on the same oval: first the whole track in the ring colour, then the same start
 * angle with the sweep scaled by getFraction() in the progress colour. Subclasses pass their own
 * start and sweep through the package-private constructor. The public int setters forward to float
 * setters, and each of those invalidates to redraw.
 */
package com.lanvofen.android.ferace.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.hoinnet.android.cmcc.wear.R;

/**
 * Ring that fills clockwise from the top with value / max. DashboardView and RingCircleView are
 * the same ring with another arc or setter. Colours and width come from the CircleProgressBar
 * attributes (ringColor, progressColor, ringWidth).
 */
public class CircleProgressBar extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final float mStartAngle;
    private final float mSweepAngle;
    private int mRingColor = Color.rgb(230, 230, 230);
    private int mProgressColor = 0xFF1E9BE8;
    private float mRingWidth;
    private float mMax = 100;
    private float mValue;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        // Angles are in degrees, with 0 at three o'clock and positive angles turning clockwise, so
        // -90 starts at the top and 360 makes a full circle.
        this(context, attrs, -90, 360);
    }

    CircleProgressBar(Context context, AttributeSet attrs, float startAngle, float sweepAngle) {
        super(context, attrs);
        mStartAngle = startAngle;
        mSweepAngle = sweepAngle;
        // The default stroke is 8 dp in pixels, which is kept when the ringWidth attribute is
        // absent.
        mRingWidth = 8 * getResources().getDisplayMetrics().density;
        if (attrs != null) {
            // Attributes are read only when the view is inflated from XML, so views made in code
            // keep the default colours and width.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
            mRingColor = a.getColor(R.styleable.CircleProgressBar_ringColor, mRingColor);
            mProgressColor = a.getColor(R.styleable.CircleProgressBar_progressColor, mProgressColor);
            mRingWidth = a.getDimension(R.styleable.CircleProgressBar_ringWidth, mRingWidth);
            a.recycle();
        }
        mPaint.setStyle(Paint.Style.STROKE);
        // Round caps extend each arc end by half the stroke width.
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMaxProgress(int max) {
        setMax(max);
    }

    public void setProgress(int progress) {
        setCurrent(progress);
    }

    void setMax(float max) {
        mMax = max;
        invalidate();
    }

    void setCurrent(float value) {
        mValue = value;
        invalidate();
    }

    /** Part of the ring filled, 0 to 1; a max of 0 or less shows an empty ring. */
    float getFraction() {
        // For example, a value of 30 with a max of 120 gives 0.25. Values above the max clamp to
        // 1, and negative values clamp to 0.
        return mMax <= 0 ? 0 : Math.max(0, Math.min(1, mValue / mMax));
    }

    /** Wrapped, the ring is 80 dp across. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (80 * getResources().getDisplayMetrics().density);
        // resolveSize keeps 80 dp when the spec is unspecified, takes the smaller of 80 dp and the
        // limit under AT_MOST, and takes the exact size under EXACTLY.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is the largest centred square, inset by half the stroke so the stroke, which is
        // centred on the oval's edge, stays inside the view. A 200x100 view with an 8 px ring
        // gives an oval from (54,4) to (146,96).
        float inset = mRingWidth / 2;
        float size = Math.min(getWidth(), getHeight());
        mOval.set((getWidth() - size) / 2 + inset, (getHeight() - size) / 2 + inset,
                (getWidth() + size) / 2 - inset, (getHeight() + size) / 2 - inset);
        mPaint.setStrokeWidth(mRingWidth);
        mPaint.setColor(mRingColor);
        canvas.drawArc(mOval, mStartAngle, mSweepAngle, false, mPaint);
        mPaint.setColor(mProgressColor);
        // With DashboardView's 240 degree dial, a fraction of 0.5 fills 120 degrees from the same
        // start.
        canvas.drawArc(mOval, mStartAngle, mSweepAngle * getFraction(), false, mPaint);
    }
}
