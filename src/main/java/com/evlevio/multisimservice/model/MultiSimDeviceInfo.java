package com.evlevio.multisimservice.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the China Telecom app learns about the watch. resultCode: 1 ok, 0 failed, -2 LPA not
 * initialised; deviceType 2 is a watch. Parcelled in the order of the fields.
 */
public class MultiSimDeviceInfo implements Parcelable {
    private int mResultCode;
    private String mDeviceIMEI;
    private int mDeviceType;
    private String mEID;
    private String mProductName;

    public void setResultCode(int resultCode) {
        mResultCode = resultCode;
    }

    public void setDeviceIMEI(String deviceIMEI) {
        mDeviceIMEI = deviceIMEI;
    }

    public void setDeviceType(int deviceType) {
        mDeviceType = deviceType;
    }

    public void setEID(String eid) {
        mEID = eid;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mResultCode);
        dest.writeString(mDeviceIMEI);
        dest.writeInt(mDeviceType);
        dest.writeString(mEID);
        dest.writeString(mProductName);
    }
}
