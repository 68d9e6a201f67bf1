// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MarkerOptions.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {

    BitmapDescriptor mIcon;
    LatLng mPosition;
    float mRotate;

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    /** Degrees, anticlockwise as in the real SDK. */
    public MarkerOptions rotate(float rotate) {
        mRotate = rotate;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
