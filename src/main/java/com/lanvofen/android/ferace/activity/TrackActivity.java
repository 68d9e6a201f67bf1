/*
 * Replays a recorded workout route on a Baidu map and shows that workout's summary figures. The
 * points come from TrackDataHolder and are cleaned by filterTrackData: repeated points are
 * collapsed, the first point is dropped, and points under 3 m from the last kept one are removed.
 * They are then drawn one per step: mRunnable posts a WHAT_TRACK message carrying mIndex every 10
 * ms, and mHandler draws the start marker, a line segment or the end marker for that index. The
 * refresh button removes the drawn segments and end marker and restarts the replay from index 0,
 * staying disabled until the replay ends. Summary values come from the HomeSpecialInfoBean passed
 * as the "bean" extra.
 */
package com.lanvofen.android.ferace.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.App;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.entity.HomeSpecialBean;
import com.lanvofen.android.ferace.entity.TrackBean;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DateUtils;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.android.ferace.utils.TrackDataHolder;
import com.lanvofen.android.ferace.utils.ZoomLevelUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrackActivity extends BaseActivity {

    private MapView mMapView;
    private BaiduMap mBaiduMap;

    /**
     * Filtered route points; mIndex indexes into this list.
     */
    private List<LatLng> mLatLngs = new ArrayList<>();
    /**
     * Polylines and end markers drawn so far, which the refresh button removes; the start marker
     * and mCurMarker are not added here.
     */
    private List<Overlay> overlays = new ArrayList<>();
    private int mColor = Color.rgb(213, 246, 63);

    private TextView tvDistance;
    private TextView tvPace;
    private TextView tvDate;
    private TextView tvHeartRate;
    private TextView tvTime;
    private TextView tvCalorie;
    private TextView tvCalorieShow;

    private ImageView ivMenu;

    /**
     * Index of the next point to draw; advanced by mRunnable and reset to 0 by the refresh button.
     */
    private int mIndex = 0;
    private static final int WHAT_TRACK = 0x01;

    /**
     * Created on the main thread while the activity is constructed, so handleMessage runs there
     * and can update the map.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case WHAT_TRACK:
                    // msg.arg1 carries the point index set by mRunnable.
                    int index = msg.arg1;

                    // The first point gets a start marker and the moving marker, which is created
                    // once and reused on later replays.
                    if (index==0){
                        MarkerOptions options = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_track_start))
                                .position(mLatLngs.get(index));
                        mBaiduMap.addOverlay(options);

                        if (null == mCurMarker) {
                            //当前定位点
                            options = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_center_point))
                                    .position(mLatLngs.get(index));
                            mCurMarker = (Marker) mBaiduMap.addOverlay(options);
                        } else {
                            mCurMarker.setVisible(true);
                            mCurMarker.setPosition(mLatLngs.get(index));
                        }
                    }else {
                        // Each later point adds a 10 px segment from the previous point and moves
                        // the marker onto it.
                        List<LatLng> points = new ArrayList<>();
                        points.add(mLatLngs.get(index -1));
                        points.add(mLatLngs.get(index));
                        OverlayOptions overlayOptions = new PolylineOptions().width(10).color(mColor).points(points);
                        overlays.add(mBaiduMap.addOverlay(overlayOptions));

                        if (null != mCurMarker) {
                            mCurMarker.setPosition(mLatLngs.get(index));
                        }
                    }

                    // The last point gets an end marker, hides the moving marker and re-enables
                    // refresh. With a single point, index 0 is also the last, so the start and end
                    // markers share that spot.
                    if (index == mLatLngs.size() -1){
                        MarkerOptions options = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_track_end))
                                .position(mLatLngs.get(index));
                        overlays.add(mBaiduMap.addOverlay(options));

                        //隐藏当前定位点
                        if (null != mCurMarker) {
                            mCurMarker.setVisible(false);
                        }

                        if (null != ivMenu){
                            ivMenu.setEnabled(true);
                        }
                    }

                    break;
            }
        }
    };

    /**
     * Draws one point per run and reschedules itself 10 ms later, so a 300-point route takes about
     * 3 s after the initial delay.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIndex < mLatLngs.size()){
                android.os.Message message = mHandler.obtainMessage(WHAT_TRACK);
                message.arg1 = mIndex;
                mHandler.sendMessage(message);

                mIndex++;
                mHandler.postDelayed(this, 10);
            } else if (mLatLngs.isEmpty() && null != ivMenu) {
                ivMenu.setEnabled(true);
            }
        }
    };
    private Marker mCurMarker;
    private float mZoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track);
        initTitleBar(R.string.movement_trajectory);

        List<TrackBean> list = TrackDataHolder.getInstance().getData();

        HomeSpecialBean.HomeSpecialInfoBean bean = (HomeSpecialBean.HomeSpecialInfoBean) getIntent()
                .getSerializableExtra("bean");

        // Map zoom level; 17 when the caller passes none.
        mZoom = getIntent().getFloatExtra("level", 17f);

        ivMenu = (ImageView) findViewById(R.id.menu_iv);
        ivMenu.setVisibility(View.VISIBLE);
        ivMenu.setImageResource(R.drawable.bg_track_refresh);
        ivMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel a replay in progress before clearing, so its next step doesn't draw over
                // the restarted route.
                mHandler.removeCallbacks(mRunnable);
                for (Overlay item : overlays) {
                    item.remove();
                }
                mIndex = 0;
                mHandler.post(mRunnable);
                ivMenu.setEnabled(false);
            }
        });

        // init must run before the route is set up, because ZoomLevelUtils and the replay both use
        // mBaiduMap.
        init();


        if (null != list && !list.isEmpty()){
            List<LatLng> points = new ArrayList<>();
            for (TrackBean item : list){
                points.add(item.getLatLng());
            }

            // The raw points are replaced by the filtered ones; for example, one raw point filters
            // to an empty list, and the replay then only re-enables refresh.
            mLatLngs.addAll(filterTrackData(points));

            ZoomLevelUtils.setZoomLevel(mLatLngs, mBaiduMap, mZoom);

            // The replay starts 2 s after creation; none is scheduled when the holder has no
            // points.
            mHandler.postDelayed(mRunnable, 2000);
        }

        if (null != bean){
            double mileage = ContextUtil.toDouble(bean.distanceFormat);
            tvDistance.setText(ContextUtil.getXiaoshu2String(mileage));

            tvPace.setText(bean.averagePaceFormat);
            tvHeartRate.setText(bean.averageHeartRate);
            tvTime.setText(bean.sportMinitFormat);

            Date date = new Date(TimeUtils.dateTransformation(bean.startTime));
            String week = DateUtils.getWeek(mContext, date);
            int hour = TimeUtils.hourOfDay(date);
            String am_pm_night;
            // Hours 4 to 11 count as morning, 12 to 17 as afternoon, and the rest (18 to 3) as
            // night; for example, a start at 03:30 shows night.
            if (hour >= 4 && hour < 12) {
                am_pm_night = this.getString(R.string.am);
            } else if (hour >= 12 && hour < 18) {
                am_pm_night = this.getString(R.string.pm);
            } else {
                am_pm_night = this.getString(R.string.at_night);
            }
            tvDate.setText(getString(R.string.track_date, week, am_pm_night));

            int calorie = ContextUtil.toInt(bean.calorie);
            // Values of 1000 and above are divided by 1000 with integer division, so 2500 shows 2
            // with the k label; lower values show the raw string with the cal label.
            if (calorie < 1000) {
                tvCalorie.setText(bean.calorie);
                tvCalorieShow.setText(R.string.run_calorie_cal);
            } else {
                tvCalorie.setText("" + (calorie / 1000));
                tvCalorieShow.setText(R.string.run_calorie_k);
            }
        }
    }

    private void share(HomeSpecialBean.HomeSpecialInfoBean bean){
        int flat = -1;
        switch (bean.type) {
            case 1:
                flat = 1;
                break;
            case 2:
                flat = 2;
                break;
            case 3:
                flat = 3;
                break;
            case 4:
                flat = 4;
                break;
            case 7:
                flat = 7;
                break;
            case 8:
                flat = 8;
                break;
            case 9:
                flat = 9;
                break;
        }
    }

    private void init() {

        mMapView = (MapView) findViewById(R.id.mapview);

        mBaiduMap = mMapView.getMap();
        mMapView.showZoomControls(false);
        // Enables the my-location layer so the location data set below is drawn.
        mBaiduMap.setMyLocationEnabled(true);

        tvDistance = findViewById(R.id.distance_tv);
        tvPace = findViewById(R.id.pace_tv);
        tvDate = findViewById(R.id.date_tv);
        tvHeartRate = findViewById(R.id.heartrate_tv);
        tvTime = findViewById(R.id.time_tv);
        tvCalorie = findViewById(R.id.calorie_tv);
        tvCalorieShow = findViewById(R.id.calorie_show_tv);


        App app = (App) getApplication();
        List<TrackBean> list = TrackDataHolder.getInstance().getData();
        if (null != app.mLocationInfo) {
            double lat = app.mLocationInfo.lat;
            double lon = app.mLocationInfo.lon;
            LatLng latLng = new LatLng(lat, lon);

            // A semi-transparent black circle with a 200,000,000 m radius around the current
            // location covers the whole map, dimming it under the route.
            CircleOptions circleOptions = new CircleOptions().center(latLng)
                    .fillColor(Color.argb(100, 0, 0, 0))
                    .radius(200000000);
            mBaiduMap.addOverlay(circleOptions);

            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(0)
                            // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(100)
                    .latitude(lat)
                    .longitude(lon).build();
            mBaiduMap.setMyLocationData(locData);
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, mZoom));
        }
        // When track data exists, the map is then centered on its last recorded point, after the
        // move to the current location.
        if (null != list && list.size() > 0) {
            int list_size = list.size();
            double lat = list.get(list_size - 1).latitude;
            double lon = list.get(list_size - 1).longitude;
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(lat, lon), mZoom));
        }

        findViewById(R.id.map_zoomin_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
            }
        });
        findViewById(R.id.map_zoomout_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
            }
        });
    }

    /**
     * Collapses runs of identical consecutive points to one, drops the first remaining point, then
     * applies the 3 m distance filter. For example, A, A, B, C becomes A, B, C, then B, C, and C
     * is kept only if it is at least 3 m from B.
     */
    private List<LatLng> filterTrackData(List<LatLng> points) {
        List<LatLng> distancelist = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                distancelist.add(points.get(i));
            } else {
                LatLng lastPoint = points.get(i - 1);
                LatLng curPoint = points.get(i);

                // For a repeat, the kept copy is replaced by the current point, which has the same
                // coordinates, so one point remains per run.
                if (lastPoint.latitude == curPoint.latitude && lastPoint.longitude == curPoint.longitude) {//如果点重复
                    if (lastPoint.latitude == curPoint.latitude && lastPoint.longitude == curPoint.longitude) {
                        distancelist.remove(distancelist.size()-1);//把上一点删除，距离取这个点
                        distancelist.add(curPoint);
                    }
                } else {
                    distancelist.add(curPoint);
                }
            }
        }

        // The first point of the cleaned route is removed before the distance filter; an empty
        // list is left as it is.
        if (distancelist.size()>0){
            distancelist.remove(0);
        }

        return filterTrackDataByDistance(distancelist);
    }
    //按距离过滤，滤掉与上一记录点过近的点
    private List<LatLng> filterTrackDataByDistance(List<LatLng> points) {
        // Each next point is compared with the last kept point, not with its raw neighbour, so
        // small steps add up: with P0 kept, a point 2 m away is dropped and a later one 4 m from
        // P0 is kept. Empty input gives an empty list.
        List<LatLng> tempList = new ArrayList<>();
        if (points.size() == 1) {
            tempList.add(points.get(0));
        } else {
            int length = points.size();
            for (int i = 0; i < length; i++) {
                if (i == 0) {
                    tempList.add(points.get(i));
                }
                if ((i + 1) < length) {
                    LatLng firstPoint = tempList.get(tempList.size() - 1);
                    LatLng secoundPoint = points.get(i + 1);
                    double distance = distanceBetweenOrderBy(firstPoint.latitude, firstPoint.longitude,
                            secoundPoint.latitude, secoundPoint.longitude);

                    if (distance >= 3) {//大于误差,记录这点
                        tempList.add(secoundPoint);
                    }
                }
            }
        }
        return tempList;
    }


    /**
     * Great-circle distance: the square root is the chord between the points on a unit sphere,
     * asin of half that chord is half the central angle, and 2R times it is the arc length. For
     * example, 0.00001 degrees of latitude comes to about 1.11 m, below the 3 m filter threshold.
     */
    private double distanceBetweenOrderBy(double lat1, double lng1, double lat2, double lng2) {
        double dd = Math.PI / 180;
        double x1 = lat1 * dd, x2 = lat2 * dd;
        double y1 = lng1 * dd, y2 = lng2 * dd;
        // Earth radius in metres, so the result is in metres.
        double R = 6371004;
        double distance = 2 * R * Math.asin(Math.sqrt(2 - 2 * Math.cos(x1) * Math.cos(x2) *
                Math.cos(y1 - y2) - 2 * Math.sin(x1) * Math.sin(x2)) / 2);
        return distance;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();
        // Stop the replay so no pending step draws on the destroyed map.
        mHandler.removeCallbacks(mRunnable);
        mHandler.removeMessages(WHAT_TRACK);
    }
}
