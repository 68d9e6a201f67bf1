/*
 * Stand-in for the carrier apps that call this app's exported eSIM services: China Unicom
 * (com.sinovatech.unicom.ui, IRemoteService) and China Telecom (com.ct.client, ICTRemoteService).
 * It calls them as another process would: through Binder.transact with real Parcels, under its own
 * uid, with its own callback binders that read the answers out of the Parcels.
 */
package host.esim;

import android.app.Application;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowBinder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class CarrierApp {
    public static final String UNICOM = "com.sinovatech.unicom.ui";
    public static final String TELECOM = "com.ct.client";
    private final int mUid;
    private final LinkedBlockingQueue<String> mAnswers = new LinkedBlockingQueue<>();

    /** The carrier app [packageName], installed under [uid]. */
    public CarrierApp(Application app, String packageName, int uid) {
        mUid = uid;
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
    }

    /** IRemoteService's gate: the eUICC binder for the package this app names, or null. */
    public IBinder unicomBinder(IBinder gate, String packageName) throws RemoteException {
        return call(gate, "com.welrania.server.ServiceBinder", 0, packageName);
    }

    /** Asks for the watch's eUICC info; the answer comes as "info resultCode imei product eid deviceType". */
    public void readEuiccInfo(IBinder remote) throws RemoteException {
        call(remote, "com.welrania.server.RemoteBinder", 1, callback("com.welrania.server.model.IOpenEUICCCalbcak"));
        call(remote, "com.welrania.server.RemoteBinder", 0);
    }

    public void startActivation(IBinder remote, String activationCode) throws RemoteException {
        call(remote, "com.welrania.server.RemoteBinder", 3, activationCode);
    }

    /** ICTRemoteService's gate: the service info ("service package version"), then the multi-SIM binder or null. */
    public IBinder telecomBinder(IBinder gate, String packageName) throws RemoteException {
        String descriptor = "com.evlevio.multisimservice.ServiceAidl";
        call(gate, descriptor, 1, callback("com.evlevio.multisimservice.model.ServiceInfoCallback"));
        call(gate, descriptor, 0);
        return call(gate, descriptor, 3, packageName, "1");
    }

    /** Registers for multi-SIM answers ("info resultCode imei deviceType eid product", "download result") and asks for the info. */
    public void readMultiSimInfo(IBinder multiSim) throws RemoteException {
        call(multiSim, "com.evlevio.multisimservice.aidl.MultiSim", 0, callback("com.evlevio.multisimservice.model.MultiSimCallback"));
        call(multiSim, "com.evlevio.multisimservice.aidl.MultiSim", 2);
    }

    public void downloadESimProfile(IBinder multiSim, String activationCode) throws RemoteException {
        call(multiSim, "com.evlevio.multisimservice.aidl.MultiSim", 3, activationCode);
    }

    /** The next answer a callback got, or null after [seconds]. */
    public String nextAnswer(int seconds) throws InterruptedException {
        return mAnswers.poll(seconds, TimeUnit.SECONDS);
    }

    /** Transaction FIRST_CALL_TRANSACTION + [index] with String and IBinder arguments; a returned binder, if any. */
    private IBinder call(IBinder binder, String descriptor, int index, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        ShadowBinder.setCallingUid(mUid);
        try {
            data.writeInterfaceToken(descriptor);
            for (Object arg : args) {
                if (arg instanceof IBinder) {
                    data.writeStrongBinder((IBinder) arg);
                } else {
                    data.writeString((String) arg);
                }
            }
            binder.transact(IBinder.FIRST_CALL_TRANSACTION + index, data, reply, 0);
            reply.readException();
            return reply.dataAvail() > 0 ? reply.readStrongBinder() : null;
        } finally {
            ShadowBinder.reset();
            data.recycle();
            reply.recycle();
        }
    }

    /** A callback binder of this app: reads each call's Parcel into an answer line. */
    private Binder callback(final String descriptor) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(descriptor);
                StringBuilder answer = new StringBuilder();
                if (descriptor.endsWith("ServiceInfoCallback")) {
                    data.readInt();
                    answer.append("service ").append(data.readString()).append(' ').append(data.readString());
                } else if (descriptor.endsWith("MultiSimCallback") && code == FIRST_CALL_TRANSACTION + 1) {
                    answer.append("download ").append(data.readInt());
                } else if (descriptor.endsWith("MultiSimCallback")) {
                    data.readInt();
                    answer.append("info ").append(data.readInt()).append(' ').append(data.readString()).append(' ')
                            .append(data.readInt()).append(' ').append(data.readString()).append(' ').append(data.readString());
                } else {
                    data.readInt();
                    answer.append("info ").append(data.readInt()).append(' ').append(data.readString()).append(' ')
                            .append(data.readString()).append(' ').append(data.readString()).append(' ').append(data.readInt());
                }
                mAnswers.add(answer.toString());
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
        };
    }
}
