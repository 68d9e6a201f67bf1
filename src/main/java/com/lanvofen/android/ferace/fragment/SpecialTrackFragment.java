/*
 * Loads one recorded sport session's track from the server and replays it on a Baidu map, with the
 * session's summary shown beside it. qrySportTrack fetches points for the device and the session's
 * start and end times, drops points with a zero coordinate, thins them on a worker thread and
 * hands the result back to mHandler. The handler then draws one segment per message, adds start,
 * end and per-kilometre markers, fits the camera to the track and notifies the host activity,
 * which must implement CallBackValue and CallBackListener. Location fixes arriving from App only
 * centre the map while no track has been loaded, and getShareMap turns a map snapshot into a file
 * path for sharing.
 */
package com.lanvofen.android.ferace.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.App;
import com.lanvofen.android.ferace.BaseFragment;
import com.lanvofen.android.ferace.activity.TrackActivity;
import com.lanvofen.android.ferace.entity.HomeSpecialBean;
import com.lanvofen.android.ferace.entity.LocationInfo;
import com.lanvofen.android.ferace.entity.TrackBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.Douglas;
import com.lanvofen.android.ferace.utils.ShareUtils;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.android.ferace.utils.TrackDataHolder;
import com.lanvofen.android.ferace.utils.ZoomLevelUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecialTrackFragment extends BaseFragment {

    private final String TAG = "SpecialTrackFragment";
    /**
     * Bundle key under which newInstance stores the type; onCreate reads it back into mType, which
     * qrySportTrack sends as the "type" request parameter.
     */
    private static final String TYPE_KEY = "type_key";

    private int mType;
    /**
     * Colour of every track segment, read from the theme colour in onCreate.
     */
    private int mLineColor;
    /**
     * Last fix delivered to the handler as message 6666; written only from the handler.
     */
    public LocationInfo mLocationInfo;

    private MapView mMapView;
    private BaiduMap mBaiduMap;

    private final int WHAT_FILTER_FINISH = 0;
    private static final int WHAT_TRACK = 1;
    private final int WHAT_REFRESH_TRACK = 2;
    private final int WHAT_REFRESH_ZOOM = 3;

    private boolean isFirstLocation = true;
    /**
     * Every TrackBean that passed the zero-coordinate check in the latest response; handed to
     * TrackActivity through TrackDataHolder when the map is tapped.
     */
    private List<TrackBean> mList = new ArrayList();
    /**
     * Thinned points that the replay draws, indexed by mIndex and msg.arg1; replaced only on the
     * handler's thread after filtering finishes.
     */
    private List<LatLng> mLatLngs = new ArrayList();
    /**
     * Collects the overlays returned for each drawn segment and for the end marker.
     */
    private List<Overlay> overlays = new ArrayList<Overlay>();
    /**
     * Latitudes and longitudes of all kept points before thinning; WHAT_REFRESH_TRACK takes their
     * minimum and maximum to frame the track, so they must be non-empty whenever a replay starts.
     */
    private List<Double> mLats = new ArrayList();
    private List<Double> mLons = new ArrayList();
    /**
     * Diagonal in metres of the padded track bounds, the target that the WHAT_REFRESH_ZOOM loop
     * compares the visible area against.
     */
    private double mDistance = 0;
    /**
     * Set once a thinned track is ready to draw; after that a first location fix no longer
     * recentres the map.
     */
    private boolean isDrivingTrack;
    /**
     * True while the fragment is alive; onDestroy sets it false so messages still queued return
     * early instead of drawing on a destroyed map.
     */
    public boolean isFinishing = true;

    private View mTrackDetailLayout;
    private TextView tvDistance;
    private TextView tvName;
    private TextView tvPace;
    private TextView tvTime;
    private TextView tvCalorie;
    private ImageView ivHead;
    private TextView tvDate;
    private TextView tvSportsType;

    private HomeSpecialBean.HomeSpecialInfoBean mHomeSpecialInfoBean;

    private App mApp;

    /**
     * Runs all track drawing in sequence on one thread: WHAT_FILTER_FINISH starts mRunnable, which
     * feeds one WHAT_TRACK per point; index 0 also triggers WHAT_REFRESH_TRACK, which frames the
     * bounds and starts the WHAT_REFRESH_ZOOM loop, while later indices add segments until the
     * last one finishes the track.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_FILTER_FINISH:
                    isDrivingTrack = true;
                    DialogUtil.closeProgress();
                    if (!isFinishing)
                        return;
                    // The replay starts 500 ms after filtering, unless the fragment has already
                    // been destroyed.
                    mHandler.postDelayed(mRunnable, 500);
                    break;
                case WHAT_TRACK:
                    if (!isFinishing)
                        return;
                    int i = msg.arg1;
                    if (i == 0) {
                        // First point: start marker, reset of the kilometre counters kept in
                        // number, curDistance and lastLatLng, then a single framing of the whole
                        // track.
                        ZoomLevelUtils.setZoomLevel(mLatLngs, mBaiduMap);
                        MarkerOptions startOptions = new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_track_start))
                                .position(mLatLngs.get(i));

                        mBaiduMap.addOverlay(startOptions);
                        curDistance = 0;
                        number = 1;
                        lastLatLng = mLatLngs.get(i);
                        this.sendEmptyMessage(WHAT_REFRESH_TRACK);
                    } else {
                        // Each later index draws only the segment from the previous point to this
                        // one, so the track grows by one segment per 10 ms tick.
                        LatLng sLL = mLatLngs.get(i - 1);
                        LatLng eLL = mLatLngs.get(i);

                        List<LatLng> points = new ArrayList<>();
                        points.add(sLL);
                        points.add(eLL);

                        double dis = distanceBetweenOrderBy(sLL.latitude, sLL.longitude, eLL.latitude, eLL.longitude);

                        // place a numbered marker roughly every kilometre of track
                        if (curDistance + dis > 1000) {
                            // Example: segments of 400, 400 and 300 m give curDistance 400 then
                            // 800; the third makes 1100, so marker 1 goes at lastLatLng, the start
                            // of that segment, and the count restarts at 300 rather than 0.
                            curDistance = dis;

                            View view = LayoutInflater.from(mActivity).inflate(R.layout.layout_number_marker, null);
                            TextView tvNumber = (TextView) view.findViewById(R.id.number_tv);
                            tvNumber.setText(String.valueOf(number));

                            MarkerOptions startOptions = new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromView(view))
                                    .position(lastLatLng);
                            mBaiduMap.addOverlay(startOptions);
                            number++;
                        } else {
                            curDistance += dis;
                        }

                        lastLatLng = eLL;

                        OverlayOptions options = new PolylineOptions()
                                .width(10)
                                .color(mLineColor)
                                .points(points);
                        overlays.add(mBaiduMap.addOverlay(options));
                        // Last index: adds the end marker, tells the host the track is done
                        // through SendValue(null) and SendFlag(1), reapplies the 4 to 19 zoom
                        // range and recentres on the current target. A one-point track ends in the
                        // index-0 branch and gets none of this.
                        if (i == mLatLngs.size() - 1) {
                            MarkerOptions startOptions1 = new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_track_end))
                                    .position(mLatLngs.get(i));
                            overlays.add(mBaiduMap.addOverlay(startOptions1));
                            // The cast requires the host activity to implement CallBackValue, or
                            // it throws ClassCastException; the same holds for CallBackListener
                            // below. A detached fragment yields null, which the check skips.
                            CallBackValue callBackValue = (CallBackValue) getActivity();
                            if (callBackValue != null)
                                callBackValue.SendValue(null);

                            CallBackListener listener = (CallBackListener) getActivity();
                            if (listener != null)
                                listener.SendFlag(1);

                            mBaiduMap.setMaxAndMinZoomLevel(19, 4);

                            MapStatus mapstatus = mBaiduMap.getMapStatus();
                            if (mapstatus != null) {
                                mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(mapstatus.target));
                            }
                        }
                    }
                    break;
                // location update delivered by App to the registered handler
                case 6666:
                    mLocationInfo = (LocationInfo) msg.obj;
                    refreshLocData(mLocationInfo);
                    break;
                case WHAT_REFRESH_TRACK:
                    if (!isFinishing)
                        return;
                    // Pads the box by 0.0001 degree on each side, about 11 m of latitude (0.0001 ×
                    // 111195 m), so edge points do not sit flush with the view.
                    float delta = 0.0001f;
                    // Bounds come from mLats and mLons, the points before thinning, so the frame
                    // covers every recorded point, including those the thinning dropped.
                    double maxLat = Collections.max(mLats) + delta;
                        double minLat = Collections.min(mLats) - delta;
                        double maxLon = Collections.max(mLons) + delta;
                        double minLon = Collections.min(mLons) - delta;

                        LatLng southwestLatLng = new LatLng(minLat, minLon);
                        LatLng northeastLatLng = new LatLng(maxLat, maxLon);
                        mDistance = DistanceUtil.getDistance(southwestLatLng, northeastLatLng);
                        Log.d(TAG, "handleMessage: mDistance = " + mDistance);

                        LatLngBounds bounds = new LatLngBounds.Builder().include(northeastLatLng).include(southwestLatLng).build();
                        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds));
                        this.sendEmptyMessage(WHAT_REFRESH_ZOOM);

                    break;
                case WHAT_REFRESH_ZOOM:
                    if (!isFinishing)
                        return;
                    MapStatus mapStatus = mBaiduMap.getMapStatus();
                    LatLngBounds latLngBound = mapStatus.bound;
                    float zoom_level = mapStatus.zoom;
                    double distance = DistanceUtil.getDistance(latLngBound.southwest, latLngBound.northeast);

                    Log.d(TAG, "handleMessage: distance = " + distance + ", zoomLevel = " + zoom_level);

                    // At the maximum zoom of 19 a view still larger than the track cannot be
                    // zoomed in further, so the loop ends.
                    if (distance > mDistance && zoom_level == 19.0f) {
                        break;
                    }
                    // Zooms in one level every 100 ms while the visible diagonal exceeds the
                    // track's; at the first check where it does not, one zoom-out step brings the
                    // track back inside and the map is shown. Example: track diagonal 800 m, views
                    // of 3000, 1500 and 750 m: two zoom-ins, then a zoom-out to the 1500 m view.
                    if (distance <= mDistance) {
                        // The decrement only changes the logged value; the map itself moves
                        // through zoomOut.
                        --zoom_level;
                        Log.d(TAG, "handleMessage: zoomLevel = " + zoom_level);
                        mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomOut());
                        mMapView.setVisibility(View.VISIBLE);
                        Log.d(TAG, "handleMessage: success");
                    } else {
                        mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomIn());
                        this.sendEmptyMessageDelayed(WHAT_REFRESH_ZOOM, 100);
                    }
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Creates the fragment with the sport type in its arguments; the track loads only once a
     * session bean is present, either before onActivityCreated or through setHomeSpecialInfoBean.
     */
    public static SpecialTrackFragment newInstance(int type) {
        SpecialTrackFragment fragment = new SpecialTrackFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE_KEY, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mType stays 0 and the query sends type "0".
        if (getArguments() != null)
            mType = getArguments().getInt(TYPE_KEY);
        mLineColor = getResources().getColor(R.color.theme);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mApp = (App) activity.getApplication();
        // The handler stays registered from attach until onDestroy and receives location fixes as
        // message 6666.
        mApp.regestMyLocationListenerHandler(mHandler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_track, null);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        layout = (RelativeLayout) findViewById(R.id.map_layout);
        mMapView = (MapView) findViewById(R.id.mapview);

        // The MapView lifecycle is driven from this fragment: onCreate here, and onResume, onPause
        // and onDestroy in the matching fragment callbacks below.
        mMapView.onCreate(getActivity(), savedInstanceState);
        mBaiduMap = mMapView.getMap();
        // Zoom is limited to levels 4 to 19; the zoom loop stops at 19 and the end of each replay
        // reapplies this range.
        mBaiduMap.setMaxAndMinZoomLevel(19, 4);
        //隐藏放大缩小按钮
        mMapView.showZoomControls(false);
        mBaiduMap.setMyLocationEnabled(true);
        // A tap on the map replays this track on its own screen, at the zoom shown here.
        mMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The point list goes through the TrackDataHolder singleton, while the session
                // bean and the current zoom level travel as the intent extras "bean" and "level".
                TrackDataHolder.getInstance().setData(mList);
                startActivity(new Intent(mActivity, TrackActivity.class).putExtra("bean", mHomeSpecialInfoBean)
                        .putExtra("level", mBaiduMap.getMapStatus().zoom));
            }
        });

        mTrackDetailLayout = (View) findViewById(R.id.track_detail_layout);
        tvDistance = (TextView) findViewById(R.id.distance_tv);
        tvName = (TextView) findViewById(R.id.name_tv);
        tvPace = (TextView) findViewById(R.id.pace_tv);
        tvTime = (TextView) findViewById(R.id.time_tv);
        tvCalorie = (TextView) findViewById(R.id.calorie_tv);
        ivHead = (ImageView) findViewById(R.id.device_head_iv);
        tvDate = (TextView) findViewById(R.id.date_tv);
        tvSportsType = (TextView) findViewById(R.id.sports_type_tv);

        // Fills the summary if setHomeSpecialInfoBean ran before the views existed; the track
        // query then runs for that same bean.
        setupView();

        qrySportTrack();
        // Re-enables drawing if onDestroy had cleared the flag and this instance creates its views
        // again.
        isFinishing = true;
    }

    private void refreshLocData(LocationInfo locInfo) {
        if (null != locInfo) {
            double lat = locInfo.lat;
            double lon = locInfo.lon;
            // Acts only on the first fix and only while no thinned points are loaded;
            // isFirstLocation is cleared as soon as the check passes, even when isDrivingTrack
            // then skips the recentring, so later fixes never move the map.
            if (isFirstLocation && mLatLngs.isEmpty()) {
                isFirstLocation = false;
                if (!isDrivingTrack) {
                    LatLng latlng = new LatLng(lat, lon);
                    // A radius of 200,000,000 m shades the whole visible map in black at alpha
                    // 0x33 (51 of 255, about 20 %), centred on the fix, before zooming to level 19
                    // there.
                    CircleOptions circleOptions = new CircleOptions().center(latlng).fillColor(Color.argb(0x33, 0, 0, 0)).radius(200000000);
                    mBaiduMap.addOverlay(circleOptions);
                    mBaiduMap.setMaxAndMinZoomLevel(19, 4);
                    Log.d(TAG, "refreshLocData: 19");
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latlng, 19));
                }
            }
        }
    }

    /**
     * Stores the session and fills the summary; the query runs here only when tvDistance is bound,
     * meaning onActivityCreated has already run, and otherwise onActivityCreated queries with this
     * bean.
     */
    public void setHomeSpecialInfoBean(HomeSpecialBean.HomeSpecialInfoBean homeSpecialInfoBean) {
        mHomeSpecialInfoBean = homeSpecialInfoBean;
        setupView();
        if (null != tvDistance)
            qrySportTrack();
    }

    private void setupView() {
        // tvDistance stands for all the summary views, since onActivityCreated binds them
        // together.
        if (mHomeSpecialInfoBean != null && tvDistance != null) {
            tvDistance.setText(mHomeSpecialInfoBean.distance);
            tvPace.setText(mHomeSpecialInfoBean.averagePaceFormat);
            tvTime.setText(mHomeSpecialInfoBean.sportMinitFormat);
            int cal = ContextUtil.toInt(mHomeSpecialInfoBean.calorie);
            // Below 1000 the raw calorie string is shown with the cal unit; from 1000 up the value
            // is divided by 1000 with integer division, so 2500 shows as "2" with the kcal unit.
            if (cal < 1000) {
                tvCalorie.setText(String.format("%s %s", mHomeSpecialInfoBean.calorie, getString(R.string.cal)));
            } else {
                tvCalorie.setText(String.format("%s %s", String.valueOf(cal / 1000), getString(R.string.kcal)));
            }

            mTrackDetailLayout.setVisibility(View.VISIBLE);

            tvSportsType.setText(getSportsTypeName(mHomeSpecialInfoBean.type));
            tvName.setText(UserBean.getInstance().userName);

            tvDate.setText(TimeUtils.dateTimeToLocalizedMonthDayTime(mHomeSpecialInfoBean.startTime));
            Glide.with(getActivity())
                    .load(UserBean.getInstance().photoUrl)
                    .error(R.drawable.ic_default_avatar)
                    .into(ivHead);
        }
    }

    /**
     * Types 1 to 5, 7 and 8 map to string resources; 6 and every other value give an empty label.
     */
    private String getSportsTypeName(int type) {
        String sportName = "";
        switch (type) {
            case 1:
                sportName = getString(R.string.hiking);
                break;
            case 2:
                sportName = getString(R.string.run);
                break;
            case 3:
                sportName = getString(R.string.indoor_run);
                break;
            case 4:
                sportName = getString(R.string.cycling);
                break;
            case 5:
                sportName = getString(R.string.indoor_cycling);
                break;
            case 7:
                sportName = getString(R.string.climbing);
                break;
            case 8:
                sportName = getString(R.string.swim);
                break;
        }
        return sportName;
    }

    /**
     * Shows a progress dialog, snapshots the map asynchronously, stores the image in the media
     * store and passes its file path to the host through SendValue.
     */
    public void getShareMap() {
        Log.e(TAG, "getShareMap: start");
        DialogUtil.showProgress(getActivity(), "");
        mBaiduMap.snapshot(new BaiduMap.SnapshotReadyCallback() {

            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                // insertImage returns the new content URI as a string, or null when storing fails.
                String filePath = MediaStore.Images.Media.insertImage(
                        mActivity.getContentResolver(), snapshot, null, null);
                Log.e(TAG, "onSnapshotReady filepath:" + filePath);
                if (!TextUtils.isEmpty(filePath)) {
                    // Converts the content URI to a file-system path, kept in shareMap and sent to
                    // the host.
                    shareMap = ShareUtils.getRealPathFromURI(mActivity, Uri.parse(filePath));
                    Log.e(TAG, "onSnapshotReady shareMap:" + shareMap);
                    CallBackValue callBackValue = (CallBackValue) getActivity();
                    if (callBackValue != null)
                        callBackValue.SendValue(shareMap);
                } else {
                    // The share that SendValue starts closes the dialog once its picture is
                    // made; without a file no share follows, so it is closed here.
                    DialogUtil.closeProgress();
                }
            }
        });
    }

    private String shareMap;

    /**
     * 查询运动轨迹
     */
    public void qrySportTrack() {
        // Nothing happens, not even the progress dialog, until both the session bean and the
        // user's device are known.
        if (mHomeSpecialInfoBean != null && UserBean.getInstance().deviceBean != null) {
            DialogUtil.showProgress(mActivity, R.string.loading);
            HashMap<String, String> params = new HashMap<>();
            params.put("sn", UserBean.getInstance().deviceBean.sn);
            params.put("type", String.valueOf(mType));
            params.put("stime", mHomeSpecialInfoBean.startTime);
            params.put("etime", mHomeSpecialInfoBean.endTime);

            NetWorkManager.getInstance().qrySportTrack(params, new RequestCallback() {
                @Override
                public void onSuccess(Object object) {
                    if (object instanceof String) {
                        try {
                            JSONObject jo = new JSONObject((String) object);
                            // A missing retCode counts as -1, so only an explicit 0 is success;
                            // any other code just closes the dialog.
                            int ret = jo.optInt("retCode", -1);
                            if (0 == ret) {
                                if (mBaiduMap != null) {
                                    // Removes every overlay of the previous track before the new
                                    // one is parsed and drawn.
                                    mBaiduMap.clear();
                                }
                                Gson gson = new Gson();

                                String jsonList = jo.optString("data");
                                List<TrackBean> list = gson.fromJson(jsonList, new TypeToken<List<TrackBean>>() {
                                }.getType());

                                final ArrayList<LatLng> points = new ArrayList<>();
                                mList.clear();
                                mLons.clear();
                                mLats.clear();
                                // An empty or missing data list closes the dialog and reports flag
                                // 1, the same flag sent after the last segment of a drawn track.
                                if (list == null || list.isEmpty()) {
                                    DialogUtil.closeProgress();
                                    CallBackListener listener = (CallBackListener) getActivity();
                                    if (listener != null)
                                        listener.SendFlag(1);
                                } else {
                                    for (TrackBean item : list) {
                                        LatLng latLng = item.getLatLng();
                                        // Drops null positions and any point whose latitude or
                                        // longitude is exactly 0; each kept point goes into all
                                        // four lists in step.
                                        if (latLng != null && latLng.latitude != 0 && latLng.longitude != 0) {
                                            points.add(latLng);
                                            mList.add(item);
                                            mLats.add(latLng.latitude);
                                            mLons.add(latLng.longitude);
                                        }
                                    }

                                    // Thinning runs on a new thread over the local points list;
                                    // its result comes back through mHandler.post, so mLatLngs is
                                    // changed and drawn only on the handler's thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            List<LatLng> latlngs;

                                            // Fewer than 3000 points use the 3 m distance filter;
                                            // 3000 or more go through Douglas with 1.0.
                                            if (points.size() < 3000) {
                                                latlngs = filterTrackDataByDistance(points);
                                            } else
                                                latlngs = new Douglas(points, 1.0).compress();

                                            final List<LatLng> result = latlngs;
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Cancels a replay still running from an earlier
                                                    // response, so two replays never walk mLatLngs at
                                                    // once, and restarts the index at 0.
                                                    mHandler.removeCallbacks(mRunnable);
                                                    mHandler.removeMessages(WHAT_TRACK);
                                                    mIndex = 0;
                                                    mLatLngs.clear();
                                                    // The distance filter can return nothing: two points
                                                    // 2 m apart keep only the first, which is then
                                                    // removed. In that case the dialog closes and flag 1
                                                    // is sent without drawing.
                                                    if (result != null && !result.isEmpty()) {
                                                        mLatLngs.addAll(result);
                                                        mHandler.sendEmptyMessage(WHAT_FILTER_FINISH);

                                                    } else {
                                                        DialogUtil.closeProgress();
                                                        CallBackListener listener = (CallBackListener) getActivity();
                                                        if (listener != null) {
                                                            listener.SendFlag(1);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }).start();
                                }
                            } else {
                                DialogUtil.closeProgress();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            DialogUtil.closeProgress();
                        }
                    } else {
                        DialogUtil.closeProgress();
                    }
                }

                @Override
                public void onFail(ServerError error) {
                    DialogUtil.closeProgress();
                }
            });
        }
    }

    /**
     * Collapses runs of identical consecutive points into one, then drops the first point.
     * Example: A, A, B holds A after the first two steps, then A, B, and finally B. Points compare
     * as exact doubles, so any tiny difference keeps both.
     */
    private List<LatLng> filterTrackData(List<LatLng> points) {
        List<LatLng> distancelist = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                distancelist.add(points.get(i));
            } else {
                LatLng lastPoint = points.get(i - 1);
                LatLng curPoint = points.get(i);
                if ((lastPoint.latitude != curPoint.latitude)
                        || (lastPoint.longitude != curPoint.longitude)) {
                    distancelist.add(curPoint);
                } else {
                    if ((lastPoint.latitude == curPoint.latitude)
                            && (lastPoint.longitude == curPoint.longitude)) {
                        distancelist.remove(distancelist.size() - 1);
                        distancelist.add(curPoint);
                    }
                }
            }
        }
        if (distancelist.size() > 0) {
            distancelist.remove(0);
        }
        return distancelist;
    }

    /**
     * Keeps a point only when it is more than 3 m from the last kept point, so slow movement in
     * steps under 3 m still adds up. The first point is removed at the end, so for two or more
     * inputs the result never contains it. A single point is returned unchanged, and an empty list
     * returns empty.
     */
    private List<LatLng> filterTrackDataByDistance(List<LatLng> points) {
        List<LatLng> tempList = new ArrayList<>();
        if (points.size() == 1) {
            tempList.add(points.get(0));
        } else {
            int length = points.size();
            for (int i = 0; i < length; i++) {
                if (i == 0) {
                    tempList.add(points.get(i));
                }
                // Example: A, then B 2 m from A, then C 4 m from A: B is skipped, C is added
                // because it is measured from A, giving A, C, and finally C once the first point
                // is removed.
                if (i + 1 < length) {
                    LatLng firstPoint = tempList.get(tempList.size() - 1);
                    LatLng secoundPoint = points.get(i + 1);
                    double distance = distanceBetweenOrderBy(firstPoint.latitude, firstPoint.longitude, secoundPoint.latitude, secoundPoint.longitude);
                    if (distance > 3) {
                        tempList.add(secoundPoint);
                    }
                }
            }
            if (tempList.size() > 0) {
                tempList.remove(0);
            }
        }
        return tempList;
    }

    /**
     * Great-circle distance in metres on a sphere of radius 6371004 m; vLon1 and vLon2 hold the
     * latitudes in radians and vLat1 and vLat2 the longitudes. The square root is the chord
     * between the points on a unit sphere, and asin of half of it, doubled and scaled by R, gives
     * the arc. Example: 0.001 degree of latitude at equal longitude gives about 111.2 m.
     */
    private double distanceBetweenOrderBy(double lat1, double lng1, double lat2, double lng2) {
        double R;
        R = 6371004;//地球半径
        double vLon1 = lat1 * (Math.PI / 180);
        double vLon2 = lat2 * (Math.PI / 180);
        double vLat1 = lng1 * (Math.PI / 180);
        double vLat2 = lng2 * (Math.PI / 180);
        double distance = 2 * R * Math.asin(Math.sqrt(2 - 2 * Math.cos(vLon1) * Math.cos(vLon2) * Math.cos(vLat1 - vLat2)
                - 2 * Math.sin(vLon1) * Math.sin(vLon2)) / 2);
        return distance;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map view is null until onActivityCreated has run.
        if (mMapView != null) {
            mMapView.onResume();
        }
        if (mApp != null) {
            // Location updates from App run only while the fragment is resumed; onPause stops
            // them.
            mApp.startLocation(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
        if (mApp != null) {
            mApp.stopLocation();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        // Stops the replay loop and unregisters the location handler; queued WHAT_TRACK or zoom
        // messages stay in the queue but return early once isFinishing is false.
        mHandler.removeCallbacks(mRunnable);
        if (mApp != null)
            mApp.unRegestMyLocationListenerHandler(mHandler);
        isFinishing = false;
    }

    /**
     * Kilometre-marker state shared across WHAT_TRACK messages: the next marker number, the end
     * point of the last drawn segment and the metres counted since the last marker, all reset when
     * index 0 is drawn.
     */
    int number = 1;
    LatLng lastLatLng;
    double curDistance;
    /**
     * Index of the next point mRunnable sends; reset to 0 each time a new track arrives.
     */
    private int mIndex = 0;

    /**
     * Sends one WHAT_TRACK per point every 10 ms and stops rescheduling once mIndex reaches the
     * list size, so a 200-point track takes about 2 s after the 500 ms start delay.
     */
    Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            if (mIndex < mLatLngs.size()) {
                android.os.Message msg = mHandler.obtainMessage(WHAT_TRACK);
                msg.arg1 = mIndex;
                mHandler.sendMessage(msg);
                mIndex++;
                mHandler.postDelayed(this, 10);
            }
        }
    };

    /**
     * Map container looked up in onActivityCreated.
     */
    RelativeLayout layout;

    /**
     * Host callback: receives the snapshot file path from getShareMap, or null once the last
     * segment has been drawn.
     */
    public interface CallBackValue {
        public void SendValue(String values);
    }

    /**
     * Host callback: receives 1 when loading ends, either after the last segment is drawn or when
     * there is nothing to draw.
     */
    public interface CallBackListener {
        public void SendFlag(int f);
    }
}
