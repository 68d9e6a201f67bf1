// Stand-in for com.weigan.loopview.LoopView (not served by any registry): a wheel of text items drawn
// plainly, the selected one in the middle with its neighbours above and below. A vertical drag moves the
// selection by one item per item height and tells the listener, as a scroll of the real wheel does;
// setCurrentPosition moves it without telling.
package com.weigan.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LoopView extends View {

    private static final int VISIBLE_ITEMS = 7;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mItemHeight;
    private List<String> mItems = new ArrayList<>();
    private int mSelected;
    private boolean mLoop = true;
    private OnItemSelectedListener mListener;
    private float mDownY;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mItemHeight = mPaint.getTextSize() * 2;
    }

    /** Keeps the list given; the selection stays where it was, within the new size. */
    public void setItems(List<String> items) {
        mItems = items;
        mSelected = Math.max(0, Math.min(mSelected, items.size() - 1));
        invalidate();
    }

    /** Stops the wheel wrapping around from the last item to the first. */
    public void setNotLoop() {
        mLoop = false;
    }

    public void setListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    public void setCurrentPosition(int position) {
        if (position >= 0 && position < mItems.size()) {
            mSelected = position;
            invalidate();
        }
    }

    public int getSelectedItem() {
        return mSelected;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (mItemHeight * VISIBLE_ITEMS), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP && !mItems.isEmpty()) {
            // Dragging up brings later items to the middle.
            int steps = Math.round((mDownY - event.getY()) / mItemHeight);
            int size = mItems.size();
            int target = mLoop ? ((mSelected + steps) % size + size) % size
                    : Math.max(0, Math.min(size - 1, mSelected + steps));
            if (steps != 0) {
                mSelected = target;
                invalidate();
                if (mListener != null) {
                    mListener.onItemSelected(target);
                }
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        float textOffset = mPaint.getTextSize() / 3;
        int size = mItems.size();
        for (int k = -VISIBLE_ITEMS / 2; k <= VISIBLE_ITEMS / 2 && size > 0; k++) {
            int i = mLoop ? ((mSelected + k) % size + size) % size : mSelected + k;
            if (i < 0 || i >= size || (mLoop && Math.abs(k) >= size)) {
                continue;
            }
            mPaint.setColor(k == 0 ? Color.BLACK : Color.GRAY);
            canvas.drawText(mItems.get(i), getWidth() / 2f, middle + k * mItemHeight + textOffset, mPaint);
        }
        mPaint.setColor(Color.LTGRAY);
        canvas.drawLine(0, middle - mItemHeight / 2, getWidth(), middle - mItemHeight / 2, mPaint);
        canvas.drawLine(0, middle + mItemHeight / 2, getWidth(), middle + mItemHeight / 2, mPaint);
    }
}
