/*
 * Shows a fixed help page about call forwarding, with a title bar.
 */
package com.lanvofen.android.ferace.activity;

import android.os.Bundle;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;

/**
 * 呼叫转移-常见问题
 */
public class CallForwardHelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_forward_help);
		initTitleBar(R.string.call_forward_help);
	}
}
