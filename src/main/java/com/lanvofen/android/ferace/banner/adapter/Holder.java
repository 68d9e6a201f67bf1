/*
 * Builds an item view once, then rebinds it with position-specific data of type T.
 */
package com.lanvofen.android.ferace.banner.adapter;

import android.content.Context;
import android.view.View;

public interface Holder<T> {
    View createView(Context context);
    void UpdateUI(Context context, int position, T data);
}
