/*
 * Part of the eSIM stand-ins: wires the watch (WatchStandIn + EuiccStandIn) and an SM-DP+
 * (SmdpStandIn) to the app under Robolectric the way the phone joins them: the SM-DP+ setting
 * (Es9Interceptor.SMDP_URL) and trust, LpaService bound in-process, LpaInterface.init with the watch
 * as its DataTransmitter.
 */
package host.esim;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.bravonor.lpa.LpaInterface;
import com.bravonor.lpa.net.es9.Es9Interceptor;
import com.bravonor.lpa.service.LpaService;

import org.robolectric.Robolectric;

import java.io.Closeable;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public class EsimRig implements Closeable {
    public static final String SMDP_ADDRESS = "smdp.stand-in.test";
    public static final String EID = "89049032123451234512345678901235";
    public static final String IMEI = "861234567890123";
    public final EuiccStandIn euicc = new EuiccStandIn(EID, IMEI);
    public final WatchStandIn watch = new WatchStandIn(euicc);
    public final SmdpStandIn smdp = new SmdpStandIn(SMDP_ADDRESS);
    public final LpaService lpaService;

    public EsimRig(Application app) throws Exception {
        System.setProperty(Es9Interceptor.SMDP_URL, smdp.start());
        SmdpStandIn.trustInThisJvm();
        lpaService = bindLpaService(app);
        dropLpaInterface();
        LpaInterface.getInstance().init(app, watch);
        await(() -> lpaService.getImei().isEmpty() ? null : true);
    }

    /**
     * Creates LpaService and answers every bindService for it with its binder, as the system does
     * for an in-process service (Robolectric's bindService does not create services itself).
     */
    public static LpaService bindLpaService(Application app) {
        Intent intent = new Intent(app, LpaService.class);
        LpaService service = Robolectric.buildService(LpaService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LpaService.class), service.onBind(intent));
        return service;
    }

    /** Runs the main looper (where service connections and local broadcasts land) until [until] gives a value. */
    public static <T> T await(Callable<T> until) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                T value = until.call();
                if (value != null) {
                    return value;
                }
            } catch (RuntimeException notYet) {
                // e.g. a lateinit not set yet
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    @Override
    public void close() {
        LpaInterface.getInstance().reset();
        dropLpaInterface();
        smdp.close();
        System.clearProperty(Es9Interceptor.SMDP_URL);
    }

    /**
     * Drops the LpaInterface singleton: each Robolectric test brings a new Application, which a process
     * never does, and the singleton keeps the first one's service binding and preferences.
     */
    public static void dropLpaInterface() {
        try {
            java.lang.reflect.Field instance = LpaInterface.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
