/*
 * Shows a paged list of watch applications and lets the user install, uninstall or open each one.
 * initData asks the server for one page using the current device's sn and fills mList, which backs
 * the adapter. Scrolling to the end loads the next page, and a refresh starts again from page 1.
 * The isLoadler flag allows only one list request at a time. A broadcast receiver, registered in
 * onActivityCreated and removed in onDestroy, updates an app's status so its button shows the new
 * state.
 */
package com.lanvofen.android.ferace.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragment;
import com.lanvofen.android.ferace.activity.ApplicationDetailsActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.ApplicationManagementEntity;
import com.lanvofen.android.ferace.entity.DeviceBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.FileUtils;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.android.ferace.view.PullToRefreshLayout;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationManagementFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    private final static String TAG = "ApplicationManagementFragment";
    /**
     * Kept as a string because every request parameter map is string to string.
     */
    private final static String PAGESIZE = "10";
    /**
     * Request code for the details screen; onActivityResult only passes the result on to super.
     */
    private static final int ACTIVITY_REQUESTCODE = 0X63;
    /**
     * Rows shown by mAdapter. A page-1 reply clears it, later pages append, and refreshDisplay
     * changes statuses in place.
     */
    private ArrayList<ApplicationManagementEntity> mList = new ArrayList<ApplicationManagementEntity>();
    private CommonAdapter mAdapter;
    private ListView mListView;
    /**
     * One-based page number sent with each list request; the scroll listener raises it and
     * onRefresh sets it back to 1.
     */
    private int curPage = 1;
    private View mView;
    private PullToRefreshLayout refreshLayout;
    /**
     * True while no list request is waiting. initData sets it false, and onSuccess (in finally) or
     * onFail sets it true again.
     */
    private boolean isLoadler = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root's layout parameters from the XML are not applied.
        mView = inflater.inflate(R.layout.fragment_applist, null);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run before initData, because the request callback uses refreshLayout and
        // mAdapter.
        initView();
        initData();
        register();
    }

    private void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ferace_action_app_install_status");
        // Registered on the host activity, so onDestroy must unregister it on that same activity.
        mActivity.registerReceiver(mReceiver, filter);
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the package name from "_apppackname" and the new status from "_status"; other
            // actions are ignored.
            String action = intent.getAction();
            if ("ferace_action_app_install_status".equals(action)) {
                String apppackname = intent.getStringExtra("_apppackname");
                String status = intent.getStringExtra("_status");
                refreshDisplay(apppackname, status);
            }
        }
    };

    /**
     * Every row with that package name gets the new status, since the loop does not stop at the
     * first match. The adapter then redraws all rows. An empty name or status is only logged.
     */
    private void refreshDisplay(String apppackname, String status) {
        if (TextUtils.isEmpty(apppackname) || TextUtils.isEmpty(status)) {
            LogUtils.i(TAG, "APP status And apppackname is NULL");
            return;
        }
        for (ApplicationManagementEntity bean : mList) {
            if (apppackname.equals(bean.getPackagename())) {
                bean.setStatus(status);
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initView() {
        refreshLayout = (PullToRefreshLayout) mView.findViewById(R.id.refresh_view);
        refreshLayout.setOnRefreshListener(this);
        mListView = (ListView) mView.findViewById(R.id.content_view);
        mListView.setOnScrollListener(this);
        // Binds one row: icon through Glide with a default avatar on error, then name, formatted
        // size, remark and a button that depends on status.
        mAdapter = new CommonAdapter<ApplicationManagementEntity>(getContext(), mList, R.layout.item_applist_layout) {
            @Override
            public void convert(ViewHolder holder, final ApplicationManagementEntity item) {
                Glide.with(getActivity()).load(item.getIcon()).error(R.drawable.ic_default_avatar).into(holder.getImageView(R.id.applist_img));
                holder.setTextView(R.id.applist_name_tv, item.getName());
                holder.setTextView(R.id.applist_appsize_tv, item.getPacksize());
                holder.setTextView(R.id.applist_lead_tv, item.getRemark());
                String status = item.getStatus();
                Button button = holder.getButton(R.id.applist_install_tv);
                // Statuses 1, 2, 3, 4, 6, 7, 9 and 10 use the download background, and 5 and 8 the
                // uninstall background. Any other value leaves the button's text and background as
                // they were.
                if ("1".equals(status)) {
                    button.setText(R.string.dial_downloading);
                    button.setBackgroundResource(R.drawable.bg_app_download_click);
                } else if ("3".equals(status)) {
                    button.setText(R.string.dial_installing);
                    button.setBackgroundResource(R.drawable.bg_app_download_click);
                } else if ("6".equals(status)) {
                    button.setText(R.string.dial_uninstall);
                    button.setBackgroundResource(R.drawable.bg_app_uninstall_click);
                } else if ("2".equals(status)) {
                    button.setText(R.string.download);
                    button.setBackgroundResource(R.drawable.bg_app_download_click);
                } else if ("4".equals(status)) {
                    button.setText(R.string.dial_reinstall);
                    button.setBackgroundResource(R.drawable.bg_app_download_click);
                } else if ("5".equals(status)) {
                    button.setText(R.string.unloading);
                    button.setBackgroundResource(R.drawable.bg_app_uninstall_click);
                } else if ("7".equals(status)) {
                    button.setText(R.string.download);
                    button.setBackgroundResource(R.drawable.bg_app_download_click);
                } else if ("8".equals(status)) {
                    button.setText(R.string.unloading);
                    button.setBackgroundResource(R.drawable.bg_app_uninstall_click);
                } else if ("9".equals(status)) {
                    button.setText(R.string.can_be_updated);
                    button.setBackgroundResource(R.drawable.bg_app_download_click);
                } else if ("10".equals(status)) {
                    button.setText(R.string.download);
                    button.setBackgroundResource(R.drawable.bg_app_download_click);
                }
                // The listener reads item.getStatus() when clicked, so a status that the receiver
                // changed after binding is the one used.
                holder.getButton(R.id.applist_install_tv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Statuses 2, 4, 7, 9 and 10 send an install request, 5 and 8 send an
                        // uninstall request, and any other status does nothing.
                        switch (item.getStatus()) {
                            case "2":
                            case "10":
                            case "7":
                            case "9":
                            case "4":
                                installWatchAPP(item);
                                break;
                            case "5":
                            case "8":
                                unInstallWatchAPP(item);
                                break;
                        }
                    }
                });
                holder.getLinearLayout(R.id.applist_linear_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mActivity, ApplicationDetailsActivity.class);
                        // The whole entity goes to the details screen under "entity_key".
                        intent.putExtra("entity_key", item);
                        startActivityForResult(intent, ACTIVITY_REQUESTCODE);
                    }
                });
            }
        };
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRefresh() {
        if (!isLoadler) {
            return;
        }
        curPage = 1;
        initData();
    }

    /**
     * Sends an uninstall request for the item's package on the current device.
     */
    private void unInstallWatchAPP(final ApplicationManagementEntity item) {
        HashMap<String, String> pararms = new HashMap<String, String>();
        DeviceBean decicebean = UserBean.getInstance().deviceBean;
        // Without a current device the sn parameter is left out, but the request is still sent.
        if (decicebean != null) {
            pararms.put("sn", decicebean.sn);
        }
        pararms.put("userid", UserBean.getInstance().userid);
        pararms.put("packagename", item.getPackagename());
        NetWorkManager.getInstance().uninstallApp(pararms, new RequestCallback() {
            @Override
            public void onSuccess(Object obj) {
                try {
                    JSONObject jo = new JSONObject((String) obj);
                    // A missing retCode counts as -1, so the server's message is shown. Zero shows
                    // has_been_issued. A reply that is not a JSON string is caught and only
                    // printed.
                    int retCode = jo.optInt("retCode", -1);
                    if (retCode == 0) {
                        ToastUtils.show(mActivity, getString(R.string.has_been_issued), Toast.LENGTH_SHORT);
                    } else {
                        String message = jo.optString("message");
                        ToastUtils.show(mActivity, message, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(ServerError serverError) {
            }
        });
    }

    /**
     * Sends an install request for the item's package on the current device.
     */
    private void installWatchAPP(final ApplicationManagementEntity item) {
        HashMap<String, String> pararms = new HashMap<String, String>();
        DeviceBean decicebean = UserBean.getInstance().deviceBean;
        // Without a current device only a communication_message toast is shown and nothing is
        // sent.
        if (decicebean == null) {
            ToastUtils.show(mActivity, getString(R.string.communication_message), Toast.LENGTH_SHORT);
        } else {
            pararms.put("sn", decicebean.sn);
            pararms.put("userid", UserBean.getInstance().userid);
            pararms.put("packagename", item.getPackagename());
            NetWorkManager.getInstance().installAppOrUp(pararms, new RequestCallback() {
                @Override
                public void onSuccess(Object obj) {
                    try {
                        JSONObject jo = new JSONObject((String) obj);
                        int retCode = jo.optInt("retCode", -1);
                        if (retCode == 0) {
                            ToastUtils.show(mActivity, getString(R.string.has_been_issued), Toast.LENGTH_SHORT);
                        } else {
                            String message = jo.optString("message");
                            ToastUtils.show(mActivity, message, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail(ServerError serverError) {
                }
            });
        }
    }

    /**
     * 获取应用列表
     */
    public void initData() {
        // A second call while a request is pending returns at once, so no two pages are loaded at
        // the same time.
        if (isLoadler) {
            isLoadler = false;
        } else {
            return;
        }
        HashMap<String, String> pararm = new HashMap<String, String>();
        pararm.put("pageSize", PAGESIZE);
        pararm.put("curPage", String.valueOf(curPage));
        // This sends the host app's own package name, not any listed item's.
        pararm.put("packagename", mActivity.getPackageName());
        DeviceBean devicebean = UserBean.getInstance().deviceBean;
        if (devicebean != null) {
            pararm.put("sn", devicebean.sn);
        }
        NetWorkManager.getInstance().getApplications(pararm, new RequestCallback() {
            @Override
            public void onSuccess(Object obj) {
                try {
                    // Called before parsing, so the refresh indicator stops even when the reply is
                    // malformed.
                    refreshLayout.refreshFinish(0);
                    // Page 1 replaces the rows and later pages append them. For example,
                    // refreshing after two pages of 10 leaves only the new first 10.
                    if (curPage == 1) {
                        mList.clear();
                    }
                    JSONObject jo = new JSONObject((String) obj);
                    int retCode = jo.optInt("retCode", -1);
                    if (retCode == 0) {
                        LogUtils.i(TAG, "retCode:" + retCode);
                        String dataStr = jo.optString("data");
                        // The reply's "page" carries totalPage; each entity keeps it for paging.
                        ApplicationManagementEntity.Page page = new Gson().fromJson(jo.optString("page"), ApplicationManagementEntity.Page.class);
                        if (!TextUtils.isEmpty(dataStr)) {
                            JSONArray dataArray = new JSONArray(dataStr);
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject data = dataArray.getJSONObject(i);
                                ApplicationManagementEntity enity = new ApplicationManagementEntity();
                                enity.setIcon((data.optString("icon")));
                                enity.setName(data.optString("name"));
                                enity.setPackagename(data.optString("packagename"));
                                enity.setVerno(data.optString("verno"));
                                enity.setVerindex(data.optString("verindex"));
                                // The raw packsize from the server is formatted for display before
                                // it is stored.
                                String packSize = FileUtils.formatSize(mActivity, data.optString("packsize"));
                                enity.setPacksize(packSize);
                                enity.setUploadurl(data.optString("uploadurl"));
                                String picurl = data.optString("picurl");
                                // picurl must be a JSON array of strings. An empty or missing
                                // value gives an empty list, and a non-string element fails the
                                // cast. That failure ends parsing, keeping rows already added
                                // but skipping notifyDataSetChanged.
                                JSONArray picurlArray = new JSONArray(TextUtils.isEmpty(picurl) || "null".equals(picurl) ? "[]" : picurl);
                                ArrayList<String> arr = new ArrayList<String>();
                                for (int j = 0; j < picurlArray.length(); j++) {
                                    String srt = (String) picurlArray.get(j);
                                    arr.add(srt);
                                }
                                enity.setPicurl(arr);
                                enity.setRemark(data.optString("remark"));
                                enity.setOperatorid(data.optString("operatorid"));
                                enity.setUsername(data.optString("username"));
                                enity.setAppclassids(data.optString("appclassids"));
                                enity.setDevicetypes(data.optString("devicetypes"));
                                enity.setTypename(data.optString("typename"));
                                enity.setAppclassname(data.optString("appclassname"));
                                enity.setCreatetime(data.optString("createtime"));
                                enity.setSn(data.optString("sn"));
                                enity.setCurrentverindex(data.optString("currentverindex"));
                                enity.setStatus(data.optString("status"));
                                enity.setDownloadcount(data.optString("downloadcount"));
                                // Every entity from this reply shares the same Page object, which
                                // the scroll listener reads from the first row.
                                enity.setPage(page);
                                mList.add(enity);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                        // The server message is shown on success too, after the rows are added.
                        String message = jo.optString("message");
                        ToastUtils.show(mActivity, message, Toast.LENGTH_SHORT);
                    } else {
                        String message = jo.optString("message");
                        ToastUtils.show(mActivity, message, Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after exceptions as well, so a bad reply cannot block later loads.
                    isLoadler = true;
                }
            }

            @Override
            public void onFail(ServerError serverError) {
                LogUtils.i(TAG, "onFail");
                // Failure calls refreshFinish with 1 instead of 0 and enables loading again; mList
                // is kept.
                refreshLayout.refreshFinish(1);
                isLoadler = true;
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING://滑动中
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL://触动
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE://停止
                // An empty list has no Page to read, so nothing loads.
                if (mList.isEmpty()) {
                    break;
                }
                ApplicationManagementEntity.Page page = mList.get(0).getPage();
                if (absListView.getLastVisiblePosition() == (absListView.getCount() - 1) && page != null &&
                        curPage < ContextUtil.toInt(page.getTotalPage())) {
                    curPage++;
                    initData();
                }

                break;
            default:
                break;

        }

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mActivity != null) {
            mActivity.unregisterReceiver(mReceiver);
        }
    }
}
