package com.lanvofen.android.ferace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravonor.lpa.service.LpaService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.activity.MainActivity;
import com.lanvofen.android.ferace.bluetooth.BluetoothLeService;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.view.CustomEditText;
import com.lanvofen.commcenter.iot.HoinIOT;
import com.s1.lib.config.SkynetConfig;

import host.cloud.CloudServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Shared by the start and the tests of the jobs at it: the cloud stand-in on a free port, the
 * services App starts (Robolectric only records startService), and moving between screens as a
 * user does, with the main looper idled while the stand-in's replies come in on other threads.
 */
public final class AppRig {

    public static CloudServer sCloud;
    private static final Set<String> sServices = new HashSet<>();

    /** From @BeforeClass: App.onCreate of every test after it reaches this stand-in. */
    public static CloudServer startCloud() throws Exception {
        sCloud = new CloudServer().start(0);
        System.setProperty(SkynetConfig.PROP_CLOUD_URL, sCloud.url());
        SkynetConfig.load();
        return sCloud;
    }

    public static void stopCloud() {
        sCloud.stop();
        System.clearProperty(SkynetConfig.PROP_CLOUD_URL);
        SkynetConfig.load();
    }

    /** From @After: the process ends, so the singletons bound to this test's App go too. */
    public static void endProcess() throws Exception {
        Field f = HoinIOT.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        HoinIOT iot = (HoinIOT) f.get(null);
        if (iot != null) {
            // Its long poll stops once the session is no longer its own.
            Field sn = HoinIOT.class.getDeclaredField("mSn");
            sn.setAccessible(true);
            sn.set(iot, null);
        }
        f.set(null, null);
        Field ble = Class.forName("com.lanvofen.android.ferace.bluetooth.BlueToothManager").getDeclaredField("instance");
        ble.setAccessible(true);
        ble.set(null, null);
        UserBean.getInstance().destory();
        // A new process starts with no recent tap, so the next test's first tap isn't taken as a double tap.
        Field click = ContextUtil.class.getDeclaredField("sLastClick");
        click.setAccessible(true);
        click.set(null, 0L);
        sServices.clear();
    }

    /**
     * Creates the services started so far (once each) and the two the start binds, as the system
     * would: before the main looper runs again, so none misses a broadcast queued for it.
     */
    public static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (sServices.add("bound")) {
            for (Class<? extends Service> c : Arrays.asList(LpaService.class, BluetoothLeService.class)) {
                Intent b = new Intent(app, c);
                // Robolectric records a bind as a start too: the bound one is the only one.
                sServices.add(c.getName());
                Service service = Robolectric.buildService(c, b).get();
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(b, b.getComponent(), service.onBind(b));
                service.onCreate();
            }
        }
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String cls = i.getComponent().getClassName();
            if (sServices.add(cls)) {
                Service service = Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), i).get();
                service.onCreate();
                service.onStartCommand(i, 0, 1);
            }
        }
    }

    /** Idles the main looper (and runs started services) until done holds, at most 10 s. */
    public static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** Launches RepeaterActivity as the launcher does, lets the 1 s splash run, returns the screen it opened. */
    public static Activity start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        runServices();
        // Screens started before this start (and never opened) are no part of it.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return open(Activity.class);
    }

    /** Opens the last started screen of the given kind (skipping others started meanwhile), resumed. */
    public static <T extends Activity> T open(Class<T> kind) throws Exception {
        Intent found = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Intents for other apps (settings, permissions) have no component here.
            if (i.getComponent() != null && kind.isAssignableFrom(Class.forName(i.getComponent().getClassName()))) found = i;
        }
        if (found == null) throw new AssertionError("no " + kind.getSimpleName() + " was started");
        return kind.cast(Robolectric.buildActivity(Class.forName(found.getComponent().getClassName())
                .asSubclass(Activity.class), found).setup().get());
    }

    /** Child has finished: its result reaches the screen that started it, as on going back. */
    public static void back(Activity child, Activity parent) {
        if (!child.isFinishing()) throw new AssertionError(child.getClass().getSimpleName() + " did not finish");
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The verification codes the stand-in sent to this phone (what the user reads in the SMS), newest last. */
    public static String code(String phone) throws Exception {
        try (InputStream in = new URL(sCloud.url() + "/test/codes?target=" + phone).openStream()) {
            JsonArray codes = JsonParser.parseReader(
                    new InputStreamReader(in, "UTF-8")).getAsJsonObject().getAsJsonArray("data");
            return codes.size() == 0 ? null : codes.get(codes.size() - 1).getAsString();
        }
    }

    /** An account at the stand-in, as registering leaves it; returns its user id. */
    public static String account(String phone, String password, String nick) {
        JsonObject u = new JsonObject();
        u.addProperty("mobileNo", phone);
        u.addProperty("password", password);
        u.addProperty("nickName", nick);
        u.addProperty("interests", "");
        u.add("oauth", new JsonArray());
        return sCloud.insert("user", u).get("id").getAsString();
    }

    /** A watch checked in (with the given fields, as it does) and bound to the user as binding leaves it; returns its sn. */
    public static String boundWatch(String userId, String nick, String status, String... checkIn) throws Exception {
        String sn = post("/dev/checkin", checkIn).getAsJsonObject().get("sn").getAsString();
        JsonObject b = new JsonObject();
        b.addProperty("userId", userId);
        b.addProperty("sn", sn);
        b.addProperty("status", status);
        b.addProperty("deviceNickName", nick);
        sCloud.insert("binding", b);
        return sn;
    }

    /** A call at the stand-in as another party makes it (the watch, another user's phone); returns the reply's data. */
    public static JsonElement post(String path, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(sCloud.url() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        try (InputStream in = c.getInputStream()) {
            JsonObject r = JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
            if (r.get("retCode").getAsInt() != 0) throw new AssertionError(path + ": " + r);
            return r.get("data");
        }
    }

    /** Types phone and password on the login screen and taps log in. */
    public static void logIn(Activity login, String phone, String password) {
        ((CustomEditText) login.findViewById(R.id.account_et)).setText(phone);
        ((CustomEditText) login.findViewById(R.id.password_et)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /** From the start to MainActivity with the user's profile loaded from the stand-in. */
    public static MainActivity startLoggedIn(String phone, String password) throws Exception {
        Activity login = start();
        logIn(login, phone, password);
        waitFor("login", login::isFinishing);
        MainActivity main = open(MainActivity.class);
        waitFor("the user's profile", () -> phone.equals(UserBean.getInstance().mobileNo));
        return main;
    }

    /** The texts a user sees: each shown text view's text, or its hint while empty. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (!v.isShown()) return out;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) out.add(s.toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The frame of the jobs tests: the cloud stand-in for the class, the process ended after each test. */
    public abstract static class Jobs {
        @BeforeClass
        public static void cloud() throws Exception {
            startCloud();
        }

        @AfterClass
        public static void stop() {
            stopCloud();
        }

        @After
        public void end() throws Exception {
            endProcess();
        }
    }

    /** A phone's provider the app only reads (its contacts, its pictures): a test gives query alone. */
    public abstract static class ReadOnlyProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** An NV21 frame of the camera's preview size whose luminance plane shows the QR code of text. */
    public static byte[] frameOf(String text, int width, int height) throws Exception {
        int side = Math.min(width, height);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                frame[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    /** The phone's pictures as MediaStore lists them: one row (path, name, date added) per file given. */
    public static class Pictures extends ReadOnlyProvider {
        static String[] sFiles = {};

        public static void install(String... files) {
            sFiles = files;
            Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String f : sFiles) c.addRow(new Object[] {f, new File(f).getName(), new File(f).lastModified() / 1000});
            return c;
        }
    }
}
