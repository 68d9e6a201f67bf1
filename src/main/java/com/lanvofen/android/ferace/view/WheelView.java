/*
 * Turns a list of strings into a vertical stack of fixed-height TextView rows inside a ScrollView,
 * padded with mOffset blank rows at each end, and sizes itself to show exactly 2 * offset + 1
 * rows. The scroll position maps straight to the selected index: index k sits in the middle when
 * scrollY is k times the row height. onScrollChanged keeps the index and the highlight in step
 * while scrolling, and a touch release starts a polling runnable that waits for the scroll to stop
 * and then snaps to that index.
 */
package com.lanvofen.android.ferace.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Scroll wheel of strings: the row in the middle is the selection. offset blank rows above and
 * below let the first and last items reach the middle; a scroll always comes to rest on a row.
 */
public class WheelView extends ScrollView {
    private final LinearLayout mViews;
    private final int mItemHeight;
    private List<String> mItems = new ArrayList<>();
    private int mOffset = 1;
    private int mSelectedIndex;
    /** The selection is scrolled to once the rows have a layout. */
    private boolean mScrollPending;
    private int mLastScrollY;

    /** Runs after a touch ends until the (fling) scroll stops, then settles on the nearest row. */
    private final Runnable mSettle = new Runnable() {
        @Override
        public void run() {
            // Polls every 50 ms; the scroll counts as stopped once two checks in a row see the
            // same scrollY.
            if (getScrollY() != mLastScrollY) {
                mLastScrollY = getScrollY();
                postDelayed(this, 50);
            } else {
                // mSelectedIndex was already rounded from the last scroll position, so this snaps
                // to the nearest row: scrollY 95 with 40 px rows gives index 2 and a scroll to 80.
                smoothScrollTo(0, mSelectedIndex * mItemHeight);
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        // Row height: 40 dp in pixels.
        mItemHeight = (int) (40 * getResources().getDisplayMetrics().density);
        mViews = new LinearLayout(context);
        mViews.setOrientation(LinearLayout.VERTICAL);
        addView(mViews);
    }

    public void setOffset(int offset) {
        mOffset = offset;
        setItems(mItems);
    }

    public void setItems(List<String> items) {
        // A copy, so later changes to the caller's list don't alter the rows.
        mItems = new ArrayList<>(items);
        mViews.removeAllViews();
        // Item i sits at child i + offset, and indices outside the item range become blank padding
        // rows; offset 1 and 3 items give 5 rows.
        for (int i = -mOffset; i < mItems.size() + mOffset; i++) {
            TextView row = new TextView(getContext());
            row.setGravity(Gravity.CENTER);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            row.setText(i >= 0 && i < mItems.size() ? mItems.get(i) : "");
            mViews.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mItemHeight));
        }
        // Keeps the old selection within the new range; with no items, size - 1 is -1 and max
        // turns it into 0.
        mSelectedIndex = Math.max(0, Math.min(mSelectedIndex, mItems.size() - 1));
        showSelection();
    }

    public void setSeletion(int index) {
        mSelectedIndex = Math.max(0, Math.min(index, mItems.size() - 1));
        // The scroll is left to onLayout, once the rows have sizes; while the flag is set,
        // onScrollChanged leaves the index alone.
        mScrollPending = true;
        requestLayout();
        showSelection();
    }

    public String getSeletedItem() {
        return mItems.isEmpty() ? null : mItems.get(mSelectedIndex);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to 2 * offset + 1 rows, whatever the parent asks; offset 1 with 40 px
        // rows gives 120 px.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mItemHeight * (mOffset * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mScrollPending) {
            mScrollPending = false;
            scrollTo(0, mSelectedIndex * mItemHeight);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!mScrollPending && !mItems.isEmpty()) {
            // Nearest row to the scroll position, clamped to the items; scrollY 70 with 40 px rows
            // rounds 1.75 to index 2.
            mSelectedIndex = Math.max(0, Math.min(Math.round(t / (float) mItemHeight), mItems.size() - 1));
            showSelection();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            // The first settle run sees a change from -1, so it always polls once more before
            // snapping.
            mLastScrollY = -1;
            // Removing first leaves one settle chain, even when touches end in quick succession.
            removeCallbacks(mSettle);
            postDelayed(mSettle, 50);
        }
        return super.onTouchEvent(ev);
    }

    private void showSelection() {
        // Child i holds item i - offset; only the selected one gets the highlight colour.
        for (int i = 0; i < mViews.getChildCount(); i++) {
            ((TextView) mViews.getChildAt(i)).setTextColor(i - mOffset == mSelectedIndex
                    ? 0xFF1E9BE8 : Color.rgb(170, 170, 170));
        }
    }
}
