package com.lanvofen.android.ferace.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The chat's smiley page: a full-height grid, as NoScrollGridView.
 */
public class ExpandGridView extends NoScrollGridView {

    public ExpandGridView(Context context) {
        super(context);
    }

    public ExpandGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
