/*
 * Hosts two fragment pages, an app list and an installed-app list, under a ViewPager whose
 * position is kept in step with a two-button RadioGroup in both directions. While resumed, a fresh
 * HandlerThread runs a Runnable that calls initData on both fragments every four seconds, starting
 * four seconds after resume; onPause stops it and quits the thread. A title-bar refresh icon asks
 * the server to have the device upload its app list. The icon spins while the request is in
 * flight, and requests are throttled to one per ten seconds.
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
import com.lanvofen.android.ferace.fragment.ApplicationManagementFragment;
import com.lanvofen.android.ferace.fragment.InstalledAppListFragment;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description:应用管理
 */
public class ApplicationManagementActivity extends BaseFragmentActivity implements
        RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {
    private static final String TAG = "ApplicationManagementActivity";
    private RadioGroup mAppMentRgbtn;
    private HandlerThread mHandlerThread;
    private Handler mHandlers;
    /**
     * Interval in ms between fragment refreshes, and also the delay before the first refresh after
     * resume.
     */
    private static final int COUNTDOWN_TIME = 4000;

    private ViewPager mViewPager;
    private List<Fragment> mList = new ArrayList<>();
    private ApplicationManagementFragment mApplicationManagementFragment;
    private InstalledAppListFragment mInstalledAppListFragment;
    /**
     * Time the last device sync request was actually sent; the refresh button compares against it.
     */
    private long mLastTime;

    protected Animation mOperatingAnim;
    private ImageView ivMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_management);
        initTitleBar(getString(R.string.application_managements));
        initView();
        initAnimation();
        initViewPager();
        syncDeviceState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new thread is created on every resume because onPause quits and discards the previous
        // one.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandlers = new Handler(mHandlerThread.getLooper());
        mHandlers.postDelayed(mRunnable, COUNTDOWN_TIME);
    }

    private void initAnimation() {
        mOperatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.rotating);
        LinearInterpolator lin = new LinearInterpolator();
        mOperatingAnim.setInterpolator(lin);
    }

    private void initView() {
        mAppMentRgbtn = (RadioGroup) findViewById(R.id.application_moments_rg);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mAppMentRgbtn.setOnCheckedChangeListener(this);
        ivMenu = (ImageView) findViewById(R.id.menu_iv);
        ivMenu.setImageResource(R.drawable.btn_refresh_bg);
        ivMenu.setColorFilter(getResources().getColor(R.color.black));
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps within 10 s of the last sync are ignored. Example: sync sent at t=0, a tap
                // at t=6 s does nothing, a tap at t=11 s sends a new request.
                if (System.currentTimeMillis() - mLastTime > 10000) {
                    syncDeviceState();
                }
            }
        });
        ivMenu.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
            case R.id.app_list_rbtn:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.installed_app_rbtn:
                mViewPager.setCurrentItem(1);
                break;
        }
    }

    /**
     * Page 0 is the app list and page 1 the installed list; these indices must match the cases in
     * onCheckedChanged and onPageSelected.
     */
    private void initViewPager() {
        mApplicationManagementFragment = new ApplicationManagementFragment();
        mInstalledAppListFragment = new InstalledAppListFragment();
        mList.add(mApplicationManagementFragment);
        mList.add(mInstalledAppListFragment);
        new FragmentViewPagerAdapter(getSupportFragmentManager(), mViewPager, mList);
        mViewPager.addOnPageChangeListener(this);
        // Checking the radio button fires onCheckedChanged, which already selects page 0; the
        // explicit setCurrentItem repeats it.
        mAppMentRgbtn.check(R.id.app_list_rbtn);
        mViewPager.setCurrentItem(0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Reflects swipes back onto the RadioGroup so the checked button follows the visible page.
     */
    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:
                mAppMentRgbtn.check(R.id.app_list_rbtn);
                break;
            case 1:
                mAppMentRgbtn.check(R.id.installed_app_rbtn);
                break;
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // 定时刷新两个列表
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns without rescheduling if either fragment is missing, which ends the polling
            // loop.
            if (mApplicationManagementFragment == null || mInstalledAppListFragment == null) {return;}
            // Both initData calls run on the polling thread, not the main thread.
            mApplicationManagementFragment.initData();
            mInstalledAppListFragment.initData();
            // Reads mHandlers once into a local so the null check and the post use the same value;
            // once onPause sets the field to null, no further tick is scheduled.
            Handler handler = mHandlers;
            if (handler != null) {
                handler.postDelayed(mRunnable, COUNTDOWN_TIME);
            }
        }
    };


    private void syncDeviceState() {
        // Without a bound device nothing happens: no animation, no request, and mLastTime stays
        // unchanged, so the next tap is not throttled.
        if (UserBean.getInstance().deviceBean == null) {
            return;
        }

        ivMenu.startAnimation(mOperatingAnim);
        HashMap<String, String> params = new HashMap<>();
        params.put("sn", UserBean.getInstance().deviceBean.sn);
        params.put("userid", UserBean.getInstance().userid);
        // Stamped before the request is sent, so the 10 s throttle counts from sending, not from
        // the reply.
        mLastTime = System.currentTimeMillis();
        NetWorkManager.getInstance().cmdUploadAppList(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                // The spinning icon stops on either outcome; a non-zero retCode also shows the
                // server's message in a long toast.
                if (ivMenu != null) {
                    ivMenu.clearAnimation();
                }
                if (object instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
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
            public void onFail(ServerError serverError) {
                if (ivMenu != null) {
                    ivMenu.clearAnimation();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing callbacks and nulling mHandlers stops the polling loop; quitting the thread
        // then drops anything still queued.
        if (mHandlers != null) {
            mHandlers.removeCallbacks(mRunnable);
            mHandlers = null;
        }

        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
    }
}
