/*
 * Drives the watch-related screens end to end under Robolectric: installing and removing store
 * apps and dial plates, paging the store, refreshing the installed list, and reading, enabling,
 * disabling, deleting and downloading eSIM profiles. The app and dial tests seed an account with a
 * bound watch, open screens from DownloadTableActivity and read /dev/commands to see what the app
 * queued for the watch. They then play the watch's reply by posting to /dev/appStatus,
 * /dev/dialStatus or /dev/apps. The eSIM tests go through esimScreen, which builds the SM-DP+, the
 * eUICC and the BLE watch into mSmdp, mEuicc and mWatch before the app starts; endEsim tears these
 * down after each test. Waits on LPA traffic use lpaWait, which allows longer than one
 * AppRig.waitFor.
 */
package com.lanvofen.android.ferace.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.bravonor.lpa.LpaInterface;
import com.bravonor.lpa.net.es9.Es9Interceptor;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.AppRig;
import com.lanvofen.android.ferace.bluetooth.BlueToothManager;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.fragment.ApplicationManagementFragment;
import com.lanvofen.android.ferace.fragment.DialPlateDownloadFragment;
import com.lanvofen.android.ferace.fragment.InstalledAppListFragment;
import com.lanvofen.android.ferace.fragment.MyDialPlateDownloadFragment;
import com.lanvofen.commcenter.utils.SPUtils;
import com.welrania.server.IRemoteService;

import host.esim.CarrierApp;
import host.esim.EsimRig;
import host.esim.EuiccStandIn;
import host.esim.SmdpStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The watch's apps and dial plates and its eSIM, as a user meets them, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WatchJobsTest extends AppRig.Jobs {

    /** Ann's account with her watch (checked in with the given fields) bound as binding leaves it; returns its sn. */
    private static String bindWatch(String phone, String... watch) throws Exception {
        // watch holds field name and value pairs for the watch record, such as "imei", IMEI; they
        // are passed on unchanged after the name "Ann watch".
        String ann = AppRig.account(phone, "secret", "Ann");
        return AppRig.boundWatch(ann, "Ann watch", "1", watch);
    }

    /** Ann logged in with her watch bound; returns the watch's sn. */
    private static String annWithWatch(String phone, String imei) throws Exception {
        String sn = bindWatch(phone, "imei", imei);
        AppRig.startLoggedIn(phone, "secret");
        // Waits until the app's user holds the bound watch, so the screens the caller opens next
        // find it.
        AppRig.waitFor("the watch", () -> UserBean.getInstance().deviceBean != null);
        return sn;
    }

    /** DownloadTableActivity, which nothing starts, opened as its own entry; then its row. */
    private static <T extends Activity> T fromDownloadTable(int row, Class<T> screen) throws Exception {
        // setup() takes the activity through create, start and resume, so its rows exist and take
        // clicks. The click starts the target screen, and AppRig.open then picks that screen up.
        Robolectric.buildActivity(DownloadTableActivity.class).setup().get().findViewById(row).performClick();
        return AppRig.open(screen);
    }

    private static boolean shows(Activity a, String text) {
        return shows(a.getWindow().getDecorView(), text);
    }

    /**
     * True when text appears anywhere in the view tree under v, as AppRig.texts collects it.
     */
    private static boolean shows(View v, String text) {
        return AppRig.texts(v).contains(text);
    }

    /** The view of the screen's page (a fragment in its ViewPager) of the given kind. */
    private static View page(FragmentActivity a, Class<? extends Fragment> kind) {
        // Returns the view of the first fragment of that kind the manager holds; that view is null
        // until the fragment has built it. If no fragment of that kind exists, it throws
        // AssertionError.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    @Test
    public void installFromTheStoreShowsInstalledWhenTheWatchReports() throws Exception {
        String sn = annWithWatch("13900000021", "860000000000021");
        ApplicationManagementActivity store = fromDownloadTable(R.id.application_managements_rl, ApplicationManagementActivity.class);
        // The catalogue loads asynchronously, so rows exist only once "Weather" shows;
        // getChildAt(0) is then the first row on screen.
        AppRig.waitFor("the catalogue", () -> shows(page(store, ApplicationManagementFragment.class), "Weather"));
        ListView list = page(store, ApplicationManagementFragment.class).findViewById(R.id.content_view);
        list.getChildAt(0).findViewById(R.id.applist_linear_layout).performClick();
        ApplicationDetailsActivity details = AppRig.open(ApplicationDetailsActivity.class);
        Button button = details.findViewById(R.id.app_btn);
        // The button's text follows the app's state on the watch: Download before it is installed,
        // Uninstall once the watch reports it installed.
        assertEquals("Download", button.getText().toString());
        button.performClick();
        // The toast only confirms the request left the phone; reading /dev/commands for this sn
        // then shows it queued as an installApp command.
        AppRig.waitFor("the install sent", () -> "Sent".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(AppRig.post("/dev/commands", "sn", sn).toString().contains("\"command\":\"installApp\""));
        // The watch reports the app installed: pushed to the phone, on the screen at once.
        AppRig.post("/dev/appStatus", "sn", sn, "apppackname", "com.watch.weather", "status", "5", "version", "3");
        // The details screen that is already open must turn the same button to Uninstall on the
        // watch's report, without being reopened.
        AppRig.waitFor("installed", () -> "Uninstall".equals(button.getText().toString()));
        button.performClick();
        // The uninstall is confirmed by polling the command list, since no toast is waited for
        // here.
        AppRig.waitFor("the uninstall sent", () -> AppRig.post("/dev/commands", "sn", sn).toString().contains("uninstallApp"));
        AppRig.post("/dev/appStatus", "sn", sn, "apppackname", "com.watch.weather", "status", "7");
        AppRig.waitFor("uninstalled", () -> "Download".equals(button.getText().toString()));
    }

    @Test
    public void aStoreLoadsItsSecondPageAtTheEnd() throws Exception {
        // Eight more apps: a full first page of ten and a second page of one.
        for (int i = 1; i <= 8; i++) {
            // Inserted straight into the cloud's app table before the app starts, so the store's
            // first query already sees these apps.
            AppRig.sCloud.insert("app", host.cloud.CloudServer.obj("packagename", "com.watch.extra" + i, "name", "Extra " + i,
                    "appclassname", "Tools", "typename", "Tools", "verindex", "1", "verno", "1.1", "packsize", "200000",
                    "remark", "Extra " + i + " on the watch", "operatorid", "1", "username", "store", "appclassids", "1",
                    "devicetypes", "WATCH-CMCC", "createtime", "2024-01-01 10:00:00", "downloadcount", "0"));
        }
        annWithWatch("13900000121", "860000000000121");
        ApplicationManagementActivity store = fromDownloadTable(R.id.application_managements_rl, ApplicationManagementActivity.class);
        AppRig.waitFor("the first page", () -> shows(page(store, ApplicationManagementFragment.class), "Weather"));
        ListView list = page(store, ApplicationManagementFragment.class).findViewById(R.id.content_view);
        // The catalogue's own three apps plus the eight inserted make 11, so the first page stops
        // at ten and one app is left for the second page.
        assertEquals(10, list.getCount());
        // The user scrolls to the last row and stops there.
        list.setSelection(list.getCount() - 1);
        // setSelection alone does not lay the list out again. Measuring and laying it out at its
        // current size makes its visible positions reflect the selection before the scroll
        // callback runs.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // setSelection reports no scroll-state change, so the fragment is sent the idle state by
        // hand, as it would be when a user's scroll comes to rest.
        for (Fragment f : store.getSupportFragmentManager().getFragments()) {
            if (f instanceof ApplicationManagementFragment) {
                ((ApplicationManagementFragment) f).onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }
        }
        // A count of 11 means the one app on the second page was appended to the ten already
        // listed.
        AppRig.waitFor("the second page", () -> list.getCount() == 11);
    }

    @Test
    public void installedAppsRefreshFromTheWatch() throws Exception {
        String sn = annWithWatch("13900000022", "860000000000022");
        ApplicationManagementActivity store = fromDownloadTable(R.id.application_managements_rl, ApplicationManagementActivity.class);
        // The installed tab is chosen first. The catalogue page still loads and must list Music,
        // while the installed page must not list it yet.
        store.findViewById(R.id.installed_app_rbtn).performClick();
        View installed = page(store, InstalledAppListFragment.class);
        AppRig.waitFor("the catalogue", () -> shows(page(store, ApplicationManagementFragment.class), "Music"));
        assertFalse(shows(installed, "Music"));
        // The screen asked the watch for its list on opening; a second ask within 10 s is not sent.
        AppRig.waitFor("the watch asked", () -> AppRig.post("/dev/commands", "sn", sn).toString().contains("uploadAppList"));
        // This click is a second ask for the watch's list, made right after the first and so well
        // inside 10 s.
        store.findViewById(R.id.menu_iv).performClick();
        // Reports Music at verindex 1. The catalogue's Music is newer, so the installed row must
        // show Update as well as the name.
        AppRig.post("/dev/apps", "sn", sn, "apps", "[{\"packagename\":\"com.watch.music\",\"verindex\":\"1\"}]");
        // The lists reload every 4 s while the screen is shown; Music has a newer version.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // idleFor above moved Robolectric's main-looper clock on by 4 s and ran the reload that
        // was due; this wait lets its result reach the installed page.
        AppRig.waitFor("the watch's app", () -> shows(installed, "Music") && shows(installed, "Update"));
        // An empty command list means nothing more was queued for the watch after the first ask.
        assertEquals("[]", AppRig.post("/dev/commands", "sn", sn).toString());
    }

    @Test
    public void dialPlateDownloadedThenDeleted() throws Exception {
        String sn = annWithWatch("13900000023", "860000000000023");
        DialPlateDownloadActivity dials = fromDownloadTable(R.id.download_data_rl, DialPlateDownloadActivity.class);
        // Both plates must be listed before a grid row is used; row 0 is then taken to be Classic,
        // which the dial.classic reports below must match.
        AppRig.waitFor("the dial plates", () -> shows(page(dials, DialPlateDownloadFragment.class), "Classic")
                && shows(page(dials, DialPlateDownloadFragment.class), "Sport"));
        RecyclerView grid = page(dials, DialPlateDownloadFragment.class).findViewById(R.id.recyclerview);
        // RecyclerView children exist only after layout, which the wait above allows for;
        // getChildAt(0) is the first row laid out.
        grid.getChildAt(0).findViewById(R.id.dial_plate_name).performClick();
        DialPalateDetailsActivity details = AppRig.open(DialPalateDetailsActivity.class);
        Button button = details.findViewById(R.id.dial_palate_download_btn);
        assertEquals("Download", button.getText().toString());
        button.performClick();
        // The download goes to the watch as an installDial command; the post below plays the
        // watch's report for dial.classic.
        AppRig.waitFor("the download sent", () -> AppRig.post("/dev/commands", "sn", sn).toString().contains("installDial"));
        AppRig.post("/dev/dialStatus", "sn", sn, "apppackname", "dial.classic", "status", "3", "version", "3");
        AppRig.waitFor("done", () -> "Uninstall".equals(button.getText().toString()));
        button.performClick();
        AppRig.waitFor("the delete sent", () -> AppRig.post("/dev/commands", "sn", sn).toString().contains("deleteDial"));
        // After this report, the details screen must close rather than turn back to Download.
        AppRig.post("/dev/dialStatus", "sn", sn, "apppackname", "dial.classic", "status", "10");
        AppRig.waitFor("the details closed", details::isFinishing);
    }

    @Test
    public void myDialPlateDeletedLeavesTheList() throws Exception {
        String sn = annWithWatch("13900000024", "860000000000024");
        // The watch reports dial.sport as installed before the screen opens, so Sport is listed on
        // the installed-dial page.
        AppRig.post("/dev/apps", "sn", sn, "dials", "[{\"apppackname\":\"dial.sport\",\"version\":\"2\"}]");
        DialPlateDownloadActivity dials = fromDownloadTable(R.id.download_data_rl, DialPlateDownloadActivity.class);
        dials.findViewById(R.id.installed_dial_rbtn).performClick();
        AppRig.waitFor("my dial plate", () -> shows(page(dials, MyDialPlateDownloadFragment.class), "Sport"));
        ((RecyclerView) page(dials, MyDialPlateDownloadFragment.class).findViewById(R.id.recyclerview)).getChildAt(0).findViewById(R.id.dial_plate_name).performClick();
        DialPalateDetailsActivity details = AppRig.open(DialPalateDetailsActivity.class);
        // For a plate already on the watch, the first click on the same button sends deleteDial.
        details.findViewById(R.id.dial_palate_download_btn).performClick();
        AppRig.waitFor("the delete sent", () -> AppRig.post("/dev/commands", "sn", sn).toString().contains("deleteDial"));
        AppRig.post("/dev/dialStatus", "sn", sn, "apppackname", "dial.sport", "status", "10");
        // The delete report must both close the details and drop Sport from the installed page
        // still open behind it.
        AppRig.waitFor("gone", () -> details.isFinishing() && !shows(page(dials, MyDialPlateDownloadFragment.class), "Sport"));
    }

    // ---- eSIM: the watch (BLE) with its eUICC, and the SM-DP+ ----

    private static final String IMEI = "861234567890125", MAC = "11:22:33:44:55:77", ICCID = "89860112345678901234";
    /**
     * Only esimScreen sets these three; endEsim reads a null mWatch as a test that never built the
     * eSIM setup.
     */
    private EuiccStandIn mEuicc;
    private host.watch.WatchStandIn mWatch;
    private SmdpStandIn mSmdp;

    @After
    public void endEsim() {
        if (mWatch == null) return;
        mWatch.close();
        mSmdp.close();
        // Clearing the URL and resetting the LPA singleton keep one test's SM-DP+ address and LPA
        // state from reaching the next test.
        System.clearProperty(Es9Interceptor.SMDP_URL);
        LpaInterface.getInstance().reset();
        EsimRig.dropLpaInterface();
    }

    /**
     * Ann, whose watch has the eSIM feature and was paired over BLE before (pairing left its IMEI and
     * address), opens Mine > eSIM once the link is up. The watch's eUICC holds the given profile.
     */
    private ESimManagementActivity esimScreen(String phone, Boolean profileEnabled) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mSmdp = new SmdpStandIn(EsimRig.SMDP_ADDRESS);
        // start() returns the URL the SM-DP+ listens on. It goes into Es9Interceptor.SMDP_URL
        // before the LPA is dropped and the app is started.
        System.setProperty(Es9Interceptor.SMDP_URL, mSmdp.start());
        SmdpStandIn.trustInThisJvm();
        EsimRig.dropLpaInterface();
        mEuicc = new EuiccStandIn(EsimRig.EID, IMEI);
        // profileEnabled has three cases: null leaves the eUICC empty, while true or false adds
        // the one profile ICCID in that state.
        if (profileEnabled != null) mEuicc.addProfile(ICCID, "Work", "CU", profileEnabled, EsimRig.SMDP_ADDRESS);
        // The BLE watch wraps mEuicc, so the profile changes the tests make through the screens
        // can be checked on mEuicc afterwards.
        mWatch = new host.watch.WatchStandIn(IMEI, MAC, new host.esim.WatchStandIn(mEuicc));
        mWatch.advertise();
        // Written before login, with the same IMEI and MAC the watch advertises.
        SPUtils.setStringValue(app, "ble_imei", IMEI);
        SPUtils.setStringValue(app, "ble_address", MAC);
        bindWatch(phone, "imei", IMEI, "y_esim", "1");
        MainActivity main = AppRig.startLoggedIn(phone, "secret");
        AppRig.waitFor("the watch", () -> UserBean.getInstance().deviceBean != null);
        AppRig.waitFor("the BLE link", () -> BlueToothManager.getInstance(app).getState() == 5);
        main.findViewById(R.id.tab_mine_rl).performClick();
        // The Mine tab is built after the click, so this waits until the row is both in the tree
        // and shown.
        AppRig.waitFor("the eSIM row", () -> main.findViewById(R.id.esim_rl) != null && main.findViewById(R.id.esim_rl).isShown());
        main.findViewById(R.id.esim_rl).performClick();
        ESimManagementActivity esim = AppRig.open(ESimManagementActivity.class);
        // The screen reads the profiles behind a progress dialog; a user waits for it to close.
        lpaWait("the profiles read", () -> !ShadowDialog.getLatestDialog().isShowing());
        return esim;
    }

    /**
     * Waits for what goes over the LPA: each eSIM exchange crosses the BLE link in 20-byte pieces, so
     * a loaded machine may need more than AppRig's 10 s.
     */
    private static void lpaWait(String what, Callable<Boolean> done) throws Exception {
        // Runs up to three AppRig.waitFor rounds. A timeout's AssertionError in rounds 0 and 1
        // starts the next round, and the one from round 2 is rethrown with its message.
        for (int i = 0; ; i++) {
            try {
                AppRig.waitFor(what, done);
                return;
            } catch (AssertionError e) {
                if (i == 2) throw e;
            }
        }
    }

    @Test
    public void theWatchsProfileAndStateShown() throws Exception {
        ESimManagementActivity esim = esimScreen("13900000025", true);
        lpaWait("the profile", () -> shows(esim, ICCID) && shows(esim, "Activated") && shows(esim, IMEI));
    }

    @Test
    public void unicomAppGetsAProfileOntoTheWatch() throws Exception {
        ESimManagementActivity esim = esimScreen("13900000026", null);
        // "Open now" on tv_esim_open_immediately marks a watch without a profile. With a profile,
        // the same view offers "Delete profile", as deleteLeavesNoProfile uses it.
        lpaWait("no profile", () -> shows(esim, "Open now"));
        Application app = RuntimeEnvironment.getApplication();
        // The China Unicom app is installed and opens for chinaunicom://; the user allowed storage.
        PackageInfo unicomApp = new PackageInfo();
        unicomApp.packageName = CarrierApp.UNICOM;
        unicomApp.applicationInfo = new ApplicationInfo();
        unicomApp.applicationInfo.packageName = CarrierApp.UNICOM;
        shadowOf(app.getPackageManager()).installPackage(unicomApp);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("chinaunicom://")),
                new ResolveInfo());
        // Storage is granted because the app writes the caller file, checked further down, to
        // external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // UNICOM-26 is the matching ID in the activation code given at startActivation, which ties
        // this order and its ICCID to that activation.
        mSmdp.addOrder("UNICOM-26", ICCID, "Unicom", "CU", null);

        esim.findViewById(R.id.tv_esim_open_immediately).performClick();
        // The operator choice opens in a popup window; its carrier entry leads on to the
        // device-info screen.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.unicom_operator_tv).performClick();
        GetDeviceInfoAcivity info = AppRig.open(GetDeviceInfoAcivity.class);
        // The failure message lists every text on the screen, so a miss shows what appeared
        // instead of the IMEI line.
        assertTrue(AppRig.texts(info.getWindow().getDecorView()).toString(), shows(info, "IMEI: " + IMEI));
        info.findViewById(R.id.tv_btn_confirm).performClick();
        AccountConfigDowloadAcivity config = AppRig.open(AccountConfigDowloadAcivity.class);
        lpaWait("the Unicom app opened", () -> {
            // peekNextStartedActivity does not consume the intent, so the condition can be polled
            // repeatedly.
            Intent i = shadowOf(app).peekNextStartedActivity();
            return i != null && Uri.parse("chinaunicom://").equals(i.getData());
        });
        // The file by which the Unicom app learns which app called it.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "com.cu.rsp/" + app.getPackageName() + ".txt").isFile());
        // The Unicom app binds the exported service and starts the activation with its code.
        CarrierApp unicom = new CarrierApp(app, CarrierApp.UNICOM, 10126);
        Intent bind = new Intent(app, IRemoteService.class);
        // Robolectric creates the exported service, and the binder from its onBind is handed to
        // the carrier app as a bind would deliver it.
        IBinder remote = unicom.unicomBinder(Robolectric.buildService(IRemoteService.class, bind).create().get().onBind(bind),
                CarrierApp.UNICOM);
        unicom.readEuiccInfo(remote);
        assertEquals("info 1 " + IMEI + " Hoin " + EsimRig.EID + " 2", EsimRig.await(() -> unicom.nextAnswer(0)));
        // The activation code has the form LPA:1$address$matching-ID.
        unicom.startActivation(remote, "LPA:1$" + EsimRig.SMDP_ADDRESS + "$UNICOM-26");
        lpaWait("set up", config::isFinishing);
        assertTrue(shows(config, "Setup complete"));
        // Each layer is checked: the profile is enabled in the eUICC, the app stored the ICCID
        // under _enable_profile, and the watch received the progress message once flushed.
        assertTrue(mEuicc.profiles().get(0).enabled);
        assertEquals(ICCID, SPUtils.getStringValue(app, "_enable_profile"));
        mWatch.flush();
        assertTrue(mWatch.received.toString(), mWatch.received.contains(host.watch.WatchStandIn.ESIM_PROGRESS + " 0 100"));
    }

    @Test
    public void enableThenDisableFlipsTheState() throws Exception {
        ESimManagementActivity esim = esimScreen("13900000027", false);
        lpaWait("disabled", () -> shows(esim, "Not activated"));
        // enable_btn and disable_btn swap with the profile's state, so each wait checks both the
        // status text and which button is shown.
        esim.findViewById(R.id.enable_btn).performClick();
        lpaWait("enabled", () -> shows(esim, "Activated") && esim.findViewById(R.id.disable_btn).isShown());
        assertTrue(mEuicc.profiles().get(0).enabled);
        esim.findViewById(R.id.disable_btn).performClick();
        lpaWait("disabled again", () -> shows(esim, "Not activated") && esim.findViewById(R.id.enable_btn).isShown());
        assertFalse(mEuicc.profiles().get(0).enabled);
        // Each change's notification went on to the SM-DP+.
        assertEquals(Arrays.asList("enable " + ICCID, "disable " + ICCID), mSmdp.events());
    }

    @Test
    public void deleteLeavesNoProfile() throws Exception {
        ESimManagementActivity esim = esimScreen("13900000028", true);
        lpaWait("the profile", () -> shows(esim, "Delete profile"));
        // With a profile present this view deletes; the OK in the confirmation dialog carries the
        // delete out.
        esim.findViewById(R.id.tv_esim_open_immediately).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
        // All three must hold: the success text, the row back to Open now, and the ICCID gone from
        // the screen.
        lpaWait("deleted", () -> shows(esim, "Profile deleted") && shows(esim, "Open now") && !shows(esim, ICCID));
        assertTrue(mEuicc.profiles().isEmpty());
        mWatch.flush();
        assertTrue(mWatch.received.toString(), mWatch.received.contains(host.watch.WatchStandIn.ESIM_PROGRESS + " 1 100"));
    }

    @Test
    public void aDeleteTheCardRefusesIsShownAsFailed() throws Exception {
        ESimManagementActivity esim = esimScreen("13900000128", false);
        lpaWait("the profile", () -> shows(esim, "Not activated"));
        // Enabled on the watch meanwhile: the card refuses to delete an enabled profile.
        mEuicc.profiles().get(0).enabled = true;
        // The card was set to enabled just above without the screen knowing, so the screen still
        // offers a delete that the card then refuses.
        esim.findViewById(R.id.tv_esim_open_immediately).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
        lpaWait("the failure", () -> shows(esim, esim.getString(R.string.account_delete_fail)));
        // The refused delete leaves the profile in the eUICC.
        assertEquals(1, mEuicc.profiles().size());
    }
}
