/*
 * Hosts two dial-plate fragments in a ViewPager, the dial list on page 0 and the installed dials
 * on page 1, and keeps the RadioGroup's checked button and the current page matching in both
 * directions. On creation, and when the refresh icon is pressed, it sends cmdUploadAppList through
 * NetWorkManager with the bound device's sn and the user id. The icon spins until the callback
 * returns. Presses within ten seconds of the last sent request are ignored, and nothing is sent
 * while no device is bound.
 */
package com.lanvofen.android.ferace.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragmentActivity;
import com.lanvofen.android.ferace.adapter.FragmentViewPagerAdapter;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.fragment.DialPlateDownloadFragment;
import com.lanvofen.android.ferace.fragment.MyDialPlateDownloadFragment;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Desc:表盘界面
 */
public class DialPlateDownloadActivity extends BaseFragmentActivity implements
        RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

    private static final String TAG = "DialPlateDownloadActivity";


    private static final int  COUNTDOWN_TIME=4000;  //4秒刷新一次
    private RadioGroup mAppMentRgbtn;
    private ViewPager mViewPager;
    private List<Fragment> mList = new ArrayList<>();
    private DialPlateDownloadFragment mDialPlateDownloadFragment;
    private MyDialPlateDownloadFragment mMyDialPlateDownloadFragment;
    private ImageView ivMenu;//菜单按钮
    protected Animation mOperatingAnim;//旋转动画
    /**
     * Set when a request is actually sent, not when the icon is pressed. It starts at 0, so before
     * any request has gone out every press passes the 10 s check.
     */
    private long mLastTime;//上次点击时间戳
    private HandlerThread mHandlerThread;  //子线程
    private Handler mHandlers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dial_management);
        initTitleBar(getString(R.string.watch_download));
        initView();
        initAnimation();
        initViewPager();
        // Must run after initView and initAnimation, because it uses both ivMenu and
        // mOperatingAnim.
        syncDeviceState();


    }

    private void initAnimation() {
        mOperatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.rotating);
        // A linear interpolator makes the rotation turn at a constant speed instead of easing in
        // and out on each pass.
        LinearInterpolator lin = new LinearInterpolator();
        mOperatingAnim.setInterpolator(lin);
    }

    private void initView() {
        mAppMentRgbtn = (RadioGroup) findViewById(R.id.dial_moments_rg);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mAppMentRgbtn.setOnCheckedChangeListener(this);
        ivMenu = (ImageView) findViewById(R.id.menu_iv);

        ivMenu.setImageResource(R.drawable.btn_refresh_bg);

        ivMenu.setColorFilter(getResources().getColor(R.color.black));
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long cost = System.currentTimeMillis() - mLastTime;//本次点击时间到上次点击时间间隔
                // For example, a press 4000 ms after the last request is dropped, while one at
                // 12000 ms sends again. With no device bound, mLastTime never moves, so every
                // press calls syncDeviceState, which then does nothing.
                if (cost > 10000) {
                    syncDeviceState();
                }
            }
        });
        ivMenu.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps each button to its page. Any other id is ignored. onPageSelected does the reverse
        // mapping, so either control drives the other.
        switch (checkedId) {
            case R.id.dial_list_rbtn:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.installed_dial_rbtn:
                mViewPager.setCurrentItem(1);
                break;
        }
    }

    private void initViewPager() {
        mDialPlateDownloadFragment = new DialPlateDownloadFragment();
        mMyDialPlateDownloadFragment = new MyDialPlateDownloadFragment();
        mList.add(mDialPlateDownloadFragment);
        mList.add(mMyDialPlateDownloadFragment);
        new FragmentViewPagerAdapter(getSupportFragmentManager(), mViewPager, mList);
        mViewPager.addOnPageChangeListener(this);
        // The page-change listener is added before this call, so checking the first button also
        // moves the pager to page 0 through onCheckedChanged.
        mAppMentRgbtn.check(R.id.dial_list_rbtn);
        mViewPager.setCurrentItem(0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Only pages 0 and 1 exist, matching the two fragments added to mList in initViewPager.
        switch (position) {
            case 0:
                mAppMentRgbtn.check(R.id.dial_list_rbtn);
                break;

            case 1:
                mAppMentRgbtn.check(R.id.installed_dial_rbtn);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    private void syncDeviceState() {
        if (UserBean.getInstance().deviceBean != null) {
            // The spin starts only when a request is really sent. Both callbacks below stop it, on
            // success and on failure.
            ivMenu.startAnimation(mOperatingAnim);
            HashMap<String, String> params = new HashMap<>();
            params.put("sn", UserBean.getInstance().deviceBean.sn);
            params.put("userid", UserBean.getInstance().userid);
            // The timestamp is taken before the request returns, so the 10 s gap counts from
            // sending, whatever the outcome.
            mLastTime = System.currentTimeMillis();

            NetWorkManager.getInstance().cmdUploadAppList(params, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {

                    if (ivMenu != null) {

                        ivMenu.clearAnimation();
                    }


                    if (object instanceof String) {

                        try {
                            JSONObject jo = new JSONObject((String) object);

                            // A missing retCode reads as -1. Any nonzero value, including that
                            // default, shows the server's message in a long toast. A non-String
                            // response only stops the spin.
                            int retCode = jo.optInt("retCode", -1);
                            String message = jo.optString("message");

                            if (retCode != 0) {
                                ToastUtils.showLong(mContext, message);

                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onFail(ServerError error) {
                    // A failed request only stops the spin and shows nothing to the user.
                    if (ivMenu != null) {
                        ivMenu.clearAnimation();
                    }
                }
            });

        }
    }



    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            //更新数据
            if (mMyDialPlateDownloadFragment != null) {
                LogUtils.i(TAG, "refreshData");
                mHandlers.postDelayed(mRunnable, COUNTDOWN_TIME);
    }

        }
    };


}
