package com.lanvofen.android.ferace.interfaces;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when a grid is scrolled down to its last item. Page 1 is the caller's
 * first load; onLoadMore gets 2, 3, ... and is not called again until that page's items arrive.
 */
public abstract class EndLessOnScrollListener extends RecyclerView.OnScrollListener {

    private final GridLayoutManager mLayoutManager;
    private int mCurrentPage = 1;
    /** Item count when the last page was asked for; more items means it has arrived. */
    private int mRequestedAt = -1;

    public EndLessOnScrollListener(GridLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int total = mLayoutManager.getItemCount();
        if (dy <= 0 || total <= mRequestedAt) {
            return;
        }
        if (mLayoutManager.findLastVisibleItemPosition() >= total - 1) {
            mRequestedAt = total;
            mCurrentPage++;
            onLoadMore(mCurrentPage);
        }
    }

    public abstract void onLoadMore(int currentPage);
}
