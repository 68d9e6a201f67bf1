/*
 * Adds a right-hand gap of the given dp, converted to pixels once, after every RecyclerView item
 * except the last, and no other offsets. The last item is found from the item count of the adapter
 * passed to the constructor, so that should be the adapter attached to the RecyclerView.
 */
package com.lanvofen.android.ferace.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvofen.android.ferace.utils.DensityUtil;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    int mSpace;
    private RecyclerView.Adapter mAdapter;

    public SpaceItemDecoration(Context context, RecyclerView.Adapter adapter, int space) {
        this.mSpace = DensityUtil.dip2px(context, space);
        this.mAdapter = adapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int total = mAdapter.getItemCount();
        int p = parent.getChildPosition(view);

        outRect.left = 0;
        outRect.top = 0;
        outRect.bottom = 0;

        // For example, with seven items, positions 0 to 5 get mSpace and position 6 gets 0, so no
        // gap trails the row.
        if (p != total - 1) {
            outRect.right = mSpace;
        } else {
            outRect.right = 0;
        }
    }
}
