/*
 * Shows the static heart rate help screen: it only sets the help layout and a title bar with the
 * help text.
 */
package com.lanvofen.android.ferace.activity;

import android.os.Bundle;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;

public class HeartRateHelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_heartrate_help);
		initTitleBar(R.string.help);
	}

}
