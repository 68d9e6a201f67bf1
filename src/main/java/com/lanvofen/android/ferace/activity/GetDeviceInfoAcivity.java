/*
 * Shows the device IMEI with hint texts that depend on the carrier type, and lets the user go on
 * to AccountConfigDowloadAcivity only when that carrier's app package is installed. openAction
 * packs the carrier type and IMEI into the intent, and onCreate reads them back. The install check
 * runs once when the screen opens and again on each confirm tap. When the package is missing, a
 * message dialog is shown instead of moving on.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.bravonor.lpa.ActiveType;

public class GetDeviceInfoAcivity extends BaseActivity {

    /**
     * Extra keys written by openAction and read in onCreate, so both sides must use these same
     * constants.
     */
    private static final String KEY_ACTIVITY_TYPE = "_activity_type";
    private static final String KEY_IMEI = "_imei";

    private TextView tvImei;
    private TextView tvHint;
    private TextView tvHint2;

    /**
     * Package names probed through PackageManager to decide whether the carrier app is present.
     */
    private final String mNumberPortable = "com.cmcc.numberportable";
    private final String mUnicom = "com.sinovatech.unicom.ui";

    /**
     * Set only for CHINA_MOBILE and CHINA_UNICOM; any other carrier type leaves it null.
     */
    private String mPackageName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        initTitleBar(R.string.get_device_info);

        // A switch on a null enum throws NullPointerException, so callers must always pass a
        // carrier type through openAction.
        final ActiveType activeType = (ActiveType) getIntent().getSerializableExtra(KEY_ACTIVITY_TYPE);
        final String imei = getIntent().getStringExtra(KEY_IMEI);

        Log.i(TAG, "onCreate: activeType = " + activeType + ", imei = " + imei);

        tvImei = (TextView) findViewById(R.id.tv_imei_display);
        tvHint = (TextView) findViewById(R.id.tv_hint);
        tvHint2 = (TextView) findViewById(R.id.tv_hint2);

        tvImei.setText(getString(R.string.imei_v, imei));

        // Label inserted into all three hint strings below; it stays null for carrier types
        // without a case.
        String value = null;
        switch (activeType) {
            case CHINA_MOBILE:
                value = getString(R.string.hdh);
                mPackageName = mNumberPortable;
                break;
            case CHINA_UNICOM:
                value = getString(R.string.mobile_business_hall);
                mPackageName = mUnicom;
                break;
            default:
                break;
        }

        // Built once here and captured by the confirm listener, so the dialog text matches the
        // first check.
        final String message = getString(R.string.uninstall_number_portable_v, value);
        tvHint.setText(getString(R.string.get_device_info_question_des, value));
        tvHint2.setText(getString(R.string.esim_tip_action, value));
        // 如果运营商app没有安装，显示提醒dialog
        if (!isAppInstalled(mPackageName)) {
            showUnInstallDialog(message);
        }

        findViewById(R.id.tv_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.tv_btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果运营商app没有安装，显示提醒dialog
                if (!isAppInstalled(mPackageName)) {
                    showUnInstallDialog(message);
                    return;
                }
                // Reached only after the install check passes on this tap.
                AccountConfigDowloadAcivity.openAction(mContext, activeType, imei);
            }
        });
    }

    /**
     * Both buttons only dismiss the dialog; the callback that takes a number string is left empty.
     */
    private void showUnInstallDialog(String message) {
        DialogUtil.showMsgDialog(GetDeviceInfoAcivity.this, message, new DialogUtil.DialogClickListener() {
            @Override
            public void onPositiveClick(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPositiveClickEd(Dialog dialog, String number) {
            }

            @Override
            public void onNegativeClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
     * leaves packageInfo null and the result false.
     */
    private boolean isAppInstalled(String packagename){
        ApplicationInfo packageInfo;
        boolean installed = false;
        PackageManager pm = getPackageManager();
        try {
            packageInfo = pm.getApplicationInfo(packagename, 0);
        } catch(PackageManager.NameNotFoundException e) {
            packageInfo = null;
            installed = false;
        }
        if(packageInfo ==null){
            installed =false;
        }else{
            installed =true;
        }
        return installed;
    }

    /**
     * Entry point for other screens: the serializable carrier type and the IMEI travel as extras
     * under the keys read in onCreate.
     */
    public static void openAction(Context context, ActiveType activeType, String imei) {
        Intent intent = new Intent(context, GetDeviceInfoAcivity.class);
        intent.putExtra(KEY_ACTIVITY_TYPE, activeType);
        intent.putExtra(KEY_IMEI, imei);
        context.startActivity(intent);
    }

}
