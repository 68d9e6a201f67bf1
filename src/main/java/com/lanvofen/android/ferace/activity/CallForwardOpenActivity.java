/*
 * Lets the user type a mobile number and opens the dialer with a call-forwarding code built from
 * that number. The last valid number is saved for the current user and filled in again the next
 * time the screen opens. The title-bar button opens CallForwardHelpActivity.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.utils.ValidationUtils;
import com.lanvofen.commcenter.utils.SPUtils;
import com.lanvofen.commcenter.utils.ToastUtils;

/**
 * 开启无条件转移
 */
public class CallForwardOpenActivity extends BaseActivity implements View.OnClickListener {

	private EditText etMobileNo;

	/**
	 * Key prefix; the user id is appended so each user has their own saved number.
	 */
	private static final String CALL_HISTORY = "call_history";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_forward_open);
		initTitleBar(R.string.open_call_forward);

		String callHistory = SPUtils.getStringValue(mContext, CALL_HISTORY + UserBean.getInstance().userid);
		etMobileNo = (EditText) findViewById(R.id.mobile_et);
		if (!TextUtils.isEmpty(callHistory)){
			etMobileNo.setText(callHistory);
			// Puts the cursor after the prefilled number.
			etMobileNo.setSelection(callHistory.length());
		}

		Button button = (Button) findViewById(R.id.menu_btn);
		button.setBackgroundResource(R.drawable.btn_call_forward_help_bg);
		button.setOnClickListener(this);
		button.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.menu_btn:
				startActivity(new Intent(mContext, CallForwardHelpActivity.class));
				break;
			case R.id.open_call_forward:
				dial(etMobileNo.getText().toString(),1);
				break;
			case R.id.open_call_forward_ts:
				dial(etMobileNo.getText().toString(),2);
				break;
		}
	}

	/**
	 * An empty or invalid number shows a toast and returns before anything is saved or dialed. For
	 * a number N, type 1 dials "**002*N#" and any other type dials "*72N". Each type also saves N
	 * under its own key ("call_history_mobun" or "call_history_tele" plus the user id).
	 */
	private void dial(String mobileNo, int type){
		if (TextUtils.isEmpty(mobileNo)){
			ToastUtils.showLong(mContext,R.string.empty_phone_number);
			return;
		}
		if (!ValidationUtils.isMobileNO(mobileNo)) {
			ToastUtils.showLong(mContext,R.string.empty_correct_phone_number);
			return;
		}
		// Saved before branching, so the prefill on the next open is the last valid number for
		// either type.
		SPUtils.setStringValue(mContext, CALL_HISTORY + UserBean.getInstance().userid,mobileNo.toString());

		Intent intent = new Intent(Intent.ACTION_DIAL);
		if (1 == type){
			SPUtils.put(mContext,"call_history_mobun"+UserBean.getInstance().userid,mobileNo.toString());
			intent.setData(Uri.parse("tel:" + Uri.encode("**002*"+ mobileNo +"#")));
		} else {
			SPUtils.put(mContext,"call_history_tele"+UserBean.getInstance().userid,mobileNo.toString());
			intent.setData(Uri.parse("tel:" + Uri.encode("*72"+ mobileNo)));
		}
		startActivity(intent);
	}
}
