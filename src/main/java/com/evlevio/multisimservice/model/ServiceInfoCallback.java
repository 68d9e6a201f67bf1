/*
 * Declares the one-method callback that receives SmartWearServiceInfo, and a Proxy that delivers
 * it as a blocking binder transaction to the caller's object. asInterface returns null for a null
 * binder and the in-process object when queryLocalInterface finds one; otherwise it returns a new
 * Proxy.
 */
package com.evlevio.multisimservice.model;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The China Telecom app's callback for ServiceAidl.requestServiceInfo (FIRST_CALL_TRANSACTION). */
public interface ServiceInfoCallback extends IInterface {
    String DESCRIPTOR = "com.evlevio.multisimservice.model.ServiceInfoCallback";

    void onServiceInfo(SmartWearServiceInfo info) throws RemoteException;

    /** The caller's callback as seen from this app: its own object in-process, else a proxy. */
    final class Proxy implements ServiceInfoCallback {
        private final IBinder mRemote;

        private Proxy(IBinder remote) {
            mRemote = remote;
        }

        public static ServiceInfoCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ServiceInfoCallback ? (ServiceInfoCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return mRemote;
        }

        @Override
        public void onServiceInfo(SmartWearServiceInfo info) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                // The 1 marks the parcelable as present before its fields; a null info throws
                // before the transaction is made.
                data.writeInt(1);
                info.writeToParcel(data, 0);
                mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                // Rethrows an exception recorded by the remote side; the finally block recycles
                // both parcels either way.
                reply.readException();
            } finally {
                data.recycle();
                reply.recycle();
            }
        }
    }
}
