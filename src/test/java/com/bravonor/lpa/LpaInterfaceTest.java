package com.bravonor.lpa;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.bravonor.lpa.apdu.ApduTransmitter;
import com.bravonor.lpa.apdu.CommandApdu;
import com.bravonor.lpa.apdu.ResponseApdu;
import com.bravonor.lpa.euicc.EuiccClient;
import com.bravonor.lpa.ui.ConfirmCodeDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.esim.EsimRig;
import host.esim.EuiccStandIn;

import static host.esim.EsimRig.SMDP_ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What only LpaInterface's API offers (the jobs on screen are WatchJobsTest's): the activation-code
 * download, its refusals, the confirmation code and a lost session, against the watch's eUICC and an SM-DP+.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LpaInterfaceTest {
    /**
     * Each ICCID is tied to one SM-DP+ order by addOrder.
     */
    private static final String ICCID_A = "89860012345678901234";
    private static final String ICCID_B = "89860098765432109876";
    private LpaInterface mLpa;
    private Application mApp;
    private EsimRig mRig;

    @Before
    public void setUp() throws Exception {
        // A new rig per test gives each test its own card and orders, while the same LpaInterface
        // instance is reused across tests.
        mApp = RuntimeEnvironment.getApplication();
        mRig = new EsimRig(mApp);
        mLpa = LpaInterface.getInstance();
    }

    @After
    public void tearDown() {
        mRig.close();
    }

    /**
     * Starts an activation-code download and returns at once, so the caller awaits the Outcome. An
     * example code is "1$" + SMDP_ADDRESS + "$ORDER-1".
     */
    private Outcome<String> download(String activationCode) {
        Bundle params = new Bundle();
        params.putString(LpaInterface.PARAM_ACTIVATION_CODE, activationCode);
        Outcome<String> outcome = new Outcome<>();
        mLpa.downloadProfile(ActiveType.ACTIVATION_CODE, params, outcome);
        return outcome;
    }

    @Test
    public void downloadsTheOrderedProfileWithAnActivationCode() throws Exception {
        mRig.smdp.addOrder("ORDER-1", ICCID_A, "Stand-in", "CMCC", null);
        Outcome<String> outcome = download("1$" + SMDP_ADDRESS + "$ORDER-1");

        assertEquals(ICCID_A, outcome.await());
        // Progress must report steps 0 through 9, each once and in order, so a skipped or repeated
        // step fails this list equality.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), outcome.steps);
        EuiccStandIn.Profile profile = mRig.euicc.profiles().get(0);
        // Joining the four fields into one string shows every mismatch in one message, and the new
        // profile is expected to be installed but not enabled.
        assertEquals(ICCID_A + " Stand-in CMCC false", profile.iccid + " " + profile.name + " " + profile.spn + " " + profile.enabled);
        // the install notification reached the SM-DP+ and was then removed from the card
        assertEquals(Collections.singletonList("install " + ICCID_A), mRig.smdp.events());
        assertEquals(Collections.emptyList(), mRig.euicc.pendingEvents());
    }

    @Test
    public void aMatchingIdTheSmdpDoesNotKnowFailsAuthenticateClient() throws Exception {
        mRig.smdp.addOrder("ORDER-1", ICCID_A, "Stand-in", "CMCC", null);

        // ORDER-9 names no order, so the download ends with AUTHENTICATE_CLIENT_ERROR's code
        // instead of an ICCID.
        assertEquals(ErrorCode.AUTHENTICATE_CLIENT_ERROR.getCode(), download("1$" + SMDP_ADDRESS + "$ORDER-9").await());
        assertTrue(mRig.euicc.profiles().isEmpty());
        // The same known order behind an activation code whose first field is 2 is refused as
        // INVALID_AC.
        assertEquals(ErrorCode.INVALID_AC.getCode(), download("2$" + SMDP_ADDRESS + "$ORDER-1").await());
    }

    @Test
    public void theUserIsAskedForTheConfirmationCode() throws Exception {
        mRig.smdp.addOrder("ORDER-2", ICCID_B, "Coded", "CU", "7531");
        // This order was added with confirmation code 7531, so the download stops and asks the
        // user before it can finish.
        Outcome<String> outcome = download("1$" + SMDP_ADDRESS + "$ORDER-2$$1");

        // Waits until the app starts the prompt activity, then builds it from that very intent so
        // its dialog appears.
        Intent asked = EsimRig.await(() -> shadowOf(mApp).getNextStartedActivity());
        Robolectric.buildActivity(ConfirmCodeDialogActivity.class, asked).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("7531");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(ICCID_B, outcome.await());
    }

    @Test
    public void aWatchThatLostItsSessionGetsANewOne() throws Exception {
        // The watch drops its session before the call, so the EID comes back only if the interface
        // opens a new session.
        mRig.watch.dropSession();
        Outcome<String> eid = new Outcome<>();
        mLpa.getEid(eid);
        assertEquals(EsimRig.EID, eid.await());
    }

    @Test
    public void aCardThatFirstAnswers6985IsAnsweredAfterANewChallenge() {
        // Each transmit polls the next answer whatever command was sent. getEid and
        // getProfilesInfo each get 6985 first, then the challenge answer, then their real answer,
        // so each call must retry after a new challenge.
        String challenge = "BF2E12" + "8010" + "00112233445566778899AABBCCDDEEFF" + "9000";
        final ArrayDeque<String> answers = new ArrayDeque<>(Arrays.asList(
                "6985", challenge, "BF3E12" + "5A10" + EsimRig.EID + "9000",
                "6985", challenge, "BF2D14" + "A012" + "E310" + "5A0A98680021436587092143" + "9F700100" + "9000"));
        EuiccClient card = new EuiccClient(new ApduTransmitter() {
            public int getChannelNumber() { return 0; }
            public ResponseApdu transmit(List<CommandApdu> commands) { return new ResponseApdu(answers.poll()); }
            public boolean isOpen() { return true; }
            public int openChannel() { return 0; }
            public boolean closeChannel() { return true; }
        });

        // The 10-second timeouts turn a stuck retry into a failure rather than a hang.
        assertEquals(EsimRig.EID, card.getEid().timeout(10, TimeUnit.SECONDS).blockingGet());
        assertEquals(ICCID_A, card.getProfilesInfo().timeout(10, TimeUnit.SECONDS).blockingGet().get(0).getIccid());
    }
}
