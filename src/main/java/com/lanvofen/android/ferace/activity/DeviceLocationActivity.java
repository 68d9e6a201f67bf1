/*
 * Shows where the bound watch last reported its position and where the phone is, on a Baidu map.
 * onCreate queries the watch's last track, asks the server to make the watch upload a fresh
 * location, and starts phone location when permission is already granted. Phone fixes arrive from
 * the App through mHandler; the first one is drawn automatically only when there is no bound
 * device serial, and the location button redraws the latest fix on demand. A successful upload
 * command schedules a second last-track query 5 seconds later through mSyncSportDataHandler. Each
 * marker draw clears the map first, so only one marker shows at a time, and each draw starts a
 * reverse geocode that fills the address line.
 */
package com.lanvofen.android.ferace.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.App;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.entity.GpsInfo;
import com.lanvofen.android.ferace.entity.LocationInfo;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.ZoomLevelUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.lanvofen.android.ferace.utils.Constant;

/**
 * 在地图上显示手表和手机的位置
 */
public class DeviceLocationActivity extends BaseActivity implements OnClickListener {
    /**
     * Message code for the delayed watch-location query posted to mSyncSportDataHandler.
     */
    private static final int AUTO_F5 = 10;
    private MapView mMapView;
    private BaiduMap mBaiduMap;

    private ImageView ivNavi;
    private TextView tvName, tvTime, tvAddress;
    private App mApp;
    /**
     * Latest phone fix, received either from mHandler or read from the App in gpsLocation.
     */
    public LocationInfo mLocationInfo;
    /**
     * Marker of the last watch position, kept so syncSportData can redraw it at once before the
     * new upload completes.
     */
    private MarkerOptions lastWatchOptins;
    /**
     * Set only when there is no bound device serial; while true, the next phone fix from mHandler
     * is drawn, after which refreshLocData clears it.
     */
    private boolean isFirstLocation;
    /**
     * The watch's locationType string and its formatted report time ("" when the time is missing
     * or malformed).
     */
    private String lastWatchLocType, lastWatchLocTime;
    // 搜索
    private GeoCoder mSearch;

    private Overlay mWatchOverlay;
    private Overlay mLocationOverlay;
    // Phone location was started on this screen / was stopped by onPause.
    private boolean mLocationStarted, mLocationPaused;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_location);
        initTitleBar(R.string.query_location);
        mSearch = GeoCoder.newInstance();
        mMapView = (MapView) findViewById(R.id.mapview);
        // The MapView must get the activity lifecycle calls, which onResume, onPause and onDestroy
        // forward below.
        mMapView.onCreate(this, savedInstanceState);
        mBaiduMap = mMapView.getMap();
        mMapView.showZoomControls(false);
        mBaiduMap.setMyLocationEnabled(true);

        mApp = (App) getApplication();
        // Phone location results are delivered as Messages to mHandler until onDestroy unregisters
        // it.
        mApp.regestMyLocationListenerHandler(mHandler);

        findViewById(R.id.zoomin_iv).setOnClickListener(this);
        findViewById(R.id.zoomout_iv).setOnClickListener(this);
        findViewById(R.id.watch_location_iv).setOnClickListener(this);
        findViewById(R.id.location_iv).setOnClickListener(this);
        tvName = (TextView) findViewById(R.id.name_tv);
        tvTime = (TextView) findViewById(R.id.time_tv);
        tvAddress = (TextView) findViewById(R.id.address_tv);
        ivNavi = (ImageView) findViewById(R.id.navi_iv);
        ivNavi.setOnClickListener(this);

        // 设置地理编码检索监听者
        mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            public void onGetGeoCodeResult(GeoCodeResult result) {
            }

            // The address row shows the loading text from refreshAddress until this reply arrives.
            // A failed geocode leaves that text in place.
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                    tvAddress.setText(result.getAddress());
                }
            }
        });

        // 查询手表最后位置
        queryLastLocation();
        // 通知手表上传位置
        syncSportData();
        // 开启手机定位
        if (ContextUtil.check_ACCESS_LOCATION(mContext, Constant.REQUEST_CODE_ACCESS_LOCATION_PERMISSIONS) && mApp != null) {
            mApp.startLocation(false);
            mLocationStarted = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == Constant.REQUEST_CODE_ACCESS_LOCATION_PERMISSIONS) {
            // Only the first grant result is checked, so location starts when that one permission
            // is granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                App.getAPP().startLocation(false);
                mLocationStarted = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
        // Restarts location only if this screen started it and onPause stopped it, so resuming
        // never starts location without permission.
        if (mLocationPaused && mLocationStarted && mApp != null) {
            mApp.startLocation(false);
        }
        mLocationPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
        // Stops phone location whenever the screen is paused, even if it was never started here,
        // and flags it for restart in onResume.
        if (mApp != null) {
            mApp.stopLocation();
            mLocationPaused = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending delayed query so queryLastLocation does not run against a destroyed
        // map.
        mSyncSportDataHandler.removeMessages(AUTO_F5);
        if (mSearch != null) {
            mSearch.destroy();
        }
        mBaiduMap.clear();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        if (mApp != null) {
            mApp.unRegestMyLocationListenerHandler(mHandler);
        }
    }

    /**
     * Message code 6666 carries a LocationInfo. It is always stored, but drawn only while
     * isFirstLocation is set.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 6666:
                    mLocationInfo = (LocationInfo) msg.obj;
                    if (isFirstLocation) {
                        refreshLocData(mLocationInfo);
                    }
                    break;
            }

        }
    };

    /** 刷新地图上手机自己的位置信息 */
    private void refreshLocData(LocationInfo locInfo) {
        // A null fix is ignored. Otherwise the map is cleared, which also removes the watch
        // marker, and the phone marker is drawn rotated by the fix direction. The map then
        // animates to zoom 17 on that point.
        if (locInfo != null) {
            double lat = locInfo.lat;
            double lon = locInfo.lon;
            LatLng latlng = new LatLng(lat, lon);
            MarkerOptions maker = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_gps_location)).position(latlng).rotate(locInfo.direct);

            mBaiduMap.clear();
            mLocationOverlay = mBaiduMap.addOverlay(maker);
            isFirstLocation = false;
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latlng, 17f));
            // Passing no time hides the time row, because the phone fix has no report time or
            // location type here.
            refreshAddress(false, latlng, null, 0);
        }
    }

    // 刷新界面信息
    private void refreshAddress(boolean isWatch, LatLng latlng, String time, int locationType) {
        // Location type picks the icon beside the time: 0 uses the LBS icon, 2 the Wi-Fi icon, and
        // any other value, such as 1 or 4, the GPS icon.
        if (isWatch) {
            tvName.setText(R.string.watch_location);
        } else {
            tvName.setText(R.string.my_location);
        }
        if (TextUtils.isEmpty(time)) {
            tvTime.setVisibility(View.GONE);
        } else {
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText(time);
            int drawableId = R.drawable.location_type_gps;
            if (locationType == 0) {
                drawableId = R.drawable.location_type_lbs;
            } else if (locationType == 2) {
                drawableId = R.drawable.location_type_wifi;
            }
            tvTime.setCompoundDrawablesWithIntrinsicBounds(getDrawable(drawableId), null, null, null);
        }
        tvAddress.setText(R.string.loading);
        // Reverse Geo Code
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latlng));
    }

    /**
     * 定位到手表最后位置
     */
    private void queryLastLocation() {
        // Without a device serial no request is sent; setting isFirstLocation instead lets the
        // first phone fix fill the map.
        if (UserBean.getInstance().deviceBean == null || TextUtils.isEmpty(UserBean.getInstance().deviceBean.sn)) {
            isFirstLocation = true;
            return;
        }

        // Each missing or empty level (data, dataList, its first entry, gpsinfo, lat/lng) ends the
        // handler silently. Only a non-zero retCode or a JSON error shows the empty-location
        // toast.
        NetWorkManager.getInstance().qryDeviceLastTrack(UserBean.getInstance().deviceBean.sn, new RequestCallback() {
            public void onSuccess(Object o) {
                if (!(o instanceof String)) {
                    return;
                }
                try {
                    JSONObject jo = new JSONObject((String) o);
                    int retCode = jo.optInt("retCode", -1);
                    if (retCode == 0) {
                        if (isEmpty(jo, "data")) {
                            return;
                        }
                        JSONObject dObj = jo.getJSONObject("data");
                        if (isEmpty(dObj, "dataList")) {
                            return;
                        }
                        JSONArray dataListArr = dObj.getJSONArray("dataList");
                        if (dataListArr.length() <= 0) {
                            return;
                        }
                        JSONObject jsonObject = dataListArr.getJSONObject(0);
                        if (isEmpty(jsonObject, "gpsinfo")) {
                            return;
                        }
                        // gpsinfo is itself a JSON string, parsed a second time into GpsInfo.
                        GpsInfo mGps = new Gson().fromJson(jsonObject.optString("gpsinfo"), GpsInfo.class);
                        if (TextUtils.isEmpty(mGps.lat) || TextUtils.isEmpty(mGps.lng)) {
                            return;
                        }
                        LatLng latLng = new LatLng(Double.parseDouble(mGps.lat), Double.parseDouble(mGps.lng));
                        // Reset first so a malformed time in this reply does not show the previous
                        // report's time.
                        lastWatchLocTime = "";
                        lastWatchLocType = mGps.locationType;
                        // 转换为百度坐标系：类型4按国测局坐标转换，其余按GPS坐标转换
                        LatLng ll;
                        if (ContextUtil.toInt(lastWatchLocType) == 4) {
                            ll = new CoordinateConverter().from(CoordinateConverter.CoordType.COMMON).coord(latLng).convert();
                        } else {
                            ll = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(latLng).convert();
                        }
                        lastWatchOptins = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_watch_location)).position(ll);
                        // Clearing removes any phone marker, so the watch marker replaces it.
                        mBaiduMap.clear();
                        mWatchOverlay = mBaiduMap.addOverlay(lastWatchOptins);
                        // 调整缩放级别
                        ZoomLevelUtils.setZoomLevel(ll, mBaiduMap);
                        // 上次手表位置信息
                        // 输入格式 yyyymmddHHMMss 显示格式 yyyy-mm-dd hh:mm
                        if (!TextUtils.isEmpty(mGps.gpstime) && mGps.gpstime.length() == 14) {
                            lastWatchLocTime = String.format("%s-%s-%s %s:%s", mGps.gpstime.substring(0, 4), mGps.gpstime.substring(4, 6), mGps.gpstime.substring(6, 8), mGps.gpstime.substring(8, 10),
                                    mGps.gpstime.substring(10, 12));
                        }
                        // update_time is always formatted into a non-empty string, so the time row
                        // is shown for the watch even when its time is blank.
                        refreshAddress(true, ll, getString(R.string.update_time, lastWatchLocTime), ContextUtil.toInt(lastWatchLocType));
                    } else {
                        ToastUtils.showShort(getApplicationContext(), R.string.empty_location);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showShort(getApplicationContext(), R.string.empty_location);
                }
            }

            @Override
            public void onFail(ServerError serverError) {
            }

            // optString returns "" for a missing key, so a missing key and an empty value both
            // count as empty.
            private boolean isEmpty(JSONObject jsonObject, String name) {
                return TextUtils.isEmpty(jsonObject.optString(name));
            }
        });
    }

    /**
     * With no bound device it closes any progress dialog and stops. Otherwise it redraws the
     * cached watch marker and centres on it before sending the upload command for the device sn.
     */
    public void syncSportData() {
        if (UserBean.getInstance().deviceBean == null) {
            DialogUtil.closeProgress();
            ToastUtils.showShort(getApplicationContext(), R.string.unbound_device);
            return;
        }
        if (lastWatchOptins != null) {
            mBaiduMap.clear();
            mWatchOverlay = mBaiduMap.addOverlay(lastWatchOptins);
            refreshAddress(true, lastWatchOptins.getPosition(), getString(R.string.update_time, lastWatchLocTime), ContextUtil.toInt(lastWatchLocType));
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(lastWatchOptins.getPosition()));
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sn", UserBean.getInstance().deviceBean.sn);
        NetWorkManager.getInstance().watchUploadLocation(params, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                if (!(object instanceof String)) {
                    return;
                }
                try {
                    JSONObject jo = new JSONObject((String) object);
                    int retCode = jo.optInt("retCode", -1);
                    String msg = jo.optString("message");
                    // On a non-zero code the last track is queried again at once instead of
                    // waiting for a fresh upload. The server message, if any, is shown in both
                    // cases.
                    if (retCode == 0) {
                        // 指令已发送，延迟5秒后再次查询手表位置
                        ToastUtils.showShort(getApplicationContext(), R.string.send_sync_cmd);
                        Message message = mSyncSportDataHandler.obtainMessage();
                        message.what = AUTO_F5;
                        mSyncSportDataHandler.sendMessageDelayed(message, 5000);
                    } else {
                        queryLastLocation();
                    }
                    if (!TextUtils.isEmpty(msg)) {
                        ToastUtils.showShort(getApplicationContext(), msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(ServerError error) {
                ToastUtils.showShort(getApplicationContext(), R.string.sync_fail);
            }
        });
    }

    /**
     * Runs the delayed last-track query posted after a successful upload command.
     */
    private Handler mSyncSportDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case AUTO_F5:
                    queryLastLocation();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zoomin_iv:
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
                break;
            case R.id.zoomout_iv:
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
                break;
            case R.id.watch_location_iv:
                syncSportData();
                break;
            case R.id.location_iv:
                gpsLocation();
                break;
            default:
                break;
        }
    }

    /**
     * 定位到手机最后位置
     */
    private void gpsLocation() {
        // Reads the App's cached fix rather than waiting for a new one, so nothing happens until a
        // first fix exists.
        mLocationInfo = App.getAPP().mLocationInfo;
        // 手机定位成功，可以直接进行手机位置的刷新
        if (mLocationInfo != null) {
            // Cancels a pending watch query because its map clear would wipe the phone marker
            // drawn next.
            mSyncSportDataHandler.removeMessages(AUTO_F5);
            refreshLocData(mLocationInfo);
        }
    }
}
