/*
 * Lets the user edit a watch's nickname, SIM number and one emergency contact, either to bind a
 * new watch by IMEI or to update a device that is already bound. onCreate reads the mode flag,
 * IMEI, device bean and a refresh flag from the launching Intent, and initView then sets up the
 * layout for that mode and prefills fields from the bean. The title-bar button and unbindDevice in
 * bind mode both go to nextStep. nextStep checks the name, builds one parameter map and hands it
 * to bindDevice or saveDeviceInfo. A successful bind may reload the user's device list before
 * finishing with the IMEI as the result. The unbind confirmation only returns result code 111 to
 * the caller.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.entity.DeviceBean;
import com.lanvofen.android.ferace.entity.EmergencyContact;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.DensityUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.view.CustomEditText;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/** 绑定手表,修改设备信息 */
public class DeviceInformationActivity extends BaseActivity {
    /**
     * Intent extra keys the caller uses to pass the mode, the device bean and the IMEI into this
     * screen.
     */
    public static final String FLAG = "_flag";
    public static final String EXTRA_DEVICE = "_device_info";
    public static final String EXTRA_IMEI = "_imei";

    public static final int FLAG_INFO = 0; // 正常设置模式
    public static final int FLAG_BIND = 1; // 绑定设备
    private Button btnBound;
    /**
     * Read from the "need_refresh" extra; when true, a successful bind reloads the device list
     * into UserBean before the screen closes.
     */
    private boolean needRefresh;
    private CustomEditText edWacthName;
    private CustomEditText edWatchNumbers;
    private CustomEditText edEmergencyContact;
    private CustomEditText edEmergencyCall;
    private TextView tvImei;
    private TextView tvTerminalVersion;
    private Button btnSave;
    private final int REQUEST_DEVICE_NAME = 0;
    private final int REQUEST_DEVICE_NUM = 1;
    private final int REQUEST_EMERGENCY_CONTACT = 2;
    private final int REQUEST_EMERGENCY_CALL = 3;
    private int mFlag; // 0: 正常设置模式, 1:绑定手表到列表
    /**
     * Used only on the bind path: sent as "imei" and handed back to the caller in bindSucc.
     */
    private String mImei;
    /**
     * May be null; saveDeviceInfo reads its sn, so info mode needs a non-null bean.
     */
    private DeviceBean mDeviceBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_information);
        initTitleBar(R.string.device_information);
        needRefresh = getIntent().getBooleanExtra("need_refresh", false);
        // Falls back to FLAG_INFO when the caller passes no flag.
        mFlag = getIntent().getIntExtra(FLAG, FLAG_INFO);
        mImei = getIntent().getStringExtra(EXTRA_IMEI);
        mDeviceBean = (DeviceBean) getIntent().getSerializableExtra(EXTRA_DEVICE);

        initView();
    }

    private void initView() {
        btnSave = (Button) findViewById(R.id.menu_btn);
        btnSave.setTextColor(getResources().getColor(R.color.sport_value_color));
        // Converts 10dp into pixels for the current screen density before using it as padding on
        // all four sides.
        int padding = DensityUtil.dip2px(mContext, 10);
        btnSave.setPadding(padding, padding, padding, padding);

        tvImei = (TextView) findViewById(R.id.tv_imei);
        tvTerminalVersion = (TextView) findViewById(R.id.tv_terminal_version);
        edWacthName = (CustomEditText) findViewById(R.id.watch_name_et);
        edWatchNumbers = (CustomEditText) findViewById(R.id.watch_numbers_et);
        edEmergencyContact = (CustomEditText) findViewById(R.id.emergency_contact_et);
        edEmergencyCall = (CustomEditText) findViewById(R.id.emergency_call_et);
        btnBound = (Button) findViewById(R.id.unbind_btn);
        // Bind mode hides the version row, fills in a default name and relabels the bottom button
        // as bind, so that button submits instead of unbinding.
        if (mFlag == FLAG_BIND) {
            findViewById(R.id.terminal_version_rl).setVisibility(View.GONE);
            tvImei.setText(mImei);
            edWacthName.setText(getResources().getString(R.string.device_default_name));
            btnBound.setText(R.string.bind);
            btnBound.setBackgroundResource(R.drawable.btn_default_bg);
        } else {
            btnSave.setText(R.string.save);
            btnSave.setVisibility(View.VISIBLE);
        }
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep();
            }
        });

        // Runs after the mode branch, so a supplied bean overrides the IMEI and default name set
        // above.
        if (mDeviceBean != null) {
            tvImei.setText(mDeviceBean.imei);
            tvTerminalVersion.setText(mDeviceBean.deviceVersion);
            edWacthName.setText(mDeviceBean.deviceNickName);
            edWatchNumbers.setText(mDeviceBean.simPhone);
            // 只显示第一个紧急联系人
            if (!TextUtils.isEmpty(mDeviceBean.emergencyContacts)) {
                // The contacts are stored as a JSON array string and turned back into a list with
                // Gson.
                List<EmergencyContact> emergencyContacts = new Gson().fromJson(mDeviceBean.emergencyContacts, new TypeToken<List<EmergencyContact>>() {
                }.getType());
                // Guards against a parse result of null or an empty array, leaving both contact
                // fields blank.
                if (emergencyContacts != null && emergencyContacts.size() > 0) {
                    EmergencyContact contact = emergencyContacts.get(0);
                    edEmergencyContact.setText(contact.name);
                    edEmergencyCall.setText(contact.phone);
                }
            }
        }
    }

    /**
     * In bind mode the bottom button submits the form like the save button does. Otherwise it asks
     * for confirmation and sends no request itself; the caller gets result code 111.
     */
    public void unbindDevice(View v) {
        if (mFlag == FLAG_BIND) {
            nextStep();
        } else {
            DialogUtil.showMsgDialog(DeviceInformationActivity.this, R.string.sure_unbind_device, new DialogUtil.DialogClickListener() {
                @Override
                public void onPositiveClick(Dialog dialog) {
                    // The result is set before finish so the caller receives 111 rather than the
                    // default cancelled result.
                    setResult(111);
                    finish();
                    dialog.dismiss();
                }

                @Override
                public void onPositiveClickEd(Dialog dialog, String str) {

                }

                @Override
                public void onNegativeClick(Dialog dialog) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Only the device name is required; the SIM number and contact fields may be empty and are
     * sent as empty strings.
     */
    private void nextStep() {
        String deviceName = edWacthName.getText().toString();
        if (TextUtils.isEmpty(deviceName)) {
            ToastUtils.showLong(mContext, R.string.empty_watch_name);
        } else {
            String deviceNum = edWatchNumbers.getText().toString();
            String emergencyContact = edEmergencyContact.getText().toString();
            String emergencyCall = edEmergencyCall.getText().toString();

            // Exactly one contact is always sent, even with both fields blank, in the same JSON
            // array shape that initView reads back.
            List<EmergencyContact> list = new ArrayList<EmergencyContact>();
            EmergencyContact contact = new EmergencyContact();
            contact.name = emergencyContact;
            contact.phone = emergencyCall;
            list.add(contact);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("userId", UserBean.getInstance().userid);
            params.put("deviceNicName", deviceName);
            params.put("simPhone", deviceNum);
            params.put("emergencyContacts", new Gson().toJson(list));

            // The mode decides which identifier is added: imei for binding, the bean's sn for
            // saving.
            if (mFlag == FLAG_BIND) {
                bindDevice(params);
            } else {
                saveDeviceInfo(params);
            }
        }
    }

    /**
     * Adds the device sn to the shared map and sends the update. Responses that are not a String
     * are ignored, and JSON parse errors are only logged.
     */
    private void saveDeviceInfo(HashMap<String, String> params) {
        params.put("sn", mDeviceBean.sn);

        NetWorkManager.getInstance().updateBindDeviceInfo(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                if (object instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        String message = jo.optString("message");
                        // optString turns a numeric 0 into "0", so the check matches retCode
                        // whether the server sends it as a string or a number.
                        if ("0".equals(retCode)) {
                            ToastUtils.showLong(mContext, R.string.device_save_success);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // On any other code the server's own message is shown and the screen
                            // stays open for another try.
                            ToastUtils.showLong(mContext, message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError error) {
                ToastUtils.showLong(mContext, R.string.save_fail);
            }
        });
    }

    /**
     * Adds the IMEI to the shared map and sends the bind request. A successful bind either
     * refreshes the device list first or finishes at once, depending on needRefresh.
     */
    private void bindDevice(HashMap<String, String> params) {
        params.put("imei", mImei);

        NetWorkManager.getInstance().bindDevice(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                if (object instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        String message = jo.optString("message");
                        if ("0".equals(retCode)) {
                            if (needRefresh) {
                                getUserDeviceList();
                            } else {
                                bindSucc();
                            }
                        } else {
                            ToastUtils.showLong(mContext, message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError error) {
                ToastUtils.showLong(mContext, R.string.request_error);
            }
        });
    }

    /**
     * Every outcome ends in bindSucc: a non-zero retCode, a parse error or a network failure still
     * closes the screen as bound, because the bind call has already succeeded.
     */
    private void getUserDeviceList() {
        NetWorkManager.getInstance().getUserDeviceList(UserBean.getInstance().userid, getPackageName(), new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                if (object instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        if ("0".equals(retCode)) {
                            // "data" holds the device list as a JSON array string, which Gson maps
                            // to DeviceBean objects.
                            String data = jo.optString("data");
                            List<DeviceBean> tempList = new Gson().fromJson(data, new TypeToken<List<DeviceBean>>() {
                            }.getType());
                            // UserBean is only touched when the list is non-empty. The newly bound
                            // IMEI is then made the current device.
                            if (tempList != null && tempList.size() > 0) {
                                UserBean.getInstance().addDevice(tempList);
                                UserBean.getInstance().setCurDevice(mImei);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                bindSucc();
            }

            @Override
            public void onFail(ServerError error) {
                bindSucc();
            }
        });
    }

    /**
     * Returns RESULT_OK with the bound IMEI under "imei". The toast uses mContext and is issued
     * after finish.
     */
    private void bindSucc() {
        setResult(RESULT_OK, new Intent().putExtra("imei", mImei));

        finish();
        ToastUtils.showLong(mContext, R.string.device_bind_success);
    }
}
