package com.lanvofen.android.ferace.interfaces;

import android.view.View;

/**
 * A click on a RecyclerView item, which has no item-click listener of its own.
 */
public interface MyItemClickListener {

    void onItemClick(View view, int postion);
}
