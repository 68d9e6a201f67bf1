/*
 * Both constructors, the one used from code and the one used by layout inflation, end in init, so
 * every instance gets the typeface that FontCache returns for the named font file.
 */
package com.lanvofen.android.ferace.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanvofen.android.ferace.utils.FontCache;

/**
 * TextView in the DIN Condensed Black font of the figures (assets/dincond-black.otf).
 */
public class DinCondBlackTextView extends TextView {

    public DinCondBlackTextView(Context context) {
        super(context);
        init(context);
    }

    public DinCondBlackTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setTypeface(FontCache.getTypeface("dincond-black.otf", context));
    }
}
