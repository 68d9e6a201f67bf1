/*
 * Declares the callback the multi-SIM binder reports through, plus a Proxy that turns each method
 * into a blocking binder call on the caller's object. asInterface returns null for a null binder
 * and the local object when the binder lives in this process; otherwise it returns a new Proxy.
 * Each proxy method writes the interface token and then its argument, and sends them through call.
 */
package com.evlevio.multisimservice.model;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The China Telecom app's callback for the multi-SIM binder. onDownloadResult: 1 done, 0 failed,
 * -2 LPA not initialised. Transaction codes are FIRST_CALL_TRANSACTION + 0 and + 1.
 */
public interface MultiSimCallback extends IInterface {
    String DESCRIPTOR = "com.evlevio.multisimservice.model.MultiSimCallback";

    void onDeviceInfo(MultiSimDeviceInfo info) throws RemoteException;

    void onDownloadResult(int result) throws RemoteException;

    /** The caller's callback as seen from this app: its own object in-process, else a proxy. */
    final class Proxy implements MultiSimCallback {
        private final IBinder mRemote;

        private Proxy(IBinder remote) {
            mRemote = remote;
        }

        public static MultiSimCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof MultiSimCallback ? (MultiSimCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return mRemote;
        }

        @Override
        public void onDeviceInfo(MultiSimDeviceInfo info) throws RemoteException {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            // The leading 1 marks the parcelable as present before its fields. info is
            // dereferenced, so a null info throws NullPointerException before anything is sent.
            data.writeInt(1);
            info.writeToParcel(data, 0);
            call(0, data);
        }

        @Override
        public void onDownloadResult(int result) throws RemoteException {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(result);
            call(1, data);
        }

        /**
         * Index 0 is onDeviceInfo and index 1 is onDownloadResult. Both parcels are recycled in
         * finally, even when transact or readException throws, so data must not be used after this
         * call.
         */
        private void call(int index, Parcel data) throws RemoteException {
            Parcel reply = Parcel.obtain();
            try {
                // Flags 0 make the call two-way: the calling thread waits for the other side's
                // reply, and readException rethrows any exception recorded there.
                mRemote.transact(IBinder.FIRST_CALL_TRANSACTION + index, data, reply, 0);
                reply.readException();
            } finally {
                data.recycle();
                reply.recycle();
            }
        }
    }
}
