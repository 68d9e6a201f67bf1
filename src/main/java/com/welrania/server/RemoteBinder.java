/*
 * Declares the eUICC interface that another app calls across processes, with a stub that turns
 * incoming binder transactions into calls on it. A subclass implements the four methods.
 * onTransact checks the interface token, reads each method's argument from the parcel, and writes
 * a reply that carries no exception and no other data.
 */
package com.welrania.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.welrania.server.model.IOpenEUICCCalbcak;

/**
 * The eUICC binder of the China Unicom app: it reads the watch's EID and IMEI (answered through the
 * registered callback) and hands over an activation code. Transaction codes are
 * FIRST_CALL_TRANSACTION + the method's place below.
 */
public interface RemoteBinder extends IInterface {
    String DESCRIPTOR = "com.welrania.server.RemoteBinder";

    void getAttachedDeviceEUICCInfo() throws RemoteException;

    void registerCallback(IOpenEUICCCalbcak callback) throws RemoteException;

    void unRegisterCallback(IOpenEUICCCalbcak callback) throws RemoteException;

    void startActivation(String activationCode) throws RemoteException;

    abstract class RemoteServiceStub extends Binder implements RemoteBinder {
        public RemoteServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside the four, such as INTERFACE_TRANSACTION, go to Binder's own handling.
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 3) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException for a parcel whose token is not DESCRIPTOR, before any
            // method runs.
            data.enforceInterface(DESCRIPTOR);
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0: getAttachedDeviceEUICCInfo(); break;
                // A null binder gives a null callback, which is passed on as it is.
                case 1: registerCallback(IOpenEUICCCalbcak.Proxy.asInterface(data.readStrongBinder())); break;
                case 2: unRegisterCallback(IOpenEUICCCalbcak.Proxy.asInterface(data.readStrongBinder())); break;
                // Because of the range check above, only FIRST_CALL_TRANSACTION + 3 reaches
                // default.
                default: startActivation(data.readString());
            }
            reply.writeNoException();
            return true;
        }
    }
}
