// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapView (not served by any registry): a plain view
// for its BaiduMap that draws no tiles, only a blank ground with the overlays (lines, circles, markers)
// and the user's own position on it.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class MapView extends FrameLayout {

    private static final int GROUND = 0xffede9e0;
    private static final int DOT = 12;

    private final BaiduMap mMap = new BaiduMap(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public BaiduMap getMap() {
        return mMap;
    }

    public void onCreate(Context context, Bundle savedInstanceState) {
        // Nothing is restored: the map keeps no state beyond the activity's own.
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        mMap.clear();
    }

    public void showZoomControls(boolean show) {
        // No zoom buttons are drawn in any case.
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawMap(canvas, getWidth(), getHeight());
    }

    void drawMap(Canvas canvas, int w, int h) {
        canvas.drawColor(GROUND);
        double metresPerPixel = mMap.metresPerPixel();
        for (Overlay overlay : mMap.mOverlays) {
            OverlayOptions o = overlay.mOptions;
            if (o instanceof PolylineOptions && ((PolylineOptions) o).mPoints != null) {
                PolylineOptions line = (PolylineOptions) o;
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(line.mWidth);
                mPaint.setColor(line.mColor);
                List<LatLng> points = line.mPoints;
                for (int i = 1; i < points.size(); i++) {
                    PointF a = mMap.toScreen(points.get(i - 1), w, h), b = mMap.toScreen(points.get(i), w, h);
                    canvas.drawLine(a.x, a.y, b.x, b.y, mPaint);
                }
            } else if (o instanceof CircleOptions && ((CircleOptions) o).mCenter != null) {
                CircleOptions circle = (CircleOptions) o;
                PointF c = mMap.toScreen(circle.mCenter, w, h);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(circle.mFillColor);
                // A radius far beyond the view is cut down, so the canvas gets a size it can draw.
                canvas.drawCircle(c.x, c.y, (float) Math.min(circle.mRadius / metresPerPixel, 4.0 * (w + h)), mPaint);
            } else if (overlay instanceof Marker && ((Marker) overlay).mVisible && ((Marker) overlay).mPosition != null) {
                drawMarker(canvas, (Marker) overlay, mMap.toScreen(((Marker) overlay).mPosition, w, h));
            }
        }
        MyLocationData me = mMap.mLocationData;
        if (mMap.mMyLocationEnabled && me != null) {
            PointF p = mMap.toScreen(new LatLng(me.latitude, me.longitude), w, h);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0x332196f3);
            canvas.drawCircle(p.x, p.y, (float) (me.accuracy / metresPerPixel), mPaint);
            mPaint.setColor(0xff2196f3);
            canvas.drawCircle(p.x, p.y, DOT, mPaint);
        }
    }

    /** The icon stands on the point (bottom centre), turned by the marker's rotation; no icon gives a red dot. */
    private void drawMarker(Canvas canvas, Marker marker, PointF p) {
        MarkerOptions o = (MarkerOptions) marker.mOptions;
        canvas.save();
        canvas.rotate(-o.mRotate, p.x, p.y);
        Drawable icon = null;
        if (o.mIcon != null && o.mIcon.mResId != 0) {
            try {
                icon = getContext().getDrawable(o.mIcon.mResId);
            } catch (RuntimeException e) {
                icon = null;
            }
        }
        if (icon != null) {
            int iw = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 4 * DOT;
            int ih = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 4 * DOT;
            icon.setBounds((int) p.x - iw / 2, (int) p.y - ih, (int) p.x + iw / 2, (int) p.y);
            icon.draw(canvas);
        } else if (o.mIcon != null && o.mIcon.mBitmap != null) {
            canvas.drawBitmap(o.mIcon.mBitmap, p.x - o.mIcon.mBitmap.getWidth() / 2f, p.y - o.mIcon.mBitmap.getHeight(), null);
        } else {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.RED);
            canvas.drawCircle(p.x, p.y, DOT, mPaint);
        }
        canvas.restore();
    }
}
