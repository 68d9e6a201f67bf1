/*
 * Draws three concentric progress rings and animates each one toward a value set from code or XML.
 * Each ring has its own background arc, progress arc and optional icon. The constructor reads the
 * styled attributes, builds the paints, then starts one animation per ring from 0 to its XML
 * progress. Each setProgress call clamps the value, and startAnimator moves that ring's percent
 * field from its current value to the new fraction, calling invalidate on every frame.
 * onSizeChanged recomputes the centre, the three bounding rectangles and the shaders, and onDraw
 * reads those fields and the percents to paint the rings outer to inner.
 */
package com.lanvofen.android.ferace.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.utils.DensityUtil;

/**
 * Ring fields are grouped by suffix: One is the innermost ring with the stand icon, Two the middle
 * ring with the sport icon, and Three the outermost ring with the heat icon. Each ring keeps its
 * own paints, angles, progress, maximum and animator.
 */
public class LogView extends View {

    /**
     * 抗锯齿开关
     */
    private boolean mAntialiasing;

    /**
     * 图标
     */
    private Drawable mIconStand;
    private Drawable mIconHeat;
    private Drawable mIconSport;

    /**
     * 进度条画笔
     */
    private Paint mRingPaintOne;
    private Paint mRingPaintTwo;
    private Paint mRingPaintThree;

    /**
     * 背景圆弧颜色
     */
    private int mBgArcColorOne;
    private int mBgArcColorTwo;
    private int mBgArcColorThree;

    /**
     * 进度条颜色
     */
    private int mRingColorOne;
    private int mRingColorTwo;
    private int mRingColorThree;

    /**
     * 画笔宽度
     */
    private float mRingWidthOne;
    private float mRingWidthTwo;
    private float mRingWidthThree;

    /**
     * 背景圆弧宽度
     */
    private float mBgArcWidthOne;
    private float mBgArcWidthTwo;
    private float mBgArcWidthThree;

    /**
     * 背景色的曲线开始的角度
     */
    private float mStartAngleOne;
    private float mStartAngleTwo;
    private float mStartAngleThree;

    /**
     * 圆弧扫过的总角度
     */
    private float mSweepAngleOne;
    private float mSweepAngleTwo;
    private float mSweepAngleThree;
    /**
     * 当前进度与最大进度的百分比
     */
    private float mPercentOne;
    private float mPercentTwo;
    private float mPercentThree;
    /**
     * 当前进度
     */
    private float mProgressOne;
    private float mProgressTwo;
    private float mProgressThree;
    /**
     * 最大进度
     */
    private float mMaxProgressOne;
    private float mMaxProgressTwo;
    private float mMaxProgressThree;
    /**
     * 外圆弧的半径
     */
    private float mRadius;



    /**
     * 背景圆弧画笔
     */
    private Paint mBgRingPaintOne;
    private Paint mBgRingPaintTwo;
    private Paint mBgRingPaintThree;

    /**
     * 所画圆的中心坐标
     */
    private Point mCenterPoint;
    /**
     * 圆弧所在的矩形
     */
    private RectF mRectfOne;
    private Point mPointOne;
    private RectF mRectfTwo;
    private Point mPointTwo;
    private RectF mRectfThree;
    private Point mPointThree;
    private float mRadiusX;
    private float mRadiusY;
    private float mRadiusZ;


    private final boolean ANTI_ALIAS = true;//初始化抗锯齿

    private final int DEFAULT_SIZE = 60;//默认宽或高，单位dp

    private final int DEFAULT_MAX_VALUE = 100;//默认最大值

    private final int DEFAULT_VALUE = 0;//默认进度

    /**
     * Passed as the default to getDimension, so an unset ring or background width is 15 pixels,
     * used as-is and not converted from dp.
     */
    private final int DEFAULT_ARC_WIDTH = 15;//默认进度条宽度

    /**
     * Canvas angles run clockwise from the positive x axis, so 270 puts the start of every ring at
     * the top of the circle.
     */
    private final int DEFAULT_START_ANGLE = 270;//默认背景圆弧起始角度
    private final int DEFAULT_SWEEP_ANGLE = 360;//默认扫过角度

    private final int DEFAULT_ANIM_TIME = 1000;

    /**
     * These are the ring numbers compared in startAnimator; setProgressOne, setProgressTwo and
     * setProgressThree pass the literals 1, 2 and 3, which must stay equal to them.
     */
    private final int ONE = 1;
    private final int TWO = 2;
    private final int THREE = 3;
    /**
     * Each view gets its own arrays, and initAttrs overwrites all three stops with the ring
     * colour, so the green, yellow and red set here never reach a shader.
     */
    private int[] mGradientColorsOne = {Color.GREEN, Color.YELLOW, Color.RED};//渐变颜色
    private int[] mGradientColorsTwo = {Color.GREEN, Color.YELLOW, Color.RED};//渐变颜色
    private int[] mGradientColorsThree = {Color.GREEN, Color.YELLOW, Color.RED};//渐变颜色

    /**
     * 扫描渐变
     */
    private SweepGradient mSweepGradientOne;
    private SweepGradient mSweepGradientTwo;
    private SweepGradient mSweepGradientThree;
    /**
     * 属性动画
     */
    private ValueAnimator mAnimatorOne;
    private ValueAnimator mAnimatorTwo;
    private ValueAnimator mAnimatorThree;

    /**
     * 上下文对象
     */
    private Context mContext;

    /**
     * view默认的高度和宽度
     */
    private int mDefaultSize;

    public LogView(Context context) {
        this(context,null);
    }

    public LogView(Context context, AttributeSet attrs){
        this(context,attrs,0);
    }

    public LogView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context,attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {

        mContext = context;

        // The pixel size DensityUtil.dip2px returns for DEFAULT_SIZE; onMeasure uses it for any
        // WRAP_CONTENT dimension.
        mDefaultSize = DensityUtil.dip2px(mContext,DEFAULT_SIZE);

        // These keep the animator fields non-null until startAnimator replaces them with ofFloat
        // instances.
        mAnimatorOne = new ValueAnimator();
        mAnimatorTwo = new ValueAnimator();
        mAnimatorThree = new ValueAnimator();

        // The three rectangles and mCenterPoint are allocated once here and filled in place by
        // onSizeChanged on each resize.
        mRectfOne = new RectF();
        mPointOne = new Point();

        mRectfTwo = new RectF();
        mPointTwo = new Point();

        mRectfThree = new RectF();
        mPointThree = new Point();
        mCenterPoint = new Point();
        /**
         * 解析自定义属性
         */
        initAttrs(attrs);
        /**
         * 初始化画笔
         */
        initPaint();
        /**
         * 进度值变化时，可调用setProgressOne()更新，invalidate刷新
         */
        setProgressOne(mProgressOne);
        // Order matters here. Attributes must be read before the paints are built from their
        // widths and colours, and before these calls divide by the maximums. The percent fields
        // are still 0, so each ring animates from empty to its XML progress over DEFAULT_ANIM_TIME
        // milliseconds.
        setProgressTwo(mProgressTwo);
        setProgressThree(mProgressThree);
    }

    private void initAttrs(AttributeSet attrs) {
        // The TypedArray is recycled at the end. Every value read from it falls back to the class
        // defaults or the colour resources when the attribute is absent.
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.LogView);

        /**
         * 抗锯齿
         */
        mAntialiasing = typedArray.getBoolean(R.styleable.LogView_antialias, ANTI_ALIAS);
        /**
         * std
         */
        mProgressOne = typedArray.getFloat(R.styleable.LogView_progressOne, DEFAULT_VALUE);
        mMaxProgressOne = typedArray.getFloat(R.styleable.LogView_maxProgressOne, DEFAULT_MAX_VALUE);
        mRingWidthOne = typedArray.getDimension(R.styleable.LogView_ringWidthOne, DEFAULT_ARC_WIDTH);
        mStartAngleOne = typedArray.getFloat(R.styleable.LogView_startAngleOne, DEFAULT_START_ANGLE);
        mSweepAngleOne = typedArray.getFloat(R.styleable.LogView_sweepAngleOne, DEFAULT_SWEEP_ANGLE);
        mRingColorOne = typedArray.getColor(R.styleable.LogView_ringColorOne, ContextCompat.getColor(mContext,R.color.stand_arcColor));
        mBgArcColorOne = typedArray.getColor(R.styleable.LogView_bgArcColorOne, ContextCompat.getColor(mContext,R.color.stand_bgArcColor));
        mBgArcWidthOne = typedArray.getDimension(R.styleable.LogView_bgArcWidthOne, DEFAULT_ARC_WIDTH);
        // getDrawable returns null when the attribute is unset, and drawArc then skips this ring's
        // icon.
        mIconStand = typedArray.getDrawable(R.styleable.LogView_iconOne);
        /**
         * sport
         */
        mProgressTwo = typedArray.getFloat(R.styleable.LogView_progressTwo, DEFAULT_VALUE);
        mMaxProgressTwo = typedArray.getFloat(R.styleable.LogView_maxProgressTwo, DEFAULT_MAX_VALUE);
        mRingWidthTwo = typedArray.getDimension(R.styleable.LogView_ringWidthTwo, DEFAULT_ARC_WIDTH);
        mStartAngleTwo = typedArray.getFloat(R.styleable.LogView_startAngleTwo, DEFAULT_START_ANGLE);
        mSweepAngleTwo = typedArray.getFloat(R.styleable.LogView_sweepAngleTwo, DEFAULT_SWEEP_ANGLE);
        mRingColorTwo = typedArray.getColor(R.styleable.LogView_ringColorTwo, ContextCompat.getColor(mContext,R.color.sport_arcColor));
        mBgArcColorTwo = typedArray.getColor(R.styleable.LogView_bgArcColorTwo, ContextCompat.getColor(mContext,R.color.sport_bgArcColor));
        mBgArcWidthTwo = typedArray.getDimension(R.styleable.LogView_bgArcWidthTwo, DEFAULT_ARC_WIDTH);
        mIconSport = typedArray.getDrawable(R.styleable.LogView_iconTwo);
        /**
         * calorie
         */
        mProgressThree = typedArray.getFloat(R.styleable.LogView_progressThree, DEFAULT_VALUE);
        mMaxProgressThree = typedArray.getFloat(R.styleable.LogView_maxProgressThree, DEFAULT_MAX_VALUE);
        mRingWidthThree = typedArray.getDimension(R.styleable.LogView_ringWidthThree, DEFAULT_ARC_WIDTH);
        mStartAngleThree = typedArray.getFloat(R.styleable.LogView_startAngleThree, DEFAULT_START_ANGLE);
        mSweepAngleThree = typedArray.getFloat(R.styleable.LogView_sweepAngleThree, DEFAULT_SWEEP_ANGLE);
        mRingColorThree = typedArray.getColor(R.styleable.LogView_ringColorThree, ContextCompat.getColor(mContext, R.color.calorie_arcColor));
        mBgArcColorThree = typedArray.getColor(R.styleable.LogView_bgArcColorThree, ContextCompat.getColor(mContext, R.color.calorie_bgArcColor));
        mBgArcWidthThree = typedArray.getDimension(R.styleable.LogView_bgArcWidthThree, DEFAULT_ARC_WIDTH);
        mIconHeat = typedArray.getDrawable(R.styleable.LogView_iconThree);
        /**
         * 更新渐变颜色数组
         */
        mGradientColorsOne[0] = mRingColorOne;
        mGradientColorsOne[1] = mRingColorOne;
        mGradientColorsOne[2] = mRingColorOne;
        mGradientColorsTwo[0] = mRingColorTwo;
        mGradientColorsTwo[1] = mRingColorTwo;
        mGradientColorsTwo[2] = mRingColorTwo;
        mGradientColorsThree[0] = mRingColorThree;
        mGradientColorsThree[1] = mRingColorThree;
        mGradientColorsThree[2] = mRingColorThree;


        typedArray.recycle();

    }
    /**
     * Only the background paints get a colour here. The progress paints take their colour from the
     * shader set in updateArcPaint, which dereferences these paints, so initPaint must run before
     * the first onSizeChanged.
     */
    private void initPaint() {
        /**
         * 进度条画笔
         */
        mRingPaintOne = new Paint();
        mRingPaintOne.setAntiAlias(mAntialiasing);
        mRingPaintOne.setStyle(Paint.Style.STROKE);
        mRingPaintOne.setStrokeWidth(mRingWidthOne);
        // Round caps extend each arc end by half its stroke width beyond the swept angle.
        mRingPaintOne.setStrokeCap(Paint.Cap.ROUND);

        /**
         * 背景圆弧画笔
         */
        mBgRingPaintOne = new Paint();
        mBgRingPaintOne.setAntiAlias(mAntialiasing);
        mBgRingPaintOne.setColor(mBgArcColorOne);
        mBgRingPaintOne.setStyle(Paint.Style.STROKE);
        mBgRingPaintOne.setStrokeWidth(mBgArcWidthOne);
        mBgRingPaintOne.setStrokeCap(Paint.Cap.ROUND);

        /**
         * 进度条画笔
         */
        mRingPaintTwo = new Paint();
        mRingPaintTwo.setAntiAlias(mAntialiasing);
        mRingPaintTwo.setStyle(Paint.Style.STROKE);
        mRingPaintTwo.setStrokeWidth(mRingWidthTwo);
        mRingPaintTwo.setStrokeCap(Paint.Cap.ROUND);

        /**
         * 背景圆弧画笔
         */
        mBgRingPaintTwo = new Paint();
        mBgRingPaintTwo.setAntiAlias(mAntialiasing);
        mBgRingPaintTwo.setColor(mBgArcColorTwo);
        mBgRingPaintTwo.setStyle(Paint.Style.STROKE);
        mBgRingPaintTwo.setStrokeWidth(mBgArcWidthTwo);
        mBgRingPaintTwo.setStrokeCap(Paint.Cap.ROUND);

        /**
         * 进度条画笔
         */
        mRingPaintThree = new Paint();
        mRingPaintThree.setAntiAlias(mAntialiasing);
        mRingPaintThree.setStyle(Paint.Style.STROKE);
        mRingPaintThree.setStrokeWidth(mRingWidthThree);
        mRingPaintThree.setStrokeCap(Paint.Cap.ROUND);

        /**
         * 背景圆弧画笔
         */
        mBgRingPaintThree = new Paint();
        mBgRingPaintThree.setAntiAlias(mAntialiasing);
        mBgRingPaintThree.setColor(mBgArcColorThree);
        mBgRingPaintThree.setStyle(Paint.Style.STROKE);
        mBgRingPaintThree.setStrokeWidth(mBgArcWidthThree);
        mBgRingPaintThree.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * 外部设置进度值，开启属性动画
     */
    public void setProgressOne(float progress) {
        // Clamps the value to the range 0 to max. For example, with max 100, an input of 150
        // becomes 100 and end becomes 1.0, while -5 becomes 0. The animation starts from the
        // fraction drawn at the moment of the call, not from zero.
        if (progress > mMaxProgressOne) {
            progress = mMaxProgressOne;
        } else if (progress < 0) {
            progress = 0;
        }
        float init = mPercentOne;
        float end = progress / mMaxProgressOne;
        /**
         * 第一个参数：初始百分比
         * 第二个参数：终点百分比
         * 第三个参数：动画时间
         * 第四个参数：圆环编号，1、2、3
         */
        startAnimator(init, end, DEFAULT_ANIM_TIME, 1);
    }
    /**
     * 外部设置最大进度值
     */
    public void setMaxProgressOne(float maxProgress) {
        // This only stores the value: the drawn fraction does not change. The new maximum is used
        // by the next setProgressOne call and, on later animation frames, when mProgressOne is
        // recomputed.
        this.mMaxProgressOne = maxProgress;
    }
    /**
     * 外部设置最大进度值
     */
    public void setMaxProgressTwo(float maxProgress) {
        // Same as setMaxProgressOne, for the middle ring.
        this.mMaxProgressTwo = maxProgress;
    }
    /**
     * 外部设置最大进度值
     */
    public void setMaxProgressThree(float maxProgress) {
        // Same as setMaxProgressOne, for the outer ring.
        this.mMaxProgressThree = maxProgress;
    }

    /**
     * Builds a new ValueAnimator from the start fraction to the end fraction for the ring chosen
     * by type (1, 2 or 3; any other value does nothing) and stores it in that ring's animator
     * field. On each frame it writes the animated fraction to the ring's percent field, rescales
     * progress by the current maximum, and calls invalidate so onDraw repaints.
     */
    private void startAnimator(float start, float end, long animTime, int type) {
        if (ONE == type) {
            mAnimatorOne = ValueAnimator.ofFloat(start, end);
            mAnimatorOne.setDuration(animTime);
            mAnimatorOne.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mPercentOne = (float) animation.getAnimatedValue();
                    // Example: a fraction of 0.4 with a maximum of 200 gives a progress of 80.
                    mProgressOne = mPercentOne * mMaxProgressOne;
                    invalidate();
                }
            });
            mAnimatorOne.start();
        } else if (TWO == type) {
            mAnimatorTwo = ValueAnimator.ofFloat(start, end);
            mAnimatorTwo.setDuration(animTime);
            mAnimatorTwo.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mPercentTwo = (float) animation.getAnimatedValue();
                    mProgressTwo = mPercentTwo * mMaxProgressTwo;
                    invalidate();
                }
            });
            mAnimatorTwo.start();
        } else if (THREE == type) {
            mAnimatorThree = ValueAnimator.ofFloat(start, end);
            mAnimatorThree.setDuration(animTime);
            mAnimatorThree.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mPercentThree = (float) animation.getAnimatedValue();
                    mProgressThree = mPercentThree * mMaxProgressThree;
                    invalidate();
                }
            });
            mAnimatorThree.start();
        }
    }

    /**
     * Same clamping and animation as setProgressOne, for the middle ring (number 2).
     */
    public void setProgressTwo(float progress) {
        if (progress > mMaxProgressTwo) {
            progress = mMaxProgressTwo;
        } else if (progress < 0) {
            progress = 0;
        }
        float init = mPercentTwo;
        float end = progress / mMaxProgressTwo;
        /**
         * 第一个参数：初始百分比
         * 第二个参数：终点百分比
         * 第三个参数：动画时间
         * 第四个参数：圆环编号，1、2、3
         */
        startAnimator(init, end, DEFAULT_ANIM_TIME, 2);

    }
    /**
     * Same clamping and animation as setProgressOne, for the outer ring (number 3).
     */
    public void setProgressThree(float progress) {
        if (progress > mMaxProgressThree) {
            progress = mMaxProgressThree;
        } else if (progress < 0) {
            progress = 0;
        }
        float init = mPercentThree;
        float end = progress / mMaxProgressThree;
        /**
         * 第一个参数：初始百分比
         * 第二个参数：终点百分比
         * 第三个参数：动画时间
         * 第四个参数：圆环编号，1、2、3
         */
        startAnimator(init, end, DEFAULT_ANIM_TIME, 3);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure first sets the size from the specs. The branches below replace only a
        // WRAP_CONTENT dimension with mDefaultSize and keep the spec size for the other one. When
        // neither dimension is wrapped, the super result stands.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        /**
         * 控件的宽度
         */
        int width = MeasureSpec.getSize(widthMeasureSpec);

        /**
         * 控件的高度
         */
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT &&
                getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(mDefaultSize,mDefaultSize);
        } else if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(mDefaultSize,height);
        } else if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            setMeasuredDimension(width,mDefaultSize);
        }
    }

    /**
     * 当大小改变时调用，处理好Padding值
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        /**
         * 确定绘制圆弧的范围
         */
        float arcWidth = Math.max(mBgArcWidthOne, mBgArcWidthTwo);
        arcWidth = Math.max(arcWidth, mBgArcWidthThree);

        // All rings are inset by the widest background stroke, and the cast binds before the
        // multiply, so a width of 15.5 removes 30 pixels per axis. Example: a 300 by 300 view with
        // no padding and width 15 gives minSize 270 and mRadius 135. Halving is integer division,
        // so a minSize of 271 would also give 135.
        int minSize = Math.min(w - getPaddingLeft() - getPaddingRight() - (int) arcWidth * 2,
                h - getPaddingTop() - getPaddingBottom() - (int) arcWidth * 2) ;

        mRadius = minSize / 2;

        /**
         * 中心坐标
         */
        mCenterPoint.x = w / 2;
        mCenterPoint.y = h / 2;
        /**
         * 三个圆弧所在的矩形，由外到内
         */
        float offset = arcWidth / 2;
        mRectfThree.left = (mCenterPoint.x - mRadius) - offset;
        mRectfThree.top = (mCenterPoint.y - mRadius) - offset;
        mRectfThree.right = (mCenterPoint.x + mRadius) + offset;
        mRectfThree.bottom = (mCenterPoint.y + mRadius) + offset;

        mRectfTwo.left = (mCenterPoint.x - (mRadius - mRadius / 3)) - offset;
        mRectfTwo.top = (mCenterPoint.y - (mRadius - mRadius / 3)) - offset;
        mRectfTwo.right = (mCenterPoint.x + (mRadius - mRadius / 3)) + offset;
        mRectfTwo.bottom = (mCenterPoint.y + (mRadius - mRadius / 3)) + offset;

        mRectfOne.left = (mCenterPoint.x - (mRadius - mRadius / 3 * 2)) - offset;
        mRectfOne.top = (mCenterPoint.y - (mRadius - mRadius / 3 * 2)) - offset;
        mRectfOne.right = (mCenterPoint.x + (mRadius - mRadius / 3 * 2)) + offset;
        mRectfOne.bottom = (mCenterPoint.y + (mRadius - mRadius / 3 * 2)) + offset;
        /**
         * 进度条画笔加入渐变
         */
        updateArcPaint();
    }

    /**
     * The gradients are centred on mCenterPoint, so they are rebuilt on every size change.
     */
    private void updateArcPaint() {
        mSweepGradientOne = new SweepGradient(mCenterPoint.x, mCenterPoint.y, mGradientColorsOne, null);
        mRingPaintOne.setShader(mSweepGradientOne);
        mSweepGradientTwo = new SweepGradient(mCenterPoint.x, mCenterPoint.y, mGradientColorsTwo, null);
        mRingPaintTwo.setShader(mSweepGradientTwo);
        mSweepGradientThree = new SweepGradient(mCenterPoint.x, mCenterPoint.y, mGradientColorsThree, null);
        mRingPaintThree.setShader(mSweepGradientThree);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        /**
         * 绘制进度条
         */
        drawArc(canvas);

    }

    /**
     * For each ring: save, rotate the canvas by the start angle around the centre so that angle 0
     * means the start, draw the background arc and then the progress arc, and restore. Rings are
     * drawn outer to inner, each followed by its icon.
     */
    private void drawArc(Canvas canvas) {
        canvas.save();
        // Example: a sweep of 360 and a percent of 0.25 give currentAngle 90. The background spans
        // 90 to 362 and the progress arc 2 to 92, so the two meet at 2 degrees and overlap between
        // 90 and 92, where the later progress arc covers the background.
        float currentAngle = mSweepAngleThree * mPercentThree;
        canvas.rotate(mStartAngleThree, mCenterPoint.x, mCenterPoint.y);
        canvas.drawArc(mRectfThree, currentAngle, mSweepAngleThree - currentAngle + 2, false, mBgRingPaintThree);
        canvas.drawArc(mRectfThree, 2, currentAngle,  false, mRingPaintThree);
        canvas.restore();
        // Icon centres sit at y = height, 3 × height and 5 × height from the view's top, where
        // height is about half of ring one's width. A width of 15 gives 45 / 6 = 7, so y is 7, 21
        // and 35, whatever the ring rectangles are.
        int height = (int) (mRingWidthOne * 3);
        height/=6;
        if (mIconHeat != null) {
            canvas.save();
            int drawableHeight=mIconHeat.getIntrinsicHeight();
            int drawableWidth=mIconHeat.getIntrinsicWidth();
            // Bounds use the icon's intrinsic size, centred horizontally on the view; an odd size
            // loses a pixel through integer halving.
            mIconHeat.setBounds(mCenterPoint.x - drawableWidth / 2, height - drawableHeight / 2,
                    mCenterPoint.x + drawableWidth / 2, height + drawableHeight / 2);
            mIconHeat.draw(canvas);
            canvas.restore();
        }
        canvas.save();
        float currentAngleTwo = mSweepAngleTwo * mPercentTwo;
        canvas.rotate(mStartAngleTwo, mCenterPoint.x, mCenterPoint.y);
        canvas.drawArc(mRectfTwo, currentAngleTwo, mSweepAngleTwo - currentAngleTwo + 2, false, mBgRingPaintTwo);
        canvas.drawArc(mRectfTwo, 2, currentAngleTwo,  false, mRingPaintTwo);
        canvas.restore();
        if (mIconSport != null) {
            canvas.save();
            int drawableHeight=mIconSport.getIntrinsicHeight();
            int drawableWidth=mIconSport.getIntrinsicWidth();
            mIconSport.setBounds(mCenterPoint.x - drawableWidth / 2, height * 3 - drawableHeight / 2,
                    mCenterPoint.x + drawableWidth / 2, height * 3 + drawableHeight / 2);
            mIconSport.draw(canvas);
            canvas.restore();
        }
        canvas.save();
        float currentAngleOne = mSweepAngleOne * mPercentOne;
        canvas.rotate(mStartAngleOne, mCenterPoint.x, mCenterPoint.y);
        canvas.drawArc(mRectfOne, currentAngleOne, mSweepAngleOne - currentAngleOne + 2, false, mBgRingPaintOne);
        canvas.drawArc(mRectfOne, 2, currentAngleOne,  false, mRingPaintOne);
        canvas.restore();
        if (mIconStand != null) {
            canvas.save();
            int drawableHeight=mIconStand.getIntrinsicHeight();
            int drawableWidth=mIconStand.getIntrinsicWidth();
            mIconStand.setBounds(mCenterPoint.x - drawableWidth / 2, height * 5 - drawableHeight / 2,
                    mCenterPoint.x + drawableWidth / 2, height * 5 + drawableHeight / 2);
            mIconStand.draw(canvas);
            canvas.restore();
        }
    }

}
