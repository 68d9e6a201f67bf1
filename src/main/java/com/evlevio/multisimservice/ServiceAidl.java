/*
 * Declares the binder interface that reports service info and hands out the multi-SIM binder,
 * together with a stub that unpacks incoming transactions into calls on the four abstract methods.
 * Callback binders are wrapped through ServiceInfoCallback.Proxy.asInterface before they are
 * passed on.
 */
package com.evlevio.multisimservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evlevio.multisimservice.model.ServiceInfoCallback;

/**
 * The binder ICTRemoteService gives the China Telecom app: it answers who serves it and hands out
 * the multi-SIM binder. Transaction codes are FIRST_CALL_TRANSACTION + the method's place below.
 */
public interface ServiceAidl extends IInterface {
    String DESCRIPTOR = "com.evlevio.multisimservice.ServiceAidl";

    void requestServiceInfo() throws RemoteException;

    void registerCallback(ServiceInfoCallback callback) throws RemoteException;

    void unregisterCallback(ServiceInfoCallback callback) throws RemoteException;

    IBinder getServiceBinder(String packageName, String versionCode) throws RemoteException;

    abstract class ServiceAidlStub extends Binder implements ServiceAidl {
        public ServiceAidlStub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in this process return the
            // stub itself rather than a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside the four go to Binder's own handling.
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 3) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws if the caller's interface token is not DESCRIPTOR, before any argument is
            // read.
            data.enforceInterface(DESCRIPTOR);
            IBinder result = null;
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0: requestServiceInfo(); break;
                case 1: registerCallback(ServiceInfoCallback.Proxy.asInterface(data.readStrongBinder())); break;
                case 2: unregisterCallback(ServiceInfoCallback.Proxy.asInterface(data.readStrongBinder())); break;
                // Code +3 reads the two strings in parameter order: package name first, then
                // version code.
                default: result = getServiceBinder(data.readString(), data.readString());
            }
            // Every handled call replies with a no-exception header followed by a binder, which is
            // null for codes 0 to 2, so the reply always has the same shape.
            reply.writeNoException();
            reply.writeStrongBinder(result);
            return true;
        }
    }
}
