/*
 * Manages a watch's eSIM profile over Bluetooth: the screen shows the profile's state and lets the
 * user start provisioning or enable, disable or delete the profile. onCreate gets the shared
 * BlueToothManager and a stored IMEI. assignViews then restores the last cached profile list so
 * refreshTv can draw before the device answers. onResume calls getProfilesInfo, whose callback
 * replaces mProfileInfos and the cache, then runs refreshTv on the UI thread. refreshTv derives
 * mICCID and mState, which every button handler reads. Enable, disable and delete each call the
 * manager asynchronously and finish by fetching the list again; deleting an enabled profile first
 * disables it, then deletes it.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.bluetooth.BlueToothManager;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.android.ferace.view.EsimStateView;
import com.lanvofen.android.ferace.view.pop.EasyPopup;
import com.lanvofen.commcenter.utils.SPUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.bravonor.lpa.ActiveType;
import com.bravonor.lpa.AsyncCallback;
import com.bravonor.lpa.model.ProfileInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ESimManagementActivity extends BaseActivity implements View.OnClickListener {

    final private String TAG = "ESimManagementActivity";

    private View mImeiLayout;
    private View mIccidLayout;
    private View mStatusLayout;

    private TextView mTvImei;
    private TextView mTvIccid;
    private TextView mTvEsimStatus;
    private Button btnEnable, btnDisable;

    private TextView mTvEsimOpenImmediately;
    private EasyPopup mOperatorPopup;


    /**
     * Preference key for the Gson JSON of the last profile list read from the device.
     * getProfilesInfo writes it, assignViews reads it, and every fetch and successful delete
     * removes it.
     */
    final private String KEY_PROFILE_INFOS = "_profile_infos";

    /**
     * Compared with ProfileInfo.getState() in refreshTv and openEsim. A profile reporting any
     * other value gets neither branch, so its status text and buttons keep their previous content.
     */
    private final int PROFILE_STATE_ENABLED = 1;    // 启用
    private final int PROFILE_STATE_DISABLED = 0;   //  禁用

    /**
     * Only profiles whose provider name equals one of these two strings exactly (case-sensitive)
     * are shown.
     */
    final private String PROVIDER_NAME_CMCC = "CMCC";
    final private String PROVIDER_NAME_CU = "CU";

    private List<String> mOperators = new ArrayList<>();
    private List<ProfileInfo> mProfileInfos = new ArrayList<ProfileInfo>();

    private BlueToothManager mBlueToothManager;

    /**
     * Read once in onCreate from the "ble_imei" preference. It is shown in the IMEI row and passed
     * to the provisioning screen, and it may be null.
     */
    private String mIMEI = null;
    /**
     * mICCID and mState are recomputed by refreshTv. An empty mICCID means no profile: the main
     * button then offers provisioning, and clicks on enable or disable do nothing.
     */
    private String mICCID = null;
    private int mState = PROFILE_STATE_DISABLED;
    private EsimStateView mEsimStateView;

    /**
     * Must run after setContentView. It binds views, restores the cached list, renders it, and
     * only then attaches click listeners.
     */
    private void assignViews() {

        mImeiLayout = findViewById(R.id.imei_ll);
        mIccidLayout = findViewById(R.id.iccid_ll);
        mStatusLayout = findViewById(R.id.esim_status_ll);

        mTvImei = (TextView) findViewById(R.id.tv_imei);
        mTvIccid = (TextView) findViewById(R.id.tv_iccid);
        mTvEsimStatus = (TextView) findViewById(R.id.tv_esim_status);
        btnEnable = (Button) findViewById(R.id.enable_btn);
        btnDisable = (Button) findViewById(R.id.disable_btn);
        mTvEsimOpenImmediately = (TextView) findViewById(R.id.tv_esim_open_immediately);
        String[] mobiles = getResources().getStringArray(R.array.esim_operator_array);
        mOperators.addAll(Arrays.asList(mobiles));

        String jsonStr = SPUtils.getStringValue(mContext, KEY_PROFILE_INFOS);
        // An empty or missing cache skips parsing and leaves mProfileInfos empty, so refreshTv can
        // still fall back to the "_enable_profile" preference.
        if (!TextUtils.isEmpty(jsonStr)) {
            Gson gson = new Gson();
            List<ProfileInfo> returnData = gson.fromJson(jsonStr, new TypeToken<List<ProfileInfo>>() {
            }.getType());
            mProfileInfos.clear();
            mProfileInfos.addAll(returnData);
        }
        // Renders from the cache so the screen shows the last known state while the fetch started
        // in onResume is pending.
        refreshTv();

        mTvEsimOpenImmediately.setOnClickListener(this);
        btnEnable.setOnClickListener(this);
        btnDisable.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_esim_open_immediately:
                openEsim(v);
                break;
            case R.id.enable_btn:
                // With no known ICCID the enable and disable buttons are hidden, and this check
                // also makes a click do nothing.
                if (!TextUtils.isEmpty(mICCID))
                    enableFrofile(mICCID);
                break;

            case R.id.disable_btn:
                if (!TextUtils.isEmpty(mICCID))
                    disableFrofile(mICCID, true);
                break;
        }
    }

    /**
     * One button has two meanings. With no ICCID it opens an operator picker for provisioning;
     * with an ICCID it asks to delete the profile.
     */
    private void openEsim(View v) {
        if (TextUtils.isEmpty(mICCID)) {
            // A new popup is built on each click. Outside taps are disabled, so only its three
            // buttons close it.
            mOperatorPopup = new EasyPopup(mContext).setContentView(R.layout.layout_operator)
                .setFocusAndOutsideEnable(false)
                .setBackgroundDimEnable(true)
                .setFocusable(true)
                .setDimValue(0.40f)
                .createPopup();

            View popupView = mOperatorPopup.getContentView();
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.mobile_operator_tv:  // 中国移动
                            // 跳转申请esim界面
                            GetDeviceInfoAcivity.openAction(mContext, ActiveType.CHINA_MOBILE, mIMEI);
                            break;
                        case R.id.unicom_operator_tv:  // 中国联通
                            GetDeviceInfoAcivity.openAction(mContext, ActiveType.CHINA_UNICOM, mIMEI);
                            break;
                        default:
                            break;
                    }
                    // Runs for every button, including cancel, which reaches the default branch
                    // and only dismisses.
                    mOperatorPopup.dismiss();
                }
            };

            popupView.findViewById(R.id.mobile_operator_tv).setOnClickListener(onClickListener);
            popupView.findViewById(R.id.unicom_operator_tv).setOnClickListener(onClickListener);
            popupView.findViewById(R.id.cancel_btn).setOnClickListener(onClickListener);

            // vertical gravity 4 of EasyPopup
            mOperatorPopup.showAtAnchorView(v.getRootView(), 4, 0);
        } else {
            DialogUtil.showMsgDialog(ESimManagementActivity.this, R.string.confirm_del_profile_hint, new DialogUtil.DialogClickListener() {
                @Override
                public void onPositiveClick(Dialog dialog) {
                    // The state view shows progress before the route is chosen. An enabled profile
                    // goes through disableFrofile with isClick false, whose success calls
                    // deleteProfile. A disabled one is deleted directly.
                    mEsimStateView.showProgress(R.string.account_delete_ing);
                    if (mState == PROFILE_STATE_ENABLED)
                        disableFrofile(mICCID, false);
                    else if (mState == PROFILE_STATE_DISABLED) {
                        deleteProfile(mICCID);
                    }
                    dialog.dismiss();
                }

                @Override
                public void onPositiveClickEd(Dialog dialog, String newPwd1) {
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
        // 在页面刚显示的时候，获取esim配置文件列表信息
        getProfilesInfo();
    }

    /**
     * Operation id passed to sendEsimProgress so the device can tell that the progress values
     * belong to a delete.
     */
    private final int FLAG_DELETE_PROFILE = 1;

    /**
     * 获取profiles列表信息
     */
    private void getProfilesInfo() {
        Log.i(TAG, "getProfilesInfo: ");
        // state 5: watch connected over bluetooth
        if (mBlueToothManager.getState() == 5) {
            // The dialog is closed in both onFinish and onError. onProgress leaves it open.
            DialogUtil.showProgress(ESimManagementActivity.this, null);
            mBlueToothManager.getProfilesInfo(new AsyncCallback<List<ProfileInfo>>() {
                @Override
                public void onFinish(List<ProfileInfo> profileInfos) {
                    LogUtils.d(TAG, "getProfilesInfo onFinish: ");
                    // The list and the cache are cleared before the reply is checked. A null or
                    // empty reply therefore clears both, and refreshTv falls back to the
                    // "_enable_profile" preference.
                    mProfileInfos.clear();
                    SPUtils.removeValue(mContext, KEY_PROFILE_INFOS);
                    if (profileInfos != null && !profileInfos.isEmpty()) {
                        Gson mGson = new Gson();
                        String returnData = mGson.toJson(profileInfos);
                        SPUtils.put(mContext, KEY_PROFILE_INFOS, returnData);
                        Log.i(TAG, "getProfilesInfo: " + returnData);
                        mProfileInfos.addAll(profileInfos);
                    }
                    // View changes are posted with runOnUiThread so they run on the main thread
                    // whatever thread the callback arrives on. The list itself is filled before
                    // the post.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshTv();
                            DialogUtil.closeProgress();
                        }
                    });
                }

                @Override
                public void onError(int code, @Nullable String message) {
                    LogUtils.i(TAG, "getProfilesInfo onError: " + message);
                    super.onError(code, message);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.closeProgress();
                        }
                    });
                }

                @Override
                public void onProgress(int current, int total, @Nullable String msg) {
                    super.onProgress(current, total, msg);
                }
            });
        } else {
            // When not connected nothing is fetched, and the screen keeps what the cache rendered.
            ToastUtils.showShort(mContext, R.string.esim_ble_disconnect_hint);
        }
    }

    /**
     * 删除配置文件
     *
     * @param iccid
     */
    private void deleteProfile(String iccid) {
        // Sends the delete for this ICCID. On success it clears the local state and fetches again;
        // on failure only the state view changes.
        Log.i(TAG, "deleteProfile: iccid = " + iccid);
        mBlueToothManager.deleteProfile(iccid, new AsyncCallback<Void>() {
            @Override
            public void onFinish(Void result) {
                LogUtils.i(TAG, "deleteProfile onFinish: ");

                // Memory and saved state are cleared before the refresh below.
                SPUtils.removeValue(mContext, "_enable_profile");
                mICCID = null;
                // 0 is PROFILE_STATE_DISABLED, matching what refreshTv resets to.
                mState = 0;
                mProfileInfos.clear();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The final 100 is sent only here, after success, because onProgress holds
                        // back values of 100.
                        mBlueToothManager.sendEsimProgress(FLAG_DELETE_PROFILE, 100);
                        mEsimStateView.showResult(R.string.account_delete_succ, R.drawable.ic_esim_success);

                        SPUtils.removeValue(mContext, KEY_PROFILE_INFOS);
                        // getProfilesInfo returns at once and its result arrives later. refreshTv
                        // therefore first draws the cleared no-profile state, and the fetch
                        // re-renders when its reply comes.
                        getProfilesInfo();
                        refreshTv();
                    }
                });
            }

            @Override
            public void onProgress(int current, int total, @Nullable String message) {
                // Multiplying before dividing keeps integer precision. For current 3 and total 4
                // this gives 300 / 4 = 75, where 3 / 4 * 100 would give 0. For current 4 and total
                // 4 it gives 100, which is skipped below.
                int progress = 100 * current / total;

                if (progress < 100) {
                    mBlueToothManager.sendEsimProgress(FLAG_DELETE_PROFILE, progress);
                }

            }

            @Override
            public void onError(int code, @Nullable String message) {
                // On failure mICCID, mState, the cached list and the preference are all kept, so
                // the profile still shows after the result.
                LogUtils.i(TAG, "deleteProfile onFinish: ");

                // 改变最终状态
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEsimStateView.showResult(R.string.account_delete_fail, R.drawable.ic_esim_fail);
                    }
                });
            }
        });
    }

    /**
     * 停用profile
     *
     * @param iccid
     */
    private void disableFrofile(String iccid, final boolean isClick) {
        // isClick is true from the disable button: it shows a dialog, toasts, and fetches again.
        // isClick is false from the delete flow: the state view already shows progress, success
        // chains to deleteProfile, and failure reports the delete as failed.
        Log.i(TAG, "disableFrofile: iccid = " + iccid);
        if (isClick)
            DialogUtil.showProgress(ESimManagementActivity.this, null);
        mBlueToothManager.disableFrofile(iccid, new AsyncCallback<Void>() {
            @Override
            public void onFinish(Void result) {
                if (isClick) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.closeProgress();
                            ToastUtils.showShort(mContext, R.string.disable_succ);
                            getProfilesInfo();
                        }
                    });
                } else {
                    // Called straight from the callback thread. deleteProfile posts its own UI
                    // changes through runOnUiThread.
                    deleteProfile(iccid);
                }
            }

            @Override
            public void onError(int code, @Nullable String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isClick) {
                            DialogUtil.closeProgress();
                            ToastUtils.showShort(mContext, R.string.disable_fail);
                        } else {
                            mEsimStateView.showResult(R.string.account_delete_fail, R.drawable.ic_esim_fail);
                        }
                    }
                });
            }
        });
    }

    /**
     * 启用profile
     */
    private void enableFrofile(String iccid) {
        // The progress dialog is closed on both outcomes. On success the list is fetched again so
        // the buttons reflect the new state.
        DialogUtil.showProgress(ESimManagementActivity.this, null);
        Log.i(TAG, "enableFrofile: iccid = " + iccid);
        mBlueToothManager.enableProfile(iccid, new AsyncCallback<Void>() {
            @Override
            public void onFinish(Void result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtil.closeProgress();
                        ToastUtils.showShort(mContext, R.string.enable_succ);
                        getProfilesInfo();
                    }
                });
            }

            @Override
            public void onError(int code, @Nullable String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtil.closeProgress();
                        ToastUtils.showShort(mContext, R.string.enable_fail);
                    }
                });
            }
        });
    }

    /**
     * First resets mICCID and mState, then rebuilds them from mProfileInfos. A profile that has
     * gone away therefore no longer lingers in the fields.
     */
    private void refreshTv() {
        mICCID = null;
        mState = PROFILE_STATE_DISABLED;
        for (ProfileInfo profileInfo : mProfileInfos) {
            // Only the first profile from CMCC or CU is shown; other providers are ignored. If
            // none match, mICCID and mState stay reset.
            if (PROVIDER_NAME_CMCC.equals(profileInfo.getProviderName()) || PROVIDER_NAME_CU.equals(profileInfo.getProviderName())) {
                mICCID = profileInfo.getIccid();
                mState = profileInfo.getState();
                Log.i(TAG, "refreshTv: mICCID = " + mICCID + ", mState = " + mState);
                break;
            }
        }

        // Fallback when no matching profile is listed. A stored ICCID is treated as enabled. For
        // example, an empty list with a stored "X" gives mICCID "X" and mState 1, so the disable
        // button shows. deleteProfile removes this preference.
        String iccid = SPUtils.getStringValue(mContext, "_enable_profile");
        if (TextUtils.isEmpty(mICCID) && !TextUtils.isEmpty(iccid)) {
            mICCID = iccid;
            mState = PROFILE_STATE_ENABLED;
        }

        mTvImei.setText(mIMEI);
        if (TextUtils.isEmpty(mICCID)) {
            mIccidLayout.setVisibility(View.GONE);
            mTvEsimOpenImmediately.setBackgroundResource(R.drawable.bg_text_button);
            mTvEsimOpenImmediately.setText(R.string.open_immediately);
            mTvEsimStatus.setText(R.string.close_service);
            btnDisable.setVisibility(View.GONE);
            btnEnable.setVisibility(View.GONE);
        } else {
            mIccidLayout.setVisibility(View.VISIBLE);
            mTvIccid.setText(mICCID);
            mTvEsimOpenImmediately.setBackgroundResource(R.drawable.bg_text_red_button);
            mTvEsimOpenImmediately.setText(R.string.del_profile);
            // Only states 1 and 0 change the status text and buttons. Any other value leaves them
            // as the previous render set them.
            if (mState == PROFILE_STATE_ENABLED) {
                mTvEsimStatus.setText(R.string.activated);
                btnDisable.setVisibility(View.VISIBLE);
                btnEnable.setVisibility(View.GONE);
            } else if (mState == PROFILE_STATE_DISABLED) {
                mTvEsimStatus.setText(R.string.nonactivated);
                btnDisable.setVisibility(View.GONE);
                btnEnable.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esim_management);
        initTitleBar(R.string.eSIM_management);

        // Must be set here, because onResume, which runs after onCreate, calls getProfilesInfo on
        // it.
        mBlueToothManager = BlueToothManager.getInstance(this);
        mIMEI = SPUtils.getStringValue(mContext, "ble_imei");

        // Assigned before assignViews. The state view is used only by the delete flows to show
        // progress and results.
        mEsimStateView = (EsimStateView) findViewById(R.id.esim_state_view);
        assignViews();
    }

}
