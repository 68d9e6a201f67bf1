/*
 * Runs a screen for binding, connecting and disconnecting a watch over Bluetooth LE, and shows the
 * phone settings that watch notifications rely on. onCreate builds the views, loads the spinning
 * animation and the unbind menu, and registers a receiver for connection and adapter broadcasts;
 * one second later it turns the adapter on if it is off. Two inputs decide both what the circle
 * button shows and what a tap on it does: the state read from BlueToothManager, and the IMEI and
 * address saved in SPUtils. A scanned code comes back through onActivityResult, is decoded and
 * parsed, and leads to a bond request and a one-time first-connect report to the server. onResume
 * refreshes the switch icons and reloads the chosen-apps list when it is flagged.
 */
package com.lanvofen.android.ferace.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.bluetooth.BlueToothManager;
import com.lanvofen.android.ferace.entity.AppInfo;
import com.lanvofen.android.ferace.entity.DeviceBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.Base64Util;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.PermissionPageUtils;
import com.lanvofen.commcenter.utils.SPUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import com.lanvofen.android.ferace.utils.Constant;

@SuppressLint("NewApi")
public class DataDownloadActivity extends BaseActivity implements OnClickListener {

    private String TAG = "DataDownloadActivity";


    private TextView tvConnect;
    private ProgressBar progressBar;
    private ImageView tvNotifyState;
    private ImageView tvContactPermission;
    private ImageView bluetoothOnOrOff;
    /**
     * Backing list shared with mAdapter. It is changed only on the UI thread, and each change is
     * followed by notifyDataSetChanged.
     */
    private List<AppInfo> mList = new ArrayList<>();
    private ListView listView;
    private CommonAdapter<AppInfo> mAdapter;
    /**
     * Starts true so the first onResume loads the list. onClick sets it again before opening
     * AddNotifyAppActivity so the list reloads on return. onResume clears it before loading so
     * that later resumes skip the reload.
     */
    private boolean isUpdateAppList = true;
    private BlueToothManager mBlueToothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private Animation mOperatingAnim;
    /**
     * Filled by parse from the scanned code and cleared at the start of each parse.
     */
    private String mImei;
    private ImageView ivCircle;
    private ImageView ivConnect;
    private NestedScrollView scrollview;
    /**
     * The IMEI is appended to this prefix to form one SPUtils flag per device; for example, IMEI
     * 123 gives key_first_bind_123.
     */
    private final String KEY_FIRST_BIND_BLE = "key_first_bind_";
    /**
     * Secure setting holding the flattened component names of the enabled notification listeners,
     * separated by ':'; isEnabled reads it.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    private Button menu;
    private LinearLayout mTvSmartShot, mLayoutFindWatch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_download);
        // initAnimation and initMenu must run before initView, and mBlueToothManager must be set
        // before it too. initView calls setConnectText, which uses mOperatingAnim, menu and the
        // manager's state.
        initTitleBar(R.string.ble_connect);
        initAnimation();
        initMenu();
        mBlueToothManager = BlueToothManager.getInstance(this);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initView();
        registerReceiver();
        // Asks for notification access only when no listener from this package is enabled.
        if (!isEnabled()) {
            showNotificationAccessDialog();
        }
        ContextUtil.check_ACCESS_LOCATION(mContext, Constant.REQUEST_CODE_ACCESS_LOCATION_PERMISSIONS);
        // Posting on tvConnect runs the delayed check on the UI thread one second after creation.
        tvConnect.postDelayed(new Runnable() {
            @Override
            public void run() {
                //初始化后自动打开蓝牙
                if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.enable();
                }
            }
        }, 1000);
    }

    private void initView() {
        scrollview = (NestedScrollView) findViewById(R.id.nested_scrollview);
        tvConnect = findViewById(R.id.connect_tv);
        progressBar = findViewById(R.id.progress_bar);
        tvContactPermission = findViewById(R.id.contact_permission_tv);

        findViewById(R.id.contact_permission_rl).setOnClickListener(this);

        ivCircle = findViewById(R.id.circle_iv);
        ivCircle.setOnClickListener(this);
        ivConnect = findViewById(R.id.connect_iv);
        findViewById(R.id.connect_tips_tv).setOnClickListener(this);

        tvNotifyState = findViewById(R.id.notification_status_tv);
        bluetoothOnOrOff = findViewById(R.id.iv_bluetooth);
        bluetoothOnOrOff.setOnClickListener(this);
        findViewById(R.id.notify_remind_rl).setOnClickListener(this);
        findViewById(R.id.setting_notification_rl).setOnClickListener(this);
        // Must follow the findViewById calls for tvConnect, ivCircle and ivConnect, since
        // setConnectText draws into them straight away.
        setConnectText();
        listView = findViewById(R.id.listview);
        // Binds each AppInfo's icon and name into one row of item_notify_remind_app.
        mAdapter = new CommonAdapter<AppInfo>(this, mList, R.layout.item_notify_remind_app) {
            @Override
            public void convert(ViewHolder holder, AppInfo item) {
                holder.setImageView(R.id.icon_iv, item.appIcon);
                holder.setTextView(R.id.name_tv, item.appName);
            }
        };
        listView.setAdapter(mAdapter);

        mTvSmartShot = findViewById(R.id.smart_shot);
        mLayoutFindWatch = findViewById(R.id.find_watch);

        mTvSmartShot.setOnClickListener(this);
        mLayoutFindWatch.setOnClickListener(this);
    }

    private void getAppList() {
        // Reads the JSON array of package names that was saved under _notify_remind_app.
        String appJson = SPUtils.getStringValue(mContext, "_notify_remind_app");
        // Clears the list at once, so stale rows vanish even when nothing is saved or nothing
        // matches.
        mList.clear();
        mAdapter.notifyDataSetChanged();
        if (!TextUtils.isEmpty(appJson)) {
            Gson gson = new Gson();
            final List<String> apps = gson.fromJson(appJson, new TypeToken<List<String>>() {
            }.getType());
            if (apps != null && !apps.isEmpty()) {
                // The progress bar stays visible until the worker's post hides it.
                progressBar.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Gathered apart and handed to mList on the UI thread with the notify, so the
                        // list never changes under the ListView between two of its layouts.
                        final List<AppInfo> found = new ArrayList<AppInfo>();
                        List<PackageInfo> packages;
                        // Every installed package gets its label and icon loaded on this thread,
                        // off the UI thread, before the saved names filter it.
                        packages = getPackageManager().getInstalledPackages(0);
                        for (int i = 0; i < packages.size(); i++) {
                            PackageInfo packageInfo = packages.get(i);
                            AppInfo tmpInfo = new AppInfo();
                            tmpInfo.appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                            tmpInfo.packageName = packageInfo.packageName;
                            tmpInfo.versionName = packageInfo.versionName;
                            tmpInfo.versionCode = packageInfo.versionCode;
                            tmpInfo.appIcon = packageInfo.applicationInfo.loadIcon(getPackageManager());
                            // The rows follow the package manager's order, not the saved order. A
                            // saved name with no installed package adds no row.
                            if (apps.contains(packageInfo.packageName)) {
                                found.add(tmpInfo);
                            }
                        }
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                mList.addAll(found);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }).start();
            }
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }


    private void setConnectText() {
        // The look depends on whether an IMEI is saved and on the state. For example, a saved IMEI
        // with state 5 gives the connected circle, no spin and the disconnect text. No IMEI with
        // state 6 gives the bonding text and a spinning circle.
        int state = mBlueToothManager.getState();
        String imei = SPUtils.getStringValue(mContext, "ble_imei");
        if (TextUtils.isEmpty(imei)) {
            ivCircle.setImageResource(R.drawable.ic_bt_unbind_circle);
            ivConnect.setImageResource(R.drawable.ic_bt_unbind);
            if (state == 1 || state == 6) {
                tvConnect.setText(R.string.ble_device_bonding);
                ivCircle.startAnimation(mOperatingAnim);
            } else {
                tvConnect.setText(R.string.connect);
                ivCircle.clearAnimation();
            }
            // The unbind menu is shown only while an IMEI is saved.
            menu.setVisibility(View.GONE);
        } else {
            // The connecting circle is the default here; case 5 replaces it with the connected
            // circle.
            ivCircle.setImageResource(R.drawable.ic_bt_connecting_circle);
            ivConnect.setImageResource(R.drawable.ic_bt_bound);
            switch (state) {
                case 4:
                    tvConnect.setText(R.string.ble_binded_connecting);
                    ivCircle.startAnimation(mOperatingAnim);
                    break;
                case 5:
                    ivCircle.clearAnimation();
                    ivCircle.setImageResource(R.drawable.ic_bt_connected_circle);
                    tvConnect.setText(R.string.disconnect);
                    break;
                default:
                    tvConnect.setText(R.string.connect);
                    ivCircle.clearAnimation();
                    break;
            }
            menu.setVisibility(View.VISIBLE);
        }
    }

    private void initAnimation() {
        mOperatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotating);
        // A linear interpolator keeps the rotation at one steady speed, with no easing at the
        // start or end of each turn.
        LinearInterpolator lin = new LinearInterpolator();
        mOperatingAnim.setInterpolator(lin);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only toggles the adapter. The switch icon changes later, when mReceiver gets
            // ACTION_STATE_CHANGED.
            case R.id.iv_bluetooth:
                if (mBluetoothAdapter != null) {
                    if (mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.disable();
                    } else {
                        mBluetoothAdapter.enable();
                    }
                }
                break;
            case R.id.setting_notification_rl:
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                break;
            case R.id.notify_remind_rl:
                // Set before leaving, so the onResume that follows the app picker reloads the
                // list.
                isUpdateAppList = true;
                startActivity(new Intent(mContext, AddNotifyAppActivity.class));
                break;
            case R.id.contact_permission_rl:
                PermissionPageUtils.settingPermissionActivity(this);
                break;

            case R.id.circle_iv:
                // In states 1, 4 and 6 a tap calls disconnect. In any other state, an adapter that
                // is off is only turned on, and the next tap goes on. With the adapter on, no
                // saved IMEI starts the scan-to-bind flow, and a saved IMEI goes to
                // bleConnectOrDisconnect. For example, state 5 with a saved IMEI reaches
                // bleConnectOrDisconnect, which disconnects.
                int state = mBlueToothManager.getState();
                if (state == 1 || state == 4 || state == 6) {
                    mBlueToothManager.disconnect();
                } else {
                    if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.enable();
                    } else {
                        String imei = SPUtils.getStringValue(mContext, "ble_imei");

                        //手表未绑定，跳转绑定界面
                        if (TextUtils.isEmpty(imei)) {
                            onekeyConnectClick();
                        } else {
                            bleConnectOrDisconnect();
                        }
                    }
                }
                break;
            case R.id.connect_tips_tv:
                showNotificationTips();
                break;
            case R.id.smart_shot:

                Intent intent = new Intent(mContext, CameraActivity.class);
                startActivity(intent);

                break;

        }
    }

    private void showNotificationAccessDialog() {
        // The dialog has no cancel button. Its positive button opens the listener settings, and
        // onResume shows the outcome through isEnabled.
        DialogUtil.showMsgDialogNoCancelButton(DataDownloadActivity.this, R.string.need_notification_access, Gravity.CENTER, new DialogUtil.DialogClickListener() {
            @Override
            public void onPositiveClickEd(Dialog dialog, String content) {
            }

            @Override
            public void onPositiveClick(Dialog dialog) {
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                dialog.dismiss();
            }

            @Override
            public void onNegativeClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
    }

    private void showNotificationTips() {
        // The tips text is left-aligned, and both buttons only dismiss the dialog.
        DialogUtil.showMsgDialogNoCancelButton(DataDownloadActivity.this, R.string.notification_tips, Gravity.LEFT, new DialogUtil.DialogClickListener() {
            @Override
            public void onPositiveClickEd(Dialog dialog, String content) {
            }

            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onNegativeClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
    }

    private void showUnbindDialog() {
        DialogUtil.showMsgDialog(DataDownloadActivity.this, R.string.ble_device_unbind_hint, new DialogUtil.DialogClickListener() {
            @Override
            public void onPositiveClickEd(Dialog dialog, String content) {
            }

            @Override
            public void onPositiveClick(Dialog dialog) {
                // The screen is not redrawn here; it changes only when mReceiver gets one of its
                // broadcasts.
                mBlueToothManager.unbondDevice();
                dialog.dismiss();

            }

            @Override
            public void onNegativeClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
    }

    /**上报手表蓝牙解绑
     *
     */
    private void watchUnbindBlue(){
        // Reports only when a device bean exists and a Bluetooth address is saved; otherwise
        // nothing happens.
        DeviceBean deviceBean = UserBean.getInstance().deviceBean;
        String address = SPUtils.getStringValue(mContext, "ble_address");
        if(deviceBean!=null&&!TextUtils.isEmpty(address)){
            if(com.lanvofen.commcenter.utils.ContextUtil.isNetworkConnected(mContext)){
                NetWorkManager.getInstance().watchUnbindBlue(deviceBean.sn, address, new RequestCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        if(o instanceof String){
                            String res = (String) o;
                            Log.i(TAG, "onSuccess: "+res);
                            try {
                                JSONObject jsonObject = new JSONObject(res);
                                // optInt gives 0 when retCode is absent. Only 11016 shows the
                                // offline dialog; any other reply is only logged.
                                int retCode = jsonObject.optInt("retCode");
                                if(retCode==11016){
                                    DialogUtil.showSingleMsgDialog(DataDownloadActivity.this, getString(R.string.unbond_device_offline), null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onFail(ServerError serverError) {
                        Log.i(TAG, "onFail: ");
                    }
                });
            }else{
                Log.i(TAG, "watchUnbindBlue: network unavailable");
                // With no network nothing is sent, and the same offline dialog is shown.
                DialogUtil.showSingleMsgDialog(DataDownloadActivity.this, getString(R.string.unbond_device_offline), null);

            }
        }
    }

    private void onekeyConnectClick() {
        // Three outcomes in order: no BLE support shows a toast, an adapter that is off gets
        // turned on, and otherwise the scanner opens.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ToastUtils.showLong(mContext, R.string.ble_not_supported);
        } else if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        } else {
            jumpCaptureActivity();
        }
    }

    /**
     * 开启/断开连接
     */
    private void bleConnectOrDisconnect() {
        int state = mBlueToothManager.getState();
        Log.i(TAG, "bleConnectOrDisconnect: " + state);
        // States 4 and 5 disconnect. Any other state reconnects to the saved address, or opens the
        // scanner when no address is saved.
        switch (state) {
            case 5:
            case 4:
                mBlueToothManager.disconnect();
                break;
            default:
                String address = SPUtils.getStringValue(mContext, "ble_address");
                if (!TextUtils.isEmpty(address)) {
                    mBlueToothManager.connectByAddress(address);
                } else {
                    // Uses request code 0, like jumpCaptureActivity, so onActivityResult handles
                    // both scans the same way.
                    startActivityForResult(new Intent(mContext, CaptureActivity.class), 0);
                }
                break;
        }
    }

    private void jumpCaptureActivity() {
        Intent intent = new Intent(mContext, CaptureActivity.class);
        // Passes prompt_key 2; the scan from bleConnectOrDisconnect sends no such extra.
        intent.putExtra("prompt_key", 2);
        startActivityForResult(intent, 0);
    }


    private void initMenu() {
        menu = findViewById(R.id.menu_btn);
        menu.setText(R.string.unbind);
        menu.setTextColor(getResources().getColor(R.color.theme));
        // Only opens the unbind confirmation. setConnectText decides whether the button is
        // visible.
        menu.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                showUnbindDialog();
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        // These are refreshed on every resume because the adapter, the listener access and the
        // contacts permission can all change on other screens.
        if (mBluetoothAdapter != null) {
            bluetoothOnOrOff.setImageResource(mBluetoothAdapter.isEnabled() ? R.drawable.ic_open : R.drawable.ic_close);
        }
        //通知状态
        tvNotifyState.setImageResource(isEnabled() ? R.drawable.ic_open : R.drawable.ic_close);
        tvContactPermission.setImageResource(com.lanvofen.commcenter.utils.ContextUtil.checkPermission(this, Manifest.permission.READ_CONTACTS) ? R.drawable.ic_open : R.drawable.ic_close);

        //app集合
        if (isUpdateAppList) {
            isUpdateAppList = false;
            getAppList();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                if (data != null) {
                    // Only the text after the first '?' is used. For example, a?b?c splits into
                    // three parts and only b is decoded.
                    String barcode = data.getStringExtra("_extra_result");
                    String content = "";
                    if (!TextUtils.isEmpty(barcode) && barcode.contains("?")) {
                        String[] array = barcode.split("\\?");
                        // split drops trailing empty strings, so a code such as abc? gives one
                        // element and ends here silently, with no toast.
                        if (array != null && array.length > 1) {
                            content = array[1];
                            if (!TextUtils.isEmpty(content)) {
                                try {
                                    // If decoding throws, content keeps the raw text after '?',
                                    // and parse still receives it.
                                    content = new String(Base64Util.decryptBASE64(content), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            parse(content);
                        }
                    } else {
                        ToastUtils.showLong(mContext, R.string.illegal_device);
                    }
                }
            }
        }
    }


    private void deviceFirstConnect(final String imei) {
        // The flag defaults to true, so a device never reported is treated as first.
        boolean isFirst = SPUtils.getBooleanValue(getApplicationContext(), KEY_FIRST_BIND_BLE + imei, true);
        if (!isFirst) {
            Log.e(TAG, "deviceFirstConnect is not first");
            return;
        }
        // Sends the IMEI, the current user id and this app's package name.
        NetWorkManager.getInstance().deviceFirstConnect(imei, UserBean.getInstance().userid,getPackageName(), new RequestCallback() {
            @Override
            public void onSuccess(Object o) {
                if (o instanceof String) {
                    String res = (String) o;
                    Log.i(TAG, "onSuccess: " + res);
                    try {
                        JSONObject jsonObject = new JSONObject(res);
                        int retCode = jsonObject.optInt("retCode");
                        if (retCode == 0) {
                            // The flag is cleared only when retCode is 0. A failure, an error code
                            // or an unparsable reply leaves it true, so the next scan of the same
                            // IMEI reports again.
                            SPUtils.setBooleanValue(getApplicationContext(), KEY_FIRST_BIND_BLE + imei, false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError serverError) {

            }
        });
    }

    /**
     * content must hold '&'-separated key=value pairs, for example "imei=123&macAddress=AA:BB". A
     * single pair without '&', such as "imei=123", is rejected. Each piece is matched by
     * substring, with "imei" tested first, and the value is the text between the first and second
     * '='. Each call clears mImei before the IMEI is read into it.
     */
    private void parse(String content) {
        String address = null;
        mImei = null;
        if (!TextUtils.isEmpty(content) && content.contains("&")) {
            String[] contents = content.split("&");
            if (contents != null) {
                for (String str : contents) {
                    if (!TextUtils.isEmpty(str) && str.contains("=")) {
                        // Pieces are tested with contains, not an exact key match. So any piece
                        // whose text includes imei goes to mImei, even if it also includes
                        // macAddress.
                        if (str.contains("imei")) {
                            // The -1 limit keeps an empty value, so imei= leaves mImei empty and
                            // the check below rejects it.
                            mImei = str.split("=", -1)[1];
                        } else if (str.contains("macAddress")) {
                            address = str.split("=", -1)[1];
                        }
                    }
                }
                Log.i(TAG, "扫描结果----->蓝牙地址：" + address + "  IMEI：" + mImei);

                // Only the IMEI is required. The address is parsed and logged but is not passed to
                // bondDevice.
                if (TextUtils.isEmpty(mImei)) {
                    ToastUtils.showLong(mContext, R.string.illegal_device);
                } else {
                    // The bond request goes first; the server report then runs at most once per
                    // IMEI, through its flag.
                    mBlueToothManager.bondDevice(mImei);

                    deviceFirstConnect(mImei);
                }
            } else {
                ToastUtils.showLong(mContext, R.string.illegal_device);
            }
        } else {
            ToastUtils.showLong(mContext, R.string.illegal_device);
        }
    }


    private boolean isEnabled() {
        String pkgName = getPackageName();
        // A null or empty setting returns false without splitting.
        final String flat = Settings.Secure.getString(getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                // Names that fail to unflatten are skipped. One component from this package is
                // enough to return true.
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The four connection and bond actions only redraw the connect area.
            if ("com.ferace.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action) || "ferace_action_ble_bond_state_changed".equals(action) || "com.ferace.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)
                    || "com.ferace.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
                setConnectText();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // An adapter change updates the switch icon first, then redraws the connect area,
                // since bound and connecting visuals depend on the state.
                if (mBluetoothAdapter != null) {
                    boolean enabled = mBluetoothAdapter.isEnabled();
                    int resId = enabled ? R.drawable.ic_open : R.drawable.ic_close;
                    bluetoothOnOrOff.setImageResource(resId);
                    setConnectText();
                }
            }
        }
    };

    private void registerReceiver() {
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.ferace.bluetooth.le.ACTION_GATT_CONNECTED");
        mIntentFilter.addAction("com.ferace.bluetooth.le.ACTION_GATT_DISCONNECTED");
        mIntentFilter.addAction("com.ferace.bluetooth.le.ACTION_GATT_CONNECTING");
        mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mIntentFilter.addAction("ferace_action_ble_bond_state_changed");
        // Registered once in onCreate and paired with the unregister in onDestroy, so it stays
        // active while the activity is stopped in the background.
        registerReceiver(mReceiver, mIntentFilter);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the single registration from onCreate.
        unregisterReceiver(mReceiver);
    }
}
