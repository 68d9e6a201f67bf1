package com.evlevio.multisimservice.model;

import android.os.Parcel;
import android.os.Parcelable;

/** Which app serves the China Telecom app, and its version. Parcelled in the order of the fields. */
public class SmartWearServiceInfo implements Parcelable {
    private String mPackageName;
    private String mVersionName;

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void setVersionName(String versionName) {
        mVersionName = versionName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPackageName);
        dest.writeString(mVersionName);
    }
}
