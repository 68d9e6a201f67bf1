/*
 * Shows the call-forwarding menu: three rows, each opening its own screen for turning forwarding
 * on, turning it off, or reading help. The title bar and mContext come from BaseActivity.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;

/**
 * 呼叫转移: the menu that leads to turning call forwarding on or off (each for both carriers,
 * Constant.MOB_UNI and Constant.TELE) and to its help page.
 */
public class CallForwardActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_forward);
        initTitleBar(R.string.call_forward);
        // The rows are looked up only after setContentView, because findViewById searches the
        // inflated layout.
        findViewById(R.id.open_call_forward_rl).setOnClickListener(this);
        findViewById(R.id.close_call_forward_rl).setOnClickListener(this);
        findViewById(R.id.call_forward_help_rl).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The activity is the click listener for all three rows, so the view id alone picks the
        // screen; none of them is started for a result.
        switch (v.getId()) {
            case R.id.open_call_forward_rl:
                startActivity(new Intent(mContext, CallForwardOpenActivity.class));
                break;
            case R.id.close_call_forward_rl:
                startActivity(new Intent(mContext, CallForwardCloseActivity.class));
                break;
            case R.id.call_forward_help_rl:
                startActivity(new Intent(mContext, CallForwardHelpActivity.class));
                break;
        }
    }
}
