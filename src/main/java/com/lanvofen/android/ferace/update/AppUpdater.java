/*
 * Checks a server for a newer app build, asks the user through a dialog, then downloads the APK
 * with a progress notification and starts its install, or opens the link in a browser when it is
 * not an APK. A single shared instance holds the current activity, the downloaded path and the
 * notification, so checkUpGrade or upGrade must run first. The host activity must also forward
 * onRequestPermissionsResult and onActivityResult. Download callbacks post messages to a
 * main-looper Handler, which updates the notification and starts installation there. Declining a
 * forced update logs the user out.
 */
package com.lanvofen.android.ferace.update;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.App;
import com.lanvofen.android.ferace.activity.LoginActivity;
import com.lanvofen.android.ferace.entity.CurtVersionListBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ActivityCollector;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.commcenter.utils.SPUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.lanvofen.commcenter.utils.downloadutil.DownladManager;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdater {
    private final String TAG = AppUpdater.class.getName();
    /**
     * Guards lazy creation in getAppUpdater; one instance then lives for the process.
     */
    private static Object mLock = new Object();
    private static AppUpdater mAppUpdater;
    /**
     * Message codes for mHandler: progress, browser fallback, download finished and download
     * failed.
     */
    private static final int LOAD_IMI = 0;
    private static final int FOWORD_BROASE = 4;
    private static final int LOAD_OK = 2;
    private static final int LOAD_FAIL = 3;
    /**
     * Last progress percentage posted; onDonwLoading compares against it so the notification is
     * refreshed only when the value changes, and both entry points reset it to 0.
     */
    private int curIndex = 0;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private Notification mNotification;
    /**
     * Set by both entry points and cleared by onActivityResult, so coming back from the settings
     * screen retries installation only once per update.
     */
    private boolean isStart;
    /**
     * Activity from the last check, used later to request the install permission and to open
     * settings.
     */
    private Activity activity;
    /**
     * APK file path from the last successful download, read again after the permission or settings
     * round trip.
     */
    private String path;
    /**
     * Whether the check was started by the user; toast shows messages only then.
     */
    private boolean isClicked;
    /**
     * Set true when the server offers a build and false when it returns an empty list; other
     * outcomes leave it unchanged.
     */
    public static boolean isNeedUpdate;

    //安装应用的流程
    public static final int INSTALL_PACKAGES_REQUESTCODE = 666;
    /**
     * Same value as INSTALL_PACKAGES_REQUESTCODE, so the result of the settings screen started in
     * onRequestPermissionsResult arrives in onActivityResult under this case.
     */
    public static final int GET_UNKNOWN_APP_SOURCES = 666;

    /**
     * versionName of the offered build, null until a check finds one.
     */
    public String newVersion;

    /**
     * Bound to the main looper so notification updates and activity starts run on the UI thread,
     * whichever thread the download listener calls from.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            String url;
            switch (msg.what) {
                case LOAD_IMI:
                    // mBuilder and mNotificationManager are set only by creadNotfication, which
                    // downloadAPPup calls before starting the download that posts these messages.
                    curIndex = msg.arg1;
                    // At 100 the bar turns indeterminate and the notification is posted and
                    // cancelled at once, so none remains after completion.
                    if (msg.arg1 == 100) {
                        mNotification = mBuilder.setProgress(100, msg.arg1, true)
                                .setContentText(msg.arg1 + "%")
                                .setDefaults(Notification.DEFAULT_LIGHTS)
                                .build();
                        // Assigned rather than OR-ed, so other flags from the builder are dropped;
                        // ONLY_ALERT_ONCE stops each update from alerting again.
                        mNotification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
                        // Id 3 is used for every progress post and cancel, so each update replaces
                        // the same notification.
                        mNotificationManager.notify(3, mNotification);
                        mNotificationManager.cancel(3);
                    } else {
                        mNotification = mBuilder.setProgress(100, msg.arg1, false)
                                .setContentText(msg.arg1 + "%")
                                .setDefaults(Notification.DEFAULT_LIGHTS)
                                .build();
                        mNotification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
                        mNotificationManager.notify(3, mNotification);
                    }
                    break;

                case LOAD_OK:
                    path = (String) msg.obj;
                    if (mNotificationManager != null) {
                        mNotificationManager.cancel(3);
                    }
                    // Uses the activity stored by the last check; path is kept in a field so the
                    // permission flow can reuse it.
                    checkIsAndroidO(activity, path);
                    break;

                case LOAD_FAIL:
                    if (mNotificationManager != null) {
                        mNotificationManager.cancel(3);
                    }
                    break;
                case FOWORD_BROASE:
                    url = (String) msg.obj;
                    Uri mUri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
                    // The application context has no task of its own, so starting an activity from
                    // it needs FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getAPP().startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    private AppUpdater() {
    }

    /**
     * Creates the instance under mLock on the first call; later calls return the same object, so
     * state from one check carries into the next.
     */
    public static AppUpdater getAppUpdater() {
        synchronized (mLock) {
            if (mAppUpdater == null) {
                mAppUpdater = new AppUpdater();
            }
        }
        return mAppUpdater;
    }

    // 直接升级
    public void upGrade(Activity activity, final int isforced, final
    String updateUrl) {
        // Shows the update dialog directly for a given force flag and URL, resetting the same
        // per-run state as checkUpGrade; isClicked false keeps toast silent.
        isStart = true;
        curIndex = 0;
        this.activity = activity;
        isClicked = false;
        UpgradeApk(isforced, updateUrl);
    }

    // 检查更新
    public void checkUpGrade(Activity activity, boolean isClicked) {
        // Fields are set before the network check, so later download or permission results use
        // this activity even if the check returns early.
        isStart = true;
        curIndex = 0;
        this.activity = activity;
        this.isClicked = isClicked;
        // Offline, this warns even when isClicked is false and makes no request.
        if (!ContextUtil.isNetworkConnected(App.getContext())) {
            ToastUtils.showShort(App.getAPP(), R.string.network_not_available);
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        String sn = UserBean.getInstance().sn;
        // Without a device sn nothing is sent and no message is shown.
        if (TextUtils.isEmpty(sn)){
            LogUtils.i(TAG,"sn is null");
            return;
        }
        params.put("sn", sn);

        params.put("curtVersionList", new CurtVersionListBean(App.getAPP(), null).toString());
        params.put("userid", UserBean.getInstance().userid);
        NetWorkManager.getInstance().upGrade(params, new RequestCallback() {
            @Override
            public void onSuccess(Object obj) {
                // Results that are not a String are ignored.
                if (obj instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) obj);
                        // A missing retCode reads as -1, which takes the else branch and toasts
                        // the server message.
                        int retCode = jo.optInt("retCode", -1);
                        if (retCode == 0) {
                            String data = jo.optString("data");
                            LogUtils.i(TAG, "data:" + data);
                            JSONArray jsonArray = new JSONArray(data);
                            // Only the first array entry is checked, and only flag 0 means an
                            // update; its info field is itself a JSON string, parsed again.
                            if (jsonArray.length() > 0) {
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                int flag = jsonObject.optInt("flag");
                                if (flag == 0) {
                                    String info = jsonObject.optString("info");
                                    JSONObject object = new JSONObject(info);
                                    // isforced defaults to 0, meaning optional, when absent.
                                    int isforced = object.optInt("isforced", 0);
                                    String url = object.optString("packPath");
                                    isNeedUpdate = true;
                                    // Kept for the next start (MainActivity) and About us, which offer it while
                                    // the flag is nonzero; UpgradeApk forces on 1 alone, so optional is 2.
                                    SPUtils.put(App.getAPP(), "_apk_update_flag", isforced == 1 ? 1 : 2);
                                    SPUtils.put(App.getAPP(), "_apk_update_url", url);
                                    newVersion = object.optString("versionName");
                                    String versionDesc = object.optString("versionDesc");
                                    // Returns so the up-to-date toast below is skipped.
                                    UpgradeApk(isforced, url);
                                    return;
                                }
                            } else {
                                isNeedUpdate = false;
                            }
                            // Reached for an empty list or for a first entry whose flag is not 0.
                            toast(App.getAPP().getString(R.string.checkout_up_message));

                        } else {
                            toast(jo.optString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError error) {

            }
        });
    }

    /**
     * 升级
     *
     * @param updateFlag 低版本强制升级标识，0=不强制，1=强制
     * @param updateUrl  安装包下载地址
     */
    private void UpgradeApk(final int updateFlag,
                            final String updateUrl) {

        // 软件版本更新
        DialogUtil.showMsgDialog(ActivityCollector.getActivity(),
                R.string.new_message_version, new DialogUtil.DialogClickListener() {
                    @Override
                    public void onPositiveClickEd(Dialog dialog, String input) {

                    }

                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        // If the storage check fails, the dialog stays open so the user can tap
                        // again; the download starts only after it passes.
                        if (ContextUtil.check_WRITE_EXTERNAL_STORAGE(App.getAPP(), 0x36)) {
                            dialog.dismiss();
                            downloadAPPup(updateUrl);
                        }
                    }

                    @Override
                    public void onNegativeClick(Dialog dialog) {
                        dialog.dismiss();
                        // updateFlag 1 means forced, so declining logs out; any other value only
                        // closes the dialog.
                        if (updateFlag == 1) {// 版本过低，强制升级
                            logout();
                        }
                    }
                });
    }

    /**
     * 通知版本更新
     */
    private void creadNotfication() {
        // The manager is fetched once and reused, while each download gets a new builder with
        // progress reset to 0.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) App.getAPP().getSystemService(Context
                    .NOTIFICATION_SERVICE);
        }
        // Channels exist from Android O on; creating the same id again on every download is
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channel_id_1",
                    "channel_name_1",
                    NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        // The channel id must match the one created above for the notification to show on O and
        // later.
        mBuilder = new NotificationCompat.Builder(App.getAPP(), "channel_id_1");
        mBuilder.setContentTitle(App.getAPP().getResources().getString(R.string
                .upgralder))
                .setContentText("0%")
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(App.getAPP().getResources(),
                        R.drawable.icon)).setProgress
                (100, 0, false);
    }

    private void downloadAPPup(final String url) {
        // An empty URL is only logged; the dialog has already been dismissed.
        if (TextUtils.isEmpty(url)) {
            LogUtils.i(TAG,"url is null");
            return;
        }
        // Only a URL ending in .apk or .APK is downloaded in the app; a link to a web page, for
        // example, goes to the browser through FOWORD_BROASE.
        if (url.endsWith(".apk") || url.endsWith(".APK")) {
            ToastUtils.showShort(App.getAPP(), R.string.downloading);
            creadNotfication();
            LogUtils.i(TAG, "downloadAPP Uri:" + url);
            DownladManager.getInstance(App.getAPP()).downloadFile(url, new
                    DownladManager.FileCacheManagerDownLoadListener() {

                        @Override
                        public void onDownLoadSucceed(String filePath) {
                            Message msg = new Message();
                            msg.what = LOAD_OK;
                            msg.obj = filePath;
                            // Waits 3 seconds before the notification is cleared and installation
                            // begins.
                            mHandler.sendMessageDelayed(msg, 3000);
                        }

                        @Override
                        public void onDownLoadFailure() {
                            mHandler.sendEmptyMessage(LOAD_FAIL);
                        }

                        @Override
                        public void onDonwLoading(int downLoadProgress) {
                            // Repeated percentages are dropped; curIndex is also written by the
                            // handler, so the value compared here may come from either side.
                            if (downLoadProgress != curIndex) {
                                curIndex = downLoadProgress;
                                Message msg = new Message();
                                msg.what = LOAD_IMI;
                                msg.arg1 = downLoadProgress;
                                mHandler.sendMessage(msg);
                            }
                        }
                    });
        } else {// 跳转游览器 网页下载
            mHandler.obtainMessage(FOWORD_BROASE, url).sendToTarget();
        }
    }

    /**
     * Clears auto-login and the user session, logs out of mHoinIOT when present, opens
     * LoginActivity in a new task, closes every activity tracked by ActivityCollector and
     * broadcasts a finish-all action.
     */
    protected void logout() {
        SPUtils.setBooleanValue(App.getAPP(), "auto_login", false);
        UserBean.getInstance().destory();

        if (App.mHoinIOT != null) {
            App.mHoinIOT.logout();
        }

        App.getAPP().startActivity(
                new Intent(App.getAPP(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        ActivityCollector.finishAll();
        ActivityCollector.removeAll();
        App.getAPP().sendBroadcast(new Intent("ferace_action_finish_all_activity"));
    }

    private void toast(String message) {
        // Messages appear only for checks the user started.
        if (isClicked) {
            ToastUtils.showShort(App.getAPP(), message);
        }
    }



    /***
     * 检查android o 是否有安装权限
     */
    private void checkIsAndroidO(Activity context, String path) {
        // Below O there is no per-app install permission, so it installs straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // canRequestPackageInstalls reports whether the user has allowed this app to install
            // packages.
            boolean b = context.getPackageManager().canRequestPackageInstalls();
            if (b) {
                ContextUtil.installAPP(App.getAPP(), path);
            } else {
                //请求安装未知应用来源的权限
                ActivityCompat.requestPermissions(context, new
                        String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, INSTALL_PACKAGES_REQUESTCODE);
            }
        } else {
            ContextUtil.installAPP(App.getAPP(), path);
        }
    }

    /**
     * Must be called from the host activity's own callback.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case INSTALL_PACKAGES_REQUESTCODE:
                // A grant installs the stored path; a denial or an empty result opens the
                // unknown-app-sources settings screen, whose result comes back to
                // onActivityResult.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //同意权限申请
                    ContextUtil.installAPP(App.getAPP(), path);
                } else {
                    //拒绝权限申请
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    activity.startActivityForResult(intent, INSTALL_PACKAGES_REQUESTCODE);
                }
                break;

            default:
                break;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case GET_UNKNOWN_APP_SOURCES:
                // isStart lets this run only once after each check or upGrade; a second result is
                // ignored.
                if (this.isStart) {
                    this.isStart = false;
                    // Re-checks the permission instead of reading resultCode, so it installs only
                    // if the user turned it on, and otherwise requests again.
                    checkIsAndroidO(activity, path);
                }
                break;
            default:
                break;
        }
    }
}
