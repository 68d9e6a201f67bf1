package com.lanvofen.android.ferace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.githang.statusbar.StatusBarCompat;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * The FragmentActivity twin of BaseActivity, for screens that hold support fragments: the same
 * title bar, finish-all broadcast, status bar tint, page analytics and fixed font scale, plus
 * switchContent for screens that swap fragments in one container.
 */
public class BaseFragmentActivity extends FragmentActivity {

    protected Context mContext;
    protected String TAG = this.getClass().getSimpleName();

    /** The fragment switchContent showed last. */
    private Fragment mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        IntentFilter filter = new IntentFilter();
        filter.addAction("ferace_action_finish_all_activity");
        registerReceiver(receiver, filter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.layout_title_color));
        }
    }

    protected void initTitleBar(int strId) {
        initTitleBar(getString(strId));
    }

    /** The layout must contain title_tv and back_btn; back hides the soft keyboard and finishes. */
    protected void initTitleBar(String title) {
        TextView tvTitle = (TextView) findViewById(R.id.title_tv);
        tvTitle.setText(title);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextUtil.hideSoftKeyBroad(mContext, v);
                finish();
            }
        });
    }

    /**
     * Shows the given fragment in the layout's fragment_container and hides the one shown before.
     * Fragments are added once and then only hidden and shown, so each keeps its state. The switch
     * is in place when this returns, as callers that reach into the shown fragment expect.
     */
    protected void switchContent(Fragment to) {
        if (to == null || to == mContent) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mContent != null) {
            transaction.hide(mContent);
        }
        if (to.isAdded()) {
            transaction.show(to);
        } else {
            transaction.add(R.id.fragment_container, to);
        }
        transaction.commitNowAllowingStateLoss();
        mContent = to;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // TAG is the subclass's simple name, so each screen is reported as its own page.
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
        // The system font size setting does not resize this app's text.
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

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ferace_action_finish_all_activity".equals(intent.getAction())) {
                finish();
            }
        }
    };
}
