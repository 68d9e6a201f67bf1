// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient (not served by any registry; the
// real one asks Baidu's servers). After start() it delivers a fix to every registered listener on the
// main thread, then again every scan span until stop(). The fix comes from system properties:
//   baidu.location.lat / baidu.location.lon   coordinates; unset, no fix can be made and the result
//                                             is an error (BDLocation.TYPE_NO_FIX, coordinates 4.9E-324)
//   baidu.location.city / baidu.location.address   given only when the option asks for the address
//                                             (unset: none, as where the lookup knows no address)
//   baidu.location.radius                     accuracy in metres (default 30)
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new CopyOnWriteArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private volatile boolean mStarted;

    private final Runnable mLocate = new Runnable() {
        @Override
        public void run() {
            if (!mStarted) {
                return;
            }
            BDLocation location = locate();
            for (BDLocationListener l : mListeners) {
                l.onReceiveLocation(location);
            }
            // A listener may have stopped the client; otherwise the next fix follows after the span.
            if (mOption.mScanSpan < 1000) {
                mStarted = false;
            } else if (mStarted) {
                mHandler.postDelayed(this, mOption.mScanSpan);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void start() {
        if (!mStarted) {
            mStarted = true;
            mHandler.post(mLocate);
        }
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mLocate);
    }

    private BDLocation locate() {
        BDLocation l = new BDLocation();
        String lat = System.getProperty("baidu.location.lat"), lon = System.getProperty("baidu.location.lon");
        if (lat == null || lon == null) {
            l.mLocType = BDLocation.TYPE_NO_FIX;
            l.mLatitude = l.mLongitude = Double.MIN_VALUE;
            return l;
        }
        l.mLatitude = Double.parseDouble(lat);
        l.mLongitude = Double.parseDouble(lon);
        l.mRadius = Float.parseFloat(System.getProperty("baidu.location.radius", "30"));
        if (mOption.mNeedAddress) {
            l.mCity = System.getProperty("baidu.location.city");
            l.mAddrStr = System.getProperty("baidu.location.address");
        }
        return l;
    }
}
