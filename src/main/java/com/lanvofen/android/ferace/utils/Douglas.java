package com.lanvofen.android.ferace.utils;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Douglas-Peucker simplification of a track: keeps the points that stray more than the tolerance
 * (in metres) from the segment joining the points kept around them. Long tracks are thinned with it
 * before drawing.
 */
public class Douglas {

    private static final double EARTH_RADIUS = 6378137.0;

    private final ArrayList<LatLng> mPoints;
    private final double mMax;

    public Douglas(ArrayList<LatLng> points, double dMax) {
        mPoints = points;
        mMax = dMax;
    }

    /** The kept points in track order; the first and last are always kept. */
    public List<LatLng> compress() {
        int n = mPoints.size();
        if (n < 3) {
            return new ArrayList<>(mPoints);
        }
        // Metres on a plane tangent at the first point: exact enough over a track's extent.
        double[] x = new double[n], y = new double[n];
        double k = Math.PI / 180 * EARTH_RADIUS;
        double cos = Math.cos(Math.toRadians(mPoints.get(0).latitude));
        for (int i = 0; i < n; i++) {
            x[i] = mPoints.get(i).longitude * k * cos;
            y[i] = mPoints.get(i).latitude * k;
        }
        boolean[] keep = new boolean[n];
        keep[0] = keep[n - 1] = true;
        // An explicit stack instead of recursion, as tracks run to thousands of points.
        Deque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{0, n - 1});
        while (!stack.isEmpty()) {
            int[] span = stack.pop();
            int far = -1;
            double farDist = mMax;
            for (int i = span[0] + 1; i < span[1]; i++) {
                double d = distance(x[i], y[i], x[span[0]], y[span[0]], x[span[1]], y[span[1]]);
                if (d > farDist) {
                    farDist = d;
                    far = i;
                }
            }
            if (far != -1) {
                keep[far] = true;
                stack.push(new int[]{span[0], far});
                stack.push(new int[]{far, span[1]});
            }
        }
        List<LatLng> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (keep[i]) {
                result.add(mPoints.get(i));
            }
        }
        return result;
    }

    /** From (px, py) to the segment a-b; a loop that ends where it began measures from that point. */
    private static double distance(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / len2));
        return Math.hypot(px - ax - t * dx, py - ay - t * dy);
    }
}
