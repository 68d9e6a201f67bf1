// Stand-in for the Baidu search SDK's com.baidu.mapapi.search.geocode.GeoCoder (not served by any registry;
// the real one asks Baidu's servers). A reverse lookup answers on the main thread from system properties:
//   baidu.geocode.address   the address of any point; unset or empty, nothing is found (RESULT_NOT_FOUND)
//   baidu.geocode.poi       the name of the one place found at the point (unset: no place, an empty list)
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;

public class GeoCoder {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile OnGetGeoCoderResultListener mListener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        mListener = listener;
    }

    /** Starts the lookup; false when there is nothing to look up. */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (option == null || option.mLocation == null) {
            return false;
        }
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        String address = System.getProperty("baidu.geocode.address", ""), place = System.getProperty("baidu.geocode.poi");
        if (address.isEmpty()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            result.mAddress = address;
            result.mPoiList = new ArrayList<>();
            if (place != null) {
                PoiInfo poi = new PoiInfo();
                poi.name = place;
                poi.address = address;
                poi.location = option.mLocation;
                result.mPoiList.add(poi);
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A coder destroyed meanwhile answers no more.
                OnGetGeoCoderResultListener l = mListener;
                if (l != null) {
                    l.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        mListener = null;
    }
}
