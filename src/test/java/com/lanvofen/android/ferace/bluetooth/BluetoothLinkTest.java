/*
 * Exercises the phone's Bluetooth link against a WatchStandIn that holds one eSIM profile: bonding
 * by IMEI, reconnecting and unbonding, plus notification, SMS, call, find-phone, camera and eSIM
 * traffic over that link. setUp clears the manager and audio singletons, binds both services
 * in-process and waits for the manager to initialize before any test runs. Tests reach the
 * connected state through connect(). They then drive the app either by posting to
 * NotificationCollectorService or by having the watch send commands, and check mWatch.received,
 * broadcast actions and log lines. Work arriving on other threads is waited for with await(),
 * which keeps the main looper running.
 */
package com.lanvofen.android.ferace.bluetooth;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.bravonor.lpa.AsyncCallback;
import com.bravonor.lpa.LpaInterface;
import com.bravonor.lpa.model.ProfileInfo;
import com.bravonor.lpa.service.LpaService;
import com.lanvofen.android.ferace.AppRig;
import com.lanvofen.android.ferace.service.NotificationCollectorService;
import com.lanvofen.android.ferace.utils.AudioPlayer;
import com.lanvofen.commcenter.utils.SPUtils;

import host.esim.EuiccStandIn;
import host.watch.WatchStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephony;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The phone's Bluetooth link to the watch stand-in, and the phone features that ride on it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothLinkTest {

    private static final String IMEI = "861234567890123";
    private static final String MAC = "11:22:33:44:55:66";
    private static final String ICCID = "89860012345678901234";

    private Application mApp;
    private WatchStandIn mWatch;
    private BlueToothManager mManager;

    @Before
    public void setUp() throws Exception {
        // The application Robolectric builds for this test; every singleton and preference below
        // is tied to it.
        mApp = RuntimeEnvironment.getApplication();
        // Process-wide singletons keep the context of the test that made them.
        setStatic(BlueToothManager.class, "instance", null);
        setStatic(AudioPlayer.class, "sInstance", null);
        // The services are registered before the manager initializes, so that any bind it makes
        // finds a ready binder rather than one that never connects.
        bindInProcess(LpaService.class);
        bindInProcess(BluetoothLeService.class);
        EuiccStandIn euicc = new EuiccStandIn("89049032123451234512345678901235", IMEI);
        euicc.addProfile(ICCID, "Work", "CMCC", true, "smdp.stand-in.test");
        // The watch takes the IMEI and MAC that the tests compare against, and carries the eSIM
        // built just above.
        mWatch = new WatchStandIn(IMEI, MAC, new host.esim.WatchStandIn(euicc));
        // The watch advertises before the manager exists, so a scan started by bondDevice can find
        // it.
        mWatch.advertise();
        mManager = BlueToothManager.getInstance(mApp);
        // init() starts asynchronously; isInitialized turning true is the signal that later calls
        // may go ahead.
        mManager.init();
        await(mManager::isInitialized);
    }

    @After
    public void tearDown() throws Exception {
        // Closing the watch ends the link, so its thread does not outlive the test.
        mWatch.close();
        // LpaInterface is a process-wide instance, so its state is cleared for the next test.
        LpaInterface.getInstance().reset();
        // The next test class starts with no manager bound to this class's link.
        setStatic(BlueToothManager.class, "instance", null);
    }

    @Test
    public void bondsConnectsAndUnbondsTheWatchFoundByItsImei() {
        mManager.bondDevice(IMEI);
        // State 5 is the same value connect() waits for; bonding also stores the IMEI under
        // "ble_imei" and the watch's MAC as the device address.
        await(() -> mManager.getState() == 5);
        assertEquals(IMEI, SPUtils.getStringValue(mApp, "ble_imei"));
        assertEquals(MAC, mManager.getBleDeviceAddress());
        assertEquals(BluetoothDevice.BOND_BONDED, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).getBondState());
        assertTrue(broadcasts().contains("ferace_action_ble_bond_state_changed"));
        assertTrue(broadcasts().contains(BluetoothLeService.ACTION_GATT_CONNECTING));
        assertTrue(broadcasts().contains(BluetoothLeService.ACTION_GATT_CONNECTED));

        mManager.disconnect();
        // disconnect() sets state 2 immediately, with no wait; checkConnected() then brings the
        // link back to 5.
        assertEquals(2, mManager.getState());
        mManager.checkConnected();
        await(() -> mManager.getState() == 5);

        mManager.unbondDevice();
        // Unbonding resets the state to 0 and stores "" under "ble_address", and the adapter then
        // reports BOND_NONE for the MAC.
        assertEquals(0, mManager.getState());
        assertEquals("", SPUtils.getStringValue(mApp, "ble_address"));
        assertEquals(BluetoothDevice.BOND_NONE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).getBondState());
    }

    @Test
    public void noBondWithoutTheWatchInRange() {
        mManager.bondDevice("869999999999999");
        // Moves the paused main looper's clock 21 seconds ahead, running every delayed task due in
        // that span, so a scan for an IMEI no watch advertises ends with state -1.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
        assertEquals(-1, mManager.getState());
    }

    @Test
    public void notificationsOfChosenAppsReachTheWatch() throws Exception {
        connect();
        SPUtils.setBooleanValue(mApp, "_open_app_notify_remind", true);
        SPUtils.setStringValue(mApp, "_notify_remind_app", "[\"com.tencent.mm\"]");
        NotificationCollectorService service = collector();

        service.onNotificationPosted(notification("com.tencent.mm", "Alice", "Lunch at noon?"));
        service.onNotificationPosted(notification("com.example.game", "Game", "Your crops are ready"));
        mWatch.flush();
        // Only one message arrives, because "com.example.game" is not in the "_notify_remind_app"
        // JSON list while "com.tencent.mm" is.
        assertEquals(1, mWatch.received.size());
        String sent = mWatch.received.get(0);
        // The watch gets the NOTIFICATION tag, a space and a JSON object carrying the package name
        // and the text.
        assertTrue(sent, sent.startsWith(WatchStandIn.NOTIFICATION + " {")
                && sent.contains("\"packageName\":\"com.tencent.mm\"") && sent.contains("Lunch at noon?"));
    }

    @Test
    public void smsFromATwoDigitSenderReachesTheWatch() throws Exception {
        connect();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Inbox.class, "sms");
        SPUtils.setBooleanValue(mApp, "_open_app_notify_remind", true);
        SPUtils.setStringValue(mApp, "_notify_remind_app", "[\"com.android.mms\"]");
        NotificationCollectorService service = collector();

        // The SMS app's notification shows no text, so the newest inbox message is read a second later.
        service.onNotificationPosted(notification("com.android.mms", null, null));
        // The clock is moved one second so the delayed inbox read runs.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        mWatch.flush();
        assertEquals(1, mWatch.received.size());
        // Sender and body are joined by a colon, so "10" and the inbox body become "10:Your
        // balance is 25 yuan".
        assertTrue(mWatch.received.get(0), mWatch.received.get(0).contains("10:Your balance is 25 yuan"));
    }

    @Test
    @Config(shadows = EndingTelecom.class)
    public void callerShownOnTheWatchAndTheWatchHangsUp() throws Exception {
        // sEnded is static, so it is zeroed before this test counts on it.
        EndingTelecom.sEnded = 0;
        connect();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The reminder switch asks for contacts access; without it the caller's number is shown.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS);
        SPUtils.setStringValue(mApp, "_notify_remind_app", "[\"com.android.dialer\"]");
        collector();
        // Listening starts with the idle state, which the watch hears as a hang-up.
        mWatch.flush();
        // remove(0) takes out the initial hang-up, so the ringing message lands at index 0 and the
        // later hang-up at index 1.
        assertEquals(WatchStandIn.CALL + " cmd_phone_hangup_device", mWatch.received.remove(0));
        TelephonyManager telephony = mApp.getSystemService(TelephonyManager.class);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        mWatch.flush();
        // The ringing number 10086 is looked up in Contacts, and the name found is sent instead of
        // the number.
        assertEquals(WatchStandIn.CALL + " Mum", mWatch.received.get(0));

        mWatch.send(WatchStandIn.CALL_CONTROL, "HungUp".getBytes("UTF-8"));
        // Waits for the "--endCall" line that the service logs under the "NotificationService"
        // tag.
        await(() -> logged("--endCall"));
        // SDK 35: the call is ended through Telecom, which did not throw (the ITelephony path would)
        assertEquals(1, EndingTelecom.sEnded);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        mWatch.flush();
        // Returning to CALL_STATE_IDLE sends the hang-up message again.
        assertEquals(WatchStandIn.CALL + " cmd_phone_hangup_device", mWatch.received.get(1));
    }

    @Test
    public void callerNumberShownWithoutContactsAccess() throws Exception {
        connect();
        // No READ_CONTACTS is granted here, so GuardedContacts throws SecurityException and the
        // raw number is expected.
        Robolectric.setupContentProvider(GuardedContacts.class, ContactsContract.AUTHORITY);
        SPUtils.setStringValue(mApp, "_notify_remind_app", "[\"com.android.dialer\"]");
        collector();
        mWatch.flush();
        // Clears the hang-up sent when listening starts, so get(0) below is the ringing message.
        mWatch.received.clear();

        shadowOf(mApp.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        mWatch.flush();
        assertEquals(WatchStandIn.CALL + " 10086", mWatch.received.get(0));
    }

    @Test
    public void watchFindsThePhoneAndTriggersTheCamera() throws Exception {
        connect();
        // Gives every media source a default MediaInfo, so the ringtone player can be prepared
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        mWatch.send(WatchStandIn.FIND_PHONE, new byte[]{0x0A});
        NotificationManager nm = mApp.getSystemService(NotificationManager.class);
        await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        // A non-null player means the find-phone sound is playing.
        assertNotNull(player());
        Notification ring = shadowOf(nm).getAllNotifications().get(0);

        // The user stops the sound from the notification: CountdownReceiver gets the broadcast.
        ring.contentIntent.send();
        await(() -> player() == null);

        mWatch.send(WatchStandIn.SMART_SHOT, new byte[]{0x0C});
        await(() -> broadcasts().contains("com.lanvofen.ACTION_START_CAMERA"));
    }

    @Test
    public void esimProfilesAreReadOverTheLink() {
        connect();
        final AtomicReference<List<ProfileInfo>> profiles = new AtomicReference<>();
        // The callback may arrive on another thread; AtomicReference makes the result visible to
        // await's loop.
        mManager.getProfilesInfo(new AsyncCallback<List<ProfileInfo>>() {
            @Override
            public void onFinish(List<ProfileInfo> result) {
                profiles.set(result);
            }
        });
        await(() -> profiles.get() != null);
        assertEquals(1, profiles.get().size());
        assertEquals(ICCID, profiles.get().get(0).getIccid());
        // State 1 is what the test expects for the single profile added in setUp.
        assertEquals(1, profiles.get().get(0).getState());

        mManager.sendEsimProgress(1, 100);
        mManager.resetEsim();
        // Both sends are asynchronous, so the test waits until the watch holds two messages before
        // checking their order.
        await(() -> mWatch.received.size() == 2);
        assertEquals(WatchStandIn.ESIM_PROGRESS + " 1 100", mWatch.received.get(0));
        // Reset carries no arguments, so only its tag and a trailing space arrive.
        assertEquals(WatchStandIn.ESIM_RESET + " ", mWatch.received.get(1));
    }

    private void connect() {
        mManager.bondDevice(IMEI);
        // Shared by every test that needs the link up before it begins.
        await(() -> mManager.getState() == 5);
    }

    private static NotificationCollectorService collector() {
        // The default SMS and dialer packages are set before the service is created, and they
        // match the package names that the tests put in "_notify_remind_app".
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelecomManager.class)).setDefaultDialerPackage("com.android.dialer");
        // create() runs the service's onCreate; on the call tests, this is when the service starts
        // listening to call state.
        return Robolectric.buildService(NotificationCollectorService.class).create().get();
    }

    private static StatusBarNotification notification(String pkg, String title, String text) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setContentTitle(title).setContentText(text).build();
        // Wraps the notification for the given package with id 1, no tag, this process's uid and
        // post time 0.
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n, UserHandle.CURRENT, null, 0);
    }

    private Object player() {
        try {
            Field f = AudioPlayer.class.getDeclaredField("mPlayer");
            f.setAccessible(true);
            // Reads AudioPlayer's private mPlayer by reflection; the instance was cleared in
            // setUp, so it belongs to this test's application.
            return f.get(AudioPlayer.getInstance(mApp));
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test instead of reading as null.
            throw new AssertionError(e);
        }
    }

    private static boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NotificationService")) {
            // Only an exact, whole-message match counts.
            if (msg.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Collects the action of each intent the application has broadcast during this test, in
        // order.
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        return actions;
    }

    // bindService under Robolectric does not create the service: make it and hand out its binder.
    private <T extends android.app.Service> void bindInProcess(Class<T> type) {
        Intent intent = new Intent(mApp, type);
        // Builds the service and runs onCreate, so the binder handed out is that of a created
        // service.
        T service = Robolectric.buildService(type, intent).create().get();
        // Registers that binder, so a later bindService with the same intent connects straight to
        // it.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(mApp, type), service.onBind(intent));
    }

    /** Idles the main looper until the condition holds; GATT traffic comes on the watch's radio thread. */
    static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time, which lets other threads make progress while the main
        // looper's clock is left alone.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs the main-looper tasks already due; the 5 ms sleep then gives the watch's thread
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // A null target, because the field is static.
        f.set(null, value);
    }

    /** Robolectric's TelecomManager, counting endCall() (its own keeps no record). */
    @Implements(TelecomManager.class)
    public static class EndingTelecom extends ShadowTelecomManager {
        static int sEnded;

        @Implementation
        @Override
        public boolean endCall() {
            // Counts each call and returns true as a successful end would, without reaching the
            // telephony stack.
            sEnded++;
            return true;
        }
    }

    /** The phone's contacts: one entry, Mum on 10086. */
    public static class Contacts extends AppRig.ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only DISPLAY_NAME is returned, whatever projection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            // Phone lookups put the number in the last path segment; any other number gets an
            // empty cursor.
            if ("10086".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{"Mum"});
            }
            return cursor;
        }
    }

    /** The phone's contacts as a phone guards them: a reader without READ_CONTACTS is refused. */
    public static class GuardedContacts extends Contacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Inside one process this checks the test application's own grants.
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Permission Denial: reading contacts requires android.permission.READ_CONTACTS");
            }
            return super.query(uri, projection, selection, args, sort);
        }
    }

    /** The SMS inbox: its newest message comes from the two-digit sender 10. */
    public static class Inbox extends AppRig.ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "address", "body"});
            // The same single row comes back whatever the URI, selection or sort order.
            cursor.addRow(new Object[]{1, "10", "Your balance is 25 yuan"});
            return cursor;
        }
    }
}
