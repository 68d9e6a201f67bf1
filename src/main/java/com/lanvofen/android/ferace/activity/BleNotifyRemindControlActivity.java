/*
 * Shows and saves two reminder switches and lists the apps picked for reminders. onResume calls
 * setupView, which reloads both switches from SPUtils and then runs getAppList. Each tap in
 * onClick flips one switch, saves it and sends the "com.ferace.notify_control_change" broadcast.
 * The screen-off switch is only enabled while the app-notification switch is on. getAppList reads
 * a JSON list of package names, matches it against installed packages on a worker thread, then
 * fills mList on the UI thread. Picking apps happens in AddNotifyAppActivity; the list is reloaded
 * when this screen resumes.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.AppInfo;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.commcenter.utils.SPUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import com.lanvofen.android.ferace.utils.Constant;

/**
 * 蓝牙-app通知提醒
 */
public class BleNotifyRemindControlActivity extends BaseActivity implements View.OnClickListener {

	private ImageView ivNotifyRemindControl;
	private ImageView ivExtinguishedControl;
	private TextView tvExtinguishedControl;
	private ListView listView;

	/**
	 * Copy of the stored "_open_app_notify_remind" flag; it is read again from SPUtils on every
	 * resume, so the stored value is the one that counts.
	 */
	private boolean mNotifyRemindControl;
	private boolean mExtinguishedControl;  // 息屏提醒控制
	private List<AppInfo> mList = new ArrayList<>();
	private CommonAdapter<AppInfo> mAdapter;
	private int mGray;  // 灰色字体

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble_notify_remind_control);
		initTitleBar(R.string.app_notify_remind);
		init();
	}

	/**
	 * Runs from onCreate, before the first onResume, so setupView always finds these views set.
	 */
	private void init() {
		mGray = Color.rgb(170, 170, 170);
		ivNotifyRemindControl = (ImageView) findViewById(R.id.notify_remind_control_iv);
		ivNotifyRemindControl.setOnClickListener(this);
		ivExtinguishedControl = (ImageView) findViewById(R.id.extinguished_control_iv);
		ivExtinguishedControl.setOnClickListener(this);
		tvExtinguishedControl = (TextView) findViewById(R.id.extinguished_control_tv);
		listView = (ListView) findViewById(R.id.listview);
		findViewById(R.id.app_control_tv).setOnClickListener(this);
		// The adapter wraps mList but is attached to the list only after the background load
		// finishes, or when no apps are selected.
		mAdapter = new CommonAdapter<AppInfo>(mContext, mList, R.layout.item_notify_remind_app) {
			@Override
			public void convert(ViewHolder holder, AppInfo item) {
				holder.setImageView(R.id.icon_iv, item.appIcon);
				holder.setTextView(R.id.name_tv, item.appName);

			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		setupView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.app_control_tv:
				startActivity(new Intent(mContext, AddNotifyAppActivity.class));
				break;
			case R.id.extinguished_control_iv:
				// Clicks only arrive here while the image is enabled, that is while the
				// app-notification switch is on.
				mExtinguishedControl = !mExtinguishedControl;
				ivExtinguishedControl.setImageResource(mExtinguishedControl ? R.drawable.ic_open : R.drawable.ic_close);
				SPUtils.setBooleanValue(mContext, "_open_extinguished_remind", mExtinguishedControl);
				sendBroadcast(new Intent("com.ferace.notify_control_change"));
				break;
			case R.id.notify_remind_control_iv:
				// If either permission check fails, the switch, its image and the stored value are
				// left unchanged for this tap.
				if (!ContextUtil.check_READ_SMS(this, Constant.REQUEST_CODE_READ_SMS_PERMISSIONS)) {
					return;
				}
				if (!ContextUtil.check_READ_CONTACTS(this, Constant.REQUEST_CODE_READ_CONTACT_PERMISSIONS)) {
					return;
				}
				mNotifyRemindControl = !mNotifyRemindControl;
				ivNotifyRemindControl.setImageResource(mNotifyRemindControl ? R.drawable.ic_open : R.drawable.ic_close);
				// Turning the main switch off grays the screen-off label and disables its switch,
				// but the stored screen-off value is kept.
				tvExtinguishedControl.setTextColor(mNotifyRemindControl ? Color.WHITE : mGray);
				ivExtinguishedControl.setEnabled(mNotifyRemindControl); // 息屏开关是否禁用
				SPUtils.setBooleanValue(mContext, "_open_app_notify_remind", mNotifyRemindControl);
				sendBroadcast(new Intent("com.ferace.notify_control_change"));
				break;
		}
	}

	private void setupView() {
		// Both flags default to false when nothing has been stored yet.
		mNotifyRemindControl = SPUtils.getBooleanValue(mContext, "_open_app_notify_remind", false);
		ivNotifyRemindControl.setImageResource(mNotifyRemindControl ? R.drawable.ic_open : R.drawable.ic_close);
		mExtinguishedControl = SPUtils.getBooleanValue(mContext, "_open_extinguished_remind", false);
		ivExtinguishedControl.setImageResource(mExtinguishedControl ? R.drawable.ic_open : R.drawable.ic_close);
		tvExtinguishedControl.setTextColor(mNotifyRemindControl ? Color.WHITE : mGray);
		ivExtinguishedControl.setEnabled(mNotifyRemindControl); // 息屏开关是否禁用
		getAppList();
	}

	/**
	 * The stored value is a JSON array of package names. A missing, empty or empty-array value
	 * clears the shown list and returns early.
	 */
	private void getAppList() {
		String json = SPUtils.getStringValue(mContext, "_notify_remind_app");
		if (TextUtils.isEmpty(json)) {
			mList.clear();
			listView.setAdapter(mAdapter);
			return;
		}
		Gson gson = new Gson();
		// Gson returns null for a stored "null" JSON value, so the null check below is needed as
		// well as the empty check.
		final List<String> apps = gson.fromJson(json, new TypeToken<List<String>>() {}.getType());
		if (apps == null || apps.isEmpty()) {
			mList.clear();
			listView.setAdapter(mAdapter);
			return;
		}
		// The dialog stays up until the UI-thread runnable below closes it.
		DialogUtil.showProgress(this, R.string.loading);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<AppInfo> loaded = new ArrayList<>();
				// Only packages whose names appear in apps are kept, in the package manager's
				// order rather than the stored order. Stored names that are no longer installed
				// are dropped without notice.
				List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
				for (int i = 0; i < packages.size(); i++) {
					PackageInfo packageInfo = packages.get(i);
					AppInfo tmpInfo = new AppInfo();
					tmpInfo.appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
					tmpInfo.packageName = packageInfo.packageName;
					tmpInfo.versionName = packageInfo.versionName;
					tmpInfo.versionCode = packageInfo.versionCode;
					tmpInfo.appIcon = packageInfo.applicationInfo.loadIcon(getPackageManager());
					if (apps.contains(packageInfo.packageName)) {
						loaded.add(tmpInfo);
					}
				}
				// mList is backed by the adapter, so it is changed only on the UI thread. Setting
				// the adapter again redraws the list.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogUtil.closeProgress();
						mList.clear();
						mList.addAll(loaded);
						listView.setAdapter(mAdapter);
					}
				});
			}
		}).start();
	}
}
