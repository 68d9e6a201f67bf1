// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatusUpdate: a change of the map status, made
// by MapStatusUpdateFactory and applied by BaiduMap.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {

    final LatLng mTarget;
    final float mZoom;
    final int mZoomBy;
    final LatLngBounds mFit;

    /** zoom NaN keeps the zoom, target null keeps the centre; fit, when set, decides both. */
    MapStatusUpdate(LatLng target, float zoom, int zoomBy, LatLngBounds fit) {
        mTarget = target;
        mZoom = zoom;
        mZoomBy = zoomBy;
        mFit = fit;
    }
}
