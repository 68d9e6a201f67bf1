package com.lanvofen.android.ferace.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.s1.lib.config.SkynetConfig;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import host.cloud.CloudServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;
import java.util.function.Consumer;

/** NetWorkManager through the request framework against the cloud stand-in: one round trip per group. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetWorkManagerTest {
    private static final String PKG = "com.hoinnet.android.cmcc.wear";
    private CloudServer mServer;
    private final NetWorkManager mNet = NetWorkManager.getInstance();

    @Before
    public void setUp() throws Exception {
        mServer = new CloudServer().start(0);
        System.setProperty(SkynetConfig.PROP_CLOUD_URL, mServer.url());
        SkynetConfig.load();
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty(SkynetConfig.PROP_CLOUD_URL);
    }

    @Test
    public void registerChangePasswordAndEditProfile() throws Exception {
        String userId = register("13800000001", "pw1");
        String session = login("13800000001", "pw1");
        JSONObject info = ok(cb -> mNet.getUserInfo(map("curSn", session, "appPackName", PKG), cb));
        assertEquals("13800000001", info.getJSONObject("data").getString("mobileNo"));

        assertEquals(1011, call(cb -> mNet.updPassword(map("userId", userId, "oldPassword", "bad", "newPassword", "pw2"), cb)).getInt("retCode"));
        ok(cb -> mNet.updPassword(map("userId", userId, "oldPassword", "pw1", "newPassword", "pw2"), cb));
        login("13800000001", "pw2");

        File photo = File.createTempFile("avatar", ".jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            out.write("jpeg bytes".getBytes("UTF-8"));
        }
        String url = ok(cb -> mNet.upload("p_appPic", photo.getPath(), userId, cb)).getString("url");
        assertEquals("jpeg bytes", get(url));
        JSONObject profile = ok(cb -> mNet.updateUserInfo(map("userId", userId, "appPackName", PKG, "photoId", url), cb)).getJSONObject("data");
        assertEquals(url, profile.getString("photoId"));
    }

    @Test
    public void bindWatchWithTheCodeItShowsThenListAndLocateIt() throws Exception {
        String userId = register("13800000002", "pw");
        String sn = bindWatch(userId, "860000000000002");
        JSONObject device = ok(cb -> mNet.getUserDeviceList(userId, PKG, cb)).getJSONArray("data").getJSONObject(0);
        assertEquals("860000000000002", device.getString("imei"));
        assertEquals(1, device.getInt("status"));

        ok(cb -> mNet.watchUploadLocation(map("sn", sn), cb));
        assertEquals("reportLocation", watchCommands(sn).getJSONObject(0).getString("command"));
        dev("location", "sn", sn, "lat", "22.54", "lng", "114.05", "locationType", "1");
        JSONObject gps = ok(cb -> mNet.qryDeviceLastTrack(sn, cb)).getJSONObject("data").getJSONArray("dataList")
                .getJSONObject(0).getJSONObject("gpsinfo");
        assertEquals("22.54", gps.getString("lat"));
    }

    @Test
    public void installAnAppAndADialThenTheWatchReportsThemInstalled() throws Exception {
        String userId = register("13800000003", "pw");
        String sn = bindWatch(userId, "860000000000003");
        HashMap<String, String> app = map("sn", sn, "userid", userId, "packagename", "com.watch.music");
        ok(cb -> mNet.installAppOrUp(app, cb));
        HashMap<String, String> query = map("sn", sn, "phonePackagename", PKG, "watchAppPackagename", "com.watch.music");
        assertEquals("1", ok(cb -> mNet.getApplication(query, cb)).getJSONObject("data").getString("status"));
        dev("appStatus", "sn", sn, "apppackname", "com.watch.music", "command", "install", "status", "5", "version", "2");
        JSONObject installed = ok(cb -> mNet.getInstalledApps(map("sn", sn, "pageSize", "10", "curPage", "1"), cb))
                .getJSONArray("data").getJSONObject(0);
        assertEquals("com.watch.music", installed.getString("packagename"));
        assertEquals("5", installed.getString("status"));

        ok(cb -> mNet.downOrDeleteDialPlate(map("sn", sn, "packid", "2", "type", "1", "userid", userId, "source", "32"), cb));
        dev("dialStatus", "sn", sn, "apppackname", "dial.sport", "command", "install", "status", "3", "version", "1");
        JSONObject dial = new JSONArray(ok(cb -> mNet.getMyDialPlateList(map("sn", sn, "code", "WATCH-CMCC"), cb)).getString("data"))
                .getJSONObject(0);
        assertEquals("dial.sport", dial.getString("apppackname"));
        assertEquals("11", dial.getString("currstatus")); // version 1 on the watch, 2 in the store
    }

    @Test
    public void theWatchUploadsStepsAndASessionThenTheAppReadsThem() throws Exception {
        String sn = bindWatch(register("13800000004", "pw"), "860000000000004");
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        dev("steps", "sn", sn, "stepNum", "4321", "calorie", "120", "stepDistance", "3000", "time", now);
        ok(cb -> mNet.upStepTarget(map("sn", sn, "target", "8000"), cb));
        JSONObject step = ok(cb -> mNet.queryStep(sn, null, cb)).getJSONObject("data");
        assertEquals("4321", step.getString("stepNum"));
        assertEquals("8000", step.getString("target"));

        dev("sport", "sn", sn, "type", "2", "info", "{\"startTime\":\"" + now + "\",\"endTime\":\"" + now
                + "\",\"distance\":\"5200\",\"calorie\":\"300\",\"sportMinit\":\"1800\"}");
        JSONObject history = ok(cb -> mNet.qrySportHisData(map("sn", sn, "type", "", "pageSize", "20", "curPage", "1"), cb));
        assertEquals(1, history.getJSONObject("page").getInt("counts"));
        assertEquals("5200", history.getJSONArray("data").getJSONObject(0).getString("distance"));
        JSONArray rings = ok(cb -> mNet.queryDoingLogActivity(sn, now.substring(0, 10), cb)).getJSONArray("data");
        assertEquals("420", rings.getJSONObject(0).getString("turrentTotal")); // session + step calories
        assertEquals("30", rings.getJSONObject(1).getString("turrentTotal")); // minutes
    }

    @Test
    public void aPlanTracksTheSessionsOfItsDaysAndCanBeGivenUp() throws Exception {
        String userId = register("13800000005", "pw");
        String sn = bindWatch(userId, "860000000000005");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        HashMap<String, String> start = map("typeid", "1", "userid", userId, "sn", sn, "begindate", today);
        String planId = ok(cb -> mNet.saveMyPlan(start, cb)).getString("data");
        assertEquals(11032, call(cb -> mNet.saveMyPlan(start, cb)).getInt("retCode"));

        dev("sport", "sn", sn, "type", "2", "info", "{\"startTime\":\"" + today + " 07:00:00\",\"distance\":\"400\"}");
        JSONObject detail = ok(cb -> mNet.queryMyPlanDetail(map("myPlanId", planId), cb)).getJSONObject("data");
        assertEquals("1", detail.getJSONArray("detailList").getJSONObject(0).getString("finishstatus"));
        assertEquals("1", detail.getJSONObject("myPlan").getString("sportdays"));

        ok(cb -> mNet.giveUpPlan(map("userid", userId, "sn", sn, "myplanid", planId), cb));
        JSONObject plan = ok(cb -> mNet.queryMyPlan(map("userid", userId, "appPackName", PKG, "sn", sn), cb))
                .getJSONArray("data").getJSONObject(0);
        assertEquals("3", plan.getString("status"));
    }

    @Test
    public void medalsFollowTheWatchDataAndSubscriptionsAcceptOnlyKnownTypes() throws Exception {
        String userId = register("13800000006", "pw");
        String sn = bindWatch(userId, "860000000000006");
        assertEquals(0, ok(cb -> mNet.getMedalList(sn, cb)).getJSONObject("data").getJSONArray("myMedalList").length());
        dev("sport", "sn", sn, "type", "1", "info", "{\"startTime\":\"2024-05-01 07:00:00\",\"distance\":\"900\"}");
        JSONObject medal = ok(cb -> mNet.getMedalList(sn, cb)).getJSONObject("data").getJSONArray("myMedalList").getJSONObject(0);
        assertEquals(1, medal.getInt("medalid"));
        assertEquals(1, medal.getInt("remindstatus"));

        HashMap<String, String> bad = map("userId", userId, "status", "1", "content", "[{\"id\":\"99\",\"value\":\"\"}]");
        assertEquals(1053, call(cb -> mNet.updateMySubscribe(bad, cb)).getInt("retCode"));
        ok(cb -> mNet.updateMySubscribe(map("userId", userId, "status", "1", "content", "[{\"id\":\"1\",\"value\":\"Shenzhen\"}]"), cb));
        JSONObject mine = ok(cb -> mNet.queryMySubscribe(map("userId", userId), cb)).getJSONObject("data");
        assertEquals(1, mine.getInt("status"));
        assertEquals("Shenzhen", mine.getJSONArray("content").getJSONObject(0).getString("value"));
    }

    @Test
    public void aServerErrorReachesOnFailOnTheMainThread() throws Exception {
        Result r = run(cb -> mNet.upGrade(map("sn", "x", "curtVersionList", "not json", "userid", "1"), cb));
        assertNotNull(r.mFail);
        assertEquals(500, r.mFail.code);
        assertTrue(r.mOnMain);
    }

    // ---- helpers: the app's calls, and the watch's own calls to the stand-in ----

    private String register(String phone, String password) throws Exception {
        ok(cb -> mNet.validatePhoneOrMail(false, phone, "2", cb));
        JSONArray codes = new JSONObject(get(mServer.url() + "/test/codes?target=" + phone)).getJSONArray("data");
        String code = codes.getString(codes.length() - 1);
        ok(cb -> mNet.compareVerifyCode(phone, code, cb));
        ok(cb -> mNet.regUser(map("phone", phone, "verifyCode", code, "company", "cmcc", "password", password, "appPackName", PKG), cb));
        return http("/iot/login", "account", phone, "password", password).getJSONObject("data").getString("userId");
    }

    private String login(String phone, String password) throws Exception {
        JSONObject r = http("/iot/login", "account", phone, "password", password);
        assertEquals(0, r.getInt("retCode"));
        return r.getJSONObject("data").getString("sn");
    }

    /** The watch checks in, shows the code the server sends it, and the user types that code. */
    private String bindWatch(String userId, String imei) throws Exception {
        String sn = dev("checkin", "imei", imei).getJSONObject("data").getString("sn");
        ok(cb -> mNet.sendVerificationCode(userId, imei, PKG, cb));
        String code = watchCommands(sn).getJSONObject(0).getString("code");
        ok(cb -> mNet.compareVerificationCode(userId, imei, code, cb));
        ok(cb -> mNet.bindDevice(map("userId", userId, "imei", imei, "deviceNicName", "My watch", "simPhone", "13900000000",
                "emergencyContacts", "[]"), cb));
        return sn;
    }

    private JSONArray watchCommands(String sn) throws Exception {
        return dev("commands", "sn", sn).getJSONArray("data");
    }

    private JSONObject dev(String name, String... kv) throws Exception {
        JSONObject r = http("/dev/" + name, kv);
        assertEquals(r.toString(), 0, r.getInt("retCode"));
        return r;
    }

    private JSONObject http(String path, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(mServer.url() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes("UTF-8"));
        return new JSONObject(read(c.getInputStream()));
    }

    private static String get(String url) throws Exception {
        return read(new URL(url).openStream());
    }

    private static String read(InputStream in) {
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    private static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static class Result implements RequestCallback {
        Object mOk;
        ServerError mFail;
        boolean mOnMain;
        volatile boolean mDone;

        @Override
        public void onSuccess(Object object) {
            mOk = object;
            finish();
        }

        @Override
        public void onFail(ServerError error) {
            mFail = error;
            finish();
        }

        private void finish() {
            mOnMain = Looper.myLooper() == Looper.getMainLooper();
            mDone = true;
        }
    }

    /** Runs a call and lets the main looper deliver its callback. */
    private static Result run(Consumer<RequestCallback> request) throws InterruptedException {
        Result r = new Result();
        request.accept(r);
        for (long end = System.currentTimeMillis() + 15000; !r.mDone && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        assertTrue("no callback", r.mDone);
        return r;
    }

    /** The reply of a call that reached the server, whatever its retCode. */
    private static JSONObject call(Consumer<RequestCallback> request) throws Exception {
        Result r = run(request);
        assertTrue("failed: " + r.mFail, r.mOk instanceof String && r.mOnMain);
        return new JSONObject((String) r.mOk);
    }

    /** The reply of a call that must succeed (retCode 0). */
    private static JSONObject ok(Consumer<RequestCallback> request) throws Exception {
        JSONObject reply = call(request);
        assertEquals(reply.toString(), 0, reply.getInt("retCode"));
        return reply;
    }
}
