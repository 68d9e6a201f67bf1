/*
 * Drives four password flows, picked by the int extra FLAG_NAME: register, forgotten-password
 * reset, setting a password to finish binding, and update. onCreate reads the account, code and
 * isEmail extras and sets the title, the hints and the old-password field for the flag. Confirm
 * sends register to setPassword, binding to bindAfterSetPassword and every other flag to
 * updatePassword. Each of these rejects an empty field, one shorter than 6 characters or two new
 * entries that differ before any request goes out, and on retCode "0" sets RESULT_OK and finishes.
 * In binding mode, the listener given to initTitleBar and the back key both show a notice and log
 * out.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.view.CustomEditText;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.HashMap;

import org.json.JSONObject;

public class SetOrUpdatePasswordActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Intent extra key holding one of the four FLAG_ values below.
	 */
	public static final String FLAG_NAME = "registPwdOrUpdatePwd";
	public static final int FLAG_REGISTER_PWD = 1;
	public static final int FLAG_UPDATE_PWD = 2;
	public static final int FLAG_FORGET_PWD = 3;
	/**临时密码*/
	public static final int FLAG_SETPASS_PWD = 4;
	private int mCurFlag;

	private CustomEditText etOldPwd, etFirstPwd, etSecondPwd;
	private Button btnConfirm;
	private String mAccount;
	private boolean isEmail;
	/**
	 * From the "code" extra; only registration sends it, as verifyCode.
	 */
	private String verCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ste_or_update_pwd);

		// With no extra the flag defaults to 2, so the screen opens in update mode with the
		// old-password field shown.
		mCurFlag = getIntent().getIntExtra(FLAG_NAME, 2);
		mAccount = getIntent().getStringExtra("account");
		verCode = getIntent().getStringExtra("code");
		isEmail = getIntent().getBooleanExtra("isEmail", false);

		etOldPwd = (CustomEditText) findViewById(R.id.old_pwd_et);
		etFirstPwd = (CustomEditText) findViewById(R.id.first_pwd_et);
		etSecondPwd = (CustomEditText) findViewById(R.id.second_pwd_et);
		btnConfirm = (Button) findViewById(R.id.confirm_btn);
		btnConfirm.setOnClickListener(this);

		if (mCurFlag == FLAG_REGISTER_PWD) {
			initTitleBar(R.string.register);
			etFirstPwd.setHint(R.string.empty_pwd);
			etSecondPwd.setHint(R.string.confirm_pwd);
			etOldPwd.setVisibility(View.GONE);
		} else if (mCurFlag == FLAG_FORGET_PWD) {
			initTitleBar(R.string.reset_pwd);
			etFirstPwd.setHint(R.string.empty_pwd);
			etSecondPwd.setHint(R.string.confirm_pwd);
			etOldPwd.setVisibility(View.GONE);
		} else if (mCurFlag==FLAG_SETPASS_PWD) {
			// In binding mode this listener shows a not-finished notice and logs out, so leaving
			// through it ends the session.
			initTitleBar(R.string.settings_pwd, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ToastUtils.show(mContext, R.string.bindings_not_fulfil, 3);
					logout();
				}
			});
			etFirstPwd.setHint(R.string.empty_new_pwd);
			etSecondPwd.setHint(R.string.confirm_new_pwd);
			etOldPwd.setVisibility(View.GONE);
		}else{
			initTitleBar(R.string.update_pwd);
			etFirstPwd.setHint(R.string.empty_new_pwd);
			etSecondPwd.setHint(R.string.confirm_new_pwd);
			etOldPwd.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_btn:
			if(mCurFlag == FLAG_REGISTER_PWD){
				setPassword();
			}else if (mCurFlag==FLAG_SETPASS_PWD) {
				bindAfterSetPassword();
			}else{
				updatePassword();
			}
			break;

		default:
			break;
		}
	}

	
	private void bindAfterSetPassword(){
		final String password1 = etFirstPwd.getText().toString();
		final String password2 = etSecondPwd.getText().toString();
		if (TextUtils.isEmpty(password1)) {
			ToastUtils.showShort(mContext, R.string.please_empty_pwd);
			return;
		}
		// The checks run in a fixed order and stop at the first failure, so only one toast
		// appears: for a 4-character first entry the user sees pwd_length_err, whatever the second
		// field holds.
		if (password1.length() < 6) {
			ToastUtils.showShort(mContext, R.string.pwd_length_err);
			return;
		}
		if (TextUtils.isEmpty(password2)) {
			ToastUtils.showShort(mContext, R.string.please_confirm_pwd);
			return;
		}
		if (password2.length() < 6) {
			ToastUtils.showShort(mContext, R.string.pwd_length_err);
			return;
		}
		if (!password1.equals(password2)) {
			ToastUtils.showShort(mContext, R.string.pwd_different_please_confirm);
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userId", UserBean.getInstance().userid);
		// The account extra is sent as the phone and, on success, stored in UserBean.mobileNo so
		// the in-memory user record matches.
		params.put("phone", mAccount);
		params.put("password", password1);
		NetWorkManager.getInstance().updatePassword(params, new RequestCallback() {

			@Override
			public void onSuccess(Object obj) {
				if (obj instanceof String) {
					try {
						new Gson();
						JSONObject jo = new JSONObject((String) obj);
						String retCode = jo.optString("retCode");
						if ("0".equals(retCode)) {
							ToastUtils.show(mContext, R.string.bindings_fulfil, Toast.LENGTH_SHORT);
							UserBean.getInstance().mobileNo = mAccount;
							// RegisterOrForgetActivity closes on it.
							setResult(RESULT_OK);
							finish();
						} else {
							String message = jo.optString("message");
							ToastUtils.show(mContext, message, Toast.LENGTH_SHORT);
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
	private void setPassword() {
		final String password1 = etFirstPwd.getText().toString();
		final String password2 = etSecondPwd.getText().toString();
		if (TextUtils.isEmpty(password1)) {
			ToastUtils.showShort(mContext, R.string.please_empty_pwd);
			return;
		}
		if (password1.length() < 6) {
			ToastUtils.showShort(mContext, R.string.pwd_length_err);
			return;
		}
		if (TextUtils.isEmpty(password2)) {
			ToastUtils.showShort(mContext, R.string.please_confirm_pwd);
			return;
		}
		if (password2.length() < 6) {
			ToastUtils.showShort(mContext, R.string.pwd_length_err);
			return;
		}
		if (!password1.equals(password2)) {
			ToastUtils.showShort(mContext, R.string.pwd_different_please_confirm);
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		// isEmail decides whether the account goes out as email or as phone.
		if (isEmail) {
			params.put("email", mAccount);
		} else {
			params.put("phone", mAccount);
		}
		params.put("verifyCode", verCode);
		// Registration also sends a fixed company value and this app's package name.
		params.put("company", "cmcc");
		params.put("password", password1);
		params.put("appPackName", getPackageName());
		NetWorkManager.getInstance().regUser(params, new RequestCallback() {

			@Override
			public void onSuccess(Object object) {
				if (object instanceof String) {
					try {
						JSONObject jo = new JSONObject((String) object);
						String retCode = jo.optString("retCode");
						// Success returns the account and the new password to the caller; any
						// other retCode leaves the screen open without a message.
						if ("0".equals(retCode)) {
							Intent data = new Intent();
							data.putExtra("account", mAccount);
							data.putExtra("password", password1);
							setResult(RESULT_OK, data);
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Network failures are ignored here and in the other two requests.
			@Override
			public void onFail(ServerError error) {
			}
		});

	}

	private void updatePassword() {
		final String oldPwd = etOldPwd.getText().toString();
		final String password1 = etFirstPwd.getText().toString();
		final String password2 = etSecondPwd.getText().toString();
		
		// The old password is checked only in update mode, because the other modes hide that
		// field.
		if (mCurFlag == FLAG_UPDATE_PWD) {
			if (TextUtils.isEmpty(oldPwd)) {
				ToastUtils.showLong(mContext, R.string.please_empty_old_pwd);
				return;
			}
			if (oldPwd.length() < 6) {
				ToastUtils.showLong(mContext, R.string.pwd_length_err);
				return;
			}
		}
		
		if (TextUtils.isEmpty(password1)) {
			ToastUtils.showShort(mContext, R.string.please_empty_pwd);
			return;
		}
		if (password1.length() < 6) {
			ToastUtils.showLong(mContext, R.string.pwd_length_err);
			return;
		}
		if (TextUtils.isEmpty(password2)) {
			ToastUtils.showShort(mContext, R.string.please_confirm_pwd);
			return;
		}
		if (password2.length() < 6) {
			ToastUtils.showLong(mContext, R.string.pwd_length_err);
			return;
		}
		if (!password1.equals(password2)) {
			ToastUtils.showShort(mContext, R.string.pwd_different_please_confirm);
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		// Update sends the logged-in user's id and the old password, reset sends the account extra
		// as userId, and other flags send neither.
		if (mCurFlag == FLAG_UPDATE_PWD) {
			params.put("userId", UserBean.getInstance().userid);
			params.put("oldPassword", oldPwd);
		}else if (mCurFlag == FLAG_FORGET_PWD) {
			params.put("userId", mAccount);
		}
		params.put("newPassword", password1);
		params.put("appPackName", getPackageName());
		NetWorkManager.getInstance().updPassword(params, new RequestCallback() {
			
			@Override
			public void onSuccess(Object obj) {
				if (obj instanceof String) {
					Intent data;
					try {
						data = new Intent();
						JSONObject jo = new JSONObject((String) obj);
						String retCode = jo.optString("retCode");
						String message = jo.optString("message");
						if ("0".equals(retCode)) {
							data.putExtra("account", mAccount);
							data.putExtra("password", password1);
							setResult(RESULT_OK, data);
							finish();
						} else if ("1011".equals(retCode)) {
							ToastUtils.showShort(getApplicationContext(), R.string.enter_correct_old_psw);
						} else {
							// A failure with an empty message shows nothing.
							if(TextUtils.isEmpty(message)){
								return;
							}
							ToastUtils.showShort(getApplicationContext(), message);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onFail(ServerError error) {
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed runs first; in binding mode the notice and logout follow, as in the
		// title listener.
		super.onBackPressed();
		if (mCurFlag==FLAG_SETPASS_PWD) {
			ToastUtils.show(mContext, R.string.bindings_not_fulfil, 3);
			logout();
		}
	}
}
