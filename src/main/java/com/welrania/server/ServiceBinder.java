package com.welrania.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The gate binder IRemoteService gives the China Unicom app: it hands out the eUICC binder to the
 * caller it names (FIRST_CALL_TRANSACTION: a package name in, a binder or null out).
 */
public interface ServiceBinder extends IInterface {
    String DESCRIPTOR = "com.welrania.server.ServiceBinder";

    IBinder getServiceBinder(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements ServiceBinder {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            IBinder result = getServiceBinder(data.readString());
            reply.writeNoException();
            reply.writeStrongBinder(result);
            return true;
        }
    }
}
