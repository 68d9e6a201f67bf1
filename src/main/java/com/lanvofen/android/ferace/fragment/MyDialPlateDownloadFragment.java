/*
 * Shows the bound device's own dial plates in a two-column grid, loaded from the server page by
 * page and kept in step with install-status broadcasts. onActivityCreated clears mList, builds the
 * grid, requests page 1 and registers the receiver, and the endless-scroll listener requests every
 * later page. Each successful reply appends beans to mList, which is the very list the adapter
 * holds, so a notify call is all it takes to redraw the grid. Tapping a row's image or name opens
 * a details screen for result, while its up and delete icons send a download or delete request for
 * that plate.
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyDialPlateDownloadFragment extends BaseFragment implements MyItemClickListener {
    private View mView;
    private RecyclerView mRecyclerView;
    private DividerGridItemDecoration mDividerGridItemDecoration;
    private DialPlateAdapter mDialPlateAdapter;
    private TextView   tvLoading;
    /**
     * Sent as the "source" parameter of every download or delete request.
     */
    private static final String SOURCE_ANDROID = "32";
    private static final String TAG = "MyDialPlateDownloadFragment";
    /**
     * Values of the "type" parameter in downOrDeleteDialPlate; onItemClick picks one from the icon
     * that was tapped.
     */
    private static final String TYPE_DELETE = "2";
    private static final String TYPE_DOWNLOAD = "1";
    /**
     * The same instance is handed to DialPlateAdapter in initView, so it must be changed in place
     * and never reassigned, or the grid stops seeing updates; onItemClick also reads it by adapter
     * position.
     */
    private ArrayList<DialPlateBean> mList = new ArrayList<>();
    private ArrayList<DialPlateBean> cacheList = new ArrayList<>();
    private ArrayList<DialPlateBean> deletedList = new ArrayList<>();

    /**
     * Request code for the details screen opened from onItemClick.
     */
    private static final int ACTIVITY_FORRESULT_CODE = 88;
    /**
     * Sent as "pageSize" with every page request, so each page holds at most 20 plates.
     */
    private final int pageSize = 20;

    public MyDialPlateDownloadFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.activity_dial_plate, null);
        return mView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clearing first keeps a repeated onActivityCreated on the same instance from showing
        // duplicate plates.
        mList.clear();
        initView();
        // Page numbers start at 1; every later page number comes from EndLessOnScrollListener as
        // the user scrolls.
        initData(1);
        // Registered after initView, so mDialPlateAdapter already exists when the first broadcast
        // arrives; onDestroy unregisters it.
        registered();
    }

    private void registered() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ferace_action_dial_install_status");
        mActivity.registerReceiver(mReceiver, filter);
    }

    /**
     * Applies install-status broadcasts to the shown plates, matching them by package name, and
     * redraws or removes only the affected rows.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ferace_action_dial_install_status".equals(action)) {
                String packname = intent.getStringExtra("_apppackname");
                String status = intent.getStringExtra("_status");
                // Both extras must be non-empty; a broadcast without either is only logged and
                // changes nothing.
                if (!TextUtils.isEmpty(packname) && !TextUtils.isEmpty(status)) {
                    Iterator<DialPlateBean> it = mList.iterator();
                    while (it.hasNext()) {
                        DialPlateBean bean = it.next();
                        if (packname.equals(bean.getApppackname())) {
                            // The index is read before any removal, so it is still the position
                            // the adapter shows; removal goes through the iterator because calling
                            // mList.remove inside this loop would throw
                            // ConcurrentModificationException.
                            int index = mList.indexOf(bean);
                            boolean removed = false;
                            //删除
                            if ("10".equals(status)) {
                                it.remove();
                                removed = true;
                            } else {
                                bean.setCurrstatus(status);
                            }
                            if (mDialPlateAdapter != null) {
                                if (removed) {
                                    mDialPlateAdapter.notifyItemRemoved(index);
                                } else {
                                    mDialPlateAdapter.notifyItemChanged(index);
                                }
                            }
                        }
                    }
                } else {
                    LogUtils.i(TAG, "packname and status is NULL");
                }
            }
        }
    };

    private void initView() {
        tvLoading = (TextView) mView.findViewById(R.id.loading_tv);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.recyclerview);
        // Two columns laid out vertically, so plates fill the rows left to right.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mActivity, 2);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mDividerGridItemDecoration = new DividerGridItemDecoration(mActivity);
        mRecyclerView.addItemDecoration(mDividerGridItemDecoration);
        // The fragment serves both as the adapter's constructor argument and as its click
        // listener, so all row clicks come back to onItemClick.
        mDialPlateAdapter = new DialPlateAdapter(mActivity, this, mList);
        mRecyclerView.setAdapter(mDialPlateAdapter);
        mDialPlateAdapter.setMyItemClickListener(this);
        mRecyclerView.addOnScrollListener(new EndLessOnScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                // The loading label is shown only for later pages; both request callbacks hide it
                // again.
                tvLoading.setVisibility(View.VISIBLE);
                initData(currentPage);
            }
        });
    }

    public void initData(final int curPage) {
        HashMap<String, String> parmars = new HashMap<>();
        DeviceBean deviceBean = UserBean.getInstance().deviceBean;
        // With no bound device there is nothing to ask for, so the label is hidden and no request
        // is sent.
        if (deviceBean == null) {
            tvLoading.setVisibility(View.GONE);
            return;
        }
        parmars.put("sn", deviceBean.sn);
        parmars.put("pageSize", String.valueOf(pageSize));
        parmars.put("curPage", String.valueOf(curPage));
        // Fixed value sent as "code" with every page request.
        parmars.put("code", "WATCH-CMCC");
        NetWorkManager.getInstance().getMyDialPlateList(parmars, new RequestCallback() {
            @Override
            public void onSuccess(Object obj) {
                // Hidden first, before parsing, so the label goes away even if the reply turns out
                // to be unusable.
                tvLoading.setVisibility(View.GONE);
                try {
                    JSONObject jo = new JSONObject((String) obj);
                    int retCode = jo.optInt("retCode", -1);
                    // A missing retCode reads as -1; any non-zero code leaves mList and the grid
                    // unchanged.
                    if (retCode == 0) {
                        String string = jo.optString("data");
                        // "data" is taken as a string and then parsed as an array; if it is not an
                        // array, the exception lands in the catch below and nothing is added.
                        JSONArray data = new JSONArray(string);
                        int leng = data.length();
                        // An empty page shows a "did not find" toast, which also happens when
                        // scrolling asks for a page beyond the last one.
                        if (leng == 0) {
                            LogUtils.i(TAG, "JSONArray data = jo.optJSONArray(\"data\") length ==  0");
                            ToastUtils.show(mActivity, getString(R.string.did_not_find), Toast.LENGTH_SHORT);
                        } else {
                            for (int i = 0; i < leng; i++) {
                                JSONObject jos = (JSONObject) data.get(i);
                                DialPlateBean dialPlateBean = new DialPlateBean();
                                dialPlateBean.setCurrstatus(jos.optString("currstatus"));
                                dialPlateBean.setId(jos.optInt("id"));
                                dialPlateBean.setPack_type(jos.optInt("pack_type"));
                                dialPlateBean.setApppackname(jos.optString("apppackname"));
                                dialPlateBean.setVersion_name(jos.optString("version_name"));
                                dialPlateBean.setVersion_desc(jos.optString("version_desc"));
                                dialPlateBean.setVersion(jos.optString("version"));
                                dialPlateBean.setCurrversion(jos.optString("currversion"));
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
                                // picurl is itself a JSON array in string form whose objects carry
                                // a "url"; an empty string or empty array leaves the bean's
                                // picture list unset.
                                String picturl = jos.optString("picurl");
                                if (!TextUtils.isEmpty(picturl)) {
                                    JSONArray picurlArray = new JSONArray(picturl);
                                    ArrayList<String> strings = new ArrayList<>();
                                    if (picurlArray.length() > 0) {
                                        for (int j = 0; j < picurlArray.length(); j++) {
                                            strings.add(((JSONObject) picurlArray.get(j)).optString("url"));
                                        }
                                        dialPlateBean.setPicurl(strings);
                                    }
                                }
                                dialPlateBean.setPackupgraderecordid(jos.optString("packupgraderecordid"));
                                // Appended rather than replaced, so pages build up in the order
                                // their replies arrive.
                                mList.add(dialPlateBean);
                            }
                            // Redraws the whole grid once per page, after all of its beans are
                            // added.
                            mDialPlateAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    // A parse or cast failure partway through a page stops the loop; beans already
                    // appended stay in mList, but notifyDataSetChanged for that page is skipped.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(ServerError serverError) {
                tvLoading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onItemClick(View view, int postion) {
        // Routes by the id of the child view that was tapped: the image and the name both open the
        // details screen.
        switch (view.getId()) {
            case R.id.dial_plate_circleimageview:
            case R.id.dial_plate_name:
                Intent intent = new Intent(mActivity, DialPalateDetailsActivity.class);
                // The bean travels as an intent extra, so DialPlateBean must be Serializable or
                // Parcelable for this call to compile.
                intent.putExtra("list_data_key", mList.get(postion));
                startActivityForResult(intent, ACTIVITY_FORRESULT_CODE);
                break;
            case R.id.dial_plate_up_img:
                // postion is an index into mList, which the adapter shares, so it picks the plate
                // shown in that row.
                downOrDeleteDialPlate(mList.get(postion), postion, TYPE_DOWNLOAD);
                break;
            case R.id.dial_plate_delete_img:
                downOrDeleteDialPlate(mList.get(postion), postion, TYPE_DELETE);
                break;
            default:
                break;
        }
    }

    private void downOrDeleteDialPlate(DialPlateBean dialPlateBean, int postion, final String tyep) {
        DeviceBean deviceBean = UserBean.getInstance().deviceBean;
        // Without a bound device the user gets a toast and no request is sent.
        if (deviceBean == null) {
            ToastUtils.show(mActivity, getString(R.string.not_bind_curr_devices), Toast.LENGTH_SHORT);
            return;
        }

        HashMap<String, String> pararms = new HashMap<>();
        pararms.put("sn", deviceBean.sn);
        // The plate is sent by its numeric server id, not by its package name.
        pararms.put("packid", String.valueOf(dialPlateBean.getId()));
        pararms.put("type", tyep);
        pararms.put("userid", UserBean.getInstance().userid);
        pararms.put("source", SOURCE_ANDROID);
        NetWorkManager.getInstance().downOrDeleteDialPlate(pararms, new RequestCallback() {
            @Override
            public void onSuccess(Object obj) {
                try {
                    JSONObject jo = new JSONObject((String) obj);
                    int retCode = jo.optInt("retCode", -1);
                    // Success shows only an "issued" toast and leaves mList alone; here the list
                    // changes only through the broadcast receiver, with "10" removing a plate.
                    if (retCode == 0) {
                        ToastUtils.show(mActivity, getString(R.string.has_been_issued), Toast.LENGTH_SHORT);
                    } else {
                        // On a non-zero retCode the server's own "message" text is shown as it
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only when mActivity is set; the receiver was registered on that same
        // activity.
        if (mActivity != null) {
            mActivity.unregisterReceiver(mReceiver);
        }
    }
}
