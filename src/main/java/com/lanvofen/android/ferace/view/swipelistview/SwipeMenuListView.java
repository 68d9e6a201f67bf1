/*
 * Wraps the caller's adapter so that each row view sits inside a MenuRow, which lays its menu just
 * past its right edge; a swipe scrolls that row sideways. dispatchTouchEvent sees each touch
 * first. On a press it notes the touched row and closes any other open row. On a mostly sideways
 * move past the touch slop it sets mSwiping, cancels the list's own handling and stops parents
 * from intercepting. From then on, onInterceptTouchEvent claims the gesture, and onTouchEvent
 * scrolls the row between 0 and its menu width, then snaps it open or shut on release. The adapter
 * and the button listeners also clear mOpenRow when they close or rebind a row.
 */
package com.lanvofen.android.ferace.view.swipelistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * List whose rows slide left under the finger to uncover a menu of buttons made by the
 * SwipeMenuCreator. A tap on a button goes to the OnMenuItemClickListener; returning false
 * slides the row back. One row is open at a time.
 */
public class SwipeMenuListView extends ListView {
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    /**
     * Distance in pixels, scaled to the display, that a finger must travel before a move can count
     * as a swipe.
     */
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * The row's scrollX at the press, so a drag on an already open row continues from its open
     * offset instead of jumping back to 0.
     */
    private int mStartScroll;
    private boolean mSwiping;
    /**
     * Row under the last press, or null when the press hit no MenuRow.
     */
    private MenuRow mTouchRow;
    private MenuRow mOpenRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mSwiping = false;
                mDownX = ev.getX();
                mDownY = ev.getY();
                // pointToPosition gives -1 when no row is under the point, so the child index is
                // negative and getChildAt returns null, leaving mTouchRow null.
                View child = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
                mTouchRow = child instanceof MenuRow ? (MenuRow) child : null;
                // A press anywhere but on the open row closes it, even a press outside all rows.
                if (mOpenRow != null && mOpenRow != mTouchRow) {
                    mOpenRow.slideTo(0);
                    mOpenRow = null;
                }
                mStartScroll = mTouchRow == null ? 0 : mTouchRow.getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                // Example with a slop of 16 px: dx=-20, dy=5 starts a swipe, while dx=-20, dy=30
                // is left to the list's vertical scroll. Either direction passes; a rightward drag
                // on a closed row is later clamped to 0.
                if (!mSwiping && mTouchRow != null && mTouchRow.mMenuWidth > 0
                        && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    // From here the row takes the touch: the list neither scrolls nor clicks.
                    mSwiping = true;
                    // The copy, marked as a cancel, goes straight to ListView's onTouchEvent so it
                    // drops its pressed state and any pending click or long press. The real event
                    // is still dispatched below.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While swiping, the list takes the events away from its children, so the row content and
        // buttons get a cancel and the rest arrives at onTouchEvent.
        return mSwiping || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSwiping) {
            return super.onTouchEvent(ev);
        }
        // mSwiping is set only when mTouchRow is non-null, so this dereference holds.
        int width = mTouchRow.mMenuWidth;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Example with a menu width of 200, start 0 and a press at x=300: at x=180 the
                // scroll is 0+300-180 = 120; at x=50 it would be 250 and is clamped to 200; a
                // rightward drag goes negative and is clamped to 0.
                mTouchRow.scrollTo(Math.max(0, Math.min(width, (int) (mStartScroll + mDownX - ev.getX()))), 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mSwiping = false;
                // Past half the menu it opens fully, otherwise it slides back.
                boolean open = mTouchRow.getScrollX() > width / 2;
                mTouchRow.slideTo(open ? width : 0);
                mOpenRow = open ? mTouchRow : null;
                break;
        }
        // Every event of a swipe is consumed here and none reaches ListView, so no item click
        // fires.
        return true;
    }

    public interface OnMenuItemClickListener {
        /** index is the button's place in the menu; return true to keep the menu open. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /** A row: the adapter's view, with the menu laid out past its right edge. */
    private class MenuRow extends ViewGroup {
        final View mContent;
        final LinearLayout mMenuView;
        final int mMenuWidth;
        /**
         * Adapter position last bound by getView, read by the button clicks.
         */
        int mPosition;

        /**
         * The menu is built once for each row view: a recycled row keeps the buttons made when it
         * was created. mMenuWidth is the sum of the item widths.
         */
        MenuRow(Context context, View content, final SwipeMenu menu) {
            super(context);
            mContent = content;
            addView(content);
            mMenuView = new LinearLayout(context);
            int width = 0;
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                TextView button = new TextView(context);
                button.setGravity(Gravity.CENTER);
                button.setText(item.getTitle());
                button.setTextColor(item.getTitleColor());
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                button.setBackground(item.getBackground());
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no listener, or when the listener returns false, the row closes;
                        // true leaves both the row and mOpenRow as they are.
                        if (mOnMenuItemClickListener == null
                                || !mOnMenuItemClickListener.onMenuItemClick(mPosition, menu, index)) {
                            slideTo(0);
                            mOpenRow = null;
                        }
                    }
                });
                mMenuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
                width += item.getWidth();
            }
            mMenuWidth = width;
            addView(mMenuView);
        }

        /**
         * Only moves the row, animating scrollX to the target over 200 ms; callers update mOpenRow
         * themselves.
         */
        void slideTo(int scrollX) {
            ValueAnimator animator = ValueAnimator.ofInt(getScrollX(), scrollX).setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scrollTo((Integer) animation.getAnimatedValue(), 0);
                }
            });
            animator.start();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            LayoutParams lp = mContent.getLayoutParams();
            // The content gets exactly the row's width. Its height is its explicit layout height
            // when one is set; MATCH_PARENT and WRAP_CONTENT are negative, so they fall to an
            // unspecified height the content picks itself.
            mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), lp != null && lp.height >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = mContent.getMeasuredHeight();
            // The menu takes the content's height so that its MATCH_PARENT buttons fill the row.
            mMenuView.measure(MeasureSpec.makeMeasureSpec(mMenuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            mContent.layout(0, 0, width, b - t);
            // The menu lies off screen until scrolled in. For a row 1080 wide with a 200-wide
            // menu, it spans 1080..1280, and a scrollX of 200 shows it at 880..1080.
            mMenuView.layout(width, 0, width + mMenuWidth, b - t);
        }
    }

    /** The caller's adapter, each row wrapped in a MenuRow. */
    private class MenuAdapter implements ListAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view from ListView is a MenuRow, and its inner content is offered to the
            // caller's adapter for reuse.
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : null;
            View content = mAdapter.getView(position, row == null ? null : row.mContent, parent);
            // If the caller's adapter returns a new view instead of reusing the one given, a new
            // MenuRow and a new menu are built around it; otherwise the old row and its menu are
            // kept.
            if (row == null || row.mContent != content) {
                SwipeMenu menu = new SwipeMenu();
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                row = new MenuRow(getContext(), content, menu);
            }
            if (row == mOpenRow) {
                // The open row is being bound again, possibly to another item: close it.
                mOpenRow = null;
            }
            // Set on every bind so that button clicks report the item now shown.
            row.mPosition = position;
            if (row != mOpenRow) {
                // Resets the scroll so a recycled row does not show the menu offset left from its
                // previous item.
                row.scrollTo(0, 0);
            }
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers register on the caller's adapter, so its change notices reach the list
            // directly.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // View types pass through unchanged, so rows are recycled only within one caller view
            // type, and the inner content handed back matches that type.
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
