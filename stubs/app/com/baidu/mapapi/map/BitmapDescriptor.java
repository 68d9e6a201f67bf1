// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BitmapDescriptor: a marker's image.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {

    /** A drawable resource, decoded by the MapView that draws it, or 0 when mBitmap holds the image. */
    final int mResId;
    final Bitmap mBitmap;

    BitmapDescriptor(int resId, Bitmap bitmap) {
        mResId = resId;
        mBitmap = bitmap;
    }
}
