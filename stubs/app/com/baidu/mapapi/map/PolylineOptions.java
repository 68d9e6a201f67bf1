// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.PolylineOptions.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class PolylineOptions extends OverlayOptions {

    int mWidth = 5;
    int mColor = 0xff000000;
    List<LatLng> mPoints;

    public PolylineOptions width(int width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    /**
     * Any list is kept here, even null or under two points, while the SDK's points() throws
     * IllegalArgumentException for those.
     */
    public PolylineOptions points(List<LatLng> points) {
        mPoints = points;
        return this;
    }
}
