/*
 * Opens the phone dialer with a code that cancels call forwarding, using one of two codes
 * depending on which button is tapped. The title-bar button opens CallForwardHelpActivity.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;

/**
 * 关闭无条件转移
 */
public class CallForwardCloseActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_forward_close);
		initTitleBar(R.string.close_call_forward);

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
			case R.id.close_call_forward:
				dial(1);
				break;
			case R.id.close_call_forward_ts:
				dial(2);
				break;
		}
	}

	/**
	 * Type 1 dials "##002#" and any other value dials "*720". ACTION_DIAL only fills in the
	 * dialer, so the user still has to place the call. Uri.encode escapes '#' so it is not read as
	 * a URI fragment.
	 */
	private void dial(int type){
		Intent intent = new Intent(Intent.ACTION_DIAL);
		if (1 == type){
			intent.setData(Uri.parse("tel:" + Uri.encode("##002#")));
		} else {
			intent.setData(Uri.parse("tel:" + Uri.encode("*720")));
		}
		startActivity(intent);
	}
}
