/*
 * A banner built in code: a ViewPager fills a RelativeLayout, and a centred LinearLayout of dots
 * sits 8 dp above the bottom. setPages builds every page view up front through one Holder per
 * item, wires each page's tap to the listener with its index, installs a PagerAdapter over that
 * page list, and then rebuilds the dots with the last indicator drawables. Each page change
 * recolours the dots. A Runnable posted on this view advances the pager while turning is on.
 */
package com.lanvofen.android.ferace.banner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanvofen.android.ferace.banner.adapter.CBViewHolderCreator;
import com.lanvofen.android.ferace.banner.adapter.Holder;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner of pages that turns by itself: each page is made and filled by a Holder from the
 * creator, a row of dots at the bottom marks the page shown, a tap on a page reports its
 * position, and startTurning moves to the next page (after the last, the first) every interval.
 */
public class ConvenientBanner<T> extends RelativeLayout {
    private final ViewPager mViewPager;
    private final LinearLayout mIndicator;
    /**
     * Holds one view for each data item; the adapter adds and removes these same views rather than
     * creating new ones.
     */
    private final List<View> mPages = new ArrayList<>();
    /**
     * Kept so that setPages can rebuild the dots when the page count changes; it is null until
     * setPageIndicator is called.
     */
    private int[] mIndicatorIds;
    private OnItemClickListener mOnItemClickListener;
    private long mInterval;
    private boolean mTurning;

    private final Runnable mTurn = new Runnable() {
        @Override
        public void run() {
            // The Runnable stops rescheduling itself when turning is off or there are fewer than
            // two pages, and startTurning must be called again to resume. For example, with 3
            // pages while page 2 is shown, (2 + 1) % 3 moves to page 0.
            if (mTurning && mPages.size() > 1) {
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mPages.size());
                postDelayed(this, mInterval);
            }
        }
    };

    public ConvenientBanner(Context context) {
        this(context, null);
    }

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        // The view system needs a unique id to save and restore a view's state.
        mViewPager.setId(View.generateViewId());
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mIndicator = new LinearLayout(context);
        mIndicator.setGravity(Gravity.CENTER);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        // 8 dp in pixels; at a density of 3 this is 24 px.
        lp.bottomMargin = (int) (8 * getResources().getDisplayMetrics().density);
        addView(mIndicator, lp);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator();
            }
        });
    }

    public ConvenientBanner<T> setPages(CBViewHolderCreator<? extends Holder<T>> creator, List<T> datas) {
        mPages.clear();
        // Each item gets its own holder, so each holder keeps its own view. An empty list leaves
        // an empty pager with no dots.
        for (int i = 0; i < datas.size(); i++) {
            Holder<T> holder = creator.createHolder();
            View page = holder.createView(getContext());
            holder.UpdateUI(getContext(), i, datas.get(i));
            // The index is copied into a final local so that each page's listener reports its own
            // position.
            final int position = i;
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(position);
                    }
                }
            });
            mPages.add(page);
        }
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself, so comparing identities is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A view can have only one parent; destroyItem removes the page before the pager
                // can add it again.
                container.addView(mPages.get(position));
                return mPages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The dots are rebuilt for the new page count using the drawables given earlier. If none
        // were given, the dot row stays empty.
        setPageIndicator(mIndicatorIds);
        return this;
    }

    /** The dot drawables: [0] for the other pages, [1] for the page shown. */
    public ConvenientBanner<T> setPageIndicator(int[] indicatorIds) {
        mIndicatorIds = indicatorIds;
        mIndicator.removeAllViews();
        // No dots are made for one page or none. indicatorIds needs at least two entries, because
        // showIndicator reads indexes 0 and 1.
        if (indicatorIds != null && mPages.size() > 1) {
            // 3 dp of padding on each side, so neighbouring dots are 6 dp apart.
            int gap = (int) (3 * getResources().getDisplayMetrics().density);
            for (int i = 0; i < mPages.size(); i++) {
                ImageView dot = new ImageView(getContext());
                dot.setPadding(gap, 0, gap, 0);
                mIndicator.addView(dot);
            }
            showIndicator();
        }
        return this;
    }

    public ConvenientBanner<T> setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    public void startTurning(long interval) {
        mInterval = interval;
        mTurning = true;
        // Removing the pending Runnable first stops a repeated call from leaving two posted, which
        // would turn pages twice per interval.
        removeCallbacks(mTurn);
        postDelayed(mTurn, interval);
    }

    public void stopTurning() {
        mTurning = false;
        removeCallbacks(mTurn);
    }

    private void showIndicator() {
        // mIndicatorIds is non-null whenever dots exist, because dots are only added when non-null
        // ids are given.
        for (int i = 0; i < mIndicator.getChildCount(); i++) {
            ((ImageView) mIndicator.getChildAt(i)).setImageResource(
                    mIndicatorIds[i == mViewPager.getCurrentItem() ? 1 : 0]);
        }
    }
}
