/*
 * Lists launchable apps, each with a checkbox, and keeps the chosen package names in shared
 * preferences as a JSON string array under "_notify_remind_app". init builds the adapter and loads
 * the saved names into mApps before getAppList runs, because the background thread marks each row
 * as selected by checking mApps. The thread fills mList, then attaches the adapter on the UI
 * thread and closes the progress dialog. Tapping a checkbox updates the rows, toggles the package
 * in mApps through setData, rewrites the preference and sends the
 * "com.ferace.notify_control_change" broadcast.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.AppInfo;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.commcenter.utils.SPUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 添加应用通知提醒的应用
 */

public class AddNotifyAppActivity extends BaseActivity {
    private ListView listView;
    private CommonAdapter<AppInfo> mAdapter;
    /**
     * mApps holds the selected package names in the form that is saved; the seleted flags in mList
     * mirror it for display.
     */
    private List<String> mApps = new ArrayList<>();
    private List<AppInfo> mList = new ArrayList<>();
    private Gson mGson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_notify_app);
        initTitleBar(R.string.add_notify_app);
        init();
    }

    private void init() {
        listView = (ListView) findViewById(R.id.listview);
        // The adapter wraps mList itself, so changes made to that list appear after
        // notifyDataSetChanged.
        mAdapter = new CommonAdapter<AppInfo>(mContext, mList, R.layout.item_notify_remind_app) {
            @Override
            public void convert(ViewHolder holder, AppInfo item) {
                holder.setImageView(R.id.icon_iv, item.appIcon);
                holder.setTextView(R.id.name_tv, item.appName);
                holder.setImageView(R.id.state_iv, item.seleted? R.drawable.expel_chkbox_on:R.drawable.expel_chkbox_off);
                holder.getImageView(R.id.state_iv).setVisibility(View.VISIBLE);
                holder.getImageView(R.id.state_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the row and any other row of the same package, persists the new
                        // set, then broadcasts so other components can reload the selection.
                        boolean selected = !item.seleted;
                        // queryIntentActivities returns one entry per launcher activity, so a
                        // package with two launcher activities appears as two rows, and both rows
                        // must show the same state.
                        for (AppInfo info : mList) {
                            if (TextUtils.equals(info.packageName, item.packageName)) info.seleted = selected;
                        }
                        mAdapter.notifyDataSetChanged();
                        // setData chooses between add and remove by looking in mApps; for example,
                        // a package that was unchecked and absent from mApps is added and saved.
                        setData(item.packageName);
                        sendBroadcast(new Intent("com.ferace.notify_control_change"));
                    }
                });
            }
        };

        String appJson = SPUtils.getStringValue(mContext, "_notify_remind_app");
        // A missing or empty preference leaves mApps empty, so every row starts unchecked.
        if (!TextUtils.isEmpty(appJson)) {
            List<String> apps = mGson.fromJson(appJson, new TypeToken<List<String>>() {
            }.getType());
            if (apps != null && !apps.isEmpty()) {
                mApps.addAll(apps);
            }
        }

        // This must follow the mApps load above, because each row's selected flag is computed from
        // mApps.
        getAppList();
    }

    private void getAppList() {
        // The dialog stays open until the worker thread posts back; closeProgress is only called
        // on that path.
        DialogUtil.showProgress(this,R.string.loading);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // mList is cleared and refilled on the worker thread before the adapter is
                // attached, and the ListView only sees the list once setAdapter runs on the UI
                // thread.
                mList.clear();
                PackageManager pm = getPackageManager();
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, PackageManager.GET_SIGNATURES);
                // 排序
                Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(pm));
                // Rows keep the sorted order, so the list appears ordered by display label.
                for (ResolveInfo reInfo : resolveInfos) {
                    AppInfo tmpInfo = new AppInfo();
                    tmpInfo.appName = reInfo.loadLabel(getPackageManager())
                            .toString();
                    tmpInfo.packageName=reInfo.activityInfo.packageName;
                    tmpInfo.appIcon = reInfo.loadIcon(getPackageManager());
                    // A row's saved selection is restored by an exact package-name match against
                    // the stored list.
                    tmpInfo.seleted=mApps.contains(reInfo.activityInfo.packageName);
                    mList.add(tmpInfo);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtil.closeProgress();
                        listView.setAdapter(mAdapter);
                    }
                });
            }
        }).start();
    }


    private void setData(String packageName) {
        // Names are only added when absent, so the list holds no duplicates, and remove(Object)
        // drops the single match.
        if (mApps.contains(packageName)) {
            mApps.remove(packageName);
        } else {
            mApps.add(packageName);
        }
        // The whole list is rewritten each time; for example, ["a.b"] followed by a toggle of
        // "c.d" is saved as ["a.b","c.d"].
        SPUtils.setStringValue(mContext, "_notify_remind_app", mGson.toJson(mApps));
    }
}
