/*
 * A bottom tab bar of four tabs that inflates its own layout and maps container clicks to a
 * MainTabType. It marks the matching label selected and reports the change to one registered
 * listener. selectCurTab is the single path for both clicks and calls from code, and it also hides
 * that tab's badge; setTabMsgCount shows or hides a tab's badge by count.
 */
package com.lanvofen.android.ferace.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;

public class MainTabView extends LinearLayout implements View.OnClickListener {

    private OnTabChangeListener listener;
    private TextView tvReportMsgCount;
    private TextView tvHomeMsgCount;
    private TextView tvMeMsgCount;
    private TextView tvSportCount;

    /**
     * Registers the single listener; a later call replaces it, and passing null stops
     * notifications.
     */
    public void OnTabChangeListener(OnTabChangeListener listener) {
        this.listener = listener;
    }

    /**
     * This order fixes the index each type maps to in selectCurTab: MOMENTS is 0, HOME 1, SPORT 2
     * and MINE 3.
     */
    private int[] mIds = new int[]{
            R.id.tab_moments_tv,
            R.id.tab_home_tv,
            R.id.tab_step_tv,
            R.id.tab_mine_tv,
    };

    private TextView[] mItemViews;

    /**
     * Starts as HOME, but no label is marked selected until selectCurTab is called.
     */
    private MainTabType mCurType = MainTabType.HOME;

    public MainTabView(Context context) {
        super(context);
        initView(context);

    }

    public MainTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Attaches the layout to this view, so the findViewById calls below search its children.
        // Clicks are taken on the container views, while selection is shown on the label views.
        LayoutInflater.from(context).inflate(R.layout.layout_main_tab, this, true);

        findViewById(R.id.tab_moments_rl).setOnClickListener(this);
        findViewById(R.id.tab_step_rl).setOnClickListener(this);
        findViewById(R.id.tab_mine_rl).setOnClickListener(this);
        findViewById(R.id.tab_home_rl).setOnClickListener(this);

        int count = mIds.length;
        mItemViews = new TextView[count];
        for (int i = 0; i < count; i++) {
            mItemViews[i] = (TextView) findViewById(mIds[i]);
        }
        tvReportMsgCount = (TextView) findViewById(R.id.msg_count_moments_tv);
        tvHomeMsgCount = (TextView) findViewById(R.id.msg_count_home_tv);
        tvSportCount = (TextView) findViewById(R.id.msg_count_step_tv);
        tvMeMsgCount = (TextView) findViewById(R.id.msg_count_mine_tv);

    }

    @Override
    public void onClick(View v) {
        // Clicks from any other id fall through the switch and are ignored.
        switch (v.getId()) {
            case R.id.tab_home_rl:
                selectCurTab(MainTabType.HOME);
                break;
            case R.id.tab_mine_rl:
                selectCurTab(MainTabType.MINE);
                break;
            case R.id.tab_moments_rl:
                selectCurTab(MainTabType.MOMENTS);
                break;
            case R.id.tab_step_rl:
                selectCurTab(MainTabType.SPORT);
                break;

        }
    }

    public void selectCurTab(MainTabType type) {
        // The listener runs before mCurType and the selection change, so getCurType inside the
        // callback still returns the previous tab. Re-selecting the current tab notifies the
        // listener again.
        if (listener != null) {
            listener.onTabChange(type);
        }
        switch (type) {
            case MOMENTS:
                selectTab(0);
                break;
            case HOME:
                selectTab(1);
                break;
            case SPORT:
                selectTab(2);
                break;
            case MINE:
                selectTab(3);
                break;
        }

        mCurType = type;
        // Opening a tab hides its badge.
        setTabMsgCount(type, 0);
    }

    private void selectTab(int index) {
        for (TextView view : mItemViews) {
            view.setSelected(false);
        }

        mItemViews[index].setSelected(true);
    }

    public void setTabMsgCount(MainTabType type, int count) {
        switch (type) {
            case MOMENTS:
                setMsgCount(tvReportMsgCount, count);
                break;
            case HOME:
                setMsgCount(tvHomeMsgCount, count);
                break;
            case SPORT:
                setMsgCount(tvSportCount, count);
                break;
            case MINE:
                setMsgCount(tvMeMsgCount, count);
                break;

        }
    }

    public MainTabView.MainTabType getCurType() {
        return mCurType;
    }

    private void setMsgCount(TextView tv, int count) {
        // Only visibility changes; count is never written into the badge text. Any positive count
        // shows the badge, and zero or a negative count hides it.
        if (count > 0) {
            tv.setVisibility(VISIBLE);
        } else {
            tv.setVisibility(GONE);
        }

    }

    public interface OnTabChangeListener {
        void onTabChange(MainTabType type);
    }


    public enum MainTabType { MOMENTS,// 动态
        HOME,// 首页
        SPORT,
        MINE,// 我

    }
}
