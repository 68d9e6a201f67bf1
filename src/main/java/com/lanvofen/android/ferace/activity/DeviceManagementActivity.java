/*
 * Shows the user's devices from the shared UserBean device list in a swipeable list, and lets the
 * user unbind a device, switch the current device, open a device's details or add a new one. The
 * adapter is built over UserBean.getInstance().deviceList. Each network callback changes that list
 * or the current device and then calls notifyDataSetChanged to redraw. onResume reloads from the
 * server only while isRefreshDeviceList is set. The flag is cleared after a reload and before
 * opening details, and set again before opening the add screen. Results from those two screens
 * arrive in onActivityResult, which either unbinds the remembered curDeviceBean or reloads the
 * list.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.DeviceBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.DensityUtil;
import com.lanvofen.android.ferace.view.swipelistview.SwipeMenu;
import com.lanvofen.android.ferace.view.swipelistview.SwipeMenuCreator;
import com.lanvofen.android.ferace.view.swipelistview.SwipeMenuItem;
import com.lanvofen.android.ferace.view.swipelistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.List;

import org.json.JSONObject;

/**
 * 设备管理页面
 */
public class DeviceManagementActivity extends BaseActivity
        implements SwipeMenuListView.OnMenuItemClickListener, AdapterView.OnItemClickListener {
    private SwipeMenuListView mSwipeListView;
    /**
     * Request code for DeviceInformationActivity. onActivityResult unbinds on RESULT_UNBIND_DEVICE
     * and reloads the list on RESULT_OK.
     */
    private final int REQUEST_UPDATE_DEVICE_INFO = 110;
    /**
     * Result code the details screen returns to ask for an unbind. Its value 111 differs from
     * RESULT_OK (-1), so the two branches in onActivityResult cannot collide.
     */
    public static final int RESULT_UNBIND_DEVICE = 111;
    /**
     * Device whose details screen was last opened. It is set in onItemClick and unbound by
     * onActivityResult when the details screen answers RESULT_UNBIND_DEVICE.
     */
    private DeviceBean curDeviceBean;
    private final int REQUEST_BIND_DEVICE = 112;
    private CommonAdapter<DeviceBean> mAdapter;
    /**
     * Starts true, so the first onResume after onCreate loads the list from the server.
     */
    private boolean isRefreshDeviceList = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_management);
        initTitleBar(R.string.my_device);
        initView();
        initAdapter();
    }

    private void initView(){
        mSwipeListView = (SwipeMenuListView) findViewById(R.id.device_management_listview);
        // Each row gets a single red swipe item, 90 dp wide after DensityUtil converts it to
        // pixels, titled with R.string.unbound. Tapping it reaches onMenuItemClick.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem openItem = new SwipeMenuItem(mContext);
                openItem.setBackground(new ColorDrawable(Color.RED));
                openItem.setWidth(DensityUtil.dip2px(mContext, 90));
                openItem.setTitle(R.string.unbound);
                openItem.setTitleSize(16);
                openItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(openItem);
            }
        };
        mSwipeListView.setOnItemClickListener(this);
        mSwipeListView.setMenuCreator(creator);
        mSwipeListView.setOnMenuItemClickListener(this);
        findViewById(R.id.add_device_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set so the onResume that follows the return from the add screen reloads the
                // list, even when no RESULT_OK arrives.
                isRefreshDeviceList = true;
                //跳转到绑定页面
                Intent intent = new Intent(mContext, AddDeviceActivity.class);
                intent.putExtra("isFromDeviceManager",true);
                startActivityForResult(intent,REQUEST_BIND_DEVICE);
            }
        });
    }

    /**
     * Loads the user's devices for this package. On retCode "0" it passes the parsed list to
     * addDevice and, if imei is non-empty, makes that device current. Failed requests, non-String
     * replies and parse errors leave the list unchanged.
     */
    private void getUserDeviceList(final String imei){
        NetWorkManager.getInstance().getUserDeviceList(UserBean.getInstance().userid, getPackageName(), new RequestCallback() {

            @Override
            public void onSuccess(Object object) {
                if(object instanceof String){
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        if("0".equals(retCode)){
                            Gson gson = new Gson();
                            List<DeviceBean> tempList = gson.fromJson(jo.optString("data"),new TypeToken<List<DeviceBean>>(){}.getType());
                            // A null or empty data array stores nothing, but the list is still
                            // redrawn below.
                            if(tempList != null && tempList.size() > 0){
                                UserBean.getInstance().addDevice(tempList);
                                if(!TextUtils.isEmpty(imei) ) {
                                   UserBean.getInstance().setCurDevice(imei);
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError error) {

            }
        });
    }

    private void initAdapter() {
        // The rows show UserBean's deviceList, so the unbind, switch and reload callbacks only
        // need notifyDataSetChanged to update the screen.
        mAdapter = new CommonAdapter<DeviceBean>(mContext,UserBean.getInstance().deviceList,
                R.layout.item_device_list) {


            @Override
            public void convert(ViewHolder holder,final DeviceBean item) {
                holder.setTextView(R.id.user_name_tv, item.deviceNickName);
                holder.setTextView(R.id.imei_tv,item.imei);
                holder.setTextView(R.id.watch_number_tv, item.simPhone);
                // Status 1 shows the connected label and hides the switch icon. Any other status
                // shows the icon so the user can make that device current.
                if(item.status == 1){
                    holder.getTextView(R.id.device_con_tv).setVisibility(View.VISIBLE);
                    holder.getView(R.id.iv_cut_device).setVisibility(View.GONE);
                }else {
                    holder.getView(R.id.iv_cut_device).setVisibility(View.VISIBLE);
                    holder.getView(R.id.device_con_tv).setVisibility(View.GONE);
                }
                // The listener is set on every bind, so a recycled row always switches to the item
                // it currently shows.
                holder.getView(R.id.iv_cut_device).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cutDevice(item);
                    }
                });

            }
        };
        mSwipeListView.setAdapter(mAdapter);
    }

    /**
     * On retCode "0" the device is removed from the shared list. If it was the current device
     * (matched by sn), the first remaining device becomes current; with none left, the current
     * device becomes null.
     */
    private void unbindDevice(final DeviceBean item){
        NetWorkManager.getInstance().unbindDevice(UserBean.getInstance().userid, item.sn, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                if(object instanceof String){
                    try {
                        JSONObject jo = new JSONObject((String) object);
                        String retCode = jo.optString("retCode");
                        if("0".equals(retCode)){
                            UserBean.getInstance().deviceList.remove(item);
                            if(UserBean.getInstance().deviceBean != null && UserBean.getInstance().deviceBean.sn.equals(item.sn)){
                                if(UserBean.getInstance().deviceList.size() > 0){
                                    UserBean.getInstance().setCurDevice(UserBean.getInstance().deviceList.get(0));
                                }else {
                                    UserBean.getInstance().deviceBean = null;
                                }
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError error) {

            }
        });
    }

    /**切换设备*/
    private void cutDevice(final DeviceBean deviceBean){
        // Asks the server to select this device. The local current device changes only on retCode
        // "0", but the list is redrawn whatever the code.
        NetWorkManager.getInstance().updateSelectDevice(UserBean.getInstance().userid,deviceBean.sn,new RequestCallback() {
            @Override
            public void onSuccess(Object obj) {
                if(obj instanceof String){
                    try {
                        JSONObject jo = new JSONObject((String) obj);
                        String  retCode= jo.optString("retCode");
                        if("0".equals(retCode)){
                            UserBean.getInstance().setCurDevice(deviceBean);
                        }
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError error) {

            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag before loading stops every later resume, such as the return from the
        // details screen, from reloading again.
        if(isRefreshDeviceList) {
            isRefreshDeviceList = false;
            getUserDeviceList(null);
        }
    }


    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        // Ignores a position at or past the end of the shared list, for example after the list has
        // shrunk.
        if(position<UserBean.getInstance().deviceList.size()){
            DeviceBean bean = UserBean.getInstance().deviceList.get(position);
            unbindDevice(bean);
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Cleared so the return from details does not reload in onResume. onActivityResult decides
        // instead, based on the result code.
        isRefreshDeviceList = false;
        curDeviceBean = UserBean.getInstance().deviceList.get(position);
        //跳转到设备详情页面
        Intent intent = new Intent(mContext, DeviceInformationActivity.class);
        intent.putExtra("_device_info",curDeviceBean);
        startActivityForResult(intent,REQUEST_UPDATE_DEVICE_INFO);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unbind uses curDeviceBean, which is set before the details screen opens. Any other
        // result code does nothing.
        if(requestCode == REQUEST_UPDATE_DEVICE_INFO) {
            //修改设备信息返回
            if(resultCode == RESULT_UNBIND_DEVICE){
                //解除设备
                if(curDeviceBean != null) {
                    unbindDevice(curDeviceBean);
                }
            }else if(resultCode== RESULT_OK){
                //需要及时更新UI
                getUserDeviceList(null);
            }
        }else if(requestCode == REQUEST_BIND_DEVICE){
            // Only RESULT_OK reloads here. Without it, onResume still reloads because the add
            // button set isRefreshDeviceList.
            if(resultCode == RESULT_OK){
                //需要及时更新UI
                String imei = null;
                if(data!= null){
                    // The add screen can return an imei. getUserDeviceList then makes that device
                    // current after the new list arrives.
                    imei = data.getStringExtra("imei");
                }
                getUserDeviceList(imei);
            }
        }

    }
}
