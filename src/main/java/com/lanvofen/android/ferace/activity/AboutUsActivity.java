/*
 * Shows the about screen: a list of menu entries that open in WebViewActivity, a version row, a
 * feedback row and an exit button. The entries come from the intent's "data" extra as a JSON array
 * when that extra is present, and otherwise from a server request keyed by package name. Both
 * paths end in setData, which filters the entries into the shared mList and refreshes the adapter.
 * An update flag and URL read through SPUtils at creation decide two things: whether the version
 * row carries a red badge, and whether tapping it runs an upgrade check or starts the download.
 * The download may first wait for a storage permission grant.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.AboutUsBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.update.AppUpdater;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.commcenter.utils.SPUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import com.lanvofen.android.ferace.utils.Constant;

public class AboutUsActivity extends BaseActivity implements OnClickListener {

    private static final String TAG = "AboutUsActivity";

    /**
     * Backing list of the adapter built in initView; setData clears and refills this same instance
     * so the adapter keeps seeing it.
     */
    private List<AboutUsBean> mList = new ArrayList<>();

    private CommonAdapter<AboutUsBean> mAdapter;

    private Gson gson = new Gson();

    private int curIndex = 0;

    private RelativeLayout versionRl;

    private TextView tvVersion;

    private NotificationManager mNotificationManager;

    private Notification mNotification;

    private NotificationCompat.Builder mBuilder;

    private RemoteViews mRemoteView;

    /**
     * Read once in onCreate; a nonzero flag together with a nonempty updateUrl means an update is
     * pending, and both values are handed to AppUpdater.upGrade.
     */
    private int updateFlag;

    private String updateUrl;

    /**
     * Message codes for mHandler; LOAD_FAIL also serves as the notification id, so the progress
     * notification is posted and cancelled under that one id.
     */
    private static final int LOAD_IMI = 0;
    private static final int LOAD_OK = 2;
    private static final int LOAD_FAIL = 3;
    /**
     * 通过Handler更新UI
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_IMI:
                    // arg1 is the progress out of a maximum of 100, and the notification is
                    // rebuilt and reposted on each message.
                    mNotification = mBuilder.setProgress(100, msg.arg1, false).build();
                    mNotificationManager.notify(LOAD_FAIL, mNotification);
                    break;
                case LOAD_OK:
                    // obj carries the downloaded file path; the progress notification is removed
                    // before the install is handed to ContextUtil.installAPP.
                    String path = (String) msg.obj;
                    if (mNotificationManager != null) {
                        mNotificationManager.cancel(LOAD_FAIL);
                    }
                    ContextUtil.installAPP(mContext, path);
                    break;
                case LOAD_FAIL:
                    if (mNotificationManager != null) {
                        mNotificationManager.cancel(LOAD_FAIL);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        initTitleBar(R.string.about_us);
        initView();
        mNotificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing or empty extra triggers the network load; otherwise the passed JSON array is
        // parsed directly and no request is made.
        String data = getIntent().getStringExtra("data");
        if (TextUtils.isEmpty(data)) {
            initData();
        } else {
            List<AboutUsBean> tempList = gson.fromJson(data, new TypeToken<List<AboutUsBean>>() {
            }.getType());
            setData(tempList);
        }
        // The defaults of 0 and "" mean that with nothing stored no badge is shown and a tap runs
        // the ordinary upgrade check.
        updateFlag = (int) SPUtils.get(mContext, "_apk_update_flag", 0);
        updateUrl = (String) SPUtils.get(mContext, "_apk_update_url", "");
        if (updateFlag != 0 && !TextUtils.isEmpty(updateUrl)) {
            Drawable mDrawable = getDrawable(R.drawable.icon_red_message);
            // setCompoundDrawables draws a drawable only if it has bounds, unlike the
            // WithIntrinsicBounds variant, so the badge is given an explicit 20 by 20 pixel box.
            mDrawable.setBounds(0, 0, 20, 20);
            tvVersion.setCompoundDrawables(null, null, mDrawable, null);
        }
    }

    /**
     * Only a response with retCode "0" fills the list. A null response, any other retCode (after
     * its message is toasted), a JSON error or a request failure all reach setData(null), which
     * still sets the version text and leaves the list empty.
     */
    private void initData() {
        NetWorkManager.getInstance().getMenuConfByPn(getPackageName(), new RequestCallback() {
            @Override
            public void onSuccess(Object object) {

                if (object != null) {
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        String message = jo.optString("message");
                        if ("0".equals(retCode)) {
                            List<AboutUsBean> tempList = gson.fromJson(jo.getString("data"), new TypeToken<List<AboutUsBean>>() {
                            }.getType());
                            setData(tempList);
                            // Returning here keeps the success path from falling through to
                            // setData(null), which would clear the list just filled.
                            return;
                        } else {
                            ToastUtils.showLong(mContext, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                setData(null);
            }

            @Override
            public void onFail(ServerError arg0) {
                setData(null);
            }
        });
    }

    /**
     * Must run before setData, which uses tvVersion and mAdapter.
     */
    private void initView() {

        versionRl = (RelativeLayout) findViewById(R.id.version_rl);
        versionRl.setOnClickListener(this);
        tvVersion = (TextView) findViewById(R.id.version_tv);

        findViewById(R.id.feed_back_rl).setOnClickListener(this);
        findViewById(R.id.exit_btn).setOnClickListener(this);
        ListView listView = (ListView) findViewById(R.id.listview);
        mAdapter = new CommonAdapter<AboutUsBean>(mContext, mList, R.layout.item_about_us) {

            @Override
            public void convert(ViewHolder holder, final AboutUsBean item) {
                holder.setTextView(R.id.title_tv, item.menuname);
                holder.getView(R.id.layout).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Exit rows keep a click listener that does nothing.
                        if (!item.isExit) {//退出按钮，不响应跳转
                            Intent intent = new Intent(mContext, WebViewActivity.class);
                            intent.putExtra("title", item.menuname);
                            intent.putExtra("url", item.menuurl);
                            // Only the entry whose name equals this literal gets the "share" extra
                            // for WebViewActivity.
                            if ("应用分享".equals(item.menuname)) {
                                intent.putExtra("share", true);
                            }
                            startActivity(intent);
                        }
                    }
                });
                // Both branches set the arrow, so a row never keeps the visibility from an earlier
                // bind; INVISIBLE hides the arrow but keeps its space.
                if (item.isExit) {
                    holder.getView(R.id.arrow_iv).setVisibility(View.INVISIBLE);
                } else {
                    holder.getView(R.id.arrow_iv).setVisibility(View.VISIBLE);
                }
            }
        };
        listView.setAdapter(mAdapter);
    }

    /**
     * Sets the version text on every call, then drops entries named like the help or health
     * advisory strings; for example [About, Help, Privacy] becomes [About, Privacy]. Removal goes
     * through the iterator to avoid ConcurrentModificationException, and it changes the caller's
     * list. A null list leaves mList empty.
     */
    private void setData(List<AboutUsBean> list) {
        tvVersion.setText(getString(R.string.version_v, ContextUtil.getAppVersionName(mContext)));
        mList.clear();
        if (list != null) {
            for (Iterator<AboutUsBean> it = list.iterator(); it.hasNext(); ) {
                AboutUsBean item = it.next();
                if (getString(R.string.help).equals(item.menuname)||getString(R.string.health_advisory).equals(item.menuname)) {
                    it.remove();
                }
            }
        }
        if (list != null) {
            mList.addAll(list);
        }
        // Required because mList was changed in place.
        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_btn:
                logout();
                break;
            case R.id.feed_back_rl:
                startActivity(new Intent(mContext, FeedbackActivity.class));
                break;
            case R.id.version_rl:
                // With no pending update, AppUpdater runs its own check. Otherwise the storage
                // permission is checked. If it is already granted, the toast, badge removal and
                // upgrade happen now. If not, they wait for onRequestPermissionsResult, which
                // repeats the same three steps.
                if (updateFlag == 0 || TextUtils.isEmpty(updateUrl)) {
                    AppUpdater.getAppUpdater().checkUpGrade(this, true);
                } else {
                    if (ContextUtil.check_WRITE_EXTERNAL_STORAGE(this, Constant.REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSIONS)) {
                        ToastUtils.show(mContext, R.string.checkout_up_start_message, Toast.LENGTH_SHORT);
                        tvVersion.setCompoundDrawables(null, null, null, null);
                        AppUpdater.getAppUpdater().upGrade(this, updateFlag, updateUrl);
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 666 is forwarded to AppUpdater; a grant for code 54 starts the pending
        // download here.
        if (requestCode == AppUpdater.INSTALL_PACKAGES_REQUESTCODE) {
            // Install-permission results are AppUpdater's to handle.
            AppUpdater.getAppUpdater().onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (requestCode == Constant.REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSIONS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Reached only on a grant; a denial, or an empty grantResults from a cancelled
            // request, leaves the badge and starts nothing.
            ToastUtils.show(mContext, R.string.checkout_up_start_message, Toast.LENGTH_SHORT);
            tvVersion.setCompoundDrawables(null, null, null, null);
            AppUpdater.getAppUpdater().upGrade(this, updateFlag, updateUrl);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the unknown-sources result is forwarded to AppUpdater; other request codes get
        // nothing beyond super.
        if (requestCode == AppUpdater.GET_UNKNOWN_APP_SOURCES) {
            AppUpdater.getAppUpdater().onActivityResult(requestCode, resultCode, data);
        }
    }
}
