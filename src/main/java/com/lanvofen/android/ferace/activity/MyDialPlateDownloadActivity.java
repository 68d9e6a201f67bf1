/*
 * Shows the dial plates (watch faces) held for the bound device in a two-column grid and lets the
 * user delete one from the server. initData posts the device sn to getMyDialPlateList, turns the
 * JSON reply into DialPlateBean rows in mList, and refreshes the adapter. The two title-bar
 * handlers share editStatus and copy it onto every bean, so each row carries the current edit
 * mode. A tap on a row's delete icon reaches onItemClick, which drops the row at once and hands it
 * to downOrDeleteDialPlate. That method puts the row back if the server refuses the delete or the
 * request fails. initView must run before initData, because the reply handler uses
 * mDialPlateAdapter.
 */
package com.lanvofen.android.ferace.activity;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.DialPlateAdapter;
import com.lanvofen.android.ferace.adapter.DividerGridItemDecoration;
import com.lanvofen.android.ferace.entity.DeviceBean;
import com.lanvofen.android.ferace.entity.DialPlateBean;
import com.lanvofen.android.ferace.entity.UserBean;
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
 * @desc 表盘下载页面
 **/
public class MyDialPlateDownloadActivity extends BaseActivity implements MyItemClickListener{

    private static final String TAG = "DialPlateDownloadActivity";

    /**
     * Rows behind the grid: passed to DialPlateAdapter in initView, rebuilt by initData, and
     * shrunk or regrown by the delete flow; each change is followed by notifyDataSetChanged.
     */
    private ArrayList<DialPlateBean> mList = new ArrayList<DialPlateBean>();
    
    private RecyclerView mRecyclerView;

    private DialPlateAdapter mDialPlateAdapter;

    private DividerGridItemDecoration mDividerGridItemDecoration;

    private static final String TYPE_DOWNLOAD = "1";

    /**
     * Sent as the "type" parameter; onItemClick passes it so the server deletes the pack.
     */
    private static final String TYPE_DELETE = "2";

    /**
     * Sent unchanged as the "source" parameter of every download or delete request.
     */
    private static final String SOURCE_ANDROID = "32";

    /**
     * Value of editStatus while edit mode is on; 0 means off.
     */
    private static final int IS_EDIT_STATUS = 1;

    // 之前的状态
    private ArrayList<DialPlateBean> cacheList = new ArrayList<DialPlateBean>();

    private ArrayList<DialPlateBean> deletedList = new ArrayList<DialPlateBean>();

    /**
     * Read by both title-bar handlers to decide whether a tap enters, leaves or ignores edit mode.
     */
    private int editStatus = 0;

    /**
     * Right-hand title button, taken from the click's View; it stays null until that button has
     * been tapped once.
     */
    private Button titleBtn;
    /**
     * The left handler closes the page or leaves edit mode; the right handler toggles edit mode.
     * Both relabel titleBtn and push editStatus into every bean.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dial_plate);
        initTitleBarLeftAndRight(getString(R.string.my_watch),
                getString(R.string.edit),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In edit mode the back button only leaves edit mode. For example, tap
                        // Edit and then Back: the beans get 0 again, the label returns to Edit,
                        // and the page stays open.
                        if (editStatus != IS_EDIT_STATUS) {
                            finish();
                        }else{
                            editStatus = 0;
                            // titleBtn is assigned only in the right-hand handler, hence the null
                            // check.
                            if(titleBtn != null){
                                titleBtn.setText(R.string.edit);
                            }
                            if(mList.size() > 0){
                                for (DialPlateBean bean : mList) {
                                    bean.setEdit(editStatus);
                                }
                            }
                            if(mDialPlateAdapter != null){
                                mDialPlateAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The right button toggles: in edit mode it resets to 0 and shows Edit;
                        // otherwise it switches to 1 and shows the edit-over label.
                        if(editStatus == IS_EDIT_STATUS){
                            editStatus = 0;
                            titleBtn = (Button)v;
                            titleBtn.setText(R.string.edit);
                            if(mList.size() > 0){
                                for (DialPlateBean bean : mList) {
                                    bean.setEdit(editStatus);
                                }
                            }
                            // The adapter already exists here because initView runs inside
                            // onCreate, before any click can arrive.
                            mDialPlateAdapter.notifyDataSetChanged();
                        }else{
                            // 每次点击编辑都会重新删除列表
                            deletedList.clear();
                            titleBtn = (Button)v;
                            titleBtn.setText(R.string.edit_over);
                            // editStatus is set before the loop so each bean receives 1.
                            editStatus = IS_EDIT_STATUS;
                            if(mList.size() > 0){
                                for (DialPlateBean bean : mList) {
                                    bean.setEdit(editStatus);
                                }
                            }
                            if(mDialPlateAdapter != null){
                                mDialPlateAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }, -1);
        initView();
        initData();
    }

    /**
     * With no bound device this only shows a toast and sends nothing. Otherwise it requests the
     * list for the device sn with a fixed code and rebuilds mList from the reply.
     */
    private void initData() {
        // 先清除
        cacheList.clear();
        HashMap<String, String> parmars = new HashMap<String, String>();
        DeviceBean deviceBean = UserBean.getInstance().deviceBean;
        if (deviceBean == null) {
            ToastUtils.show(mContext, getString(R.string.not_bind_curr_devices), Toast.LENGTH_SHORT);
        } else {
            parmars.put("sn", deviceBean.sn);
            parmars.put("code", "WATCH-CMCC");
            NetWorkManager.getInstance().getMyDialPlateList(parmars, new RequestCallback() {
                @Override
                public void onSuccess(Object obj) {
                    try {
                        // mList is emptied as soon as any reply arrives, before retCode is
                        // checked.
                        mList.clear();
                        JSONObject jo = new JSONObject((String) obj);
                        // A reply without retCode falls back to -1 and is treated as a failure, so
                        // no rows are added.
                        int retCode = jo.optInt("retCode", -1);
                        if (retCode == 0) {
                            // optString returns the text form of a JSON array too, so "data"
                            // parses whether the server sends an array or a string holding one.
                            String string = jo.optString("data");
                            JSONArray data = new JSONArray(string);
                            int leng = data.length();
                            // An empty array adds no rows; the user only sees a not-found toast.
                            if (leng == 0) {
                                LogUtils.i(TAG, "JSONArray data = jo.optJSONArray(\"data\") length ==  0");
                                ToastUtils.show(mContext, getString(R.string.did_not_find), Toast.LENGTH_SHORT);
                            } else {
                                for (int i = 0; i < leng; i++) {
                                    // An element that is not an object throws here; the catch
                                    // below then drops that element and the rest.
                                    JSONObject jos = (JSONObject) data.get(i);
                                    DialPlateBean dialPlateBean = new DialPlateBean();
                                    // The opt getters give 0 for missing int keys and "" for
                                    // missing string keys, so absent fields never throw.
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
                                    // Each picurl entry is read as an int and stored as its
                                    // decimal string, e.g. [12, 7] becomes "12", "7". A missing
                                    // array leaves picurl unset, and a non-numeric entry throws
                                    // into the catch.
                                    JSONArray picturl = jos.optJSONArray("picurl");
                                    ArrayList<String> strings = new ArrayList<String>();
                                    if(picturl != null){
                                        for (int j = 0; j < picturl.length(); j++) {
                                            strings.add(String.valueOf(picturl.getInt(j)));
                                        }
                                        dialPlateBean.setPicurl(strings);
                                    }
                                    dialPlateBean.setPackupgraderecordid(jos.optString("packupgraderecordid"));

                                    mList.add(dialPlateBean);
                                }
                                // The grid is refreshed once, after every bean has been added.
                                mDialPlateAdapter.notifyDataSetChanged();
                                
                                // cacheList receives the same bean objects, so a later setEdit on
                                // a bean also shows through cacheList.
                                cacheList.addAll(mList);
                                
                            }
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
     * Sets up a vertical two-column grid with dividers, binds the adapter to mList, and registers
     * this activity so item taps reach onItemClick.
     */
    private void initView() {

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        // 设置为垂直 - 默认的
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mDividerGridItemDecoration = new DividerGridItemDecoration(mContext);
        mRecyclerView.addItemDecoration(mDividerGridItemDecoration);
        mDialPlateAdapter = new DialPlateAdapter(mContext, MyDialPlateDownloadActivity.this, mList);
        mRecyclerView.setAdapter(mDialPlateAdapter);
        mDialPlateAdapter.setMyItemClickListener(this);

    }

    /**
     * Only taps on a row's delete icon are acted on; any other view id is ignored.
     */
    @Override
    public void onItemClick(View view, int postion) {
        switch (view.getId()){
            case R.id.dial_plate_delete_img:
                // The bean is taken out of mList and the grid refreshed before the server answers,
                // so the tile disappears at once. If the delete is refused or the request fails,
                // the callbacks below put the same bean back at this same index, or at the end
                // if the list has since shrunk.
                DialPlateBean dpb = mList.remove(postion);
                mDialPlateAdapter.notifyDataSetChanged();
                // The old index travels with the request so the callbacks can reinsert the bean
                // where it was.
                downOrDeleteDialPlate(dpb, postion, TYPE_DELETE);
                break;
            default:
                break;
        }

    }
    
    // 下载和删除表盘
    private void downOrDeleteDialPlate(final DialPlateBean dialPlateBean, final int postion , String tyep) {
        DeviceBean deviceBean = UserBean.getInstance().deviceBean;
        if (deviceBean == null) {
            ToastUtils.show(mContext, getString(R.string.not_bind_curr_devices), Toast.LENGTH_SHORT);
        } else {
            HashMap<String, String> pararms = new HashMap<String, String>();
            pararms.put("sn", deviceBean.sn);
            // The numeric id is sent as text, e.g. 15 becomes "15".
            pararms.put("packid",String.valueOf(dialPlateBean.getId()));
            // 1表示下载，2表示删除
            pararms.put("type",tyep);
            pararms.put("userid", UserBean.getInstance().userid);
            pararms.put("source", SOURCE_ANDROID);
            NetWorkManager.getInstance().downOrDeleteDialPlate(pararms, new RequestCallback() {
                @Override
                public void onSuccess(Object obj) {
                    try {
                        JSONObject jo = new JSONObject((String) obj);
                        // A reply without retCode counts as -1 and goes down the refusal branch.
                        int retCode = jo.optInt("retCode", -1);
                        if (retCode == 0) {
                            // On success the bean has already left mList, so only a toast is
                            // shown.
                            ToastUtils.show(mContext, getString(R.string.has_been_issued), Toast.LENGTH_SHORT);
                        } else {
                            String message = jo.optString("message");
                            ToastUtils.show(mContext, message, Toast.LENGTH_SHORT);
                            // The server refused the delete: show its message and reinsert the
                            // bean at its old index (or at the end if the list has since shrunk)
                            // so the grid again matches the server.
                            mList.add(Math.min(postion, mList.size()), dialPlateBean);
                            mDialPlateAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail(ServerError serverError) {
                    // When the request itself fails, the bean is reinserted the same way. For
                    // example, with a row removed from index 4 and 3 rows left, min(4, 3) = 3; add
                    // at index size appends it.
                    mList.add(Math.min(postion, mList.size()), dialPlateBean);
                    mDialPlateAdapter.notifyDataSetChanged();
                }
            });
        }
    }

 

}
