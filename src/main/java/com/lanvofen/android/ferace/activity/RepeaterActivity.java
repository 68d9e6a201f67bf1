/*
 * Launch screen that sends the user on after a one-second pause. A second launcher start into a
 * task that already has activities is dropped. The delayed jump opens MainActivity only when the
 * network is up, auto_login is set, and a user id is present in memory or restored by
 * UserTempData; every other case opens LoginActivity. On the first resume it also records, on a
 * background thread, which of a fixed set of message and call apps are installed.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.githang.statusbar.StatusBarCompat;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.App;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.UserTempData;
import com.lanvofen.commcenter.utils.SPUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 中转界面，开始启动的APP在这里跳转
 */
public class RepeaterActivity extends Activity {
	private static final String IS_ONE_START = "IS_ONE_START";
	private static final String NO = "no";
	private static final String YES = "yes";
	private List<String> mList ;
	private List<String> mApps = new ArrayList<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When launched from the launcher icon while the task already holds other activities,
		// finishing here returns to that task instead of stacking a second launch screen.
		if (!isTaskRoot()) {
			Intent mainIntent = getIntent();
			String action = mainIntent.getAction();
			if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& action.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}
		if (Build.VERSION.SDK_INT >= 23) {
			StatusBarCompat.setStatusBarColor(this,getResources().getColor(R.color.layout_title_color));
		}
		setContentView(R.layout.activity_repeater);
		startJump(1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String status = SPUtils.getStringValue(this, IS_ONE_START);
		// The value is null before the first run, so the scan runs. The flag is written as "no" at
		// the start of the scan, so later resumes skip it.
		if (!NO.equals(status)) {
			new Thread(new Runnable() {
				public void run() {
					SPUtils.setStringValue(RepeaterActivity.this, IS_ONE_START, NO);
					mApps.clear();
					mApps.add("com.tencent.mm");
					mApps.add("com.tencent.mobileqq");
					mApps.add("com.android.mms");
					mApps.add(ContextUtil.getCallPackageName(RepeaterActivity.this));
					// Only the installed names from mApps are kept, in the package manager's
					// order. For example, if two of the four are installed, the saved JSON array
					// holds those two.
					List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
					if (packages != null) {
						mList = new ArrayList<>();
						for (int i = 0; i < packages.size(); i++) {
							try {
								PackageInfo packageInfo = packages.get(i);
								boolean s = mApps.contains(packageInfo.packageName);
								if (s) {
									mList.add(packageInfo.packageName);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						 
						Gson mGson = new Gson();
						SPUtils.setStringValue(RepeaterActivity.this, "_notify_remind_app",
								mGson.toJson(mList));
						SPUtils.setBooleanValue(RepeaterActivity.this, "_open_app_notify_remind", true);
					}
				}
			}).start();
		}
	}

	private void startJump(long delayMillis) {
		// The Handler is created on the main thread, so the jump runs there after delayMillis.
		// Each branch calls finish so the launch screen leaves the back stack.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				boolean autoLogin = SPUtils.getBooleanValue(RepeaterActivity.this, "auto_login", false);
				if (!ContextUtil.isNetworkConnected(App.getContext())) {
					startActivity(new Intent(RepeaterActivity.this, LoginActivity.class));
					finish();
				} else if (autoLogin){
					// Restores the saved user only when memory holds none; the id is checked again
					// because the restore may leave it empty.
					if (TextUtils.isEmpty(UserBean.getInstance().userid)) {
						UserTempData.assignUserBean(RepeaterActivity.this);
					}
					if (TextUtils.isEmpty(UserBean.getInstance().userid)) {
						startActivity(new Intent(RepeaterActivity.this, LoginActivity.class));
						finish();
					} else {
						startActivity(new Intent(RepeaterActivity.this, MainActivity.class));
						finish();
					}
				} else {
					startActivity(new Intent(RepeaterActivity.this, LoginActivity.class));
					finish();
				}
			}
		}, delayMillis);
	}
}
