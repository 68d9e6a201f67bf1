/*
 * Lists places near the app's last known location so the user can pick one as their displayed
 * location. onCreate reverse-geocodes the stored coordinates. The result listener appends the
 * returned places to mPoiInfos and rebuilds mList: first the fixed "don't display" row, then one
 * row per place. It then refreshes the adapter. Tapping row 0 closes without a result, and tapping
 * any other row returns that row's LocationAddressBean. The GeoCoder is created in onCreate and
 * released in onDestroy.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.App;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.LocationAddressBean;
import com.lanvofen.commcenter.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationAddressActivity extends BaseActivity implements AdapterView.OnItemClickListener {
  public static final String EXTRA_RESULT = "select_result";
  public static final String EXTRA_LOCATION = "location_address";
  private ListView listView;
  /**
   * Index 0 is always the default bean, and place rows follow in mPoiInfos order. Positions must
   * match the ListView's positions because onItemClick reads mList.get(position).
   */
  private List<LocationAddressBean> mList = new ArrayList<LocationAddressBean>();
  private CommonAdapter<LocationAddressBean> mAdapter;
  /**
   * The caller's current address. A row is marked selected when its title equals this string.
   */
  private String mSelectedAddr;
  private GeoCoder mSearch;
  /**
   * Each successful callback appends to this list, and mList is then rebuilt from its whole
   * contents.
   */
  private List<PoiInfo> mPoiInfos = new ArrayList<PoiInfo>();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_location_address);
    initTitleBar(R.string.cur_location);
    mSearch = GeoCoder.newInstance();
    mSearch.setOnGetGeoCodeResultListener(listener);
    mSelectedAddr = getIntent().getStringExtra(EXTRA_LOCATION);
    listView = (ListView) findViewById(R.id.listview);
    listView.setOnItemClickListener(this);
    initAdapter();
    listView.setAdapter(mAdapter);
    App app = (App) getApplication();
    // Without a stored location no search starts, and the list shows only the default row.
    if (app.mLocationInfo != null) {
      LatLng latLng = new LatLng(app.mLocationInfo.lat, app.mLocationInfo.lon);
      mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
    }
  }

  private void initAdapter() {
    mList.add(getDefaultBean(mSelectedAddr));
    mAdapter = new CommonAdapter<LocationAddressBean>(this, mList, R.layout.item_loc_display) {
      @Override public void convert(ViewHolder holder, LocationAddressBean item) {
        // The row position is found with indexOf on the item rather than taken from the adapter.
        // The fixed label layout is shown for whichever item sits at index 0.
        int position = mList.indexOf(item);
        if (position == 0) {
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
        // The check mark follows the bean's selected flag. This holds for the default row as well.
        holder.getView(R.id.select_iv).setVisibility(item.selected ? View.VISIBLE : View.GONE);
      }
    };
  }

  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    LocationAddressBean bean = mList.get(position);
    // Row 0 closes without setResult, so the caller receives RESULT_CANCELED.
    if (position == 0) {
      finish();
    } else {
      Intent data = new Intent();
      // The bean travels as an intent extra, which putExtra only accepts for Serializable or
      // Parcelable types.
      data.putExtra(EXTRA_RESULT, bean);
      setResult(RESULT_OK, data);
      finish();
    }
  }

  private LocationAddressBean getDefaultBean(String selectedAddr) {
    LocationAddressBean bean = new LocationAddressBean();
    String undisplay = getString(R.string.undisplay_loc);
    // A null, empty or "undisplay" address gives the default bean that label and marks it
    // selected. Any other address, for example a place name, leaves its title null and selected
    // false, so the check mark can go to the matching place row instead.
    if (TextUtils.isEmpty(selectedAddr) || undisplay.equals(selectedAddr)) {
      bean.title = undisplay;
      bean.selected = true;
    }
    return bean;
  }

  OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {
    @Override public void onGetPoiResult(PoiResult result) {
      if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
        ToastUtils.showLong(mContext, R.string.unfind_result);
      } else {
        // Same rebuild as the reverse-geocode listener, except places come from getAllPoi. An
        // error or null result only shows a toast and leaves the list unchanged.
        mPoiInfos.addAll(result.getAllPoi());
        if (mPoiInfos.size() > 0) {
          mList.clear();
          mList.add(getDefaultBean(mSelectedAddr));
          for (PoiInfo item : mPoiInfos) {
            LocationAddressBean bean = new LocationAddressBean();
            bean.title = item.name;
            // When a place has no coordinates, lat and lon keep the bean's default values.
            if(item.location != null){
              bean.lat = item.location.latitude;
              bean.lon = item.location.longitude;
            }
            bean.address = item.address;
            if (TextUtils.isEmpty(mSelectedAddr)) {
              bean.selected = false;
            } else {
              // Selection is an exact title match. With address "Park Gate", every place named
              // "Park Gate" gets the check mark.
              bean.selected = mSelectedAddr.equals(bean.title);
            }
            mList.add(bean);
          }
          mAdapter.notifyDataSetChanged();
        }
      }
    }

    @Override public void onGetPoiDetailResult(PoiDetailResult result) {

    }

    @Override public void onGetPoiIndoorResult(PoiIndoorResult result) {

    }
  };
  /**
   * Registered on mSearch in onCreate, so it receives the reverse-geocode answer for the stored
   * location.
   */
  OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
    @Override public void onGetGeoCodeResult(GeoCodeResult result) {
    }

    @Override public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
      if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
        ToastUtils.showLong(mContext, R.string.unfind_result);
      } else {
        // getPoiList can be null, so the list is only appended to when places exist.
        if (result.getPoiList() != null) mPoiInfos.addAll(result.getPoiList());
        // When no places have accumulated, the list and adapter are left as they are.
        if (mPoiInfos.size() > 0) {
          mList.clear();
          mList.add(getDefaultBean(mSelectedAddr));
          for (PoiInfo item : mPoiInfos) {
            LocationAddressBean bean = new LocationAddressBean();
            bean.title = item.name;
            if(item.location != null){
              bean.lat = item.location.latitude;
              bean.lon = item.location.longitude;
            }
            bean.address = item.address;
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
  };

  @Override protected void onDestroy() {
    super.onDestroy();
    // Releases the GeoCoder created in onCreate.
    mSearch.destroy();
  }
}
