package com.evlevio.multisimservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evlevio.multisimservice.model.MultiSimCallback;

/**
 * The multi-SIM binder the China Telecom app gets from ServiceAidl.getServiceBinder: it reads the
 * watch's EID and IMEI and hands over an activation code. Answers come through the registered
 * MultiSimCallback. Transaction codes are FIRST_CALL_TRANSACTION + 0..3 in the order below.
 */
public abstract class MultiSimStub extends Binder implements IInterface {
    public static final String DESCRIPTOR = "com.evlevio.multisimservice.aidl.MultiSim";

    public MultiSimStub() {
        attachInterface(this, DESCRIPTOR);
    }

    public abstract void registerCallback(MultiSimCallback callback) throws RemoteException;

    public abstract void unregisterCallback(MultiSimCallback callback) throws RemoteException;

    public abstract void getAttachedDeviceMultiSimInfo() throws RemoteException;

    public abstract void downloadESimProfile(String activationCode) throws RemoteException;

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 3) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        switch (code - FIRST_CALL_TRANSACTION) {
            case 0: registerCallback(MultiSimCallback.Proxy.asInterface(data.readStrongBinder())); break;
            case 1: unregisterCallback(MultiSimCallback.Proxy.asInterface(data.readStrongBinder())); break;
            case 2: getAttachedDeviceMultiSimInfo(); break;
            default: downloadESimProfile(data.readString());
        }
        reply.writeNoException();
        return true;
    }
}
