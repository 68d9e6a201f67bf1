/*
 * Shows one watch app's details, passed in as a serialized entity, and keeps its action buttons in
 * step with the app's install status on the watch. Status reaches the screen two ways. One is a
 * broadcast receiver registered in onCreate. The other is a Runnable that, while the activity is
 * resumed, asks the server for the status every four seconds on a private HandlerThread. Both
 * paths write the status into the shared mEntity and then call setBtnData, which maps status codes
 * to button text, background and second-button visibility. Button taps send install or uninstall
 * requests to the server.
 */
package com.lanvofen.android.ferace.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.APPViewPagerAdapter;
import com.lanvofen.android.ferace.adapter.ApplicationGridImageAdapter;
import com.lanvofen.android.ferace.adapter.DetailImgOneAdapter;
import com.lanvofen.android.ferace.adapter.SpaceItemDecoration;
import com.lanvofen.android.ferace.entity.ApplicationManagementEntity;
import com.lanvofen.android.ferace.entity.DeviceBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 应用管理-->应用详情界面
 */
public class ApplicationDetailsActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ApplicationDetailsActivity";
    /**
     * Intent extra key under which the caller puts the Serializable ApplicationManagementEntity;
     * onCreate reads it and uses it right away.
     */
    public static final String ENTITY_KEY = "entity_key";//请求对象key
    /**
     * Delay in milliseconds between two status polls made by mRunnable.
     */
    private static final int COUNTDOWN_TIME = 4000;
    private Button mButtonDownload,mButtonuninstall;
    private HandlerThread mHandlerThread;
    private ApplicationManagementEntity mEntity;
    private ArrayList<String> mArrpicurl;
    private Handler mHandlers;
    /**
     * Set true in onResume and false in onPause on the main thread, and read on the polling
     * thread, hence volatile; the runnable reposts itself only while it is true.
     */
    private volatile boolean mPolling;
    private APPViewPagerAdapter mAPPViewPagerAdapter;
    private ImageView mImageView;
    private DetailImgOneAdapter mAdapter;
    private SpaceItemDecoration mSpaceItemDecoration;
    private TextView mTextViewName, mTextViewNumber, mTextViewAppsize, mTextViewVersion, mTextViewTime, mTextViewIntroduction;
    private GridView mGridView;
    /**
     * Receives pushed install statuses; only intents with this action reach refreshDisplay, which
     * then filters out empty values and other packages.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ferace_action_app_install_status".equals(action)) {
                String apppackname = intent.getStringExtra("_apppackname");
                String status = intent.getStringExtra("_status");

                refreshDisplay(apppackname, status);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_details);
        initTitleBar(R.string.application_details);
        // mArrpicurl is read from the entity immediately after, so this screen expects the extra
        // to be present.
        mEntity = (ApplicationManagementEntity)getIntent().getSerializableExtra(ENTITY_KEY);
        mArrpicurl = mEntity.getPicurl();
        LogUtils.i(TAG, "" + mArrpicurl.toString());
        initView();
        setupView();
        // The receiver stays registered until onDestroy, so status pushes update the buttons even
        // while the activity is paused.
        register();
        // The HandlerThread gives mRunnable its own looper so polling runs off the main thread;
        // mHandlers must exist before onResume posts to it, which this order in onCreate ensures.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandlers = new Handler(mHandlerThread.getLooper());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling starts at once (post, not postDelayed), and only when there is a package name to
        // ask about.
        if (mEntity != null && !TextUtils.isEmpty(mEntity.getPackagename())) {
            mPolling = true;
            mHandlers.post(mRunnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Locks the same Runnable object that run() locks, so clearing mPolling and removing
        // pending callbacks cannot interleave with run() deciding to repost; otherwise a run in
        // progress could schedule one more poll after pause.
        synchronized (mRunnable) {
            mPolling = false;
            mHandlers.removeCallbacks(mRunnable);
        }
    }
    private void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ferace_action_app_install_status");
        registerReceiver(mReceiver, filter);
    }

    /**
     * Drops a push if either value is empty, and ignores pushes for any package other than the one
     * shown, so a broadcast for app A does not change the buttons on app B's page.
     */
    private void refreshDisplay(String apppackname, String status) {
        if (TextUtils.isEmpty(apppackname) || TextUtils.isEmpty(status)) {
            LogUtils.i(TAG, "APP status And apppackname is NULL");
            return;
        }
        if (apppackname.equals(mEntity.getPackagename())) {
            mEntity.setStatus(status);
            setBtnData();
        }
    }

    //初始化控件id
    private void initView() {
        mImageView = (ImageView) findViewById(R.id.app_details_img);
        mTextViewName = (TextView) findViewById(R.id.app_details_appname);
        mTextViewNumber = (TextView) findViewById(R.id.app_details_downloadtimes);
        mTextViewAppsize = (TextView) findViewById(R.id.app_size_tv);
        mTextViewVersion = (TextView) findViewById(R.id.app_version);
        mTextViewTime = (TextView) findViewById(R.id.app_time);
        mTextViewIntroduction = (TextView) findViewById(R.id.app_introduction);
        mButtonDownload = (Button) findViewById(R.id.app_btn);
        mButtonuninstall = (Button) findViewById(R.id.app_btn_upgradle);
        mButtonuninstall.setOnClickListener(this);
        mButtonDownload.setOnClickListener(this);
        mGridView = (GridView) findViewById(R.id.application_gridview);

    }

    // 定时刷新应用状态
    Runnable mRunnable  = new Runnable() {
        @Override
        public void run() {
            // Each tick only issues one asynchronous request; the callback, not this tick, applies
            // the result.
            initData();
            synchronized (this) {
                // mHandlers is null after onDestroy, so a tick running then does not reschedule.
                // Example: resumed at t=0, queries go out at 0, 4000 and 8000 ms, and so on until
                // onPause.
                if (mPolling && mHandlers != null) {
                    mHandlers.postDelayed(mRunnable, COUNTDOWN_TIME);
                }
            }
        }
    };

    private void initData() {
        // The query carries the watch serial number only when a device is bound, plus this phone
        // app's own package name and the watched app's package name.
        HashMap<String, String> parmars = new HashMap<>();
        DeviceBean deviceBean = UserBean.getInstance().deviceBean;
        if (deviceBean != null) {
            parmars.put("sn", deviceBean.sn);
        }
        parmars.put("phonePackagename", getPackageName());
        parmars.put("watchAppPackagename",mEntity.getPackagename());
        NetWorkManager.getInstance().getApplication(parmars, new RequestCallback() {
            @Override
            public void onSuccess(Object o) {
                // Any parse or lookup failure in this block lands in the catch, and the previously
                // shown status stays on screen.
                try {
                    JSONObject jo = new JSONObject((String) o);
                    if (jo != null) {
                        // A missing retCode defaults to -1, so only an explicit 0 updates the
                        // status; any other value leaves the buttons unchanged.
                        int retCode = jo.optInt("retCode", -1);
                        if (retCode == 0) {
                            JSONObject optJSONObject = jo.optJSONObject("data");
                            String status = optJSONObject.optString("status");
                            mEntity.setStatus(status);
                            setBtnData();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed poll changes nothing; the next tick simply asks again.
            @Override
            public void onFail(ServerError e) {

            }
        });
    }


    private void setupView() {
        // Fills the static fields once from the entity; the screenshot grid is set up only when
        // there is at least one picture URL.
        if (mEntity == null) {return;}
        if (mArrpicurl.size() > 0){
            horizontalLayout();
            ApplicationGridImageAdapter applicationGridImageAdapter = new ApplicationGridImageAdapter(mContext,mArrpicurl);
            mGridView.setAdapter(applicationGridImageAdapter);
        }
        // The error drawable is shown when the icon URL cannot be loaded.
        Glide.with(mContext)
                .load(mEntity.getIcon())
                .error(R.drawable.ic_default_avatar)
                .into(mImageView);
        mTextViewName.setText(mEntity.getName());
        mTextViewNumber.setText(getString(R.string.dowload_numbere, mEntity.getDownloadcount()));
        mTextViewAppsize.setText(mEntity.getPacksize());
        mTextViewVersion.setText(mEntity.getVerno());
        mTextViewTime.setText(mEntity.getCreatetime());
        mTextViewIntroduction.setText(getString(R.string.introduction_text, mEntity.getRemark()));
        // Sets the first button state from the status the caller delivered, before any poll or
        // broadcast answers.
        setBtnData();
    }

    /**
     * Lays out all screenshots in one row: one column per picture, each 198 dp wide, with the grid
     * sized at 208 dp per picture. Example: 3 pictures at density 2.0 give a grid 1248 px wide,
     * columns of 396 px, and 10 px horizontal spacing (that spacing is pixels, not dp).
     */
    public void horizontalLayout() {
        int size = mArrpicurl.size();
        int itemWidth = 0;
        // 代码改变布局属性
        // 获取屏幕密度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        itemWidth = (int) (size * 208 * density);
        int px = (int) (198 * density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                itemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        mGridView.setLayoutParams(params); // 使用代码修改属性
        mGridView.setColumnWidth(px); // 调整列宽
        mGridView.setHorizontalSpacing(10); // 调整横向间距
        // NO_STRETCH keeps columns at the set width instead of spreading them over the grid width.
        mGridView.setStretchMode(GridView.NO_STRETCH);
        mGridView.setNumColumns(size);
    }

    /**
     * Maps the status string to the main button's label and background and to whether the second
     * button shows. That button is visible only for status 9, where the main button offers the
     * update. A status not listed leaves both buttons as they were.
     */
    private void setBtnData() {
        switch (mEntity.getStatus()) {
            case "2": //2:未安装
            case "7":
            case "10": //10:未安装
                mButtonDownload.setText(R.string.download);
                 mButtonDownload.setBackgroundResource(R.drawable.bg_fillet_theme_click);
                 mButtonuninstall.setVisibility(View.GONE);
                break;
            case "9": //9:可升级
                mButtonuninstall.setVisibility(View.VISIBLE);
                mButtonDownload.setBackgroundResource(R.drawable.bg_fillet_theme_click);
                mButtonDownload.setText(R.string.can_be_updated);
                break;
            case "5"://5:已安装
            case "8":
                mButtonDownload.setText(R.string.unloading);
                mButtonDownload.setBackgroundResource(R.drawable.bg_fillet_red_click);
                mButtonuninstall.setVisibility(View.GONE);
                break;
            case "1":// 1下载中
                mButtonDownload.setText(R.string.dial_downloading);
                mButtonDownload.setBackgroundResource(R.drawable.bg_fillet_theme_click);
                mButtonuninstall.setVisibility(View.GONE);
                break;
            case "3":// 3安装中
                mButtonDownload.setText(R.string.dial_installing);
                mButtonDownload.setBackgroundResource(R.drawable.bg_fillet_theme_click);
                mButtonuninstall.setVisibility(View.GONE);
                break;
            case "6": // 6:卸载中
                mButtonDownload.setText(R.string.dial_uninstall);
                mButtonDownload.setBackgroundResource(R.drawable.bg_fillet_red_click);
                mButtonuninstall.setVisibility(View.GONE);
                break;
            case "4"://4:安装失败
                mButtonDownload.setText(R.string.dial_reinstall);
                mButtonDownload.setBackgroundResource(R.drawable.bg_fillet_theme_click);
                mButtonuninstall.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The main button's action depends on the current status (see appBusiness); the second
        // button always requests an uninstall.
        switch (view.getId()) {
            case R.id.app_btn:
                appBusiness(mEntity);
                break;
            case R.id.app_btn_upgradle:
                unInstallWatchAPP(mEntity);
                break;
        }
    }


    /**
     * Chooses the request from the current status: install for not-installed, failed, upgradable
     * and the other listed codes, and uninstall for installed codes. Nothing is sent while a
     * download, install or uninstall is in progress, so repeated taps in those states send no
     * request.
     */
    private void appBusiness(ApplicationManagementEntity item) {
        switch (item.getStatus()) {
            case "2": //2:未安装
            case "4": //4:安装失败
            case "7":
            case "9": //9:可升级
            case "10":// 10 : 未安装
                installWatchAPP(item);
                break;
            case "5"://5:已安装
            case "8":
                unInstallWatchAPP(item);
                break;
            case "1":// 1下载中
            case "3":// 3安装中
            case "6": // 6:卸载中
                break;
        }
    }


    //安装
    private void installWatchAPP(ApplicationManagementEntity item) {
        // Without a bound device only a toast is shown and no request is sent.
        HashMap<String, String> pararms = new HashMap<>();
        DeviceBean decicebean = UserBean.getInstance().deviceBean;
        if (decicebean == null) {
            ToastUtils.show(mContext, getString(R.string.communication_message), Toast.LENGTH_SHORT);
        } else {
            pararms.put("sn", decicebean.sn);
            pararms.put("userid", UserBean.getInstance().userid);
            pararms.put("packagename", item.getPackagename());
            NetWorkManager.getInstance().installAppOrUp(pararms, new RequestCallback() {
                @Override
                public void onSuccess(Object o) {
                    try {
                        JSONObject jo = new JSONObject((String) o);
                        int retCode = jo.optInt("retCode", -1);
                        // retCode 0 only means the command was issued to the device; the actual
                        // outcome arrives later as a status broadcast or poll result. Otherwise
                        // the server's own message is shown.
                        if (retCode == 0) {
                            ToastUtils.show(mContext, getString(R.string.has_been_issued), Toast.LENGTH_SHORT);
                        } else {
                            String message = jo.optString("message");
                            ToastUtils.show(mContext, message, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFail(ServerError e) {

                }
            });
        }
    }


    //卸载
    private void unInstallWatchAPP(ApplicationManagementEntity item) {
        // Same request parameters and reply handling as installWatchAPP, sent to the uninstall
        // endpoint instead.
        HashMap<String, String> pararms = new HashMap<>();
        DeviceBean decicebean = UserBean.getInstance().deviceBean;
        if (decicebean == null) {
            ToastUtils.show(mContext, getString(R.string.communication_message), Toast.LENGTH_SHORT);
        } else {
            pararms.put("sn", decicebean.sn);
            pararms.put("userid", UserBean.getInstance().userid);
            pararms.put("packagename", item.getPackagename());
            NetWorkManager.getInstance().uninstallApp(pararms, new RequestCallback() {
                @Override
                public void onSuccess(Object o) {
                    try {
                        JSONObject jo = new JSONObject((String) o);
                        int retCode = jo.optInt("retCode", -1);
                        if (retCode == 0) {
                            ToastUtils.show(mContext, getString(R.string.has_been_issued), Toast.LENGTH_SHORT);
                        } else {
                            String message = jo.optString("message");
                            ToastUtils.show(mContext, message, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFail(ServerError e) {

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        // Removing pending polls and nulling mHandlers also stops a tick that is already running
        // from reposting itself.
        if (mHandlers != null) {
            mHandlers.removeCallbacks(mRunnable);
            mHandlers  = null;
        }
        if (mHandlerThread != null) {
            // quit() discards anything still queued on the thread's looper.
            mHandlerThread.quit();
            mHandlerThread =null;
        }
    }
}
