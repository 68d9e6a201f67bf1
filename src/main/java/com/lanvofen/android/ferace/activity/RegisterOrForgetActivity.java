/*
 * Verifies a phone number or email with a code sent by the server, for three flows picked by the
 * KEY extra: forgotten password, registration, and binding a phone to a third-party login account.
 * Tapping the get-code text inside the code field does one of two things. It either asks the
 * server to send a code and starts a 120-second resend countdown, or, in bind mode, checks the
 * number and records isRegister and isBindOauth. The confirm button sends the code to be checked.
 * On success, toSetPassword opens SetOrUpdatePasswordActivity with a mode number, shows an
 * already-bound dialog, or binds the phone directly and refreshes UserBean.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.entity.DeviceBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.entity.UserDetailBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.android.ferace.utils.ValidationUtils;
import com.lanvofen.android.ferace.view.CustomEditText;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description: 验证手机，以及忘记密码，注册新密码
 */
public class RegisterOrForgetActivity extends BaseActivity implements View.OnClickListener {

	private Button btnConfirm;
	private CustomEditText etVerCode;
	/**
	 * Intent extra that holds one of the FLAG_ values; when it is absent, onCreate falls back to
	 * FLAG_REGISTER_PWD.
	 */
	public static final String KEY = "registOrForget";
	public static final int FLAG_FORGET_PWD = 1;// 忘记密码
	public static final int FLAG_REGISTER_PWD = 2;// 注册
	public static final int FLAG_BIND_PWD = 3;// 绑定
	public static final String WECHAT = "WECHAT";
	private int mCurFlag;
	private CustomEditText etPhoneNum;
	/**
	 * Set from the field on each non-empty change. It skips the 11-character check, selects email
	 * or phone in validatePhoneOrMail, and is passed on to the password screen.
	 */
	private boolean isEmail = false;
	private TextView tvGetVerCode;
	private Runnable reSendRunnable;
	/**
	 * Seconds left before a new code can be requested; the countdown sets it back to 120 when it
	 * reaches 0.
	 */
	private int times = 120;
	private static final String TAG = "RegisterOrForgetActivity";
	/**
	 * Both stay -1 until a bind check succeeds; toSetPassword compares them with 1 to choose the
	 * bind outcome.
	 */
	private int isRegister = -1;
	private int isBindOauth = -1;
	private static final int IS_REGISTER = 1;
	private static final int IS_BINDOAUTH = 1;
	/**
	 * Number captured when get-code is tapped; bindPhoneNum sends this value, not the field's
	 * current text.
	 */
	private String phoneNumber = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_forget);
		Intent intent = getIntent();
		mCurFlag = intent.getIntExtra(KEY, FLAG_REGISTER_PWD);
		btnConfirm = (Button) findViewById(R.id.confirm_btn);
		etVerCode = (CustomEditText) findViewById(R.id.vercode_et);
		// The get-code control is the text view that CustomEditText exposes through getMenu;
		// setResend disables and relabels it during the countdown.
		tvGetVerCode = etVerCode.getMenu();
		tvGetVerCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// etPhoneNum is only assigned later in onCreate, but this code runs on a tap after
				// onCreate returns, so the field is set by then.
				phoneNumber = etPhoneNum.getText().toString();
				// An email address passes, otherwise only input of exactly 11 characters passes.
				if (TextUtils.isEmpty(phoneNumber) || (!isEmail && phoneNumber.length() != 11)) {
					ToastUtils.showShort(mContext, R.string.empty_correct_phone_email);
					return;
				}
				// The flag is sent to the server as text, for example "1" for a forgotten
				// password.
				getVerCode(phoneNumber, String.valueOf(mCurFlag));
			}
		});
		btnConfirm.setOnClickListener(this);
		if (mCurFlag == FLAG_FORGET_PWD) {
			initTitleBar(R.string.forget);
			btnConfirm.setText(R.string.confirm);
		} else if(mCurFlag == FLAG_REGISTER_PWD){
			initTitleBar(R.string.register);
			btnConfirm.setText(R.string.register);
		} else if(mCurFlag == FLAG_BIND_PWD){
			// In bind mode, the title bar's back action, like onBackPressed, warns that binding is
			// not complete and logs out.
			initTitleBar(R.string.bindings, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ToastUtils.show(mContext, R.string.bindings_not_fulfil, 3);
					logout();
				}
			});
			btnConfirm.setText(R.string.bindings);
		}
		etPhoneNum = (CustomEditText) findViewById(R.id.phone_number_et);
		etPhoneNum.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any non-empty input enables confirm; nothing here disables it again.
				if (!TextUtils.isEmpty(s)) {
					isEmail = ValidationUtils.isEmail(s.toString());
					btnConfirm.setEnabled(true);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_btn:
			String verCode = etVerCode.getText().toString();
			compareVerifyCode(verCode);
			break;
		
		default:
			break;
		}
	}

	/**
	 * Checks the number in the field for binding, using fixed company and oauth names. On retCode
	 * "0" it stores isRegister and isBindOauth for toSetPassword. If confirm is pressed before
	 * this succeeds, both stay -1 and the bind flow falls through to mode 4.
	 */
	private void phoneNumberBinding() {
		String phoneNum = etPhoneNum.getText().toString();
		if (TextUtils.isEmpty(phoneNum)) {
			ToastUtils.showShort(mContext, R.string.empty_phone_number);
			return;
		} else {
			HashMap<String, String> paramr = new HashMap<String, String>();
			paramr.put("userId", UserBean.getInstance().userid);
			paramr.put("phone", phoneNum);
			paramr.put("appPackName", getPackageName());
			paramr.put("company", "hoinnet");
			paramr.put("oauthName", "WECHAT");
			NetWorkManager.getInstance().getValidateBindPhone(paramr, new RequestCallback() {
				
				@Override
				public void onSuccess(Object object) {
					try {
						JSONObject jo = new JSONObject((String) object);
						String retCode = jo.optString("retCode");
						if ("0".equals(retCode)) {
							JSONObject data = jo.optJSONObject("data");
							isRegister = data.optInt("isRegister");
							isBindOauth = data.optInt("isBindOauth");
							ToastUtils.show(mContext, R.string.vercode_get_succes, 0);
						} else {
							String msg = jo.optString("message");
							ToastUtils.show(mContext, msg, 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFail(ServerError serverError) {
				}
			});
		}
	}

	/**
	 * An empty code only shows a toast. Otherwise a progress dialog is shown and then closed in
	 * both callbacks. A non-String success result only closes it, and retCode "0" leads to
	 * toSetPassword with the same account and code.
	 */
	private void compareVerifyCode(String verCode) {
		if (TextUtils.isEmpty(verCode)) {
			ToastUtils.showShort(mContext, R.string.empty_vercode);
			return;
		} 
		final String account = etPhoneNum.getText().toString();
		final String code = verCode;
		DialogUtil.showProgress(this, R.string.wait_please);
		NetWorkManager.getInstance().compareVerifyCode(account, code,
				new RequestCallback() {

					@Override
					public void onSuccess(Object object) {
						DialogUtil.closeProgress();
						if (object instanceof String) {
							try {
								JSONObject jo = new JSONObject((String) object);
								String retCode = jo.optString("retCode");
								String message = jo.optString("message");
								// 返回retCode是0的表示没有错误
								if ("0".equals(retCode)) {
									toSetPassword(account, code);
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
						DialogUtil.closeProgress();
					}
				});
	}

	/**
	 * In bind mode, phoneNum and type are not used: phoneNumberBinding reads the field again, and
	 * no countdown is started.
	 */
	private void getVerCode(String phoneNum, String type) {
		if (mCurFlag==FLAG_BIND_PWD) {
			phoneNumberBinding();
		} else {
			NetWorkManager.getInstance().validatePhoneOrMail(isEmail, phoneNum, type, new RequestCallback() {
						@Override
						public void onSuccess(Object object) {
							if (object instanceof String) {
								try {
									JSONObject jo = new JSONObject((String) object);
									String retCode = jo.optString("retCode");
									String message = jo.optString("message");
									// 返回retCode是0的表示没有错误
									if ("0".equals(retCode)) {
										setResend();// 只有在发送成功后才设置
										ToastUtils.showLong(mContext, R.string.send_succeed);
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
						}
					});
		}

	}

	/**
	 * Starts the resend countdown. The label shows 120 at once, and a runnable posted on the view
	 * ticks each second. Each tick lowers times and reposts itself; after the 120th tick times is
	 * 0, so the label and clickability are restored and times is reset to 120. The runnable is
	 * kept in reSendRunnable so that onDestroy can cancel it, which works because reposting uses
	 * the same instance.
	 */
	private void setResend() {
		tvGetVerCode.setText(getResources().getString(R.string.verification_code_down, String.valueOf(times)));
		tvGetVerCode.setClickable(false);
		reSendRunnable = new Runnable() {
			@Override
			public void run() {
				times--;
				if (times <= 0) {
					tvGetVerCode.setText(R.string.get_vercode);
					tvGetVerCode.setClickable(true);
					times = 120;
				} else {
					tvGetVerCode.setText(getResources().getString(R.string.verification_code_down, String.valueOf(times)));
					tvGetVerCode.setClickable(false);
					tvGetVerCode.postDelayed(this, 1000);
				}
			}
		};
		tvGetVerCode.postDelayed(reSendRunnable, 1000);
	}

	/**
	 * Mode numbers sent to SetOrUpdatePasswordActivity are 3 for forget, 1 for register and 4 for
	 * binding with a new account. In bind mode, a number that is both registered and already bound
	 * (both flags 1) only shows a dialog whose positive button logs out. A number that is
	 * registered but not bound calls bindPhoneNum instead of opening a screen. The started
	 * screen's result is handled in onActivityResult.
	 */
	private void toSetPassword(String account, String verCode) {
		Intent intent = new Intent(mContext, SetOrUpdatePasswordActivity.class);
		if (mCurFlag == FLAG_FORGET_PWD) {
			intent.putExtra("registPwdOrUpdatePwd", 3);
		} else if(mCurFlag == FLAG_REGISTER_PWD){
			intent.putExtra("registPwdOrUpdatePwd", 1);
		} else if(mCurFlag == FLAG_BIND_PWD){
			if (isBindOauth == IS_BINDOAUTH && isRegister == IS_REGISTER) {
				DialogUtil.showMsgDialog(this, getString(R.string.weixin_prompt), new DialogUtil.DialogClickListener() {
						@Override
						public void onPositiveClickEd(Dialog dialog, String str) {
						}
						
						@Override
						public void onPositiveClick(Dialog dialog) {
							dialog.dismiss();
							logout();
						}
						
						@Override
						public void onNegativeClick(Dialog dialog) {
							dialog.dismiss();
						}
				});
				return;
			} else if (isRegister == IS_REGISTER) {
				bindPhoneNum();
				return;
			} else {
				intent.putExtra("registPwdOrUpdatePwd", 4);
			}
		}
		intent.putExtra("isEmail", isEmail);
		intent.putExtra("account", account);
		intent.putExtra("code", verCode);
		startActivityForResult(intent, 0);
	}

	/**
	 * Binds phoneNumber to the current user, then rebuilds the user from the reply. On retCode "0"
	 * the bean is loaded into UserBean and the screen closes; otherwise the server message is
	 * shown.
	 */
	private void bindPhoneNum() {
		LogUtils.i(TAG, "bindPhoneNum");
		HashMap<String, String> paramrs = new HashMap<String, String>();
		paramrs.put("userId", UserBean.getInstance().userid);
		paramrs.put("phone", phoneNumber);
		paramrs.put("appPackName", getPackageName());
		paramrs.put("company", "hoinnet");
		paramrs.put("oauthName", "WECHAT");
		
		NetWorkManager.getInstance().bindPhone(paramrs, new RequestCallback() {
			@Override
			public void onSuccess(Object obj) {
				if (obj instanceof String) {
					try {
						LogUtils.i(TAG, "bindPhone Json start");
						Gson gson = new Gson();
						JSONObject jo = new JSONObject((String) obj);
						String retCode = jo.optString("retCode");
						if ("0".equals(retCode)) {
							JSONObject jodata = jo.getJSONObject("data");
							UserDetailBean bean = null;
							if (jodata != null) {
								bean = new UserDetailBean();
								bean.userId = jodata.optString("userId");
								// optString returns the JSON text of the value, so userDetail is
								// parsed a second time as its own object.
								String str = jodata.optString("userDetail");
								JSONObject userDetail = new JSONObject(str);
								LogUtils.i(TAG, userDetail.toString());
								bean.mobileNo = userDetail.optString("mobileNo");
								bean.nickName = userDetail.optString("nickName");
								bean.photoId = userDetail.optString("photoId");
								bean.sex = userDetail.optString("sex");
								// These isNull guards leave the bean fields at their defaults when
								// the reply has no value or a JSON null.
								if (!userDetail.isNull("birthday")) {
									bean.birthday = userDetail.optString("birthday");
								}
								if (!userDetail.isNull("signature")) {
									bean.signature = userDetail.optString("signature");
								}
								if (!userDetail.isNull("height")) {
									bean.height = userDetail.optString("height");
								}
								if (!userDetail.isNull("weight")) {
									bean.weight = userDetail.optString("weight");
								}
								if (!userDetail.isNull("cityId")) {
									bean.cityId = userDetail.optString("cityId");
								}
								// The device and interest lists are read from the top level of the
								// reply, not from data, and are decoded with Gson.
								if (!jo.isNull("deviceList")) {
									String deviceListStr = jo.optString("deviceList");
									if (!TextUtils.isEmpty(deviceListStr)) {
										List<DeviceBean> deviceList = gson.fromJson(deviceListStr, new TypeToken<List<DeviceBean>>(){}.getType());
										if (deviceList != null) {
											bean.deviceList.addAll(deviceList);
										}
									}
								}
								if (!jo.isNull("interestList")) {
									String interestListStr = jo.optString("interestList");
									if (!TextUtils.isEmpty(interestListStr)) {
										List<String> interestList = gson.fromJson(interestListStr, new TypeToken<List<String>>() {}.getType());
										if (interestList != null) {
											bean.interestList.addAll(interestList);
										}
									}
								}
								// Only the first oauth entry is used; its thirdPartyDetail is
								// itself JSON text and is parsed again.
								if (!userDetail.isNull("userOauthList")) {
									String userOauthList = userDetail.optString("userOauthList");
									JSONArray array = new JSONArray(userOauthList);
									if (array != null && array.length() > 0) {
										JSONObject object = (JSONObject) array.get(0);
										String srt = object.optString("thirdPartyDetail");
										JSONObject jnb = new JSONObject(srt);
										bean.nicknameWx = jnb.optString("nickname");
										bean.oauthName = jnb.optString("oauthName");
										bean.oauthId = jnb.optString("openid");
										LogUtils.i(TAG, "bean.oauthName:" + bean.oauthName);
										LogUtils.i(TAG, "bean.nicknameWx:" + bean.nicknameWx);
									}
								}
								LogUtils.i(TAG, "bindPhone Json end");
							}
							UserBean.getInstance().init(bean);
							finish();
						} else {
							String message = jo.optString("message");
							ToastUtils.showLong(mContext, message);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result from the password screen is passed up with its data and this screen
		// closes; other results keep it open.
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// super finishes the screen first; in bind mode, leaving without binding also shows the
		// warning and logs out.
		super.onBackPressed();
		if (mCurFlag == FLAG_BIND_PWD) {
			ToastUtils.show(mContext, R.string.bindings_not_fulfil, 3);
			logout();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending countdown tick so that none runs after the screen is gone.
		if (reSendRunnable != null) {
			tvGetVerCode.removeCallbacks(reSendRunnable);
		}
		super.onDestroy();
	}
}
