package com.welrania.server.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the China Unicom app learns about the watch. resultCode: 1 ok, 0 failed, -2 LPA not
 * initialised; deviceType 2 is a watch. Fields keep the names IRemoteService assigns (and Gson logs);
 * parcelled in their order.
 */
public class EUICCDeviceInfo implements Parcelable {
    public int resultCode;
    public String deviceIMEI;
    public String productName;
    public String eid;
    public int deviceType;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeString(deviceIMEI);
        dest.writeString(productName);
        dest.writeString(eid);
        dest.writeInt(deviceType);
    }
}
