/*
 * Lets the user pick a place on a Baidu map and hands its coordinates and a text address back to
 * the caller through setResult. The map opens on the "lat"/"lon" extras, or on the app's stored
 * device location when both extras are zero. Each map move stores the new centre in mLat/mLon and
 * starts a reverse geocode. The POI list from that geocode rebuilds mList, with a placeholder row
 * at index 0 ahead of the POIs. Tapping a row or the Finish button calls selcetOnclick, which
 * joins the city with the row title, returns the result and finishes.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.App;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.LocationAddressBean;
import com.lanvofen.android.ferace.utils.DensityUtil;
import com.lanvofen.commcenter.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationMapActivity extends BaseActivity implements View.OnClickListener, BaiduMap.OnMapStatusChangeListener, AdapterView.OnItemClickListener {

	private MapView mMapView;
	private BaiduMap mBaiduMap;
	/**
	 * Device position from App.mLocationInfo, left at 0 when there is none. It drives the
	 * my-location dot and the locate button.
	 */
	private double mLocLat = 0;
	private double mLocLon = 0;
	/**
	 * The point being chosen: set from the extras, then by map moves and row taps, and returned to
	 * the caller.
	 */
	private double mLat, mLon;
	private ListView mListView;
	private CommonAdapter<LocationAddressBean> mAdapter;
	private Button btnRight;
	/**
	 * City from the app's location info. It is prefixed to the returned address and compared with
	 * POI titles to decide which row gets the check mark.
	 */
	private String mSelectedAddr;
	/**
	 * Address returned when the list is empty; selcetOnclick overwrites it whenever the list has
	 * rows.
	 */
	private String mAddress;
	/**
	 * Once filled it always holds the placeholder from getDefaultBean at index 0 plus at least one
	 * POI, so it has at least two entries.
	 */
	private List<LocationAddressBean> mList = new ArrayList<LocationAddressBean>();
	private List<PoiInfo> mPoiInfos;

	{
		mPoiInfos = new ArrayList<PoiInfo>();
	}
	private GeoCoder mSearch;
	/**
	 * Set by onItemClick and cleared by the locate button; when false, Finish uses index 1, the
	 * first POI.
	 */
	private boolean isSelectItem = false;
	private int selectIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_location_map);
		initTitleBar(R.string.location);
		initMenuBtn();

		mLat = getIntent().getDoubleExtra("lat", 0);
		mLon = getIntent().getDoubleExtra("lon", 0);

		App app = (App) getApplication();
		if (app.mLocationInfo != null && app.mLocationInfo.city != null) {
			mSelectedAddr = app.mLocationInfo.city;
		}

		if (app.mLocationInfo != null) {
			mLocLat = app.mLocationInfo.lat;
			mLocLon = app.mLocationInfo.lon;
			mAddress = app.mLocationInfo.addr;
		}

		// getDoubleExtra defaults to 0, so both being zero is taken as "no point given"; a real
		// point at exactly 0,0 also falls back to the device location.
		if (mLat == 0 && mLon == 0) {
			mLat = mLocLat;
			mLon = mLocLon;
		}

		mMapView = (MapView) findViewById(R.id.mapview);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);
		mBaiduMap.setOnMapStatusChangeListener(this);
		mMapView.showZoomControls(false);

		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(listener);

		findViewById(R.id.map_loc_btn).setOnClickListener(this);
		findViewById(R.id.map_zoomin_btn).setOnClickListener(this);
		findViewById(R.id.map_zoomout_btn).setOnClickListener(this);
		// The dot shows the device location, not the chosen point.
		MyLocationData locData = new MyLocationData.Builder().accuracy(0).// 设定定位数据的精度信息，单位：米
				// 此处设置开发者获取到的方向信息，顺时针0-360
				direction(100).latitude(mLocLat).longitude(mLocLon).build();
		mBaiduMap.setMyLocationData(locData);
		LatLng latLng = new LatLng(mLat, mLon);
		animateMapStatus(latLng);

		// The adapter has to exist before any geocode result calls notifyDataSetChanged.
		intiView();
		// Explicit reverse geocode so the list is filled for the starting point.
		if (mSearch != null)
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
	}

	private void intiView() {
		mListView = (ListView) findViewById(R.id.location_listview);
		initAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	private void initAdapter() {
		mAdapter = new CommonAdapter<LocationAddressBean>(this, mList, R.layout.item_loc_display) {
			@Override
			public void convert(final ViewHolder holder, final LocationAddressBean item) {
				// Row position comes from the first equal element in mList. Row 0 is the
				// placeholder and shows only undisplay_tv; other rows show title and address.
				int _position = mList.indexOf(item);
				if (_position == 0) {
					holder.getView(R.id.undisplay_tv).setVisibility(View.VISIBLE);
					holder.getTextView(R.id.title_tv).setVisibility(View.GONE);
					holder.getTextView(R.id.address_tv).setVisibility(View.GONE);
				} else {
					holder.getView(R.id.undisplay_tv).setVisibility(View.GONE);
					holder.getTextView(R.id.title_tv).setVisibility(View.VISIBLE);
					holder.getTextView(R.id.address_tv).setVisibility(View.VISIBLE);
					holder.setTextView(R.id.title_tv, item.title);
					holder.setTextView(R.id.address_tv, item.address);
				}
				holder.getView(R.id.select_iv).setVisibility(item.selected ? View.VISIBLE : View.GONE);
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Recentres on the device location and drops any row choice, so Finish falls back to the
		// first POI.
		case R.id.map_loc_btn: {
			LatLng latLng = new LatLng(mLocLat, mLocLon);
			isSelectItem = false;
			animateMapStatus(latLng);
			break;
		}
		case R.id.map_zoomin_btn:
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
			break;
		case R.id.map_zoomout_btn:
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
			break;
		}
	}

	private void animateMapStatus(LatLng latLng) {
		// Every recentre also sets zoom level 17.
		MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(latLng, 17);
		mBaiduMap.animateMapStatus(update);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
		// Releases the GeoCoder made in onCreate.
		mSearch.destroy();
	}

	private void initMenuBtn() {
		btnRight = (Button) findViewById(R.id.menu_btn);
		int padding = DensityUtil.dip2px(mContext, 10);
		btnRight.setPadding(padding, padding, padding, padding);
		btnRight.setText(R.string.finish);
		btnRight.setTextColor(Color.WHITE);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StringBuilder sb = new StringBuilder();
				sb.delete(0, sb.length());

				// A tapped row is used if there is one; otherwise index 1, the first POI after the
				// placeholder.
				if (isSelectItem) {
					selcetOnclick(selectIndex);
				} else {
					selcetOnclick(1);
				}
			}
		});
	}

	/**
	 * The index must be valid for mList. Index 1 is safe here because a non-empty list always has
	 * the placeholder plus at least one POI. Example: with city "Shenzhen" and title "Park" the
	 * address becomes "Shenzhen.Park". A placeholder row with no title yields just the city.
	 */
	private void selcetOnclick(int index) {
		if (mList.size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.delete(0, sb.length());

			LocationAddressBean b = mList.get(index);
			if (mSelectedAddr != null) {
				sb.append(mSelectedAddr);
			}

			if (!TextUtils.isEmpty(b.title)) {
				// The dot only separates the place from a city before it.
				sb.append(sb.length() > 0 ? "." : "").append(b.title);
			}
			mAddress = sb.toString();

			Intent intent = new Intent();
			// Coordinates are the current map centre or the tapped row's, not read again from the
			// list entry at index.
			intent.putExtra("lat", mLat);
			intent.putExtra("lon", mLon);
			intent.putExtra("address", mAddress);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// Empty list: returns mAddress as last set from the app location or a geocode result.
			Intent intent = new Intent();
			intent.putExtra("lat", mLat);
			intent.putExtra("lon", mLon);
			intent.putExtra("address", mAddress);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onMapStatusChange(MapStatus mapStatus) {
		// Fires repeatedly while the map moves, and each call starts its own reverse geocode.
		LatLng latLng = mapStatus.target;
		mLat = latLng.latitude;
		mLon = latLng.longitude;

		if (mSearch != null)
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(mapStatus.target));
	}

	@Override
	public void onMapStatusChangeFinish(MapStatus mapStatus) {

	}

	@Override
	public void onMapStatusChangeStart(MapStatus mapStatus) {
		LatLng latLng = mapStatus.target;
		mLat = latLng.latitude;
		mLon = latLng.longitude;

		if (mSearch != null)
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(mapStatus.target));
	}

	OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
			// Only updates mAddress; this class issues no forward geocode request itself.
			if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
				mAddress = result.getAddress();
			}
		}

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
			// On failure the toast shows and the current list stays as it was.
			if (reverseGeoCodeResult == null || reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
				ToastUtils.showLong(mContext, R.string.unfind_result);
			} else {
				List<PoiInfo> poiList = reverseGeoCodeResult.getPoiList();
				if (poiList != null) {
					mPoiInfos.clear();
					mPoiInfos.addAll(poiList);
					// An empty POI list also leaves mList untouched.
					if (mPoiInfos.size() > 0) {
						mList.clear();

						mList.add(getDefaultBean(mSelectedAddr));

						for (PoiInfo po : mPoiInfos) {
							LocationAddressBean bean = new LocationAddressBean();
							bean.title = po.name;
							if (po.location != null) {
								bean.lat = po.location.latitude;
								bean.lon = po.location.longitude;
							}
							bean.address = po.address;
							// A POI is checked only when its title equals the stored city string.
							if (TextUtils.isEmpty(mSelectedAddr)) {
								bean.selected = false;
							} else {
								bean.selected = mSelectedAddr.equals(bean.title);
							}
							mList.add(bean);
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	/**
	 * Title and check mark are set only when selectedAddr is empty or equals the placeholder text;
	 * otherwise the row is untitled and unchecked.
	 */
	private LocationAddressBean getDefaultBean(final String selectedAddr) {
		LocationAddressBean bean = new LocationAddressBean();
		String str = getString(R.string.undisplay_loc);
		if (TextUtils.isEmpty(selectedAddr) || str.equals(selectedAddr)) {
			bean.title = str;
			bean.selected =true;
		}
		return bean;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping any row picks it and immediately triggers Finish, so one tap ends the activity.
		LocationAddressBean b = mList.get(position);
		mLat = b.lat;
		mLon = b.lon;
		isSelectItem = true;
		selectIndex=position;
		btnRight.performClick();
	}
}
