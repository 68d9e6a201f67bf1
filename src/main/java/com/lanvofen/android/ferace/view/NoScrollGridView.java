package com.lanvofen.android.ferace.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * Grid that never scrolls: it measures to the height of all its cells, so it can sit in a list
 * row or a ScrollView. ExpandGridView and InnerListView are the same for other screens.
 */
public class NoScrollGridView extends GridView {
    /** Height spec that lets the view take the full height of its content. */
    static final int FULL_HEIGHT = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

    private OnTouchInvalidPositionListener mInvalidPositionListener;

    public NoScrollGridView(Context context) {
        super(context);
    }

    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchInvalidPositionListener(OnTouchInvalidPositionListener listener) {
        mInvalidPositionListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, FULL_HEIGHT);
    }

    /**
     * A tap that ends on no cell goes to the listener: the grid has taken the touch, so the row
     * under it can't see it. The listener returning true consumes it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mInvalidPositionListener != null && ev.getActionMasked() == MotionEvent.ACTION_UP
                && pointToPosition((int) ev.getX(), (int) ev.getY()) == INVALID_POSITION
                && mInvalidPositionListener.onTouchInvalidPosition(ev.getActionMasked())) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    public interface OnTouchInvalidPositionListener {
        /** motionEvent is the action of the touch; true if it was handled. */
        boolean onTouchInvalidPosition(int motionEvent);
    }
}
