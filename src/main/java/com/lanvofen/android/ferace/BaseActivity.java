/*
 * Base for the app's activities. onCreate registers a receiver for
 * "ferace_action_finish_all_activity", so every open subclass closes when logout broadcasts that
 * action, and tints the status bar on API 23 and above. The initTitleBar helpers fill a shared
 * title bar layout. onResume and onPause report the page to Umeng, and onPause also cancels
 * toasts. getResources forces the font scale back to 1. onDestroy undoes the registration, which
 * makes onCreate and onDestroy a required pair.
 */
package com.lanvofen.android.ferace;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.activity.LoginActivity;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.utils.ActivityCollector;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.commcenter.utils.SPUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {

    protected Context mContext;
    /**
     * Simple name of the runtime subclass, used as the analytics page name.
     */
    protected String TAG = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // Must run in onCreate, because onDestroy unregisters unconditionally, and unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        register();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.layout_title_color));
        }
    }

    protected void initTitleBar(int strId) {
        initTitleBar(getString(strId));
    }

    protected void initTitleBar(String title) {
        initTitleBar(title, null);
    }

    protected void initTitleBar(int strId, View.OnClickListener listener) {
        initTitleBar(getString(strId), listener);
    }

    /**
     * Call after setContentView with a layout containing title_tv and back_btn; otherwise
     * findViewById returns null and this throws.
     */
    protected void initTitleBar(String title, View.OnClickListener listener) {
        TextView tvTitle = (TextView) findViewById(R.id.title_tv);
        tvTitle.setText(title);
        if (listener != null) {
            findViewById(R.id.back_btn).setOnClickListener(listener);
        } else {
            // The default back action hides the soft keyboard before finishing.
            findViewById(R.id.back_btn).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ContextUtil.hideSoftKeyBroad(mContext, v);
                            BaseActivity.this.finish();
                        }
                    });
        }
    }

    /**
     * backgound is a drawable resource id, or -1 to keep the text label. When listenerRight is
     * null the button is hidden, but a non -1 background is still applied.
     */
    protected void initTitleBarLeftAndRight(String title,String menttext,View.OnClickListener listenerLeft,View.OnClickListener listenerRight,int backgound) {
        TextView tvTitle = (TextView) findViewById(R.id.title_tv);
        Button btnMenu=(Button)findViewById(R.id.menu_btn);
        tvTitle.setText(title);
        btnMenu.setText(menttext);
        if (listenerLeft != null) {
            findViewById(R.id.back_btn).setOnClickListener(listenerLeft);
        } else {
            // Unlike initTitleBar, this default back action does not hide the keyboard.
            findViewById(R.id.back_btn).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            BaseActivity.this.finish();
                        }
                    });
        }
        if (listenerRight != null) {
            btnMenu.setVisibility(View.VISIBLE);
            btnMenu.setTextColor(Color.WHITE);
            btnMenu.setOnClickListener(listenerRight);
        } else {
            btnMenu.setVisibility(View.GONE);
        }
        if(backgound!=-1){
            // The text is cleared so only the drawable shows on the button.
            btnMenu.setText(null);
            btnMenu.setBackground(getDrawable(backgound));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(this);
        ToastUtils.cancelToast();
    }

    @Override
    public Resources getResources() {
        final Resources res = super.getResources();
        // Any scale other than 1, for example a system font scale of 1.3, is replaced by a default
        // Configuration, so text is laid out at scale 1. This check runs on every getResources
        // call.
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        DialogUtil.closeProgress();
    }

    /**
     * Clears auto-login and the saved password, resets the user and IoT session, and opens the
     * login screen before finishing the collected activities, so the task is not left empty.
     */
    protected void logout(){
        SPUtils.setBooleanValue(mContext, "auto_login", false);
        SPUtils.removeValue(mContext, "ferace_password");
        UserBean.getInstance().destory();
        if (App.mHoinIOT!=null){
            App.mHoinIOT.logout();
        }
        startActivity(new Intent(mContext, LoginActivity.class));
        ActivityCollector.finishAll();
        ActivityCollector.removeAll();
        // Also reaches any live BaseActivity through its receiver, including ones not tracked by
        // ActivityCollector.
        sendBroadcast(new Intent("ferace_action_finish_all_activity"));
        finish();
    }

    private void register(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("ferace_action_finish_all_activity");
        registerReceiver(receiver, filter);
    }

    /**
     * This activity receives its own logout broadcast too; calling finish again on a finishing
     * activity has no further effect.
     */
    BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ferace_action_finish_all_activity".equals(action)){
                finish();
            }
        }
    };

}
