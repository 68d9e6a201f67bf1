/*
 * Runs the carrier flows end to end under Robolectric against an EsimRig that supplies the eUICC
 * and the SM-DP+. setUp registers one order, CARRIER-1, whose profile carries ICCID, and tearDown
 * closes the rig after each test. Each test plays a CarrierApp with a given package name and uid,
 * binds this app's exported services directly through Robolectric, and checks that app's answers
 * as strings from nextAnswer. Answers that come later are read through EsimRig.await.
 */
package com.bravonor.lpa;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.evlevio.multisimservice.ICTRemoteService;
import com.welrania.server.IRemoteService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.esim.CarrierApp;
import host.esim.EsimRig;

import static host.esim.EsimRig.EID;
import static host.esim.EsimRig.IMEI;
import static host.esim.EsimRig.SMDP_ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The carrier paths: the LPA opens the carrier app, which binds this app's exported service, reads
 * the watch's EID and IMEI and hands back an activation code that the LPA downloads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CarrierServicesTest {
    private static final String ICCID = "89860112345678901234";
    private Application mApp;
    private EsimRig mRig;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mRig = new EsimRig(mApp);
        // Only CARRIER-1 is registered, so any other code in an activation string, such as
        // CARRIER-9 below, matches no order.
        mRig.smdp.addOrder("CARRIER-1", ICCID, "Carrier", "CU", null);
    }

    @After
    public void tearDown() {
        mRig.close();
    }

    /** What the carrier app gets back from binding [service]. */
    private IBinder bind(Class<? extends Service> service) {
        Intent intent = new Intent(mApp, service);
        // Creates the service and calls its onBind directly, returning the binder the carrier app
        // would get from a real bind.
        return Robolectric.buildService(service, intent).create().get().onBind(intent);
    }

    /** The LPA's call that opens the carrier app behind [uri]; the callback later gets the download. */
    private Outcome<String> openCarrierApp(ActiveType type, String uri) {
        // Registers a match for an ACTION_VIEW intent on this URI, so Robolectric's package
        // manager can resolve it.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), new ResolveInfo());
        Bundle params = new Bundle();
        params.putString(LpaInterface.PARAM_PRODUCT, "Hoin");
        Outcome<String> outcome = new Outcome<>();
        LpaInterface.getInstance().downloadProfile(type, params, outcome);
        // Checks that downloadProfile started an activity carrying exactly this URI.
        assertEquals(Uri.parse(uri), shadowOf(mApp).getNextStartedActivity().getData());
        return outcome;
    }

    @Test
    public void telecomAppReadsTheWatchAndDownloadsAProfile() throws Exception {
        openCarrierApp(ActiveType.CHINA_TELECOM, "ctclient://startapp");

        // Package CarrierApp.TELECOM with uid 10124 is a caller the service accepts, as the last
        // test also shows.
        CarrierApp telecom = new CarrierApp(mApp, CarrierApp.TELECOM, 10124);
        IBinder multiSim = telecom.telecomBinder(bind(ICTRemoteService.class), mApp.getPackageName());
        // The first answer names this app's package.
        assertEquals("service " + mApp.getPackageName() + " 1.0", telecom.nextAnswer(5));
        telecom.readMultiSimInfo(multiSim);
        // The info answer carries the rig's IMEI and EID and the product "Hoin" that
        // openCarrierApp passed in.
        assertEquals("info 1 " + IMEI + " 2 " + EID + " Hoin", EsimRig.await(() -> telecom.nextAnswer(0)));
        telecom.downloadESimProfile(multiSim, "LPA:1$" + SMDP_ADDRESS + "$CARRIER-1");

        assertEquals("download 1", EsimRig.await(() -> telecom.nextAnswer(0)));
        // The installed profile is the one the CARRIER-1 order yields.
        assertEquals(ICCID, mRig.euicc.profiles().get(0).iccid);
        // a code the SM-DP+ refuses: failure, told once (the finished download's receiver is gone)
        telecom.downloadESimProfile(multiSim, "LPA:1$" + SMDP_ADDRESS + "$CARRIER-9");
        assertEquals("download 0", EsimRig.await(() -> telecom.nextAnswer(0)));
        // A null here means no second answer followed the failure.
        assertNull(telecom.nextAnswer(1));
    }

    @Test
    public void anAppOfAnotherPackageGetsNoBinder() throws Exception {
        CarrierApp other = new CarrierApp(mApp, "org.standin.other", 10125);
        // Naming CarrierApp.UNICOM gets no binder for a caller whose own package is
        // org.standin.other.
        assertNull(other.unicomBinder(bind(IRemoteService.class), CarrierApp.UNICOM));
        assertNull(other.telecomBinder(bind(ICTRemoteService.class), mApp.getPackageName()));
        // The same call from the accepted package and uid does get a binder, so the nulls above
        // come from who the caller is.
        assertNotNull(new CarrierApp(mApp, CarrierApp.TELECOM, 10124).telecomBinder(bind(ICTRemoteService.class), mApp.getPackageName()));
    }
}
