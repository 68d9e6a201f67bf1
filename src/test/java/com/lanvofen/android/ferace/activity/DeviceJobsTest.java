/*
 * Drives the app's device features end to end from a logged-in start: binding a watch by scanned
 * IMEI and code, switching and unbinding, editing its details, Bluetooth pairing by QR code,
 * connecting and unpairing, locating it, notification forwarding, contact sync, call forwarding
 * and the camera shot. Each test creates its own account on AppRig.sCloud through AppRig, then
 * taps through the real screens and checks both what the screens show and what the cloud recorded.
 * The helpers at the end carry the shared steps: mine opens a Mine-tab screen, scan feeds a QR
 * frame to the scanner, and command reads what the watch would fetch. Tests that need Bluetooth
 * create mWatch through watchInRange before login, and closeWatch releases it after each test.
 */
package com.lanvofen.android.ferace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.AppRig;
import com.lanvofen.android.ferace.bluetooth.BlueToothManager;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.service.NotificationCollectorService;
import com.lanvofen.android.ferace.view.CustomEditText;
import com.lanvofen.commcenter.utils.SPUtils;
import com.lanvofen.commcenter.utils.downloadutil.PathUtil;

import host.cloud.CloudServer;
import host.watch.WatchStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The device jobs as a user runs them from the start, against the cloud
 * stand-in and, for the Bluetooth ones, the watch stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends AppRig.Jobs {

    /**
     * One watch identity reused by most tests; they stay apart because each test logs in with its
     * own phone number, so their accounts and bindings do not collide.
     */
    private static final String IMEI = "860000000000014";
    private static final String MAC = "11:22:33:44:55:14";
    /**
     * Set only by watchInRange, so it stays null in tests that never touch Bluetooth.
     */
    private WatchStandIn mWatch;

    @After
    public void closeWatch() throws Exception {
        // The null check lets tests that never created a watch finish without error.
        if (mWatch != null) mWatch.close();
    }

    /**
     * Follows the whole bind path: check-in, scan, wrong code, right code, naming, and the device
     * list that results.
     */
    @Test
    public void bindAWatchByItsScannedImeiAndTheCodeItShows() throws Exception {
        // The watch must be known to the cloud before it can be bound; the returned sn is how its
        // commands are later fetched.
        String sn = checkIn(IMEI);
        AppRig.account("13900000014", "secret", "Ann");
        MainActivity main = AppRig.startLoggedIn("13900000014", "secret");
        // Ann has no watch yet: the shell sends her to bind one.
        AppRig.waitFor("the bind screen", () -> ReflectionHelpers.<Boolean>getField(main, "hasShowBoundDialog"));
        // The scan and next-step taps below all act on this screen, so it must be opened before
        // any scanning.
        AddDeviceActivity add = AppRig.open(AddDeviceActivity.class);
        add.findViewById(R.id.rich_scan_tv).performClick();
        // Scanning returns the IMEI to the add screen, which copies it into imei_number_et; the
        // next assertion checks that copy.
        scan(add, IMEI);
        assertEquals(IMEI, ((EditText) add.findViewById(R.id.imei_number_et)).getText().toString());
        add.findViewById(R.id.next_step_btn).performClick();
        // The started intent is only peeked, not consumed, so AppRig.open can still find it.
        AppRig.waitFor("the code screen", () -> shadowOf(add).peekNextStartedActivity() != null);
        VerificationCodeCheckActivity check = AppRig.open(VerificationCodeCheckActivity.class);
        // The watch fetches its commands and shows the code, which Ann types (first mistyped).
        String code = command(sn, "showBindCode").get("code").getAsString();
        ((EditText) check.findViewById(R.id.vercode_et)).setText(code + "9");
        // Appending one digit makes the typed code differ from the real one, so this tap must end
        // in the wrong-code toast.
        check.findViewById(R.id.next_step_btn).performClick();
        AppRig.waitFor("the refusal", () -> "wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) check.findViewById(R.id.vercode_et)).setText(code);
        check.findViewById(R.id.next_step_btn).performClick();
        AppRig.waitFor("the device form", () -> shadowOf(check).peekNextStartedActivity() != null);
        DeviceInformationActivity info = AppRig.open(DeviceInformationActivity.class);
        ((CustomEditText) info.findViewById(R.id.watch_name_et)).setText("Ann watch");
        // With the name typed, this tap on unbind_btn is the step that finishes the device form,
        // and the test then waits for that finish.
        info.findViewById(R.id.unbind_btn).performClick();
        AppRig.waitFor("the binding", info::isFinishing);
        // Returning through each screen in turn makes the add screen finish too, which the next
        // assertion checks.
        AppRig.back(info, check);
        AppRig.back(check, add);
        assertTrue(add.isFinishing());
        DeviceManagementActivity devices = mine(main, R.id.my_device_rl, DeviceManagementActivity.class);
        // Both the nickname and the IMEI must appear as shown text before the bound device is read
        // back from UserBean.
        AppRig.waitFor("the watch listed", () -> shown(devices).containsAll(Arrays.asList("Ann watch", IMEI)));
        assertEquals(IMEI, UserBean.getInstance().deviceBean.imei);
    }

    /**
     * Two watches are bound straight at the cloud (status "1" for the current one, "0" for the
     * other), so the test starts with a choice to switch between.
     */
    @Test
    public void switchThenUnbindInMyDevices() throws Exception {
        String ann = AppRig.account("13900000015", "secret", "Ann");
        bind(ann, "860000000000151", "Ann watch", "1");
        String kid = bind(ann, "860000000000152", "Kid watch", "0");
        MainActivity main = AppRig.startLoggedIn("13900000015", "secret");
        AppRig.waitFor("the login's device list", () -> UserBean.getInstance().deviceList.size() == 2);
        // The test keeps the exact object it loaded at login; the wait below compares by identity,
        // so it passes only once the screen has replaced the list.
        Object loaded = UserBean.getInstance().deviceList.get(0);
        DeviceManagementActivity devices = mine(main, R.id.my_device_rl, DeviceManagementActivity.class);
        // The screen loads the list anew; the user acts once it has come in.
        AppRig.waitFor("both watches", () -> UserBean.getInstance().deviceList.get(0) != loaded
                && shown(devices).containsAll(Arrays.asList("Ann watch", "Kid watch")));
        // The current watch comes first; the other row offers the switch.
        ListView list = devices.findViewById(R.id.device_management_listview);
        // iv_cut_device on the second row makes that watch current, which the cloud records by
        // setting its binding status to "1".
        list.getChildAt(1).findViewById(R.id.iv_cut_device).performClick();
        AppRig.waitFor("the switch", () -> "Kid watch".equals(UserBean.getInstance().deviceBean.deviceNickName));
        assertEquals("1", AppRig.sCloud.find("binding", "sn", kid).get("status").getAsString());
        // The row's swipe menu unbinds it.
        find(list.getChildAt(1), devices.getString(R.string.unbound)).performClick();
        // The list's count follows its data at once; its rows are redrawn on the next frame.
        AppRig.waitFor("the row gone", () -> list.getCount() == 1);
        // After the other watch is unbound, the current device is Ann watch again and the cloud
        // holds no binding with the removed sn.
        assertEquals("Ann watch", UserBean.getInstance().deviceBean.deviceNickName);
        assertNull(AppRig.sCloud.find("binding", "sn", kid));
    }

    /**
     * Opens the first row's detail form, changes four fields and saves, then checks the list and
     * the cloud record.
     */
    @Test
    public void editTheWatchNameSimAndEmergencyContact() throws Exception {
        String ann = AppRig.account("13900000016", "secret", "Ann");
        String sn = bind(ann, IMEI, "Ann watch", "1");
        MainActivity main = AppRig.startLoggedIn("13900000016", "secret");
        DeviceManagementActivity devices = mine(main, R.id.my_device_rl, DeviceManagementActivity.class);
        AppRig.waitFor("the watch", () -> shown(devices).contains("Ann watch"));
        ListView list = devices.findViewById(R.id.device_management_listview);
        // The item click opens the detail form for row 0, the only watch.
        list.performItemClick(list.getChildAt(0), 0, 0);
        DeviceInformationActivity info = AppRig.open(DeviceInformationActivity.class);
        assertEquals("Ann watch", ((CustomEditText) info.findViewById(R.id.watch_name_et)).getText().toString());
        ((CustomEditText) info.findViewById(R.id.watch_name_et)).setText("Run watch");
        ((CustomEditText) info.findViewById(R.id.watch_numbers_et)).setText("13800000016");
        ((CustomEditText) info.findViewById(R.id.emergency_contact_et)).setText("Bob");
        ((CustomEditText) info.findViewById(R.id.emergency_call_et)).setText("13800000017");
        // menu_btn saves the form; the finish that follows is what the test waits for.
        info.findViewById(R.id.menu_btn).performClick();
        AppRig.waitFor("the save", info::isFinishing);
        AppRig.back(info, devices);
        AppRig.waitFor("the new name", () -> shown(devices).containsAll(Arrays.asList("Run watch", "13800000016")));
        // The binding is looked up by both userId and sn, and only the emergency call number is
        // checked inside its emergencyContacts string.
        assertTrue(AppRig.sCloud.find("binding", "userId", ann, "sn", sn).get("emergencyContacts").getAsString().contains("13800000017"));
    }

    /**
     * Pairs over Bluetooth by scanning the watch's pairing QR code and checks the link, the stored
     * address and the cloud's firstConnect mark.
     */
    @Test
    public void pairTheWatchByScanningItsCode() throws Exception {
        String ann = AppRig.account("13900000017", "secret", "Ann");
        String sn = bind(ann, IMEI, "Ann watch", "1");
        // The watch advertises before the app starts, so a scan after the QR code can reach it.
        watchInRange();
        // BLE support is reported before the screen opens, as scanning does for the refusal tests.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity main = AppRig.startLoggedIn("13900000017", "secret");
        DataDownloadActivity ble = mine(main, R.id.ble_connect_rl, DataDownloadActivity.class);
        ble.findViewById(R.id.circle_iv).performClick();
        String pairing = "imei=" + IMEI + "&macAddress=" + MAC;
        // The QR text is a URL whose query is the Base64 of imei=...&macAddress=...; NO_WRAP
        // leaves out line breaks, so the encoded query stays on one line.
        scan(ble, "http://qr.stand-in.test/ble?" + Base64.encodeToString(pairing.getBytes("UTF-8"), Base64.NO_WRAP));
        AppRig.waitFor("the link", () -> shown(ble).contains(ble.getString(R.string.disconnect)));
        // 5 is the manager state this test and pairedLoggedIn both treat as linked.
        assertEquals(5, BlueToothManager.getInstance(ble).getState());
        assertEquals(MAC, SPUtils.getStringValue(ble, "ble_address"));
        AppRig.waitFor("the first connection at the cloud", () -> AppRig.sCloud.find("binding", "userId", ann, "sn", sn).has("firstConnect"));
    }

    /**
     * A bare IMEI carries no pairing query, so the screen refuses it with illegal_device.
     */
    @Test
    public void aCodeWithoutPairingDataIsRefused() throws Exception {
        DataDownloadActivity ble = scanning("13900000117");
        scan(ble, IMEI);
        assertEquals(ble.getString(R.string.illegal_device), ShadowToast.getTextOfLatestToast());
        // The assertion expects an empty string here, so no IMEI was stored for the refused code.
        assertEquals("", SPUtils.getStringValue(ble, "ble_imei"));
    }

    /**
     * The query decodes but its imei value is empty, which must be refused just like a code with
     * no query.
     */
    @Test
    public void aCodeWithAnEmptyImeiIsRefused() throws Exception {
        DataDownloadActivity ble = scanning("13900000217");
        String pairing = "imei=&macAddress=" + MAC;
        scan(ble, "http://qr.stand-in.test/ble?" + Base64.encodeToString(pairing.getBytes("UTF-8"), Base64.NO_WRAP));
        assertEquals(ble.getString(R.string.illegal_device), ShadowToast.getTextOfLatestToast());
        assertEquals("", SPUtils.getStringValue(ble, "ble_imei"));
    }

    /**
     * Toggles the link twice from the link screen, checks that the Mine tab label follows, then
     * turns the adapter off and on.
     */
    @Test
    public void connectDisconnectAndTheAdapterSwitch() throws Exception {
        MainActivity main = pairedLoggedIn("13900000018");
        main.findViewById(R.id.tab_mine_rl).performClick();
        AppRig.waitFor("connected on the Mine tab", () -> main.findViewById(R.id.ble_device_name) != null
                && main.getString(R.string.connected).equals(((TextView) main.findViewById(R.id.ble_device_name)).getText().toString()));
        // Held while the link screen is on top, so the assertion after disconnecting shows that
        // the Mine tab label updates in the background.
        TextView mineState = main.findViewById(R.id.ble_device_name);
        main.findViewById(R.id.ble_connect_rl).performClick();
        DataDownloadActivity ble = AppRig.open(DataDownloadActivity.class);
        String connect = ble.getString(R.string.connect);
        String disconnect = ble.getString(R.string.disconnect);
        assertTrue(shown(ble).contains(disconnect));

        // circle_iv toggles: on a connected link it disconnects and the label becomes connect, and
        // the next tap connects again.
        ble.findViewById(R.id.circle_iv).performClick();
        AppRig.waitFor("disconnected", () -> shown(ble).contains(connect));
        assertEquals(main.getString(R.string.disconnected), mineState.getText().toString());
        ble.findViewById(R.id.circle_iv).performClick();
        AppRig.waitFor("connected again", () -> shown(ble).contains(disconnect));

        View adapterSwitch = ble.findViewById(R.id.iv_bluetooth);
        // The click turns the adapter off at once, but the icon changes only after the state
        // broadcast below.
        adapterSwitch.performClick();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The system tells the apps that the adapter went off.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // ic_close is the icon the switch shows once the app has received STATE_OFF.
        AppRig.waitFor("the switch off", () -> icon(adapterSwitch) == R.drawable.ic_close);
        adapterSwitch.performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    /**
     * Unpairs through the menu's confirm dialog and checks that the menu hides, the link state
     * becomes 0 and the stored address is cleared.
     */
    @Test
    public void unpairFromTheMenu() throws Exception {
        MainActivity main = pairedLoggedIn("13900000019");
        DataDownloadActivity ble = mine(main, R.id.ble_connect_rl, DataDownloadActivity.class);
        View menu = ble.findViewById(R.id.menu_btn);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.performClick();
        // The confirmation is the most recent dialog; its ok button starts the unpair.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_btn).performClick();
        AppRig.waitFor("unpaired", () -> menu.getVisibility() == View.GONE);
        assertEquals(0, BlueToothManager.getInstance(ble).getState());
        assertTrue(shown(ble).contains(ble.getString(R.string.connect)));
        assertEquals("", SPUtils.getStringValue(ble, "ble_address"));
    }

    /**
     * Shows the watch's reported fix with a geocoded address, then makes the location request fail
     * at the cloud to check the sync-fail message.
     */
    @Test
    public void locateTheWatchOnTheMap() throws Exception {
        String ann = AppRig.account("13900000020", "secret", "Ann");
        String sn = bind(ann, IMEI, "Ann watch", "1");
        // The address returned for the fix is taken from this system property, and the finally
        // block clears it.
        System.setProperty("baidu.geocode.address", "20 Watch Road, Haidian, Beijing");
        // The original route is taken out of the cloud's mRoutes map, so the finally block can
        // restore it after it is replaced below.
        CloudServer.Route ask = ReflectionHelpers.<Map<String, CloudServer.Route>>getField(AppRig.sCloud, "mRoutes").get("/api/watchUploadLocation");
        try {
            MainActivity main = AppRig.startLoggedIn("13900000020", "secret");
            DeviceLocationActivity map = mine(main, R.id.query_location_rl, DeviceLocationActivity.class);
            // The screen asks the watch for a fix; the watch answers with one.
            AppRig.waitFor("the request", () -> ShadowToast.showedToast(map.getString(R.string.send_sync_cmd)));
            // The watch fetching reportLocation shows the request reached the cloud as a command;
            // command throws if it is missing.
            command(sn, "reportLocation");
            // The fix time is given as yyyyMMddHHmmss; the screen is expected to show it as
            // yyyy-MM-dd HH:mm, dropping the seconds.
            AppRig.post("/dev/location", "sn", sn, "lat", "39.99", "lng", "116.31", "locationType", "1", "gpstime", "20261217101500");
            // Moves the main looper clock on by five seconds so that delayed work on the screen
            // can run before the wait below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            AppRig.waitFor("the address", () -> shown(map).contains("20 Watch Road, Haidian, Beijing"));
            assertTrue(shown(map).contains(map.getString(R.string.watch_location)));
            assertTrue(shown(map).contains(map.getString(R.string.update_time, "2026-12-17 10:15")));
            // mWatchOverlay is read by reflection; non-null means a marker was placed for the
            // watch.
            assertTrue(ReflectionHelpers.getField(map, "mWatchOverlay") != null);
            // The next ask fails at the cloud (HTTP 500): the screen says the sync failed.
            AppRig.sCloud.route("/api/watchUploadLocation", r -> {
                // The handler throws instead of answering, which the cloud turns into the failed
                // request the screen must report.
                throw new IllegalStateException("cloud down");
            });
            map.findViewById(R.id.watch_location_iv).performClick();
            AppRig.waitFor("the failure", () -> ShadowToast.showedToast(map.getString(R.string.sync_fail)));
        } finally {
            // Restoring both the property and the route keeps them from reaching tests that run
            // later.
            System.clearProperty("baidu.geocode.address");
            AppRig.sCloud.route("/api/watchUploadLocation", ask);
        }
    }

    /**
     * Unticks one of two installed messengers and checks that only the other one's notification is
     * forwarded to the watch.
     */
    @Test
    public void anUntickedAppNoLongerRemindsOnTheWatch() throws Exception {
        // Both apps are installed before login so that the first-start choice can find and select
        // them.
        install("com.tencent.mobileqq", "QQ");
        install("com.tencent.mm", "WeChat");
        MainActivity main = pairedLoggedIn("13900000032");
        // The first start chose the installed messengers.
        AppRig.waitFor("the first-start choice", () -> SPUtils.getStringValue(main, "_notify_remind_app").contains("com.tencent.mobileqq"));
        // Notification access is on: the system runs the collector (the phone has its SMS app and dialer).
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        // The default SMS app and dialer are set before the collector is created, because both
        // belong to the phone state the test sets up for it.
        shadowOf(app().getSystemService(TelecomManager.class)).setDefaultDialerPackage("com.android.dialer");
        NotificationCollectorService collector = Robolectric.buildService(NotificationCollectorService.class).create().get();
        DataDownloadActivity ble = mine(main, R.id.ble_connect_rl, DataDownloadActivity.class);
        // The notification job's start: the row that leads to the system's notification access page.
        ble.findViewById(R.id.setting_notification_rl).performClick();
        // getNextStartedActivity consumes the intent, so the tap that follows starts from an empty
        // queue.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(ble).getNextStartedActivity().getAction());
        ble.findViewById(R.id.notify_remind_rl).performClick();
        AddNotifyAppActivity apps = AppRig.open(AddNotifyAppActivity.class);
        AppRig.waitFor("the apps", () -> shown(apps).contains("QQ"));
        // The row is the parent of the text view labelled with the app's name; its state_iv
        // toggles that app's choice.
        View qqRow = (View) find(apps.findViewById(R.id.listview), "QQ").getParent();
        qqRow.findViewById(R.id.state_iv).performClick();
        AppRig.waitFor("the choice kept", () -> !SPUtils.getStringValue(main, "_notify_remind_app").contains("mobileqq"));
        // Running the queued main-thread work settles the stored choice before any notifications
        // arrive.
        shadowOf(Looper.getMainLooper()).idle();

        collector.onNotificationPosted(notification("com.tencent.mobileqq", "Tom", "Are you there?"));
        collector.onNotificationPosted(notification("com.tencent.mm", "Alice", "Lunch at noon?"));
        // flush is called before received is read, so the count below covers both posts.
        mWatch.flush();
        assertEquals(1, mWatch.received.size());
        // The only message received must be the second app's text; the message itself is the
        // assertion's failure text.
        assertTrue(mWatch.received.get(0), mWatch.received.get(0).contains("Lunch at noon?"));
    }

    /**
     * Reads the phone book, ticks every contact and checks that the syncContacts command carries
     * their names and numbers.
     */
    @Test
    public void syncThePhoneContactsToTheWatch() throws Exception {
        String ann = AppRig.account("13900000034", "secret", "Ann");
        String sn = bind(ann, IMEI, "Ann watch", "1");
        // Registers PhoneBook under the contacts authority, so the screen's contact queries get
        // its fixed rows.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = AppRig.startLoggedIn("13900000034", "secret");
        ContactsSyncActivity sync = mine(main, R.id.about_contacts_rl, ContactsSyncActivity.class);
        AppRig.waitFor("the contacts", () -> shown(sync).containsAll(Arrays.asList("Bob", "Mum")));
        sync.findViewById(R.id.contacts_selcet_all_tv).performClick();
        AppRig.waitFor("all ticked", () -> sync.getString(R.string.select_all_not).equals(
                ((TextView) sync.findViewById(R.id.contacts_selcet_all_tv)).getText().toString()));
        // The select-all tap's queued work must run before the sync tap.
        shadowOf(Looper.getMainLooper()).idle();
        // A second tap within a second is taken for a double tap.
        Thread.sleep(1100);
        // After the wait above, this tap counts as a single tap and sends the sync command.
        sync.findViewById(R.id.contacts_sync_tv).performClick();
        AppRig.waitFor("the sync", () -> sync.getString(R.string.instruction_has_been_issued).equals(ShadowToast.getTextOfLatestToast()));
        String sent = command(sn, "syncContacts").get("phoneno").toString();
        // The phoneno array is read as JSON text, so names are matched with their quotes to avoid
        // partial matches.
        assertTrue(sent, sent.contains("\"Mum\"") && sent.contains("10086") && sent.contains("10087") && sent.contains("\"Bob\""));
    }

    /**
     * Opens and closes call forwarding for two kinds of code per screen and checks the exact dial
     * strings.
     */
    @Test
    public void callForwardingDialsEachCarriersCodes() throws Exception {
        AppRig.account("13900000035", "secret", "Ann");
        MainActivity main = AppRig.startLoggedIn("13900000035", "secret");
        CallForwardActivity menu = mine(main, R.id.call_forward_rl, CallForwardActivity.class);
        menu.findViewById(R.id.open_call_forward_rl).performClick();
        CallForwardOpenActivity open = AppRig.open(CallForwardOpenActivity.class);
        ((EditText) open.findViewById(R.id.mobile_et)).setText("12345");
        // A five-digit number is rejected with a toast and no dialer is started.
        open.findViewById(R.id.open_call_forward).performClick();
        assertEquals(open.getString(R.string.empty_correct_phone_number), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(open).getNextStartedActivity());
        ((EditText) open.findViewById(R.id.mobile_et)).setText("13800000035");
        // The main buttons wrap the number in star and hash codes, while the _ts buttons dial a
        // short prefix followed by the number.
        assertEquals("**002*13800000035#", dialled(open, R.id.open_call_forward));
        assertEquals("*7213800000035", dialled(open, R.id.open_call_forward_ts));
        menu.findViewById(R.id.close_call_forward_rl).performClick();
        CallForwardCloseActivity close = AppRig.open(CallForwardCloseActivity.class);
        assertEquals("##002#", dialled(close, R.id.close_call_forward));
        assertEquals("*720", dialled(close, R.id.close_call_forward_ts));
    }

    /**
     * Takes a picture after a shutter broadcast and checks that the saved file is non-empty and
     * sits in the app's camera directory.
     */
    @Test
    public void smartShotSavesAPicture() throws Exception {
        AppRig.account("13900000036", "secret", "Ann");
        MainActivity main = AppRig.startLoggedIn("13900000036", "secret");
        DataDownloadActivity ble = mine(main, R.id.ble_connect_rl, DataDownloadActivity.class);
        ble.findViewById(R.id.smart_shot).performClick();
        CameraActivity camera = AppRig.open(CameraActivity.class);
        SurfaceView preview = camera.findViewById(R.id.surfaceView);
        SurfaceHolder holder = preview.getHolder();
        // The preview surface is never created on its own here, so each registered callback is
        // told by hand that it exists, as it must be before a shot.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);
        // The watch's shutter (the smart shot command) reaches the screen as a broadcast.
        camera.sendBroadcast(new Intent(CameraActivity.ACTION_START_CAMERA));
        // The submit button appears only once a picture has been taken.
        AppRig.waitFor("the shot", () -> camera.findViewById(R.id.submit_iv).getVisibility() == View.VISIBLE);
        camera.findViewById(R.id.submit_iv).performClick();
        File saved = new File(ReflectionHelpers.<String>getField(camera, "mPath"));
        assertTrue(saved.getPath(), saved.length() > 0);
        // Canonical paths are compared so that relative parts or links in either path cannot cause
        // a mismatch.
        assertEquals(new File(PathUtil.getCameraPath(camera)).getCanonicalPath(), saved.getParentFile().getCanonicalPath());
    }

    // ---- helpers ----

    private static Application app() {
        // The application Robolectric created for the current test.
        return RuntimeEnvironment.getApplication();
    }

    /** The watch has been on the network: the cloud knows it. Returns its sn. */
    private static String checkIn(String imei) throws Exception {
        // The check-in answer is a JSON object whose sn identifies the watch in every later device
        // call.
        return AppRig.post("/dev/checkin", "imei", imei).getAsJsonObject().get("sn").getAsString();
    }

    /** A watch bound to the user as binding leaves it (status "1" = her current one); returns its sn. */
    private static String bind(String userId, String imei, String nick, String status) throws Exception {
        // The IMEI is handed on as a key and value pair next to the user, nickname and status.
        return AppRig.boundWatch(userId, nick, status, "imei", imei);
    }

    /** The watch fetches its commands; returns the one named. */
    private static JsonObject command(String sn, String name) throws Exception {
        // Every call fetches the list again; the first entry whose command matches is returned,
        // and if none matches the error lists everything that was fetched.
        JsonArray cmds = AppRig.post("/dev/commands", "sn", sn).getAsJsonArray();
        for (JsonElement c : cmds) {
            if (name.equals(c.getAsJsonObject().get("command").getAsString())) return c.getAsJsonObject();
        }
        throw new AssertionError("no " + name + " in " + cmds);
    }

    /**
     * Keeps the watch in mWatch so that closeWatch can release it after the test.
     */
    private void watchInRange() {
        mWatch = new WatchStandIn(IMEI, MAC, null);
        mWatch.advertise();
    }

    /** Logged in with the watch bound at the cloud and paired over Bluetooth (as pairing leaves it). */
    private MainActivity pairedLoggedIn(String phone) throws Exception {
        // Binding at the cloud comes before login, so the login's device list already holds the
        // watch.
        bind(AppRig.account(phone, "secret", "Ann"), IMEI, "Ann watch", "1");
        watchInRange();
        MainActivity main = AppRig.startLoggedIn(phone, "secret");
        BlueToothManager ble = BlueToothManager.getInstance(main);
        // The link service must be initialized before bondDevice, or there is nothing to bond
        // through; the state then rises to 5 once linked.
        AppRig.waitFor("the link service", ble::isInitialized);
        ble.bondDevice(IMEI);
        AppRig.waitFor("the link", () -> ble.getState() == 5);
        return main;
    }

    /** Logged in with no watch bound, one in range, and the link screen waiting for a scanned code. */
    private DataDownloadActivity scanning(String phone) throws Exception {
        // Unlike pairedLoggedIn, no watch is bound, so only the scanned code can supply pairing
        // data.
        AppRig.account(phone, "secret", "Ann");
        watchInRange();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity main = AppRig.startLoggedIn(phone, "secret");
        DataDownloadActivity ble = mine(main, R.id.ble_connect_rl, DataDownloadActivity.class);
        // The tap on circle_iv opens the scanner that the calling test then feeds.
        ble.findViewById(R.id.circle_iv).performClick();
        return ble;
    }

    /** Taps a row of the Mine tab and opens the screen it starts. */
    private static <T extends Activity> T mine(MainActivity main, int row, Class<T> kind) throws Exception {
        // The row may not exist until the Mine tab's content has been built, hence the wait before
        // the tap.
        main.findViewById(R.id.tab_mine_rl).performClick();
        AppRig.waitFor("the Mine tab", () -> main.findViewById(row) != null);
        main.findViewById(row).performClick();
        return AppRig.open(kind);
    }

    /** Shows a QR code to the scanner the screen opened; the scanned text goes back to the screen. */
    private static void scan(Activity from, String text) throws Exception {
        // The scanner was started by the caller's tap, so it is opened here rather than launched.
        CaptureActivity capture = AppRig.open(CaptureActivity.class);
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A frame without a code is no result: the scanner keeps looking.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertFalse(capture.isFinishing());
        // frameOf draws the text as a code in a frame of the same size, which the scanner decodes
        // and returns.
        shadowOf(camera).invokePreviewCallback(AppRig.frameOf(text, size.width, size.height));
        AppRig.back(capture, from);
        // Runs the queued main-thread work so the scan result reaches the calling screen before
        // the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every text under the window's decor view, so dialogs inside the window and list rows are
     * included.
     */
    private static List<String> shown(Activity a) {
        return AppRig.texts(a.getWindow().getDecorView());
    }

    /** The shown text view under v with this text. */
    private static View find(View v, String text) {
        // Depth-first in child order, returning the first TextView whose text matches exactly;
        // returns null if no view under v matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The drawable resource the ImageView's current drawable was loaded from; a view that is not
     * an ImageView throws ClassCastException.
     */
    private static int icon(View image) {
        return shadowOf(((android.widget.ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** Taps the button and returns the number the dialer was opened with. */
    private static String dialled(Activity screen, int button) {
        // getNextStartedActivity consumes the intent, so each call sees the intent of its own tap.
        screen.findViewById(button).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The scheme-specific part comes back decoded, so a hash typed as %23 in the tel URI is
        // returned as #.
        return dial.getData().getSchemeSpecificPart();
    }

    /** An installed app with a launcher screen. */
    private static void install(String pkg, String label) {
        // The label is set through nonLocalizedLabel, so it loads without any app resources.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The MAIN and LAUNCHER filter makes a launcher-activity query list this package.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /**
     * Channel "c" satisfies the channel-taking builder; each post uses id 1 and tag null but a
     * different package, so the posts do not share a key.
     */
    private static StatusBarNotification notification(String pkg, String title, String text) {
        Notification n = new Notification.Builder(app(), "c").setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n, UserHandle.CURRENT, null, 0);
    }

    /** The phone's contacts: Mum with two numbers, Bob with one. */
    public static class PhoneBook extends AppRig.ReadOnlyProvider {
        /**
         * The same three phone rows come back for any query; the uri, selection, arguments and
         * sort order are ignored.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Built on the caller's projection; RowBuilder.add by column name ignores any name
            // that projection leaves out.
            MatrixCursor c = new MatrixCursor(projection);
            // Each row is id, name, number, sort key and contact id; Mum's two numbers share
            // contact id 1, and Bob has contact id 2.
            Object[][] rows = {{1, "Bob", "10088", "Bob", 2}, {2, "Mum", "10086", "Mum", 1}, {3, "Mum", "10087", "Mum", 1}};
            for (Object[] r : rows) {
                MatrixCursor.RowBuilder row = c.newRow();
                row.add(ContactsContract.CommonDataKinds.Phone._ID, r[0]).add(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, r[1])
                        .add(ContactsContract.CommonDataKinds.Phone.NUMBER, r[2]).add(ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY, r[3])
                        .add(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, r[4]);
            }
            return c;
        }
    }
}
