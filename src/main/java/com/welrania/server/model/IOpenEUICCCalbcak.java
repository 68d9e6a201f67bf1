/*
 * Carries EUICCDeviceInfo back to a caller's callback across processes. Proxy wraps the caller's
 * binder. getDeviceEUICCInfo writes the token, a presence flag and the info's fields, sends
 * FIRST_CALL_TRANSACTION and waits, then rethrows any exception the far side wrote into the reply.
 */
package com.welrania.server.model;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The China Unicom app's callback for the watch's eUICC info (FIRST_CALL_TRANSACTION). */
public interface IOpenEUICCCalbcak extends IInterface {
    String DESCRIPTOR = "com.welrania.server.model.IOpenEUICCCalbcak";

    void getDeviceEUICCInfo(EUICCDeviceInfo info) throws RemoteException;

    /** The caller's callback as seen from this app: its own object in-process, else a proxy. */
    final class Proxy implements IOpenEUICCCalbcak {
        private final IBinder mRemote;

        private Proxy(IBinder remote) {
            mRemote = remote;
        }

        public static IOpenEUICCCalbcak asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IOpenEUICCCalbcak ? (IOpenEUICCCalbcak) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return mRemote;
        }

        @Override
        public void getDeviceEUICCInfo(EUICCDeviceInfo info) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                // The 1 marks a non-null object, which is how generated AIDL stubs read a
                // Parcelable argument; info must not be null here.
                data.writeInt(1);
                info.writeToParcel(data, 0);
                // Flag 0 makes this a blocking call that waits for the reply.
                mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                reply.readException();
            } finally {
                // Both parcels go back to the pool on every path, including a RemoteException from
                // transact.
                data.recycle();
                reply.recycle();
            }
        }
    }
}
