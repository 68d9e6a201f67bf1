/*
 * Shows the signed-in user's profile (nickname, phone or email, avatar), the bound device's name
 * and a live watch connection label, and opens a screen for each row the user taps. onCreateView
 * inflates the layout, then onActivityCreated wires every row to onClick, caches the views and
 * registers a broadcast receiver. onResume refills the labels from the shared UserBean singleton.
 * Connection broadcasts update the label through bleConnectStateChange. onDestroyView unregisters
 * the receiver. Some rows first check the contacts permission, the link state or whether a device
 * is bound, and show a dialog when the check fails.
 */
package com.lanvofen.android.ferace.fragment;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.githang.statusbar.StatusBarCompat;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragment;
import com.lanvofen.android.ferace.activity.AboutUsActivity;
import com.lanvofen.android.ferace.activity.AccountBindWxActivity;
import com.lanvofen.android.ferace.activity.CallForwardActivity;
import com.lanvofen.android.ferace.activity.CommonProblemActivity;
import com.lanvofen.android.ferace.activity.ContactsSyncActivity;
import com.lanvofen.android.ferace.activity.DataDownloadActivity;
import com.lanvofen.android.ferace.activity.DeviceLocationActivity;
import com.lanvofen.android.ferace.activity.DeviceManagementActivity;
import com.lanvofen.android.ferace.activity.ESimManagementActivity;
import com.lanvofen.android.ferace.activity.MainActivity;
import com.lanvofen.android.ferace.activity.MotionCircleActivity;
import com.lanvofen.android.ferace.activity.MyMedalActivity;
import com.lanvofen.android.ferace.activity.PersonalDetailsActivity;
import com.lanvofen.android.ferace.activity.SportPlanActivity;
import com.lanvofen.android.ferace.activity.SportsCalendarActivity;
import com.lanvofen.android.ferace.activity.TodayAttentionActivity;
import com.lanvofen.android.ferace.activity.TrainingPlanActivity;
import com.lanvofen.android.ferace.activity.WebViewActivity;
import com.lanvofen.android.ferace.bluetooth.BlueToothManager;
import com.lanvofen.android.ferace.entity.DeviceBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.PermissionPageUtils;
import com.lanvofen.android.ferace.view.CircleImageView;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One fragment acts as the click listener for all rows, so onClick tells them apart by view id.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "SettingsFragment";

    /**
     * Address of the operation guide page, opened in WebViewActivity by the operate guide row.
     */
    private static final String OPERATE_GUIDE_URL = "http://help.example/guide/";
    private static final int FIND_WATCH_ANDROID = 0X20;
    /**
     * Handles all five actions added in registerReceiver and reacts to each one the same way: it
     * re-reads the link state instead of trusting the action. Adding an action to the filter
     * without adding it here means that broadcast is received but ignored.
     */
    BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ferace.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)
                    || "ferace_action_ble_bond_state_changed".equals(action)
                    || "com.ferace.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)
                    || "com.ferace.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)
                    || BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                bleConnectStateChange();
            }
        }

    };
    /**
     * Root view returned by onCreateView; every findViewById in onActivityCreated goes through it.
     */
    private View mView;
    private TextView tvNickName;
    private TextView tvAcount;
    private TextView tvDevice;
    private CircleImageView headImage;
    /**
     * Shared Bluetooth manager; its getState() drives both the connection label and the eSIM check
     * in onClick.
     */
    private BlueToothManager mBlueToothManager;
    private TextView tvBleState;
    /**
     * eSIM row, kept as a field because onResume shows or hides it per device.
     */
    private View esim_rl;
    /**
     * Daily attention row, kept so onResume can hide it for non-Chinese locales.
     */
    private View attention_rl;
    /**
     * Kept so onHiddenChanged can scroll the page back to the top.
     */
    private ScrollView scrollview;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout params in XML are not applied
        // against the container.
        mView = inflater.inflate(R.layout.fragment_mine, null);
        return mView;
    }

    /**
     * Runs after onCreateView, so mView is already set; all view lookups depend on that order.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mView.findViewById(R.id.details_layout).setOnClickListener(this);
        mView.findViewById(R.id.sports_score_rl).setOnClickListener(this);
        mView.findViewById(R.id.my_device_rl).setOnClickListener(this);
        mView.findViewById(R.id.call_forward_rl).setOnClickListener(this);
        mView.findViewById(R.id.account_bind_rl).setOnClickListener(this);
        mView.findViewById(R.id.ble_connect_rl).setOnClickListener(this);
        mView.findViewById(R.id.about_us_rl).setOnClickListener(this);
        mView.findViewById(R.id.about_contacts_rl).setOnClickListener(this);
        mView.findViewById(R.id.training_plan_rl).setOnClickListener(this);
        mView.findViewById(R.id.help_rl).setOnClickListener(this);
        mView.findViewById(R.id.health_advisory_rl).setOnClickListener(this);
        mView.findViewById(R.id.sport_calendar_rl).setOnClickListener(this);
        mView.findViewById(R.id.operate_guide_rl).setOnClickListener(this);
        mView.findViewById(R.id.my_medal_rl).setOnClickListener(this);
        mView.findViewById(R.id.query_location_rl).setOnClickListener(this);
        mView.findViewById(R.id.motion_circle_rl).setOnClickListener(this);
        esim_rl = mView.findViewById(R.id.esim_rl);
        esim_rl.setOnClickListener(this);


        attention_rl = mView.findViewById(R.id.attention_rl);
        attention_rl.setOnClickListener(this);
        tvNickName = (TextView) mView.findViewById(R.id.nick_name_tv);
        tvAcount = (TextView) mView.findViewById(R.id.number_tv);
        tvDevice = (TextView) mView.findViewById(R.id.con_device_name);
        headImage = (CircleImageView) mView.findViewById(R.id.device_head_iv);

        scrollview = (ScrollView) mView.findViewById(R.id.scrollview);

        mBlueToothManager = BlueToothManager.getInstance(mActivity);
        tvBleState = (TextView) mView.findViewById(R.id.ble_device_name);

        // Must stay paired with the unregister call in onDestroyView, or the receiver outlives the
        // view it writes to.
        registerReceiver();
    }

    /**
     * Refreshes every label on each return to the foreground, because profile and device data can
     * change on other screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        // With no bound device the name is cleared, but the eSIM row keeps whatever visibility it
        // last had.
        if (UserBean.getInstance().deviceBean != null) {
            String deviceName = UserBean.getInstance().deviceBean.deviceNickName;
            // Long names are cut to 10 characters plus an ellipsis, for example a 14-character
            // name becomes its first 10 characters followed by "...", 13 characters in all.
            if (deviceName.length() > 10)
                deviceName = deviceName.substring(0, 10) + "...";
            tvDevice.setText(deviceName);
            // The eSIM row appears only when the device's y_esim flag is exactly 1; any other
            // value hides it.
            if (UserBean.getInstance().deviceBean.y_esim == 1) {
                esim_rl.setVisibility(View.VISIBLE);
            } else {
                esim_rl.setVisibility(View.GONE);
            }
        } else {
            tvDevice.setText(null);
        }
        refreshData();
        // The attention row is only ever hidden here, never made visible again, so once hidden it
        // stays gone while this view exists.
        if (!ContextUtil.isZh(mActivity)) {
            attention_rl.setVisibility(View.GONE);
        }
        // Called directly as well, because a broadcast sent while the fragment was paused still
        // leaves the label to be brought up to date.
        bleConnectStateChange();
    }

    /**
     * Registers on the host activity's context, so unregistering must also go through mActivity.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ferace.bluetooth.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.ferace.bluetooth.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.ferace.bluetooth.le.ACTION_GATT_CONNECTING");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("ferace_action_ble_bond_state_changed");
        mActivity.registerReceiver(mBleReceiver, filter);
    }

    /**
     * Sets the label to connected only for state 5; every other state shows disconnected.
     */
    private void bleConnectStateChange() {
        // Broadcasts can arrive while the fragment is detached, when string resources and views
        // must not be touched.
        if (!isAdded()) {
            return;
        }
        int state = mBlueToothManager.getState();
        // state 5 means the watch is connected
        tvBleState.setText(state == 5 ? R.string.connected : R.string.disconnected);
    }

    /**
     * Public so the host can refresh the profile; the null check covers calls made before
     * onActivityCreated has looked up the views.
     */
    public void refreshData() {
        if (!isAdded() || tvNickName == null) {
            return;
        }
        tvNickName.setText(UserBean.getInstance().userName);
        // Shows the mobile number, or the email when the number is null or empty.
        tvAcount.setText(TextUtils.isEmpty(UserBean.getInstance().mobileNo) ? UserBean.getInstance().email : UserBean.getInstance().mobileNo);
        // The avatar falls back to the default drawable when the photo URL fails to load;
        // Glide.with(getActivity()) ties the request to the host activity's lifecycle.
        Glide.with(getActivity())
                .load(UserBean.getInstance().photoUrl)
                .error(R.drawable.ic_default_avatar)
                .into(headImage);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.details_layout:
                intent = new Intent(mActivity, PersonalDetailsActivity.class);
                // Passes the flag as the string "1", not a boolean, so the receiving screen must
                // read it as a string.
                intent.putExtra("isShow", "1");
                startActivity(intent);
                break;
            case R.id.sports_score_rl://跳运动单
                jumpStatistics();
                break;
            case R.id.my_device_rl:
                startActivity(new Intent(mActivity, DeviceManagementActivity.class));
                break;
            case R.id.call_forward_rl:
                startActivity(new Intent(mActivity, CallForwardActivity.class));
                break;
            case R.id.account_bind_rl:
                intent = new Intent(mActivity, AccountBindWxActivity.class);
                intent.putExtra("title_key", getResources().getString(R.string.account_bind));
                startActivity(intent);
                break;
            case R.id.ble_connect_rl:
                startActivity(new Intent(mActivity, DataDownloadActivity.class));
                break;
            case R.id.about_us_rl:
                // Casts the host to MainActivity to pass along its cached about data, so this row
                // assumes that host.
                startActivity(new Intent(mActivity, AboutUsActivity.class).putExtra("data", ((MainActivity) getActivity()).mAboutJsonData));
                break;
            case R.id.about_contacts_rl:
                // Without the contacts permission the sync screen is not opened; the dialog's
                // button sends the user to the system permission settings instead.
                if (com.lanvofen.commcenter.utils.ContextUtil.checkPermission(getActivity(), Manifest.permission.READ_CONTACTS)) {
                    startActivity(new Intent(mActivity, ContactsSyncActivity.class));
                } else {
                    DialogUtil.showSingleMsgDialog(getActivity(), R.string.not_allow_contact_permission, R.string.go_to_settings, new DialogUtil.DialogClickListener() {
                        @Override
                        public void onPositiveClick(Dialog alertDialog) {
                            PermissionPageUtils.settingPermissionActivity(getActivity());
                            alertDialog.dismiss();
                        }

                        @Override
                        public void onPositiveClickEd(Dialog alertDialog, String code) {

                        }

                        @Override
                        public void onNegativeClick(Dialog alertDialog) {

                        }
                    });
                }

                break;
            case R.id.training_plan_rl:
                startActivity(new Intent(mActivity, TrainingPlanActivity.class));
                break;
            case R.id.attention_rl:
                startActivity(new Intent(mActivity, TodayAttentionActivity.class));
                break;
            case R.id.help_rl:
                startActivity(new Intent(mActivity, CommonProblemActivity.class));
                break;
            case R.id.health_advisory_rl:
                // The URL comes from MainActivity when it is the host, otherwise an empty string
                // is sent.
                startActivity(new Intent(mActivity, WebViewActivity.class)
                        .putExtra("title", mActivity.getString(R.string.health_advisory))
                        .putExtra("url", mActivity instanceof MainActivity ? ((MainActivity) getContext()).getHealthNewUrl() : ""));
                break;
            case R.id.esim_rl:
                // The eSIM screen needs a live watch link (state 5); otherwise the dialog offers
                // the same connection screen as the Bluetooth row.
                if (mBlueToothManager.getState() != 5) {
                    DialogUtil.showMsgDialog(mActivity, R.string.esim_ble_disconnect_hint, new DialogUtil.DialogClickListener() {
                        @Override
                        public void onPositiveClick(Dialog alertDialog) {
                            startActivity(new Intent(mActivity, DataDownloadActivity.class));
                            alertDialog.dismiss();
                        }

                        @Override
                        public void onPositiveClickEd(Dialog alertDialog, String code) {

                        }

                        @Override
                        public void onNegativeClick(Dialog alertDialog) {
                            alertDialog.dismiss();
                        }
                    });
                } else {
                    startActivity(new Intent(mActivity, ESimManagementActivity.class));
                }

                break;
            case R.id.sport_calendar_rl:
                startActivity(new Intent(mActivity, SportsCalendarActivity.class));
                break;
            case R.id.operate_guide_rl:
                jumpWebViewActivity(getResources().getString(R.string.operate_guide), OPERATE_GUIDE_URL);
                break;
            case R.id.my_medal_rl:
                startActivity(new Intent(mActivity, MyMedalActivity.class));
                break;
            case R.id.query_location_rl:
                startActivity(new Intent(mActivity, DeviceLocationActivity.class));
                break;
            case R.id.motion_circle_rl:
                startActivity(new Intent(mActivity, MotionCircleActivity.class));
                break;
            default:
                break;
        }

    }

    /**
     * With no bound device it asks the host to show its bind dialog; the try block swallows the
     * failure if the host is not a MainActivity.
     */
    private void jumpStatistics() {
        if (UserBean.getInstance().deviceBean == null) {
            try {
                MainActivity mainActivity = (MainActivity) getContext();
                mainActivity.showBindDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The URL is the base address, a locale path, then the serial and time, for example
            // serial ABC gives "...transcript.html?sn=ABC&time=" followed by the current epoch
            // milliseconds.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("http://watch.example/watch4g");
            if (ContextUtil.isZh(getActivity())) {
                stringBuilder.append("/app/yidongsport/transcript.html?sn=");
            } else {
                stringBuilder.append("/en/app/yidongsport/transcript.html?sn=");
            }
            // The time parameter makes each opening produce a different URL for the same device.
            stringBuilder.append(UserBean.getInstance().deviceBean.sn).append("&time=").append(System.currentTimeMillis());
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("title", getString(R.string.transcript));
            intent.putExtra("url", stringBuilder.toString());
            startActivity(intent);
        }
    }

    /**
     * Asks the server for the sport plan page and opens it when retCode is "0"; any other code
     * shows the server's message as a toast.
     */
    private void querySportPlanWebSite() {
        NetWorkManager.getInstance().querySportPlanWebSite(UserBean.getInstance().userid, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {

                // A null response and a failed request both do nothing, and invalid JSON is only
                // logged.
                if (object != null) {
                    try {
                        // Assumes the success payload is the raw JSON string.
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        String message = jo.optString("message");
                        if ("0".equals(retCode)) {
                            String trainingPlan = jo.optString("data");
                            Intent intent = new Intent(mActivity, SportPlanActivity.class);
                            intent.putExtra("url", trainingPlan);
                            startActivity(intent);
                        } else {
                            ToastUtils.showLong(mActivity, message);
                        }
                    } catch (JSONException e) {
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
     * Common launcher for web pages: WebViewActivity reads the "title" and "url" extras.
     */
    private void jumpWebViewActivity(String title, String url) {
        Intent intent = new Intent(mActivity, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }


    /**
     * Sends the bound device's serial to the location upload endpoint; with no device bound the
     * map is sent empty.
     */
    private void uploadDeviceLoc() {
        DeviceBean deviceBean = UserBean.getInstance().deviceBean;
        HashMap<String, String> reqBean = new HashMap<>();
        if (deviceBean != null) {
            reqBean.put("sn", deviceBean.sn);
        }
        NetWorkManager.getInstance().watchUploadLocation(reqBean, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                // Only logs the response; nothing on screen changes.
                Log.i(TAG, "onSuccess: " + object.toString());
            }

            @Override
            public void onFail(ServerError serverError) {
            }
        });
    }

    /**
     * Colors the status bar as soon as the view exists, before the first show.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setStatusBar();
    }

    /**
     * The fragment is shown and hidden rather than rebuilt, so the status bar color is set again
     * on each show, and the page scrolls back to the top on hide so it reopens at its start.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden)
            setStatusBar();
        else
            scrollview.smoothScrollTo(0, 0);
    }

    /**
     * The color is only applied on API 23 and above; on older versions the status bar keeps its
     * current color.
     */
    private void setStatusBar() {
        if (Build.VERSION.SDK_INT >= 23)
            StatusBarCompat.setStatusBarColor(getActivity(), getResources().getColor(R.color.layout_title_color));
    }

    /**
     * Balances registerReceiver from onActivityCreated, keeping one registration per created view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mActivity.unregisterReceiver(mBleReceiver);
    }
}
