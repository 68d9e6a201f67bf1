// Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption: how LocationClient locates.
package com.baidu.location;

public class LocationClientOption {

    /** The real SDK's spelling, Hight_Accuracy, is kept because callers name it. */
    public enum LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

    LocationMode mMode = LocationMode.Hight_Accuracy;
    String mCoorType = "gcj02";
    boolean mOpenGps;
    int mScanSpan;
    boolean mNeedAddress;

    public void setLocationMode(LocationMode mode) {
        mMode = mode;
    }

    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    public void setOpenGps(boolean openGps) {
        mOpenGps = openGps;
    }

    /** Interval between fixes in ms; below 1000 the client locates once, as the real SDK does. */
    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    public void setIsNeedAddress(boolean needAddress) {
        mNeedAddress = needAddress;
    }
}
