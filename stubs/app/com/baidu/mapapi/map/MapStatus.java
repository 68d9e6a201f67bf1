// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatus: where the map looks (centre, zoom) and
// the box it then shows.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatus {

    public final LatLng target;
    public final float zoom;
    public final LatLngBounds bound;

    MapStatus(LatLng target, float zoom, LatLngBounds bound) {
        this.target = target;
        this.zoom = zoom;
        this.bound = bound;
    }

    public static final class Builder {

        private LatLng mTarget;
        private float mZoom = Float.NaN;

        public Builder zoom(float zoom) {
            mZoom = zoom;
            return this;
        }

        /** Unset parts (here the centre) keep the map's present value when applied. */
        public MapStatus build() {
            return new MapStatus(mTarget, mZoom, null);
        }
    }
}
