/*
 * Forwards posted status-bar notifications and phone call events to a Bluetooth-connected device
 * through BlueToothManager. Each posted notification is filtered, copied into a NotificationBean
 * with its text cut to 60 characters, and passed to sendNotify. sendNotify checks the user's
 * switches, the screen state and the enabled-package list loaded from SPUtils. An SMS notification
 * that lacks a title or text is not sent as is; a delayed runnable sends the newest inbox message
 * instead. A receiver registered in onCreate keeps the screen flag and switches current and ends
 * calls on a device command, and a phone state listener sends the caller's name or number on
 * ringing and a hang-up flag otherwise.
 */
package com.lanvofen.android.ferace.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.bluetooth.BlueToothManager;
import com.lanvofen.android.ferace.entity.NotificationBean;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.commcenter.utils.SPUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import com.lanvofen.android.ferace.utils.Constant;

public class NotificationCollectorService extends NotificationListenerService {

    private static final String TAG = "NotificationService";
    /**
     * Upper bound on forwarded text length, used by both the posted path and the SMS lookup; a
     * 75-character text keeps characters 0 to 59.
     */
    private static final int MAX_SIZE = 60;

    private Context mContext;

    private String mDefaultContent, mContactPackageName;
    /**
     * These switches and mApps are reloaded by getNotifyState and read by sendNotify on every
     * notification.
     */
    private boolean mNotifyRemindControl = false;
    private boolean mExtinguishedControl = false;
    /**
     * Set only by the screen broadcasts in mReceiver; it starts false, so the screen counts as on
     * until a SCREEN_OFF arrives.
     */
    private boolean mScreenOff = false;
    private List<String> mApps = new ArrayList<>();
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that constructs the
     * service.
     */
    Handler handler = new Handler();

    /**
     * Sent to the device on idle or off-hook, in place of a caller name or number.
     */
    private static final String FLAG_FERACE_HUNGUP_DEVICE = "cmd_phone_hangup_device";
    /**
     * Command strings that arrive from the device in the data broadcast.
     */
    private static final String FLAG_HUNGUP = "HungUp";
    private static final String FLAG_ANSWER = "Answer";

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        if (sbn == null) {
            return;
        }
        Notification notification = sbn.getNotification();
        Bundle localBundle = NotificationCompat.getExtras(notification);
        if (localBundle == null) {
            Log.i(TAG, "localBundle is null");
            return;
        }
        // A notification carrying this extra key is never forwarded, whatever its content.
        if (localBundle.containsKey("disallow.ferace")) {
            Log.i(TAG, "disallow.ferace noti");
            return;
        }
        // Any positive progress value drops the notification; a value of 0 or a missing key lets
        // it through.
        if (localBundle.getInt("android.progress", 0) > 0) {
            Log.i(TAG, " filter progress noti ");
            return;
        }
        String packageName = sbn.getPackageName();
        CharSequence tickerTitle = localBundle.getCharSequence("android.title");
        CharSequence tickerText = localBundle.getCharSequence("android.text");
        Log.i(TAG, "---packageName:" + packageName);
        Log.i(TAG, "---tickerTitle:" + tickerTitle);
        Log.i(TAG, "---tickerText:" + tickerText);

        NotificationBean info = new NotificationBean();
        // id and time are set only on this path; the bean built by mSmsRunnable leaves them unset.
        info.id = sbn.getId();
        info.time = System.currentTimeMillis();
        info.packageName = packageName;

        String title = null;
        String content = null;

        if (tickerTitle != null) {
            title = tickerTitle.toString();
        }

        if (tickerText != null) {
            content = tickerText.toString();
        }

        // For this one package, an empty title is replaced with a fixed title so the device still
        // gets one.
        if ("com.tencent.mobileqq".equals(packageName) && TextUtils.isEmpty(title)) {
            title = "QQ";
        }

        String smsPackage = ContextUtil.getSmsPackageName(mContext);
        // The default SMS app matches by exact name or by any package name that contains it.
        if (packageName.equals(smsPackage) || packageName.contains(smsPackage)) {
            // An incomplete SMS notification is not forwarded itself; mSmsRunnable reads the
            // newest inbox row instead.
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
                //延迟
                handler.removeCallbacks(mSmsRunnable);
                // Removing the pending runnable first collapses several incomplete SMS
                // notifications into one lookup, run 1000 ms after the last of them.
                handler.postDelayed(mSmsRunnable, 1000);
                return;
            } else if (ContextUtil.isMIUI()) {
                //MIUI 下 id 为 114 的短信通知不转发
                if (sbn.getId() == 114) {
                    return;
                }
            }
        }

        Log.i(TAG, "---title:" + title);
        Log.i(TAG, "---content:" + content);

        info.title = title;
        // Only non-empty text is cut; null or empty content passes through, and sendNotify then
        // replaces it with mDefaultContent.
        if (!TextUtils.isEmpty(content) && content.length() > MAX_SIZE) {
            info.content = content.substring(0, MAX_SIZE);
        } else {
            info.content = content;
        }
        sendNotify(info);
    }

    /**
     * Shared exit for posted notifications and the SMS lookup: it sends only when the master
     * switch is on, the screen-off rule holds, the package is enabled and the manager reports
     * state 5, and otherwise logs why it stopped.
     */
    private void sendNotify(NotificationBean info) {
        Log.i(TAG, "--数据：" + new Gson().toJson(info));
        if (mNotifyRemindControl) {
            if (mExtinguishedControl) { //只有息屏的时候才发送通知
                if (!mScreenOff) {
                    LogUtils.i(TAG, "非熄屏状态下，不发送此通知");
                    return;
                } else {
                    LogUtils.i(TAG, "熄屏状态下，发送此通知");
                }
            }
            if (contains(info.packageName)) {
                // The literal string "null" counts as missing as well, so the device gets the
                // default text loaded in onCreate.
                if (TextUtils.isEmpty(info.content) || "null".equals(info.content)) {
                    //无文本内容，传入默认的
                    info.content = mDefaultContent;
                }
                // Serialized after the default is filled in, so the bytes sent can differ from the
                // JSON logged at the top.
                String json = new Gson().toJson(info);
                if (BlueToothManager.getInstance(getApplicationContext()).getState() == 5) {
                    // getBytes() uses the platform default charset, which is UTF-8 on Android.
                    BlueToothManager.getInstance(getApplicationContext()).writeLostData(json.getBytes());
                } else {
                    Log.i(TAG, "----蓝牙未连接，无法发送数据");
                }
            } else {
                LogUtils.i(TAG, "未开启" + info.packageName + "提醒功能");
            }
        } else {
            LogUtils.i(TAG, "未开启APP通知提醒功能");
        }
    }


    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

    /**
     * Match by equality or substring: an entry "com.a" also enables "com.ab.x". An empty list
     * returns false for every package.
     */
    private boolean contains(String packageName) {
        for (String pn : mApps) {
            if (packageName.equals(pn) || packageName.contains(pn)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mDefaultContent = getString(R.string.ble_notify_hint);
        // Settings load before the receiver is registered, so the first notification already sees
        // the stored switches.
        getNotifyState();

        // May be empty here; the phone listener retries the lookup on each call event.
        mContactPackageName = ContextUtil.getCallPackageName(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction("com.ferace.notify_control_change");
        filter.addAction("com.ferace.bluetooth.le.ACTION_DATA_AVAILABLE");
        // Only this app and the system reach the receiver, as in MainActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter, Constant.PERMISSION_APP_BROADCAST, null);
        }

        // Call-state callbacks start here and are stopped in onDestroy with LISTEN_NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must pair with the registration in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mReceiver);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * 重新从本地读取手机通知提醒开启状态
     */
    private void getNotifyState() {
        // With nothing stored, both switches read false and sendNotify sends nothing.
        mNotifyRemindControl = SPUtils.getBooleanValue(this, "_open_app_notify_remind", false);
        mExtinguishedControl = SPUtils.getBooleanValue(this, "_open_extinguished_remind", false);
        // Cleared first so a new list replaces the old one; a missing or empty JSON leaves it
        // empty, which makes contains reject every package.
        mApps.clear();
        String json = SPUtils.getStringValue(this, "_notify_remind_app");
        if (!TextUtils.isEmpty(json)) {
            // The TypeToken subclass gives Gson the List<String> element type that erasure would
            // otherwise lose.
            List<String> apps = new Gson().fromJson(json, new TypeToken<List<String>>() {
            }.getType());
            if (apps != null && !apps.isEmpty()) {
                mApps.addAll(apps);
            }
        }
    }

    /**
     * Disables and then re-enables this listener component, both with DONT_KILL_APP so the app
     * process keeps running; the final state is enabled.
     */
    public static void toggleNotificationListenerService(Context context) {
        Log.e(TAG, "toggleNotificationListenerService");
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(context,
                        NotificationCollectorService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(
                new ComponentName(context,
                        NotificationCollectorService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Maps each call state to one string for the device: the hang-up flag on idle or off-hook, the
     * contact name or raw number on ringing.
     */
    PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            String str = null;
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    LogUtils.e(TAG, "--CALL_STATE_IDLE:" + incomingNumber);
                    str = FLAG_FERACE_HUNGUP_DEVICE;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    LogUtils.e(TAG, "--CALL_STATE_RINGING:" + incomingNumber);
                    // The contact lookup runs only when the permission check passes; without it,
                    // or when no contact matches, the raw incoming number is sent.
                    String name = ContextUtil.check_READ_CONTACTS(mContext, Constant.REQUEST_CODE_READ_CONTACT_PERMISSIONS) ? getPhoneName(incomingNumber) : null;
                    if (!TextUtils.isEmpty(name)) {
                        str = name;
                    } else {
                        str = incomingNumber;
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    LogUtils.e(TAG, "--CALL_STATE_OFFHOOK:" + incomingNumber);
                    str = FLAG_FERACE_HUNGUP_DEVICE;
                    break;
            }
            if (TextUtils.isEmpty(mContactPackageName)) {
                mContactPackageName = ContextUtil.getCallPackageName(mContext);
            }
            // Call events need the call package among the enabled apps and state 5; unlike
            // sendNotify, the master switch and screen rule are not checked here.
            if (BlueToothManager.getInstance(getApplicationContext()).getState() == 5
                    && contains(mContactPackageName)) {
                Log.i(TAG, "--数据：" + str);
                BlueToothManager.getInstance(NotificationCollectorService.this.getApplicationContext()).sendCallCommand(str);
            } else {
                Log.i(TAG, "----蓝牙未连接，无法发送数据");
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Sends the newest inbox SMS as a notification from the SMS package, standing in for an SMS
     * notification that had no title or text.
     */
    Runnable mSmsRunnable = new Runnable() {
        @Override
        public void run() {
            // Both SMS and contacts permission must pass; if either fails, nothing is sent for
            // that message.
            if (ContextUtil.check_READ_SMS(mContext, Constant.REQUEST_CODE_READ_SMS_PERMISSIONS) && ContextUtil.check_READ_CONTACTS(mContext, Constant.REQUEST_CODE_READ_CONTACT_PERMISSIONS)) {
                String SMS_URI_INBOX = "content://sms/inbox";
                ContentResolver resolver = getContentResolver();
                // Sorting by _id descending puts the latest message first; indexes 1 and 2 below
                // are address and body from this projection.
                Cursor cursor = resolver.query(Uri.parse(SMS_URI_INBOX), new String[]{"_id",
                                "address", "body"}, null, null, "_id desc");
                // The finally block closes the cursor even when the name lookup or sendNotify
                // throws.
                try {
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String phone = cursor.getString(1);
                    String body = cursor.getString(2);
                    // The name is looked up with the number as stored, before any prefix is
                    // removed.
                    String name = getPhoneName(phone);
                    // The prefix is stripped only at these exact lengths: "86" plus 11 digits (13
                    // chars) or "+86" plus 11 digits (14 chars) both leave the 11 digits; other
                    // forms stay as received.
                    if (phone != null && phone.startsWith("86") && phone.length() == 13) {
                        phone = phone.substring(2, phone.length());
                    } else if (phone != null && phone.startsWith("+86") && phone.length() == 14) {
                        phone = phone.substring(3, phone.length());
                    }
                    NotificationBean info = new NotificationBean();
                    String smsPackage = ContextUtil.getSmsPackageName(mContext);
                    info.packageName = smsPackage;
                    info.title = getString(R.string.sms_message);
                    // The sender prefix is the contact name when found, else the number, giving
                    // "sender:text".
                    if (!TextUtils.isEmpty(body)) {
                        if (TextUtils.isEmpty(name)) {
                            body = phone + ":" + body;
                        } else {
                            body = name + ":" + body;
                        }

                        // The cut happens after the prefix is added, so a long name leaves less
                        // room for the body.
                        if (body.length() > MAX_SIZE) {
                            info.content = body.substring(0, MAX_SIZE);
                        } else {
                            info.content = body;
                        }
                    } else {
                        // An empty body sends the default text with no sender prefix.
                        info.content = mDefaultContent;
                    }

                    Log.i(TAG, "---sms:" + info.content);

                    // Goes through the same switches as any notification, so the SMS package must
                    // be among the enabled apps.
                    sendNotify(info);
                }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    };

    /**
     * Returns the display name of the first PhoneLookup match, or null when the query returns no
     * cursor or no rows.
     */
    private String getPhoneName(String phone) {
        String phoneName = null;
        Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phone);
        Cursor cur = getContentResolver().query(personUri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cur == null) {
            LogUtils.i(TAG, "getPhoneName in Cursor is null !!!");
            return phoneName;
        }
        if (cur.getCount() > 0 && cur.moveToFirst()) {
            phoneName = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            Log.d(TAG, "--->" + phoneName + ":" + phone);
        } else {
            Log.d(TAG, "name is null");
        }
        cur.close();
        return phoneName;
    }

    /**
     * Gets the hidden ITelephony object through reflection and asks it to answer the ringing call;
     * any exception, such as a missing method or a denied permission, is only printed, and the
     * final log line still runs.
     */
    private void answerCall() {
        TelephonyManager telMag = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        Class<TelephonyManager> c = TelephonyManager.class;
        Method getITelephonyMethod;
        try {
            getITelephonyMethod = c.getDeclaredMethod("getITelephony");
            getITelephonyMethod.setAccessible(true);
            ITelephony iTelephony;
            iTelephony = (ITelephony) getITelephonyMethod.invoke(telMag);
            iTelephony.answerRingingCall();
            Log.w(TAG, iTelephony.toString());
        } catch (Exception e) {
            e.printStackTrace();

        }
        Log.w(TAG, "answer call");
    }

    /**
     * Ends the current call; exceptions are printed and swallowed, so a caller gets no signal of
     * failure.
     */
    private void endCall() {
        TelephonyManager telMag = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        Class<TelephonyManager> c = TelephonyManager.class;
        Method getITelephonyMethod;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // from API 28 calls are ended through Telecom (ANSWER_PHONE_CALLS)
                ((TelecomManager) getSystemService(TELECOM_SERVICE)).endCall();
            } else {
                // Before API 28, the call is ended through the same reflection path that
                // answerCall uses.
                getITelephonyMethod = c.getDeclaredMethod("getITelephony");
                getITelephonyMethod.setAccessible(true);
                ITelephony iTelephony;
                iTelephony = (ITelephony) getITelephonyMethod.invoke(telMag);
                iTelephony.endCall();
                Log.w(TAG, iTelephony.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        Log.w(TAG, "--endCall");
    }

    /**
     * Handles each action registered in onCreate, updating the fields that sendNotify reads and
     * reacting to device commands.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcast when notification settings change; reloads the switches and the package
            // list.
            if ("com.ferace.notify_control_change".equals(action)) {
                getNotifyState();
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                mScreenOff = true;
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                mScreenOff = false;
            } else if (action.equals("com.ferace.bluetooth.le.ACTION_DATA_AVAILABLE")) {
                // The device's command arrives as a string extra; a HungUp command ends the
                // current call.
                String cmd = intent.getStringExtra("com.ferace.bluetooth.le.EXTRA_DATA");
                if (FLAG_HUNGUP.equals(cmd)) {
                    endCall();
                } else if (FLAG_ANSWER.equals(cmd)) {
                }
            }
        }
    };

}
