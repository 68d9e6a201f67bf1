/*
 * Keeps the surface's sideways shift in mOffset and moves the surface only by offsetting it, so
 * layout, drags and animations all go through that one number. A touch becomes a drag in
 * onInterceptTouchEvent once it is mostly sideways. onTouchEvent then follows the finger within
 * the open range and, on release, moves to open or closed. moveTo is the one path to a resting
 * place and ends in settled, which tells the listeners.
 */
package com.lanvofen.android.ferace.view.swipeLayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Row with a view hidden under it: the top child (the surface, last in the layout) slides
 * sideways under the finger to uncover the view given to addDrag at that edge. Listeners hear
 * when it starts to open or close, every move, the release and when it is fully open or closed.
 */
public class SwipeLayout extends FrameLayout {
    public enum DragEdge { Left, Right }

    private final List<SwipeListener> mListeners = new ArrayList<>();
    private final int mTouchSlop;
    private DragEdge mEdge = DragEdge.Right;
    private View mBottomView;
    /** Surface offset: 0 closed, minus (Right) or plus (Left) the bottom view's width open. */
    private int mOffset;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    /**
     * mOffset when the gesture began; a drag adds the finger's travel to it.
     */
    private int mStartOffset;
    private VelocityTracker mVelocity;
    /**
     * The running open or close animation, if any; moveTo and a new drag cancel it.
     */
    private ValueAnimator mAnimator;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addDrag(DragEdge edge, View bottomView) {
        mEdge = edge;
        mBottomView = bottomView;
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    public void close(boolean smooth) {
        moveTo(0, smooth);
    }

    public void open(boolean smooth) {
        moveTo(openOffset(), smooth);
    }

    private View getSurface() {
        return getChildAt(getChildCount() - 1);
    }

    private int openOffset() {
        int width = mBottomView == null ? 0 : mBottomView.getWidth();
        // Zero while there is no bottom view or it has no width yet, so open then leaves the row
        // closed and reports onClose.
        return mEdge == DragEdge.Right ? -width : width;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout puts the surface back at its unshifted place, so the offset is applied again
        // afterwards and an open row stays open through a relayout.
        super.onLayout(changed, left, top, right, bottom);
        if (mBottomView != null) {
            // The bottom view sits at its edge, under the surface.
            int w = mBottomView.getMeasuredWidth();
            // For a row 360 wide with a bottom view 120 wide on the right, the bottom view spans
            // 240 to 360.
            int l = mEdge == DragEdge.Right ? right - left - w : 0;
            mBottomView.layout(l, mBottomView.getTop(), l + w, mBottomView.getBottom());
        }
        if (getChildCount() > 0) {
            getSurface().offsetLeftAndRight(mOffset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mStartOffset = mOffset;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                // Example with a slop of 8: a move 20 px sideways and 5 px down starts a drag,
                // while mostly vertical moves are left to the parent list.
                if (mBottomView != null && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    // A drag stops a running open or close animation and goes on from where it
                    // left the row; a mere tap lets it finish.
                    if (mAnimator != null) {
                        mAnimator.cancel();
                        mAnimator = null;
                        mStartOffset = mOffset;
                    }
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    notifyStart();
                }
                break;
        }
        // Until a drag starts, touches pass on to the children, so their clicks still work.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocity == null) {
            mVelocity = VelocityTracker.obtain();
        }
        mVelocity.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onInterceptTouchEvent(ev);
                // The row keeps receiving the gesture after the down only when it has a bottom
                // view.
                return mBottomView != null;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    onInterceptTouchEvent(ev);
                }
                if (mDragging) {
                    int open = openOffset();
                    // Clamped between 0 and the open offset. On the right edge with a 120 px
                    // bottom view that range is -120 to 0, so a pull of 150 px stops at -120.
                    int offset = (int) (mStartOffset + ev.getX() - mDownX);
                    setOffset(Math.max(Math.min(0, open), Math.min(Math.max(0, open), offset)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    // Velocities are in pixels per second.
                    mVelocity.computeCurrentVelocity(1000);
                    // Listeners are iterated over a copy, so one may add or remove listeners from
                    // inside its callback.
                    for (SwipeListener l : new ArrayList<>(mListeners)) {
                        l.onHandRelease(this, mVelocity.getXVelocity(), mVelocity.getYVelocity());
                    }
                    // Past half the bottom view it opens, otherwise it closes.
                    moveTo(Math.abs(mOffset) * 2 > Math.abs(openOffset()) ? openOffset() : 0, true);
                }
                mDragging = false;
                mVelocity.recycle();
                mVelocity = null;
                return true;
        }
        return true;
    }

    private void notifyStart() {
        for (SwipeListener l : new ArrayList<>(mListeners)) {
            // A drag that starts from closed counts as opening; one that starts at any other
            // offset, even half open, counts as closing.
            if (mStartOffset == 0) {
                l.onStartOpen(this);
            } else {
                l.onStartClose(this);
            }
        }
    }

    private void setOffset(int offset) {
        // Moves by the difference, because the surface's position already includes the old offset.
        getSurface().offsetLeftAndRight(offset - mOffset);
        mOffset = offset;
        for (SwipeListener l : new ArrayList<>(mListeners)) {
            l.onUpdate(this, getSurface().getLeft(), getSurface().getTop());
        }
    }

    private void moveTo(final int target, boolean smooth) {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // Without animation, or when the row is already at the target, it jumps and reports at
        // once.
        if (!smooth || mOffset == target) {
            setOffset(target);
            settled(target);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(mOffset, target).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
                // Only the last frame reports the resting state; a cancelled animation stops
                // before it and reports nothing.
                if (animation.getAnimatedFraction() >= 1f) {
                    settled(target);
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    private void settled(int offset) {
        for (SwipeListener l : new ArrayList<>(mListeners)) {
            if (offset == 0) {
                l.onClose(this);
            } else {
                l.onOpen(this);
            }
        }
    }

    /**
     * A drag calls start, then updates, then hand release, then open or close once the row rests.
     * open and close called directly give only updates and the final state.
     */
    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }
}
