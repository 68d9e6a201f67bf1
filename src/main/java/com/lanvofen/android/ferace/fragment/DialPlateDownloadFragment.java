/*
 * Shows the bound watch's dial plates in a two-column grid and lets the user view one, install it
 * or delete it. Pages of 20 entries come from the server and are appended to mList, which the
 * adapter displays. The install-status broadcast, the page loader and the click handler all act on
 * the same mList and refresh the adapter after each change. The layout must be built before the
 * first page is requested, and the receiver registered in onActivityCreated is unregistered in
 * onDestroy.
 */
package com.lanvofen.android.ferace.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseFragment;
import com.lanvofen.android.ferace.activity.DialPalateDetailsActivity;
import com.lanvofen.android.ferace.adapter.DialPlateAdapter;
import com.lanvofen.android.ferace.adapter.DividerGridItemDecoration;
import com.lanvofen.android.ferace.entity.DeviceBean;
import com.lanvofen.android.ferace.entity.DialPlateBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.interfaces.EndLessOnScrollListener;
import com.lanvofen.android.ferace.interfaces.MyItemClickListener;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 表盘下载模块
 */
public class DialPlateDownloadFragment extends BaseFragment implements MyItemClickListener {

    /**
     * Root view inflated in onCreateView; initView looks up its children, so it must exist before
     * onActivityCreated runs.
     */
    private View mView;

    /**
     * Loading indicator, shown when the scroll listener asks for another page and hidden when that
     * request succeeds or fails.
     */
    private TextView tvLoading;

    private RecyclerView mRecyclerView;

    private DialPlateAdapter mDialPlateAdapter;

    /**
     * Backing data for the grid; it is given to the adapter, and click positions index into it.
     */
    private ArrayList<DialPlateBean> mList = new ArrayList<>();

    /**
     * Request code used when opening the details screen for a result.
     */
    private static int ACTIVITY_FORRESULT_CODE = 99;

    private static final String TAG = "DialPlateDownloadFragment";
    /**
     * 分页大小
     */
    private final int pageSize = 20;
    /**
     * 平台标志
     */
    private final static String SOURCE_ANDROID = "32";

    /**
     * Value of the "type" parameter that asks the server to remove a dial plate from the watch.
     */
    private final static String TYPE_DELETE = "2";

    /**
     * Value of the "type" parameter that asks the server to install or upgrade a dial plate on the
     * watch.
     */
    private final static String TYPE_DOWNLOAD = "1";

    private DividerGridItemDecoration mDividerGridItemDecoration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_dial_plate, null);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clearing before loading page 1 keeps a recreated view from showing entries appended
        // twice, because initData only ever adds to the list.
        mList.clear();
        // initView must run first: the request callback in initData uses tvLoading and
        // mDialPlateAdapter, which initView assigns.
        initView();
        initData(1);
        registered();
    }

    /**
     * 添加下载状态广播接收器
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the install-status action is registered, so that is the only case handled.
            String action = intent.getAction();
            switch (action) {
                case "ferace_action_dial_install_status":
                    String packname = intent.getStringExtra("_apppackname");
                    String status = intent.getStringExtra("_status");
                    // A broadcast with no package name or no status is logged and ignored, so no
                    // item is changed.
                    if (TextUtils.isEmpty(packname) || TextUtils.isEmpty(status)) {
                        LogUtils.i(TAG, "packname and status is NULL");
                    } else {
                        // Every entry whose package name matches gets the new status, and each one
                        // is redrawn at its own position instead of refreshing the whole grid.
                        for (DialPlateBean bean : mList) {
                            if (packname.equals(bean.getApppackname())) {
                                bean.setCurrstatus(status);
                                int index = mList.indexOf(bean);
                                if (mDialPlateAdapter != null) {
                                    mDialPlateAdapter.notifyItemChanged(index);
                                }
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Registers mReceiver on the host activity for install-status broadcasts; onDestroy
     * unregisters it from the same activity.
     */
    private void registered() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ferace_action_dial_install_status");
        mActivity.registerReceiver(mReceiver, filter);
    }

    private void initView() {

        tvLoading = (TextView) mView.findViewById(R.id.loading_tv);
        // 找到RecyclerView
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.recyclerview);

        // Two columns, scrolling vertically, so each row holds two dial plates.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mActivity, 2);
        gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mDividerGridItemDecoration = new DividerGridItemDecoration(mActivity);
        mRecyclerView.addItemDecoration(mDividerGridItemDecoration);
        mDialPlateAdapter = new DialPlateAdapter(mActivity, this, mList);
        mRecyclerView.setAdapter(mDialPlateAdapter);
        // The adapter receives this fragment as its click listener both in the constructor and
        // here; clicks end up in onItemClick.
        mDialPlateAdapter.setMyItemClickListener(this);
        // When scrolling nears the end, the listener reports the next page number, and that page
        // is requested with the loading text visible.
        mRecyclerView.addOnScrollListener(new EndLessOnScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                tvLoading.setVisibility(View.VISIBLE);
                initData(currentPage);
            }
        });

    }

    /**
     * Requests page curPage of the dial-plate list and appends the parsed entries to mList.
     * Without a bound device the "sn" parameter is left out, but the request is still sent.
     */
    public void initData(int curPage) {
        HashMap<String, String> parmars = new HashMap<>();
        DeviceBean deviceBean = UserBean.getInstance().deviceBean;
        if (deviceBean != null) {
            parmars.put("sn", deviceBean.sn);
        }
        parmars.put("pageSize", String.valueOf(pageSize));
        parmars.put("curPage", String.valueOf(curPage));
        parmars.put("code", "WATCH-CMCC");
        NetWorkManager.getInstance().getWatchList(parmars, new RequestCallback() {
            @Override
            public void onSuccess(Object obj) {
                tvLoading.setVisibility(View.GONE);
                try {
                    JSONObject jo = new JSONObject((String) obj);
                    // A missing retCode counts as -1, so only an explicit 0 is treated as success;
                    // any other code leaves the list unchanged.
                    int retCode = jo.optInt("retCode", -1);
                    if (retCode == 0) {//请求成功
                        JSONArray data = jo.optJSONArray("data");
                        // An absent "data" array makes length() throw; the catch below absorbs it,
                        // and the list stays as it was.
                        int leng = data.length();
                        if (leng != -1) {
                            for (int i = 0; i < leng; i++) {
                                JSONObject jos = (JSONObject) data.get(i);
                                DialPlateBean dialPlateBean = new DialPlateBean();
                                dialPlateBean.setId(jos.optInt("id"));
                                dialPlateBean.setPack_type(jos.optInt("pack_type"));
                                dialPlateBean.setApppackname(jos.optString("apppackname"));
                                dialPlateBean.setVersion_name(jos.optString("version_name"));
                                dialPlateBean.setVersion_desc(jos.optString("version_desc"));
                                dialPlateBean.setVersion(jos.optString("version"));
                                dialPlateBean.setCurrversion(jos.optString("currversion"));
                                dialPlateBean.setCurrstatus(jos.optString("currstatus"));
                                dialPlateBean.setUpgrade_status(jos.optString("upgrade_status"));
                                dialPlateBean.setFile_name(jos.optString("file_name"));
                                dialPlateBean.setPack_path(jos.optString("pack_path"));
                                dialPlateBean.setPack_size(jos.optString("pack_size"));
                                dialPlateBean.setCreate_time(jos.optString("create_time"));
                                dialPlateBean.setLast_update(jos.optString("last_update"));
                                dialPlateBean.setIsforced(jos.optInt("isforced"));
                                dialPlateBean.setIcon(jos.optString("icon"));
                                dialPlateBean.setPostage(jos.optString("postage"));
                                dialPlateBean.setDesigner(jos.optString("designer"));
                                dialPlateBean.setDowncount(jos.optString("downcount"));
                                // picurl is itself a JSON array encoded as a string, with each
                                // element an object holding a "url"; only the urls are kept. An
                                // empty string or empty array leaves the bean's picture list
                                // unset.
                                String picurl = jos.optString("picurl");
                                if (!TextUtils.isEmpty(picurl)) {
                                    JSONArray picurlArray = new JSONArray(picurl);
                                    ArrayList<String> strings = new ArrayList<>();
                                    if (picurlArray.length() > 0) {
                                        for (int j = 0; j < picurlArray.length(); j++) {
                                            strings.add(((JSONObject) picurlArray.get(j)).optString("url"));
                                        }
                                        dialPlateBean.setPicurl(strings);
                                    }
                                }
                                dialPlateBean.setPackupgraderecordid(jos.optString("packupgraderecordid"));
                                // Entries are appended, not replaced, so successive pages build up
                                // one long list in server order.
                                mList.add(dialPlateBean);
                            }

                            // A full refresh after each page, because items were appended at the
                            // end.
                            mDialPlateAdapter.notifyDataSetChanged();

                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFail(ServerError serverError) {
                // On failure only the loading indicator is hidden; no toast is shown and the list
                // is unchanged.
                tvLoading.setVisibility(View.GONE);
            }
        });
    }


    /**
     * 下载或删除表盘
     */
    private void downloadDialPlate(DialPlateBean dialPlateBean, String tyep) {
        // Both actions need a bound device; without one the user sees a toast and no request is
        // sent.
        DeviceBean deviceBean = UserBean.getInstance().deviceBean;
        if (deviceBean == null) {
            ToastUtils.show(mActivity, getString(R.string.not_bind_curr_devices), Toast.LENGTH_SHORT);
        } else {

            /**
             * 设备接口参数：
             * sn			设备号
             * packid 		应用包ID
             * type			类型1:下载,2:删除
             * userid		登录用户id
             * source		平台标志 android:32
             */
            HashMap<String, String> pararms = new HashMap<>();
            pararms.put("sn", deviceBean.sn);
            // The server identifies the package by the bean's numeric id, sent as a string.
            pararms.put("packid", dialPlateBean.getId() + "");
            pararms.put("type", tyep);
            pararms.put("userid", UserBean.getInstance().userid);
            pararms.put("source", SOURCE_ANDROID);
            NetWorkManager.getInstance().downOrDeleteDialPlate(pararms, new RequestCallback() {
                @Override
                public void onSuccess(Object obj) {
                    try {
                        JSONObject jo = new JSONObject((String) obj);
                        int retCode = jo.optInt("retCode", -1);
                        // Success only means the server accepted the command; the install result
                        // arrives later through the status broadcast handled by mReceiver.
                        if (retCode == 0) {//请求成功
                            ToastUtils.show(mActivity, getString(R.string.has_been_issued), Toast.LENGTH_SHORT);
                        } else {
                            // On a non-zero retCode the server's own message is shown as it
                            // stands.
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
     * 表盘中图标点击事件
     */
    @Override
    public void onItemClick(View view, int postion) {
        // The clicked child view's id decides the action; postion is an index into mList, so it
        // must match the adapter's current order.
        switch (view.getId()) {
            case R.id.dial_plate_circleimageview://点击标盘，进入表盘详情界面。
            case R.id.dial_plate_name:
                Intent intent = new Intent(mActivity, DialPalateDetailsActivity.class);
                // The whole bean is passed to the details screen, which is started for a result
                // under request code 99.
                intent.putExtra("list_data_key", mList.get(postion));
                startActivityForResult(intent, ACTIVITY_FORRESULT_CODE);
                break;
            case R.id.dial_plate_up_img:
            // The upgrade and download icons both send the download type, so one server call
            // covers a first install and an upgrade.
            case R.id.dial_plate_download_img:
                DialPlateBean bean = mList.get(postion);
                downloadDialPlate(bean, TYPE_DOWNLOAD);
                break;
            case R.id.dial_plate_delete_img:
                downloadDialPlate(mList.get(postion), TYPE_DELETE);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver was registered on mActivity, so it is unregistered from the same activity
        // when the fragment is destroyed.
        if (mActivity != null) {
            mActivity.unregisterReceiver(mReceiver);
        }
    }
}
