/*
 * Runs the code check that comes before opening the information screen for the device whose imei
 * arrives in the intent. Three taps drive it: resending a code to the account, which is followed
 * by a ten-second countdown on the same text; sending a code to a phone number typed into a
 * dialog; and submitting the typed code. Each server reply is a JSON string, and a retCode of "0"
 * means success. A successful compare opens DeviceInformationActivity for a result, and whatever
 * result it returns is passed up as this screen's own result before the screen finishes.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.ValidationUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import org.json.JSONObject;

/**
 * description: 验证
 */
public class VerificationCodeCheckActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Serves as both the resend button and the countdown display, so its clickable flag is what
     * keeps resend requests from overlapping.
     */
    private TextView tvRichScan;
    private EditText edtVerCode;
    private String imei;
    /**
     * Read from the intent and passed unchanged to the device information screen.
     */
    private boolean need_refresh;
    /**
     * True while a compare request is in flight; nextStep sets it and both of that request's
     * callbacks clear it.
     */
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_code_review);
        initTitleBar(R.string.verification_code_review);
        need_refresh = getIntent().getBooleanExtra("need_refresh", false);
        initView();
        imei = getIntent().getStringExtra("imei");
    }

    private void initView() {
        tvRichScan = (TextView) findViewById(R.id.rich_scan_tv);
        edtVerCode = (EditText) findViewById(R.id.vercode_et);
        mTextView = (TextView) findViewById(R.id.verification_code_iphone_tv);
        tvRichScan.setOnClickListener(this);
        mTextView.setOnClickListener(this);
        findViewById(R.id.next_step_btn).setOnClickListener(this);
    }

    /**
     * Seconds left on the resend countdown; it starts at 10 and is set back to 10 when a countdown
     * ends, so each run lasts ten seconds.
     */
    private int times = 10;
    private Runnable reSendRunnable;
    private TextView mTextView;

    /**
     * Shows the full count at once, then reposts itself every second. With times at 10 the text
     * reads 10, then 9 after one second, down to 1 after nine seconds. On the tenth tick times
     * reaches 0, so the label returns to the get-code text and the view becomes clickable again.
     */
    private void initResend() {
        tvRichScan.setText(getResources().getString(R.string.verification_code_down, times));
        tvRichScan.setClickable(false);
        reSendRunnable = new Runnable() {
            @Override
            public void run() {
                // The decrement comes before the check, so the text shows the seconds still left
                // to wait.
                times--;
                if (times <= 0) {
                    times = 10;
                    tvRichScan.setText(R.string.get_vercode);
                    tvRichScan.setClickable(true);
                } else {
                    tvRichScan.setText(getResources().getString(R.string.verification_code_down, times));
                    tvRichScan.setClickable(false);
                    // Reposting this same runnable keeps a single chain of ticks running for the
                    // countdown.
                    tvRichScan.postDelayed(this, 1000);
                }
            }
        };
        tvRichScan.postDelayed(reSendRunnable, 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_step_btn:
                // Empty input is stopped here, so nextStep only receives a non-empty code.
                String verifyNo = edtVerCode.getText().toString();
                if (!TextUtils.isEmpty(verifyNo)) {
                    nextStep(verifyNo);
                } else {
                    ToastUtils.showShort(mContext, R.string.empty_vercode);
                }
                break;

            case R.id.rich_scan_tv:
                // Disabled before the request so a second tap cannot send it twice. A failure makes
                // it clickable again; after a success the countdown does.
                tvRichScan.setClickable(false);
                reGetVerifyCode();
                break;

            case R.id.verification_code_iphone_tv:
                // The dialog hands back the typed number. It stays open while the number fails the
                // mobile-number check, so the user can correct it, and it closes once the send
                // request has been started.
                DialogUtil.showMsgDialogEd(this, getString(R.string.empty_phone_number), new DialogUtil.DialogClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                    }

                    @Override
                    public void onPositiveClickEd(Dialog dialog, String iphone) {
                        if (!ValidationUtils.isMobileNO(iphone)) {
                            ToastUtils.showLong(mContext, R.string.empty_correct_phone_number);
                        } else {
                            sendMsgVerificationCode(iphone);
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onNegativeClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
                break;
        }
    }

    private void sendMsgVerificationCode(String iphone) {
        // Feedback appears only when the reply is a JSON string: a confirmation on retCode "0",
        // and otherwise the server's message.
        NetWorkManager.getInstance().sendMsgVerificationCode(UserBean.getInstance().userid, imei, iphone, new RequestCallback() {
            @Override
            public void onSuccess(Object obj) {
                if (obj instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) obj);
                        String retCode = jo.optString("retCode");
                        if ("0".equals(retCode)) {
                            ToastUtils.show(VerificationCodeCheckActivity.this, getString(R.string.has_been_issued), Toast.LENGTH_SHORT);
                        } else {
                            // Falls back to a generic failure text when "message" is absent.
                            String msg = jo.optString("message", getString(R.string.request_error));
                            ToastUtils.showLong(VerificationCodeCheckActivity.this, msg);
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

    private void reGetVerifyCode() {
        // Sends the package name along with the user id and imei. A retCode of "0" starts the
        // countdown, which keeps the view unclickable until it ends; an error code, a parse
        // failure or a request failure makes it clickable again.
        NetWorkManager.getInstance().sendVerificationCode(UserBean.getInstance().userid, imei, getPackageName(), new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                if (object instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        if ("0".equals(retCode)) {
                            initResend();
                        } else {
                            tvRichScan.setClickable(true);
                            String msg = jo.optString("message", getString(R.string.request_error));
                            ToastUtils.showLong(VerificationCodeCheckActivity.this, msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        tvRichScan.setClickable(true);
                    }
                }
            }

            @Override
            public void onFail(ServerError error) {
                ToastUtils.showLong(VerificationCodeCheckActivity.this, R.string.request_error);
                tvRichScan.setClickable(true);
            }
        });
    }


    private void nextStep(String verifyNo) {
        // A tap while a compare is pending is only logged, so at most one compare request runs at
        // a time.
        if (isLoading) {
            Log.d(TAG, "nextStep: isLoading true");
        } else {
            isLoading = true;
            NetWorkManager.getInstance().compareVerificationCode(UserBean.getInstance().userid, imei, verifyNo, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    if (object instanceof String) {
                        try {
                            JSONObject jo = new JSONObject((String) object);
                            String retCode = jo.optString("retCode");
                            // Read before the retCode check and used as the toast text for any
                            // non-zero code.
                            String message = jo.optString("message");
                            if ("0".equals(retCode)) {
                                Intent intent = new Intent(mContext, DeviceInformationActivity.class);
                                // The extras carry the flag 1, the imei under "_imei", and the
                                // need_refresh value read in onCreate.
                                intent.putExtra("_flag", 1);
                                intent.putExtra("_imei", imei);
                                intent.putExtra("need_refresh", need_refresh);
                                startActivityForResult(intent, 0);
                            } else {
                                ToastUtils.showLong(mContext, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Cleared after any reply, including non-string replies and parse errors, so a
                    // later tap can submit again.
                    isLoading = false;
                }

                @Override
                public void onFail(ServerError error) {
                    isLoading = false;
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded whatever its request and result codes, and this screen then
        // closes, so the caller receives the device screen's result directly.
        setResult(resultCode, data);
        finish();

    }
}
