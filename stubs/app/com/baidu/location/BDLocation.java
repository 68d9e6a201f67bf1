// Stand-in for the Baidu location SDK's com.baidu.location.BDLocation: one location fix, as LocationClient
// builds it from its settings.
package com.baidu.location;

public class BDLocation {

    /** Fix from the network (cell and Wi-Fi), the real SDK's TypeNetWorkLocation. */
    static final int TYPE_NETWORK = 161;
    /** No fix could be made, the real SDK's TypeCriteriaException. */
    static final int TYPE_NO_FIX = 62;

    String mCity;
    String mAddrStr;
    float mRadius;
    double mLatitude;
    double mLongitude;
    int mLocType = TYPE_NETWORK;
    float mDirection;

    public String getCity() {
        return mCity;
    }

    public String getAddrStr() {
        return mAddrStr;
    }

    public float getRadius() {
        return mRadius;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public int getLocType() {
        return mLocType;
    }

    public float getDirection() {
        return mDirection;
    }
}
