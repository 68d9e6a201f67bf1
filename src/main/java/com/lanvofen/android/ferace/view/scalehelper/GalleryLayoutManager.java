/*
 * Lays cards out in a horizontal row and pads the two ends through an item decoration that is
 * present only while the manager is attached to a window.
 */
package com.lanvofen.android.ferace.view.scalehelper;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Cards in a row, spacing pixels apart; the first and last get room at the side so that every
 * card, with CardScaleHelper, can stand in the middle of the screen.
 */
public class GalleryLayoutManager extends LinearLayoutManager {
    private final int mSpacing;
    private final RecyclerView.ItemDecoration mDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // A fixed layout width is used when set; wrap and match values are negative, so the
            // measured width is used instead.
            int width = view.getLayoutParams().width > 0 ? view.getLayoutParams().width : view.getMeasuredWidth();
            // Example: a list 1080 wide, a card 800 wide and spacing 20 give side = max(10, 140) =
            // 140, so the first card's centre lands at 140 + 400 = 540.
            int side = Math.max(mSpacing / 2, (parent.getWidth() - width) / 2);
            outRect.left = position == 0 ? side : mSpacing / 2;
            outRect.right = position == state.getItemCount() - 1 ? side : mSpacing / 2;
        }
    };

    public GalleryLayoutManager(Context context, int spacing) {
        super(context, HORIZONTAL, false);
        mSpacing = spacing;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        view.addItemDecoration(mDecoration);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        // Removed on detach so that a later attach does not stack a second copy.
        view.removeItemDecoration(mDecoration);
        super.onDetachedFromWindow(view, recycler);
    }
}
