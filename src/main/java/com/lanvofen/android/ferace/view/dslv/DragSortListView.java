package com.lanvofen.android.ferace.view.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * List whose rows the user reorders: a long press picks a row up, it follows the finger, and
 * lifting the finger drops it; the DropListener then moves the item in the data.
 */
public class DragSortListView extends ListView {
    private DropListener mDropListener;
    private final GestureDetector mDetector;
    private int mDragFrom = INVALID_POSITION;
    private View mDragView;
    private float mDownY;

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                startDrag(e);
            }
        });
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    private void startDrag(MotionEvent e) {
        int position = pointToPosition((int) e.getX(), (int) e.getY());
        if (position == INVALID_POSITION || mDropListener == null) {
            return;
        }
        mDragFrom = position;
        mDownY = e.getY();
        mDragView = getChildAt(position - getFirstVisiblePosition());
        mDragView.setAlpha(0.6f);
        // The row under the finger must not be clicked or scrolled away while it is carried.
        MotionEvent cancel = MotionEvent.obtain(e);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragFrom != INVALID_POSITION || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mDragView.setTranslationY(ev.getY() - mDownY);
                break;
            case MotionEvent.ACTION_UP:
                drop(dropPosition((int) ev.getX(), (int) ev.getY()));
                break;
            case MotionEvent.ACTION_CANCEL:
                drop(mDragFrom);
                break;
        }
        return true;
    }

    /** The row under the finger; above the first row or below the last, that end of the list. */
    private int dropPosition(int x, int y) {
        int position = pointToPosition(x, y);
        if (position != INVALID_POSITION) {
            return position;
        }
        return y < 0 || (getChildCount() > 0 && y < getChildAt(0).getTop()) ? getFirstVisiblePosition() : getLastVisiblePosition();
    }

    private void drop(int to) {
        int from = mDragFrom;
        mDragFrom = INVALID_POSITION;
        mDragView.setAlpha(1f);
        mDragView.setTranslationY(0);
        mDragView = null;
        mDropListener.drop(from, to);
    }

    public interface DropListener {
        /** The item at from was dropped at to (equal when put back). */
        void drop(int from, int to);
    }
}
