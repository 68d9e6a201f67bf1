/*
 * Application object that, on creation, sets up shared utilities, starts FeraceService, and
 * initialises the map, sharing, analytics and IoT SDKs, keeping itself in a static field for
 * getAPP. It also runs Baidu location updates. startLocation builds a fresh LocationClient that
 * asks for a fix every 60 seconds. MyLocationListener copies each result into the shared
 * mLocationInfo and posts it as an ACTION_LOCATION_CHANGE message to each registered Handler. In
 * one-shot mode it stops the client after the first result that has a city. mLock guards the
 * client, the mode flag and the location object.
 */
package com.lanvofen.android.ferace;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;

import cn.sharesdk.framework.ShareSDK;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.lanvofen.android.ferace.entity.LocationInfo;
import com.lanvofen.android.ferace.service.FeraceService;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.android.ferace.utils.Utils;
import com.lanvofen.commcenter.iot.HoinIOT;
import com.lanvofen.commcenter.iot.InitializeListener;
import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.litepal.LitePalApplication;

public class App extends LitePalApplication {

    /**
     * Assigned in onCreate, so it is null before the application is created.
     */
    public  static HoinIOT mHoinIOT;
    private static App mContext;
    public  static final String TAG = "Application";

    /**
     * When true, the listener stops the client after the first result that has a city.
     */
    boolean isOneTimes;
    Object mLock = new Object();
    /**
     * One instance is created lazily and then overwritten in place on every fix, so each handler
     * receives this same object reference.
     */
    public  LocationInfo mLocationInfo;
    private LocationClient mLocationClient = null;
    private BDLocationListener myListener =new MyLocationListener();

    /**
     * Copy-on-write lets handlers be added or removed while the listener is iterating, without
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<Handler> locationListenerHandler = new CopyOnWriteArrayList<>();
    public static final int ACTION_LOCATION_CHANGE = 0x1a0a;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        Utils.init(this);
        startService(new Intent(this, FeraceService.class));
        SDKInitializer.initialize(this);// 百度地图
        ShareSDK.initSDK(this);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        mHoinIOT= HoinIOT.getInstance(getApplicationContext());
        mHoinIOT.initialize(new InitializeListener() {
            @Override
            public void onInitializeSuccess() {

            }

            @Override
            public void onInitializeFailure() {

            }
        });

    }

    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location){
            // Results with no city are dropped, so no handler hears of them and a one-shot client
            // keeps running.
            if (location == null || location.getCity() == null)
                return;

            synchronized (mLock) {
                if (mLocationInfo == null) {
                    mLocationInfo = new LocationInfo();
                }

                mLocationInfo.city = location.getCity();
                mLocationInfo.addr = location.getAddrStr();
                mLocationInfo.radius = location.getRadius();
                mLocationInfo.lat = location.getLatitude();
                mLocationInfo.lon = location.getLongitude();
                mLocationInfo.locType = location.getLocType();// 定位类型
                mLocationInfo.direct = location.getDirection();

                LogUtils.d(TAG, "mLocationInfo = " + mLocationInfo.toString());

                Iterator<Handler> iterator = locationListenerHandler.iterator();
                while (iterator.hasNext()) {
                    Handler mHandler = iterator.next();
                    // obtainMessage sets what to ACTION_LOCATION_CHANGE, obj to the location and
                    // target to this handler, so sendToTarget delivers it on that handler's
                    // thread.
                    Message msg =  mHandler.obtainMessage(ACTION_LOCATION_CHANGE, mLocationInfo);
                    msg.sendToTarget();
                }

                // The null check covers a client already cleared by stopLocation.
                if (isOneTimes && mLocationClient != null)
                    mLocationClient.stop();
            }
        }

    }

    private void initLocation() {
        mLocationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式 高精度、低功耗、仅设备
        option.setCoorType("bd09ll");// 设置返回定位结果是什么坐标类型
        // 1000 * 60 = 60000 ms, one location request per minute.
        int span = 1000 * 60;
        option.setOpenGps(true);// 是否打开gps进行定位
        option.setScanSpan(span);// 设置发起定位请求的间隔，int类型，单位ms
        option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
        mLocationClient.setLocOption(option);// 设置locationClientOption
        mLocationClient.registerLocationListener(myListener);// 注册监听函数

    }

    public void startLocation(boolean isOneTimes) {
        synchronized (mLock) {
            this.isOneTimes = isOneTimes;
            // Stops and drops any previous client before building a new one; mLock is reentrant,
            // so the nested synchronized block in stopLocation does not block.
            stopLocation();
            initLocation();
            mLocationClient.start();
        }
    }

    public void stopLocation() {
        synchronized (mLock) {
            if (mLocationClient != null) {
                mLocationClient.stop();
            }
            // Clearing the field makes repeated calls harmless and lets the listener see that no
            // client is active.
            mLocationClient = null;
        }
    }

    /**
     * The list allows duplicates, so a handler added twice gets two messages per fix, and one
     * remove call drops only one copy.
     */
    public void regestMyLocationListenerHandler(Handler handler) {
        locationListenerHandler.add(handler);
    }

    public void unRegestMyLocationListenerHandler(Handler handler) {
        locationListenerHandler.remove(handler);
    }

    public static App getAPP(){
        if (mContext==null){
            // Thrown for any call made before onCreate has run.
            throw new NullPointerException("APP Context is init");
        }
        return mContext;
    }


    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install runs right after the base context is attached, before onCreate, so
        // classes in the secondary dex files can be loaded.
        super.attachBaseContext(base);
        //多Dex支持
        MultiDex.install(this);
    }
}
