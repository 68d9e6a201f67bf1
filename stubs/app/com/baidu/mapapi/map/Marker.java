// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Marker: an icon on the map that can move and hide.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {

    LatLng mPosition;
    boolean mVisible = true;

    Marker(BaiduMap map, MarkerOptions options) {
        super(map, options);
        mPosition = options.mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mMap.redraw();
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        mMap.redraw();
    }
}
