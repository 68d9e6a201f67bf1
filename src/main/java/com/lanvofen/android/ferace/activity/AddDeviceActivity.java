/*
 * Lets the user type or scan a device IMEI and requests a verification code for it before binding.
 * Scanning starts CaptureActivity for a result that fills the text field. The next button sends
 * the IMEI, the user id and the package name through NetWorkManager. A retCode of "0" opens
 * VerificationCodeCheckActivity for a result, and when that returns RESULT_OK this screen hands
 * the data back to its own caller and finishes. The isLoading flag blocks repeat requests until
 * the callback answers.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import org.json.JSONObject;

public class AddDeviceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set when a code request is sent and cleared on both callback paths, so a double tap does not
     * send two requests.
     */
    private boolean isLoading;
    /**
     * These request codes tell the scanner result apart from the verification result in
     * onActivityResult.
     */
    private static final int REQUEST_QRCODE = 0;
    private static final int REQUEST_BIND = 1;

    EditText etImeiNumber;

    /**
     * Read from the launching intent; it only decides the need_refresh extra passed on after a
     * successful code request.
     */
    private boolean isFromDeviceManager = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        isFromDeviceManager = getIntent().getBooleanExtra("isFromDeviceManager", false);
        initTitleBar(R.string.add_device);
        initView();
    }

    private void initView() {
        etImeiNumber = (EditText) findViewById(R.id.imei_number_et);
        findViewById(R.id.rich_scan_tv).setOnClickListener(this);
        findViewById(R.id.next_step_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rich_scan_tv:
                Intent scanBindIntent = new Intent(mContext, CaptureActivity.class);
                scanBindIntent.putExtra("prompt_key", 1);
                startActivityForResult(scanBindIntent, REQUEST_QRCODE);
                break;
            case R.id.next_step_btn:
                String imei = etImeiNumber.getText().toString();
                // Only emptiness is checked; any non-empty text, including spaces, is sent as the
                // IMEI.
                if (TextUtils.isEmpty(imei)) {
                    ToastUtils.showLong(mContext, R.string.imei_not_null);
                } else {
                    //发送验证码
                    sendMsgVerificationCode(imei);
                }
                break;
        }
    }

    private void sendMsgVerificationCode(final String imei) {
        // A second tap while a request is pending is only logged and otherwise ignored.
        if (isLoading) {
            Log.d(TAG, "nextStep: isLoading true");
            return;
        }
        isLoading = true;
        NetWorkManager.getInstance().sendVerificationCode(UserBean.getInstance().userid
                , imei
                , getPackageName(), new RequestCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // A result that is not a String skips every branch and just clears
                        // isLoading, with no message shown.
                        if (result instanceof String) {
                            try {
                                JSONObject jo = new JSONObject((String) result);
                                String retCode = jo.optString("retCode");
                                // Only the exact string "0" counts as success; a missing retCode
                                // reads as "" and goes to the error branch.
                                if ("0".equals(retCode)) {
                                    //跳转至验证码确认页面
                                    Intent intent = new Intent(mContext, VerificationCodeCheckActivity.class);
                                    intent.putExtra("imei", imei);
                                    // need_refresh is true unless this screen was opened with
                                    // isFromDeviceManager set to true.
                                    intent.putExtra("need_refresh",isFromDeviceManager ? false : true);
                                    startActivityForResult(intent, REQUEST_BIND);
                                } else {
                                    // Falls back to a generic failure text when "message" is absent.
                                    String msg = jo.optString("message", getString(R.string.request_error));
                                    ToastUtils.showLong(AddDeviceActivity.this, msg);
                                }
                            } catch (Exception e) {
                                // Malformed JSON lands here with a generic toast; isLoading is
                                // still reset after the catch.
                                e.printStackTrace();
                                ToastUtils.showLong(AddDeviceActivity.this, R.string.request_error);
                            }
                        }
                        isLoading = false;
                    }

                    @Override
                    public void onFail(ServerError error) {
                        // A failure only unlocks the button again; no message is shown to the
                        // user.
                        isLoading = false;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_QRCODE) {
                // Scanned text replaces whatever was typed and is not checked until the next
                // button is pressed.
                String barcode = data.getStringExtra("_extra_result");
                etImeiNumber.setText(barcode);
            } else if (requestCode == REQUEST_BIND) {
                // The verification screen's result code and data are passed back unchanged, so
                // this screen's caller receives the bind result.
                setResult(resultCode, data);
                finish();
            }
        }
    }
}
