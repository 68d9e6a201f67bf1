/*
 * Login screen that handles phone-and-password login, third-party login through ShareSDK, and
 * links to register, password recovery and the terms page. Stored credentials are DES-decrypted
 * into the fields, and an auto-login can start when the intent asks for it. Login results arrive
 * as HoinIOT broadcasts to mReceiver. On success it encrypts and stores the typed credentials and
 * opens MainActivity; on failure it shows the server message. The receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.bumptech.glide.Glide;
import com.githang.statusbar.StatusBarCompat;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.App;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DesUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.view.CircleImageView;
import com.lanvofen.android.ferace.view.CustomEditText;
import com.lanvofen.commcenter.iot.HoinIOT;
import com.lanvofen.commcenter.utils.SPUtils;
import com.lanvofen.commcenter.utils.ToastUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "LoginActivity";

	private CircleImageView ivAvatar;
	private CustomEditText etAccount;
	private CustomEditText etPassword;
	private Button btnLogin;

	/**
	 * Set only by login(); the success broadcast reads them to persist the credentials.
	 */
	private String mAccount;
	private String mPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// White status bar only on Android M and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			StatusBarCompat.setStatusBarColor(this, (this.getResources().getColor((R.color.white))));
		}

		setContentView(R.layout.activity_login);

		ivAvatar = (CircleImageView) findViewById(R.id.avatar_iv);
		etAccount = (CustomEditText) findViewById(R.id.account_et);
		etPassword = (CustomEditText) findViewById(R.id.password_et);
		btnLogin = (Button) findViewById(R.id.login_btn);
		btnLogin.setOnClickListener(this);

		findViewById(R.id.regist_tv).setOnClickListener(this);
		findViewById(R.id.forget_tv).setOnClickListener(this);
		findViewById(R.id.login_qq_iv).setOnClickListener(this);
		findViewById(R.id.login_wx_iv).setOnClickListener(this);
		findViewById(R.id.login_sina_iv).setOnClickListener(this);
		findViewById(R.id.service_tv).setOnClickListener(this);

		boolean isAuto = getIntent().getBooleanExtra("auto_login", false);

		String account = SPUtils.getStringValue(mContext, "ferace_account");
		String pwd = SPUtils.getStringValue(mContext, "ferace_password");
		// If either decryption throws, the fields stay empty and auto-login is skipped; the
		// exception is only printed.
		try {
			account = DesUtil.decrypt(account, DesUtil.DES_KEY);
			pwd = DesUtil.decrypt(pwd, DesUtil.DES_KEY);
			etAccount.setText(account);
			etPassword.setText(pwd);
			if (isAuto) {
				App.mHoinIOT.autoLogin();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		String url = SPUtils.getStringValue(mContext, "user_head_icon");
		// Falls back to the default avatar when the stored URL fails to load.
		Glide.with(mContext).load(url).error(R.drawable.ic_default_avatar).into(ivAvatar);

		registerReceivers();
	}

	/**
	 * Single-button dialog with the no-network message; every click path just dismisses it.
	 */
	private void showNotificationAccessDialog() {
		DialogUtil.showMsgDialogNoCancelButton(this, R.string.network_not_available, Gravity.CENTER,
				new DialogUtil.DialogClickListener() {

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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			// Network check runs before any validation, so offline taps only toast.
			if (!ContextUtil.isNetworkConnected(App.getContext())) {
				ToastUtils.showLong(mContext, R.string.network_not_available);
				return;
			}
			login();
			break;
		case R.id.regist_tv: {
			// "registOrForget" is 2 for register and 1 for forgot password. Request code 0 is what
			// onActivityResult matches.
			Intent intent = new Intent(mContext, RegisterOrForgetActivity.class);
			intent.putExtra("registOrForget", 2);
			startActivityForResult(intent, 0);
			break;
		}
		case R.id.forget_tv: {
			Intent intent = new Intent(mContext, RegisterOrForgetActivity.class);
			intent.putExtra("registOrForget", 1);
			startActivityForResult(intent, 0);
			break;
		}
		case R.id.login_qq_iv:
			thirdPartyLogin(QQ.NAME);
			break;
		case R.id.login_wx_iv:
			thirdPartyLogin(Wechat.NAME);
			break;
		case R.id.login_sina_iv:
			thirdPartyLogin(SinaWeibo.NAME);
			break;
		case R.id.service_tv:
			startActivity(new Intent(this,TermsServiceActivity.class));
			break;
		}
	}

	/**
	 * Removes any existing authorization first, so showUser always starts a fresh authorization.
	 * onComplete sends every returned field as a string, plus oauthName ("QQ", "WECHAT" or
	 * "WEIBO"), to loginByThirdParty.
	 */
	private void thirdPartyLogin(final String name) {
		if (TextUtils.isEmpty(name)) {
			return;
		} else {
			Log.e(TAG, "----第三方登录-" + name);
			Platform mPlatform = ShareSDK.getPlatform(this, name);
			if (mPlatform.isValid()) {
				mPlatform.removeAccount();
			}
			mPlatform.setPlatformActionListener(new PlatformActionListener() {
				@Override
				public void onError(Platform platform, int action, Throwable t) {
					Log.e(TAG, "-----onError");
				}

				@Override
				public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
					HashMap<String, String> params = new HashMap<>();
					if (QQ.NAME.equals(name)) {
						params.put("oauthName", "QQ");
					} else if (Wechat.NAME.equals(name)) {
						params.put("oauthName", "WECHAT");
					} else if (SinaWeibo.NAME.equals(name)) {
						params.put("oauthName", "WEIBO");
					}
					Iterator<Map.Entry<String, Object>> iter = hashMap.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, Object> entry = iter.next();
						// String.valueOf turns a null value into the text "null".
						params.put(entry.getKey(), String.valueOf(entry.getValue()));
					}
					App.mHoinIOT.loginByThirdParty(params);
					
					// The flag is set to true here and to false by the password login.
					SPUtils.setBooleanValue(mContext, "_is_pwd_login", true);

				}

				@Override
				public void onCancel(Platform platform, int action) {
					Log.e(TAG, "-----onCancel");
				}
			});
			mPlatform.SSOSetting(true); // 设置使分享无SSO功能
			mPlatform.showUser(null);
		}
	}

	/**
	 * Checks run in order: empty account, account length not exactly 11, empty password; the first
	 * failure toasts and stops. The progress dialog opened here is closed by the success or fail
	 * broadcast.
	 */
	private void login() {
		mAccount = etAccount.getText().toString();
		mPwd = etPassword.getText().toString();

		if (TextUtils.isEmpty(mAccount)) {
			ToastUtils.showShort(mContext, R.string.empty_phone_number);
		} else if (mAccount.length() != 11) {
			ToastUtils.showShort(mContext, R.string.input_phone_correct);
		} else if (TextUtils.isEmpty(mPwd)) {
			ToastUtils.showShort(mContext, R.string.input_pwd_hint);
		} else {
			DialogUtil.showProgress(this, R.string.loging);

			App.mHoinIOT.loginByUid(mAccount, mPwd);
			
			SPUtils.setBooleanValue(mContext, "_is_pwd_login", false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 and OK only: fills both fields with the account and password the register or
		// forgot screen returned.
		if (resultCode == RESULT_OK && requestCode == 0) {
			if (data != null) {
				String account = data.getStringExtra("account");
				String password = data.getStringExtra("password");
				etAccount.setText(account);
				etPassword.setText(password);
			}
		}
	}

	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(HoinIOT.ACTION_ACCESS);
		intentFilter.addAction(HoinIOT.ACTION_LOGIN_SUCC);
		intentFilter.addAction(HoinIOT.ACTION_LOGIN_FAIL);
		registerReceiver(mReceiver, intentFilter);
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(HoinIOT.ACTION_ACCESS)) {
				String sn = intent.getStringExtra("sn");
				Log.d(TAG, "sn:" + sn);

			} else if (action.equals(HoinIOT.ACTION_LOGIN_SUCC)) {
				DialogUtil.closeProgress();
				
				// Credentials are stored only when both encryptions give non-empty text; otherwise
				// the old stored values stay.
				String account = DesUtil.encrypt(mAccount, DesUtil.DES_KEY);
				String password = DesUtil.encrypt(mPwd, DesUtil.DES_KEY);

				if(!TextUtils.isEmpty(account)&& !TextUtils.isEmpty(password)){
					SPUtils.setStringValue(mContext, "ferace_account", account);
					SPUtils.setStringValue(mContext, "ferace_password", password);
				}
				jumpMain();
			} else if (action.equals(HoinIOT.ACTION_LOGIN_FAIL)) {
				DialogUtil.closeProgress();
				String message = intent.getStringExtra("message");
				ToastUtils.showLong(mContext, message);
			}
		}
	};

	private void jumpMain() {
		Intent intent = new Intent(mContext, MainActivity.class);
		startActivity(intent);
		// Finishing keeps Back from returning to the login screen.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration made in onCreate.
		unregisterReceiver(mReceiver);
	}

}
