/*
 * Runs an eSIM profile download to a Bluetooth-connected device and shows its progress and result.
 * openAction starts the screen with an ActiveType and an IMEI as extras; onCreate reads them, and
 * initEsim either calls downloadProfile at once or, when the manager's state is not 5, shows a
 * dialog that can open DataDownloadActivity. The shared downloadCallback sends percentages to the
 * device, and on finish it enables the returned ICCID through a nested callback, saves it, reports
 * 100 and closes this screen and GetDeviceInfoAcivity. View updates are posted with runOnUiThread
 * and are skipped once isFinishing is true.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.bluetooth.BlueToothManager;
import com.lanvofen.android.ferace.utils.ActivityCollector;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.view.EsimStateView;
import com.lanvofen.commcenter.utils.SPUtils;
import com.bravonor.lpa.ActiveType;
import com.bravonor.lpa.AsyncCallback;

import org.jetbrains.annotations.Nullable;

public class AccountConfigDowloadAcivity extends BaseActivity {

    /**
     * openAction writes these intent extra keys and onCreate reads them, so both sides must use
     * the same constants.
     */
    private static final String KEY_ACTIVITY_TYPE = "_activity_type";
    private static final String KEY_IMEI = "_imei";

    private BlueToothManager mBlueToothManager;
    private ActiveType mActiveType;
    private EsimStateView mEsimStateView;

    private ImageView mIvPoint;
    private AnimationDrawable mAnimationDrawable;
    private String mIMEI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_dowload);
        initTitleBar(R.string.eSIM_management);

        mEsimStateView = (EsimStateView) findViewById(R.id.esim_state_view);
        mBlueToothManager = BlueToothManager.getInstance(mContext);
        // If the screen was started without the extra, this cast yields null, and that null is
        // passed on to initEsim and then to the manager.
        mActiveType = (ActiveType) getIntent().getSerializableExtra(KEY_ACTIVITY_TYPE);
        mIMEI=getIntent().getStringExtra(KEY_IMEI);
        // initEsim runs before mAnimationDrawable is assigned below; this is harmless because the
        // animation is only started later, in onResume.
        initEsim(mActiveType);

        mIvPoint = (ImageView) findViewById(R.id.iv_point);
        mIvPoint.setImageResource(R.drawable.ic_esim_config);
        // The cast expects ic_esim_config to be an animation drawable; onResume and onPause start
        // and stop it, so it runs only while the screen is visible.
        mAnimationDrawable = (AnimationDrawable) mIvPoint.getDrawable();
    }

    private void initEsim(ActiveType activeType) {
        // 首先查看蓝牙是否已连接（状态 5）
        if (mBlueToothManager.getState() == 5) {
            downloadProfile(activeType);
        } else {
            // No download is attempted on this path. The positive button opens
            // DataDownloadActivity without finishing this screen, and the negative button only
            // dismisses the dialog.
            DialogUtil.showMsgDialog(this, R.string.esim_ble_disconnect_hint, new DialogUtil.DialogClickListener() {
                @Override
                public void onPositiveClick(Dialog dialog) {
                    startActivity(new Intent(mContext, DataDownloadActivity.class));
                    dialog.dismiss();
                }

                @Override
                public void onPositiveClickEd(Dialog dialog, String etStr) {

                }

                @Override
                public void onNegativeClick(Dialog dialog) {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAnimationDrawable != null) {
            mAnimationDrawable.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAnimationDrawable != null) {
            mAnimationDrawable.stop();
        }
    }

    private void downloadProfile(ActiveType activeType) {
        // The bundle carries only the product string under the key "product"; the result comes
        // back through downloadCallback, not as a return value.
        Bundle bundle = new Bundle();
        bundle.putString("product", PRODUCT_NAME);
        mBlueToothManager.downloadProfile(activeType, bundle, downloadCallback);
    }

    /**
     * These are instance fields, initialised when the activity object is constructed, so they
     * already hold their values when downloadProfile reads them.
     */
    private final String PRODUCT_NAME = "Hoin";
    private final int FLAG_DOWNLOAD_PROFILE = 0;

    /**
     * The callback has three outcomes: onProgress reports interim percentages, onFinish chains
     * into enableProfile, and onError shows the failure and closes the screen.
     */
    private AsyncCallback<String> downloadCallback = new AsyncCallback<String>() {
        @Override
        public void onProgress(int progress, int total, String message) {
            Log.i(TAG, "onProgress: progress = " + progress + ", total = " + total + ", message = " + message);
            if (isFinishing()) {
                Log.i(TAG, "onProgress: isFinishing");
            } else {
                // The percentage is computed in integers, multiplying before dividing: progress 3
                // of total 8 gives 300 / 8 = 37, whereas 3 / 8 * 100 would give 0.
                final int msgPercent = (progress * 100 / total);
                // A value of 100 is held back here, so the device only receives 100 after
                // enableProfile succeeds in onFinish.
                if (msgPercent < 100) {
                    mBlueToothManager.sendEsimProgress(FLAG_DOWNLOAD_PROFILE, msgPercent);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Every tick shows the same in-progress text; the computed percentage is
                        // sent to the device but not shown on this screen.
                        mEsimStateView.showProgress(R.string.esim_config_ing);
                    }
                });
            }
        }

        @Override
        public void onFinish(final String iccid) {
            Log.i(TAG, "onFinish: iccid = " + iccid);
            // The download alone is not the final state: the returned ICCID must be enabled before
            // success is shown.
            mBlueToothManager.enableProfile(iccid, new AsyncCallback<Void>() {
                @Override
                public void onFinish(Void data) {
                    Log.i(TAG, "enableProfile onFinish: ");
                    // The ICCID is stored under "_enable_profile" and 100 is sent before the
                    // isFinishing check, so both happen even if the screen is already closing.
                    SPUtils.put(mContext, "_enable_profile", iccid);
                    mBlueToothManager.sendEsimProgress(FLAG_DOWNLOAD_PROFILE, 100);
                    if (isFinishing()) {
                        Log.i(TAG, "onFinish: isFinishing");
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mEsimStateView.showResult(R.string.config_over, R.drawable.ic_esim_success);
                                // Both the success and the failure of enableProfile also finish
                                // GetDeviceInfoAcivity, whereas a download error in onError below
                                // finishes only this screen.
                                ActivityCollector.finisActivity(GetDeviceInfoAcivity.class,false);
                                finish();
                            }
                        });
                    }

                }

                @Override
                public void onError(int errorCode, @Nullable String message) {
                    Log.i(TAG, "enableProfile onError: " + message);
                    if (isFinishing()) {
                        Log.i(TAG, "onFinish: isFinishing");
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mEsimStateView.showResult(R.string.esim_config_fail, R.drawable.ic_esim_fail);
                                ActivityCollector.finisActivity(GetDeviceInfoAcivity.class,false);
                                finish();
                            }
                        });
                    }
                }
            });
        }

        @Override
        public void onError(int errorCode, final String message) {
            Log.i(TAG, "onError: code = " + errorCode + ", msg = " + message);
            if (isFinishing()) {
                Log.i(TAG, "onError: isFinishing");
            } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On a download failure no progress value is sent to the device; only
                            // this activity shows the failure and closes.
                            mEsimStateView.showResult(R.string.esim_config_fail, R.drawable.ic_esim_fail);
                            finish();
                        }
                    });
            }
        }
    };
    public static void openAction(Context context, ActiveType activeType, String imei) {
        Intent intent = new Intent(context, AccountConfigDowloadAcivity.class);
        intent.putExtra(KEY_ACTIVITY_TYPE, activeType);
        intent.putExtra(KEY_IMEI,imei);
        context.startActivity(intent);
    }
}
