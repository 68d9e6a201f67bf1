/*
 * Hosts the app's four bottom tabs and the work tied to the main screen. MainTabView reports tab
 * choices to onTabChange, which shows one of four fragments created once in onCreate. onResume
 * starts location through the App object and onPause stops it; a result reaches mHandler as a
 * message and is stored. A receiver registered in onCreate and removed in onDestroy handles app
 * broadcasts that refresh fragments, force a logout, badge the chat tab or rebuild the sport
 * fragment. Update settings saved in preferences drive AppUpdater, and this activity passes
 * install-related permission and activity results on to it.
 */
package com.lanvofen.android.ferace.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.App;
import com.lanvofen.android.ferace.BaseFragmentActivity;
import com.lanvofen.android.ferace.entity.AboutUsBean;
import com.lanvofen.android.ferace.entity.LocationInfo;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.fragment.HomeFragment;
import com.lanvofen.android.ferace.fragment.MomentsFragment;
import com.lanvofen.android.ferace.fragment.SettingsFragment;
import com.lanvofen.android.ferace.fragment.SportFragment;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.popups.PopupViewEventLinstener;
import com.lanvofen.android.ferace.popups.PopupsManager;
import com.lanvofen.android.ferace.popups.PopupsType;
import com.lanvofen.android.ferace.service.NotificationCollectorService;
import com.lanvofen.android.ferace.update.AppUpdater;
import com.lanvofen.android.ferace.utils.ActivityCollector;
import com.lanvofen.android.ferace.utils.Constant;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.view.MainTabView;
import com.lanvofen.commcenter.utils.SPUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity  implements MainTabView.OnTabChangeListener{
    public static final String ACTION_USER_AVATAR = "action_avatar_change";
    private static final String TAG = "MainActivity";
    private HomeFragment mHomeFragment;
    private SportFragment mSportFragment;
    private MomentsFragment mMomentsFragment;
    private SettingsFragment mMineFragment;
    private int curIndex = 0;
    /**
     * Set once the add-device screen has been opened by this activity. Both onCreate and the
     * user-info broadcast set it, so the broadcast opens that screen at most once per activity
     * instance.
     */
    private boolean hasShowBoundDialog;
    /**
     * Guards the quiet update check in the receiver so that it runs once per activity instance,
     * however many user-info broadcasts arrive.
     */
    private boolean hasCheckedUpGrade;

    private MainTabView tabView;
    private App mApp;

    /**
     * Parts of the progress notification with id 3 driven by mHandler. mNotificationManager is
     * fetched in onCreate; mBuilder has to be set before a LOAD_IMI message arrives, because that
     * case calls it with no null check.
     */
    private NotificationCompat.Builder mBuilder;
    private Notification mNotification;
    private NotificationManager mNotificationManager;

    /**
     * Last location delivered to mHandler; null until the first callback.
     */
    public LocationInfo mLocationInfo;
    /**
     * Raw JSON array text of the side menu. Once it is non-empty, getMenuConfByPn makes no further
     * request.
     */
    public String mAboutJsonData;
    /**
     * App side menu
     */
    public List<AboutUsBean> mAboutDatas;


    /**
     * Values of msg.what that drive the progress notification through mHandler.
     */
    private static final int LOAD_IMI = 0;
    private static final int LOAD_OK = 2;
    private static final int LOAD_FAIL = 3;

    /**
     * Created with no Looper argument while the activity is built on the main thread, so it uses
     * the main looper and its cases can touch fields and views without locking.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 6666://location callback
                    // The fix is kept and location is stopped at once, so one result is enough for
                    // each start of location.
                    mLocationInfo = (LocationInfo) msg.obj;
                    mApp.stopLocation();
                    break;

                case LOAD_IMI:
                    // arg1 is the percent done against a maximum of 100; for example arg1 = 40
                    // shows the bar 40% full. Posting again under id 3 replaces the earlier
                    // notification instead of adding one.
                    mNotification = mBuilder.setProgress(100, msg.arg1, false).build();
                    mNotificationManager.notify(3, mNotification);
                    break;
                case LOAD_OK:
                    String filePath = (String) msg.obj;
                    if (mNotificationManager != null) {
                        // The progress notification is removed before the file path in msg.obj is
                        // handed to the installer.
                        mNotificationManager.cancel(3);
                    }
                    ContextUtil.installAPP(mContext, filePath);
                    break;
                case LOAD_FAIL:
                    if (mNotificationManager != null) {
                        mNotificationManager.cancel(3);
                    }
                    break;
            }

        }

        ;
    };

    /**
     * Get side menu
     */
    public void getMenuConfByPn() {
        // Requests only while no menu is cached. A failure or a non-zero retCode leaves
        // mAboutJsonData empty, so the next call tries again.
        if (TextUtils.isEmpty(mAboutJsonData)) {
            NetWorkManager.getInstance().getMenuConfByPn(getPackageName(), new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    if (object != null) {
                        try {
                            JSONObject jo = new JSONObject((String) object);
                            String retCode = jo.optString("retCode");
                            // Only retCode "0" counts as success. The data field is then parsed by
                            // Gson, and the TypeToken keeps the generic element type so each entry
                            // becomes an AboutUsBean.
                            if ("0".equals(retCode)) {
                                mAboutJsonData = jo.getString("data");
                                mAboutDatas = (List<AboutUsBean>) new Gson().fromJson(mAboutJsonData, new TypeToken<List<AboutUsBean>>() {
                                }.getType());
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON, or lacks the data key, ends here.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFail(ServerError error) {
                }
            });
        }
    }

    /**
     * Get the URL of the health news menu entry
     */
    public String getHealthNewUrl() {
        // Scans entries in list order and returns the URL of the first whose menuname equals the
        // fixed name. It returns an empty string when the menu is not loaded yet or no entry
        // matches.
        if (mAboutDatas != null) {
            for (AboutUsBean bean : mAboutDatas) {
                if ("健康资讯".equals(bean.menuname)) {
                    return bean.menuurl;
                }
            }
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mApp = (App) getApplication();
        // Lets location results reach mHandler; onDestroy unregisters the same handler.
        mApp.regestMyLocationListenerHandler(mHandler);
        // Each fragment is created once here and reused on every tab switch. Only the sport
        // fragment is ever replaced, by the ferace_action_fragment broadcast.
        mMomentsFragment = new MomentsFragment();
        mSportFragment = new SportFragment();
        mMineFragment = new SettingsFragment();
        mHomeFragment = HomeFragment.newInstance();
        NotificationCollectorService.toggleNotificationListenerService(this);
        tabView = (MainTabView) findViewById(R.id.main_bottom_layout);
        tabView.OnTabChangeListener(this);
        tabView.selectCurTab(MainTabView.MainTabType.HOME);

        // A user who has no device but is set to log in automatically is sent straight to
        // AddDeviceActivity. Setting hasShowBoundDialog keeps the user-info broadcast from opening
        // it again.
        boolean loginState = (boolean) SPUtils.getBooleanValue(mContext, "auto_login", false);
        if (!isBindDevice() && loginState) {
            hasShowBoundDialog = true;
            startActivity(new Intent(this, AddDeviceActivity.class));
        }
        // Paired with unregisterReceiver in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver();
        //================= Check version update===========
        checkUpGradler();
        // get side menu
        getMenuConfByPn();
        //================ open permission===========
        ContextUtil.checkSelfPermissions(mContext, new String[]{
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ANSWER_PHONE_CALLS
        }, 0x003A);
    }

    /**
     * determine is bind device
     */
    public boolean isBindDevice() {
        // True only when the shared user has a non-null, non-empty device list.
        return UserBean.getInstance().deviceList != null && UserBean.getInstance().deviceList.size() != 0;
    }

    /**
     * Binding prompt dialog box
     */
    public void showBindDialog() {
        DialogUtil.showMsgDialog(this, R.string.unbound_device, R.string.go_bind, new DialogUtil.DialogClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
                startActivity(new Intent(MainActivity.this, AddDeviceActivity.class));
            }

            @Override
            public void onPositiveClickEd(Dialog dialog, String str) {
                dialog.dismiss();
            }

            @Override
            public void onNegativeClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
    }


    /**
     * version update check
     */
    private void checkUpGradler() {
        // An update is started only when preferences hold both a non-zero flag and a non-empty
        // URL. For example, flag 1 with an empty URL does nothing.
        int updateFlag = (int) SPUtils.get(mContext, "_apk_update_flag", 0);
        String updateUrl = (String) SPUtils.get(mContext, "_apk_update_url", "");
        if (updateFlag != 0 && !TextUtils.isEmpty(updateUrl)) {
            AppUpdater.getAppUpdater().upGrade(this, updateFlag, updateUrl);
        }
    }

    @Override
    public void onTabChange(MainTabView.MainTabType type) {
        // Each tab type maps to its one fragment instance; any other type leaves the screen
        // unchanged.
        switch (type) {
            case MOMENTS:
                switchContent(mMomentsFragment);
                break;
            case HOME:
                switchContent(mHomeFragment);
                break;
            case SPORT:
                switchContent(mSportFragment);
                break;
            case MINE:
                switchContent(mMineFragment);
                break;
            default:
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Location runs only while the activity is in the foreground. Resuming also clears every
        // notification the app has posted.
        mApp.startLocation(false);
        hideNotification();
    }

    @Override
    public void onPause() {
        super.onPause();
        mApp.stopLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mApp.stopLocation();
        mApp.unRegestMyLocationListenerHandler(mHandler);
        // After this no broadcast reaches the fragments.
        unregisterReceiver(mReceiver);
        ToastUtils.cancelToast();
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ferace_action_user_info_change");
        filter.addAction("ferace_action_offline");
        filter.addAction("ferace_action_new_chat_msg");
        filter.addAction("ferace_action_fragment");
        // Only this app's broadcasts reach the receiver: from API 33 it is not exported, and
        // before that the sender must hold the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter, Constant.PERMISSION_APP_BROADCAST, null);
        }
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Refreshes the settings and sport fragments, then opens the add-device screen once if
            // the user still has no device.
            if (action.equals("ferace_action_user_info_change")) {
                if (mMineFragment != null) {
                    mMineFragment.refreshData();
                }
                if (mSportFragment != null) {
                    mSportFragment.refreshData();
                }
                if (!isBindDevice() && !hasShowBoundDialog) {
                    hasShowBoundDialog = true;
                    startActivity(new Intent(MainActivity.this, AddDeviceActivity.class));
                }
                // The quiet check (no toast) once the session is known; a release it finds is kept
                // for the next start.
                if (!hasCheckedUpGrade && (int) SPUtils.get(mContext, "_apk_update_flag", 0) == 0) {
                    hasCheckedUpGrade = true;
                    AppUpdater.getAppUpdater().checkUpGrade(MainActivity.this, false);
                }
            } else if ("ferace_action_offline".equals(action)) {
                // Forced logout. Auto-login is turned off whichever button is pressed, so the next
                // start does not log in on its own.
                String content = intent.getStringExtra("content");
                SPUtils.setBooleanValue(mContext, "auto_login", false);
                PopupsManager.getInstance().show(ActivityCollector.getActivity(), PopupsType.OFFLINE, content, new PopupViewEventLinstener() {
                    @Override
                    public void onConfirmClick() {
                        // Confirm first opens the login screen; both buttons then broadcast that
                        // all activities should close and finish this one.
                        startActivity(new Intent(mContext, LoginActivity.class).putExtra("auto_login", true));
                        sendBroadcast(new Intent("ferace_action_finish_all_activity"));
                        finish();
                    }

                    @Override
                    public void onCancelClick() {
                        sendBroadcast(new Intent("ferace_action_finish_all_activity"));
                        finish();
                    }
                });
            } else if (action.equals("ferace_action_new_chat_msg")) {
                // The chat tab gets a badge of 1 only when it is not the tab in view.
                if (tabView.getCurType() != MainTabView.MainTabType.MOMENTS) {
                    tabView.setTabMsgCount(MainTabView.MainTabType.MOMENTS, 1);
                }
                if (mMomentsFragment != null) {
                    mMomentsFragment.setSingleChatHint();
                }
                if (mMomentsFragment != null) {
                    // A _chat_type of 2 sets red-dot mode 2 and 1 sets mode 3. A missing extra
                    // reads as -1 and sets no red dot.
                    int chatType = intent.getIntExtra("_chat_type", -1);
                    if (chatType == 2) {
                        mMomentsFragment.setMainTabCharMsgRed(2);
                    } else if (chatType == 1) {
                        mMomentsFragment.setMainTabCharMsgRed(3);
                    }
                }
            } else if (action.equals("ferace_action_fragment")) {
                // Destroys and replaces the sport fragment, then selects the sport tab so the new
                // instance is shown through onTabChange.
                if (mSportFragment != null) {
                    mSportFragment.onDestroy();
                }
                mSportFragment = null;
                mSportFragment = new SportFragment();
                tabView.selectCurTab(MainTabView.MainTabType.SPORT);
            }
        }
    };

    /**
     * Time of the last back press that showed the exit toast; 0 until the first press.
     */
    private long oldMillis;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long millis = System.currentTimeMillis();
            // A second back press within 3000 ms finishes the activity. For example, presses at
            // 10000 and 12500 exit, but presses at 10000 and 14000 only show the toast again and
            // restart the window.
            if (millis - oldMillis <= 3000) {
                flag = true;
                finish();
            } else {
                oldMillis = millis;
                ToastUtils.showLong(this, R.string.exit_try_again);
            }
            return flag;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            // The action string carries the chat type as a number. The moments tab is selected
            // first and then told which view to show.
            int chatType = ContextUtil.toInt(action);
            if (mMomentsFragment != null) {
                tabView.selectCurTab(MainTabView.MainTabType.MOMENTS);
                mMomentsFragment.showYuebaOrMine(chatType);
            }
        }
    }

    private void hideNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels all of this app's notifications, the download progress one included.
        nm.cancelAll();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the install-permission request goes to AppUpdater; other request codes, such as the
        // one from onCreate, stop at the base call.
        if (requestCode == AppUpdater.INSTALL_PACKAGES_REQUESTCODE) {
            AppUpdater.getAppUpdater().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the unknown-sources request go to AppUpdater.
        if (requestCode == AppUpdater.GET_UNKNOWN_APP_SOURCES) {
            AppUpdater.getAppUpdater().onActivityResult(requestCode, resultCode, data);
        }
    }
}
