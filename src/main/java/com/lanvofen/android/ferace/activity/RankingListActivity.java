/*
 * Shows sport rankings as swipeable RankListFragment pages, one per sport, and keeps a RadioGroup
 * of tab buttons in step with the ViewPager. onCreate builds the pages first. It then attaches the
 * tab listener and checks a tab chosen from the "type" extra, which moves the pager through
 * onCheckedChanged. Swiping works the other way: onPageSelected checks the tab for the new page.
 * Both switches depend on the page order in mList.
 */
package com.lanvofen.android.ferace.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragmentActivity;
import com.lanvofen.android.ferace.adapter.FragmentViewPagerAdapter;
import com.lanvofen.android.ferace.fragment.RankListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 排行榜
 */
public class RankingListActivity extends BaseFragmentActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * 排行类型
     * 步数
     */
    public static final int TYPE_STEP = 6;
    /**
     * 排行类型
     * 跑步
     */
    public static final int TYPE_RUN = 2;
    /**
     * 排行类型
     * 骑行
     */
    public static final int TYPE_CYCLING = 4;
    /**
     * 排行类型
     * 徒步
     */
    public static final int TYPE_ON_FOOT = 1;
    /**
     * 游泳
     */
    public static final int TYPE_SWIM = 8;
    /**
     * 排行类型
     * 登山
     */
    public static final int TYPE_CLIMBING = 7;
    private ViewPager mViewPager;
    private RadioGroup mRadioGroup;
    /**
     * Page order here sets the indices that both switches use: 0 step, 1 run, 2 cycling, 3 on
     * foot, 4 swim.
     */
    private List<Fragment> mList = new ArrayList<>();
    private RankListFragment mStepFragment;
    private RankListFragment mRunFragment;
    private RankListFragment mCyclingFragment;
    private RankListFragment mOnFootFragment;
    private RankListFragment mClimbingFragment;
    private RankListFragment mSwimFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ranking_list);
        initTitleBar(R.string.ranking_list);

        // Runs before the tab listener is attached because onCheckedChanged moves mViewPager, so
        // the pager must exist when the first check fires.
        initViewPager();

        // Values are the TYPE_ constants, or -1 when the extra is absent. A type with no case
        // below, such as -1 or TYPE_CLIMBING (7), checks no tab, and the pager stays on page 0.
        int type = getIntent().getIntExtra("type", -1);
        mRadioGroup = (RadioGroup) findViewById(R.id.moments_rg);
        // The listener is attached before check so that the first check also moves the pager. For
        // example, type 4 checks riding_rbtn, and onCheckedChanged then shows page 2.
        mRadioGroup.setOnCheckedChangeListener(this);
        switch (type){
            case TYPE_STEP:
                mRadioGroup.check(R.id.step_rbtn);
                break;
            case TYPE_RUN:
                mRadioGroup.check(R.id.run_rbtn);
                break;
            case TYPE_CYCLING:
                mRadioGroup.check(R.id.riding_rbtn);
                break;
            case TYPE_ON_FOOT:
                mRadioGroup.check(R.id.hiking_rbtn);
                break;
            // Type 3 has no named constant and opens the run tab, the same as TYPE_RUN.
            case 3:
                mRadioGroup.check(R.id.run_rbtn);
                break;
            case TYPE_SWIM:
                mRadioGroup.check(R.id.swim_rbtn);
                break;
        }
    }

    /**
     * 初始化viewPage和Fragment
     */
    private void initViewPager(){
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mStepFragment = RankListFragment.newInstance(TYPE_STEP);
        mRunFragment = RankListFragment.newInstance(TYPE_RUN);
        mCyclingFragment = RankListFragment.newInstance(TYPE_CYCLING);
        mOnFootFragment = RankListFragment.newInstance(TYPE_ON_FOOT);
        mClimbingFragment = RankListFragment.newInstance(TYPE_CLIMBING);
        mSwimFragment = RankListFragment.newInstance(TYPE_SWIM);
        // Only the fragments added here become pages; five are added, so page indices run from 0
        // to 4.
        mList.add(mStepFragment);
        mList.add(mRunFragment);
        mList.add(mCyclingFragment);
        mList.add(mOnFootFragment);
        mList.add(mSwimFragment);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Maps the page index back to its tab so that a swipe updates the checked button;
                // indices outside 0..4 are ignored.
                switch (position){
                    case 0:
                        mRadioGroup.check(R.id.step_rbtn);
                        break;
                    case 1:
                        mRadioGroup.check(R.id.run_rbtn);
                        break;
                    case 2:
                        mRadioGroup.check(R.id.riding_rbtn);
                        break;
                    case 3:
                        mRadioGroup.check(R.id.hiking_rbtn);
                        break;
                    case 4:
                        mRadioGroup.check(R.id.swim_rbtn);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The adapter receives the pager and the page list in its constructor; no reference to it
        // is kept here.
        new FragmentViewPagerAdapter(getSupportFragmentManager(), mViewPager, mList);

        // Starts on the step page; onCreate may then switch pages by checking another tab.
        mViewPager.setCurrentItem(0);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Does the reverse of onPageSelected and turns a tab id into a page index. Any other id
        // leaves the pager unchanged.
        switch (checkedId){
            case R.id.step_rbtn:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.run_rbtn:
                mViewPager.setCurrentItem(1);
                break;
            case R.id.riding_rbtn:
                mViewPager.setCurrentItem(2);
                break;
            case R.id.hiking_rbtn:
                mViewPager.setCurrentItem(3);
                break;
            case R.id.swim_rbtn:
                mViewPager.setCurrentItem(4);
                break;
        }
    }

}
