/*
 * Callback reporting the clicked item's position.
 */
package com.lanvofen.android.ferace.banner;

public interface OnItemClickListener {
    void onItemClick(int position);
}
