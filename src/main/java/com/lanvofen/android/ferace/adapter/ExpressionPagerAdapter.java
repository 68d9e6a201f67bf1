package com.lanvofen.android.ferace.adapter;

import android.view.View;

import java.util.List;

/**
 * The chat's smiley pages: one grid view per page, as APPViewPagerAdapter.
 */
public class ExpressionPagerAdapter extends APPViewPagerAdapter {

    public ExpressionPagerAdapter(List<View> views) {
        super(views);
    }
}
