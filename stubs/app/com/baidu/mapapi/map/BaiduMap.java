// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMap (not served by any registry): the map
// behind a MapView. It keeps the overlays and the status (centre, zoom clamped to the min/max levels, and
// the box the view then shows at Baidu's scale of 2^(18 - zoom) metres per pixel), tells the status
// listener about each change on the main thread, and draws through its MapView.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BaiduMap {

    public interface OnMapStatusChangeListener {

        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface SnapshotReadyCallback {

        void onSnapshotReady(Bitmap snapshot);
    }

    private static final double METRES_PER_DEGREE = 111320;
    /** Size assumed for a view not laid out yet (and for its snapshot). */
    private static final int DEFAULT_WIDTH = 720, DEFAULT_HEIGHT = 1280;

    final List<Overlay> mOverlays = new CopyOnWriteArrayList<>();
    MyLocationData mLocationData;
    boolean mMyLocationEnabled;

    private final MapView mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnMapStatusChangeListener mListener;
    private float mMinZoom = 3, mMaxZoom = 21;
    // The SDK's first view: Beijing at level 12.
    private LatLng mTarget = new LatLng(39.915, 116.404);
    private float mZoom = 12;

    BaiduMap(MapView view) {
        mView = view;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options instanceof MarkerOptions ? new Marker(this, (MarkerOptions) options) : new Overlay(this, options);
        mOverlays.add(overlay);
        redraw();
        return overlay;
    }

    public void clear() {
        mOverlays.clear();
        redraw();
    }

    /** Moves at once; the listener still hears start, change and finish, as after an animation. */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public void setMapStatus(MapStatusUpdate update) {
        LatLng target = mTarget;
        float zoom = mZoom;
        if (update.mFit != null) {
            LatLng ne = update.mFit.northeast, sw = update.mFit.southwest;
            target = new LatLng((ne.latitude + sw.latitude) / 2, (ne.longitude + sw.longitude) / 2);
            double height = (ne.latitude - sw.latitude) * METRES_PER_DEGREE;
            double width = (ne.longitude - sw.longitude) * METRES_PER_DEGREE * Math.cos(Math.toRadians(target.latitude));
            double metresPerPixel = Math.max(height / height(), width / width());
            zoom = metresPerPixel > 0 ? (float) (18 - Math.log(metresPerPixel) / Math.log(2)) : mMaxZoom;
        } else {
            if (update.mTarget != null) {
                target = update.mTarget;
            }
            if (!Float.isNaN(update.mZoom)) {
                zoom = update.mZoom;
            }
            zoom += update.mZoomBy;
        }
        mTarget = target;
        mZoom = zoom;
        changed();
    }

    public MapStatus getMapStatus() {
        double metresPerPixel = metresPerPixel();
        double halfLat = height() * metresPerPixel / 2 / METRES_PER_DEGREE;
        double halfLon = width() * metresPerPixel / 2 / (METRES_PER_DEGREE * Math.cos(Math.toRadians(mTarget.latitude)));
        return new MapStatus(mTarget, mZoom, new LatLngBounds(
                new LatLng(mTarget.latitude + halfLat, mTarget.longitude + halfLon),
                new LatLng(mTarget.latitude - halfLat, mTarget.longitude - halfLon)));
    }

    public void setMaxAndMinZoomLevel(float max, float min) {
        mMaxZoom = max;
        mMinZoom = min;
        if (mZoom > max || mZoom < min) {
            changed();
        }
    }

    public void setMyLocationData(MyLocationData data) {
        mLocationData = data;
        redraw();
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        redraw();
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mListener = listener;
    }

    /** Draws the map as it is now into a bitmap of the view's size and hands it over on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
        mView.drawMap(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /** Where a point falls in a w x h view. */
    PointF toScreen(LatLng p, int w, int h) {
        double pixelsPerDegree = METRES_PER_DEGREE / metresPerPixel();
        return new PointF((float) (w / 2.0 + (p.longitude - mTarget.longitude) * pixelsPerDegree
                * Math.cos(Math.toRadians(mTarget.latitude))), (float) (h / 2.0 - (p.latitude - mTarget.latitude) * pixelsPerDegree));
    }

    double metresPerPixel() {
        return Math.pow(2, 18 - mZoom);
    }

    void removeOverlay(Overlay overlay) {
        mOverlays.remove(overlay);
        redraw();
    }

    void redraw() {
        mView.postInvalidate();
    }

    private void changed() {
        mZoom = Math.max(mMinZoom, Math.min(mMaxZoom, mZoom));
        redraw();
        final MapStatus status = getMapStatus();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                OnMapStatusChangeListener l = mListener;
                if (l != null) {
                    l.onMapStatusChangeStart(status);
                    l.onMapStatusChange(status);
                    l.onMapStatusChangeFinish(status);
                }
            }
        });
    }

    private int width() {
        return mView.getWidth() > 0 ? mView.getWidth() : DEFAULT_WIDTH;
    }

    private int height() {
        return mView.getHeight() > 0 ? mView.getHeight() : DEFAULT_HEIGHT;
    }
}
