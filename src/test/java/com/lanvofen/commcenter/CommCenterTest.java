/*
 * Runs HoinIOT's login, token re-login and push channel against a CloudServer started per test,
 * both alone and with FeraceService turning pushes into the app's broadcasts, and runs
 * DownladManager against files the server serves. setUp points SkynetConfig at the server, creates
 * two users, records selected broadcasts and registers a listener that collects pushes and
 * failures. Tests trigger server events, such as a second login made over plain HTTP or a chat
 * sent through NetWorkManager. They then wait, with await() running the main looper, until the
 * expected broadcast, push or callback arrives.
 */
package com.lanvofen.commcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.lanvofen.android.ferace.App;
import com.lanvofen.android.ferace.AppRig;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.protocol.msg.OfflineMsg;
import com.lanvofen.android.ferace.service.FeraceService;
import com.lanvofen.commcenter.iot.HoinIOT;
import com.lanvofen.commcenter.iot.InitializeListener;
import com.lanvofen.commcenter.protocol.ReciveMsg;
import com.lanvofen.commcenter.service.ResultListener;
import com.lanvofen.commcenter.utils.SPUtils;
import com.lanvofen.commcenter.utils.downloadutil.DownladManager;
import com.s1.lib.config.SkynetConfig;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import host.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * HoinIOT's login and push channel (alone and feeding FeraceService), and the download manager,
 * against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommCenterTest {
    private CloudServer mServer;
    private HoinIOT mIot;
    private String mAnn, mBob;
    private final List<Intent> mBroadcasts = new ArrayList<>();
    private final List<ReciveMsg> mPushes = new ArrayList<>();
    private final List<String> mFailures = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server's address is read back through url(), never fixed in the test.
        mServer = new CloudServer().start(0);
        // The property must be set before load(), so the loaded config uses this test's server.
        System.setProperty(SkynetConfig.PROP_CLOUD_URL, mServer.url());
        SkynetConfig.load();
        // user() returns the new record's "id"; the first user is the account the tests log into.
        mAnn = user("13800000001");
        mBob = user("13800000002");
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(HoinIOT.ACTION_LOGIN_SUCC);
        filter.addAction(HoinIOT.ACTION_LOGIN_FAIL);
        filter.addAction(HoinIOT.ACTION_ACCESS);
        filter.addAction("ferace_action_new_chat_msg");
        filter.addAction("ferace_action_offline");
        // Registered on the application itself; RECEIVER_NOT_EXPORTED keeps the receiver to
        // broadcasts from this app.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Fresh singletons for this test's application.
        AppRig.endProcess();
        // getInstance is called after endProcess, so the instance uses this test's context.
        mIot = HoinIOT.getInstance(context);
        // Every push batch and every failure text is kept in order, so tests can check which came
        // first.
        mIot.registerDataChangeListener(new ResultListener() {
            @Override
            public void onResultSuccess(List<ReciveMsg> data) {
                mPushes.addAll(data);
            }

            @Override
            public void onResultFeilad(String errorInfo) {
                mFailures.add(errorInfo);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Logs out first, before the singletons are dropped and the server stops.
        mIot.logout();
        // Only the FeraceService test sets this, but it is cleared after every test.
        App.mHoinIOT = null;
        AppRig.endProcess();
        mServer.stop();
        System.clearProperty(SkynetConfig.PROP_CLOUD_URL);
    }

    @Test
    public void loginWithAWrongPasswordFailsAndWithTheRightOneOpensASession() {
        mIot.loginByUid("13800000001", "bad");
        await(() -> broadcast(HoinIOT.ACTION_LOGIN_FAIL) != null);
        // The server's reason comes back in the broadcast's "message" extra.
        assertEquals("wrong password", broadcast(HoinIOT.ACTION_LOGIN_FAIL).getStringExtra("message"));

        String sn = login();
        // The session the client got is stored on the server under the first user's id.
        assertEquals(mAnn, CloudServer.str(mServer.find("session", "sn", sn), "userid"));
        // A successful login broadcasts LOGIN_SUCC before ACCESS, and ACCESS carries the session
        // number "sn".
        assertTrue(mBroadcasts.indexOf(broadcast(HoinIOT.ACTION_LOGIN_SUCC)) < mBroadcasts.indexOf(broadcast(HoinIOT.ACTION_ACCESS)));

        // The next start logs in again with the saved token; the client's own old session ends quietly.
        mBroadcasts.clear();
        mIot.autoLogin();
        await(() -> broadcast(HoinIOT.ACTION_ACCESS) != null);
        String sn2 = broadcast(HoinIOT.ACTION_ACCESS).getStringExtra("sn");
        // The token login opens a new session and the server deletes the old one.
        assertFalse(sn.equals(sn2));
        assertEquals(null, mServer.find("session", "sn", sn));
        sleepLooping(300);
        // After 300 ms of looping, nothing has been pushed: replacing the client's own session
        // brings no offline message.
        assertTrue(mPushes.isEmpty());
    }

    @Test
    public void aSecondLoginElsewherePushesOfflineMsgAndEndsTheFirstSession() throws Exception {
        login();
        loginElsewhere();
        // A login on another device brings both an OfflineMsg push and a failure report.
        await(() -> !mPushes.isEmpty() && !mFailures.isEmpty());
        assertTrue(((OfflineMsg) mPushes.get(0)).content.contains("another device"));
        assertEquals("session ended", mFailures.get(0));
    }

    @Test
    public void feraceServiceTurnsPushesIntoTheAppsBroadcasts() throws Exception {
        // As App does: FeraceService answers the check-in by listening to the push channel.
        App.mHoinIOT = mIot;
        Context app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, FeraceService.class));
        // Runs the started service, so it is listening before initialize() checks in.
        AppRig.runServices();
        final boolean[] checkedIn = new boolean[1];
        mIot.initialize(new InitializeListener() {
            @Override
            public void onInitializeSuccess() {
                checkedIn[0] = true;
            }

            @Override
            public void onInitializeFailure() {
            }
        });
        // Login waits for the check-in, because FeraceService handles pushes only after it has
        // answered.
        await(() -> checkedIn[0]);
        login();
        sendChat(mBob, mAnn, "hi");
        await(() -> broadcast("ferace_action_new_chat_msg") != null);
        Intent chat = broadcast("ferace_action_new_chat_msg");
        assertEquals(1, chat.getIntExtra("_chat_type", 0));
        // A single chat is tagged "s_", then the sender id, "_", and the receiver id.
        assertEquals("s_" + mBob + "_" + mAnn, chat.getStringExtra("_chat_tag"));
        assertTrue(SPUtils.getBooleanValue(app, "_new_single_chat", false));
        // The new message also posts notification id 5 and sets the "_new_single_chat" flag.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5) != null);

        loginElsewhere();
        await(() -> broadcast("ferace_action_offline") != null);
        assertTrue(broadcast("ferace_action_offline").getStringExtra("content").contains("another device"));
    }

    @Test
    public void downloadWritesTheFileOrReportsFailure() throws Exception {
        // saveFile returns the URL the file can be fetched from.
        String url = mServer.saveFile("voice.amr", "AMR bytes".getBytes("UTF-8"));
        final List<String> result = new ArrayList<>();
        DownladManager.FileCacheManagerDownLoadListener listener = new DownladManager.FileCacheManagerDownLoadListener() {
            @Override
            public void onDownLoadSucceed(String filePath) {
                result.add(filePath);
            }

            @Override
            public void onDownLoadFailure() {
                result.add("failed");
            }

            @Override
            public void onDonwLoading(int flowSize) {
                // Progress is reported as a value from 0 to 100.
                assertTrue(flowSize >= 0 && flowSize <= 100);
            }
        };
        DownladManager manager = DownladManager.getInstance(RuntimeEnvironment.getApplication());
        manager.downloadFile(url, listener);
        await(() -> result.size() == 1);
        // The reported path names a file holding exactly the saved bytes.
        assertEquals("AMR bytes", new String(Files.readAllBytes(new File(result.get(0)).toPath()), "UTF-8"));
        // A file the server does not have ends in onDownLoadFailure, not in a success with an
        // empty file.
        manager.downloadFile(mServer.url() + "/files/missing.png", listener);
        await(() -> result.size() == 2);
        assertEquals("failed", result.get(1));
    }

    private String user(String phone) {
        // Every test user has the password "pw", with the phone number as nickname.
        return CloudServer.str(mServer.insert("user", CloudServer.obj("mobileNo", phone, "password", "pw", "nickName", phone)), "id");
    }

    private String login() {
        mIot.loginByUid("13800000001", "pw");
        await(() -> broadcast(HoinIOT.ACTION_ACCESS) != null);
        // Returns the session number from the ACCESS broadcast.
        return broadcast(HoinIOT.ACTION_ACCESS).getStringExtra("sn");
    }

    /** Bob's phone sends a text through the app's call. */
    private void sendChat(String from, String to, String text) {
        HashMap<String, String> msg = new HashMap<>();
        msg.put("sendid", from);
        msg.put("receiveid", to);
        msg.put("type", "3");
        msg.put("talksource", "1");
        msg.put("content", text);
        msg.put("source", "32");
        final Object[] reply = new Object[1];
        // The chat goes through the app's own network call, so the server pushes it as it would a
        // real message.
        NetWorkManager.getInstance().singleChat(msg, new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                reply[0] = object;
            }

            @Override
            public void onFail(ServerError error) {
                reply[0] = error;
            }
        });
        await(() -> reply[0] != null);
        // Success returns a String; a ServerError fails here, and the failure message shows its
        // text.
        assertTrue(String.valueOf(reply[0]), reply[0] instanceof String);
    }

    /** Ann's account logs in on another phone. */
    private void loginElsewhere() throws Exception {
        // A form-encoded login for the first user, sent over plain HTTP outside HoinIOT, which
        // starts a second session for the same account.
        HttpURLConnection c = (HttpURLConnection) new URL(mServer.url() + "/iot/login").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("account=13800000001&password=pw".getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
    }

    private Intent broadcast(String action) {
        // Returns the first broadcast with that action, so a repeated action still gives the
        // earliest intent.
        for (Intent i : mBroadcasts) if (action.equals(i.getAction())) return i;
        return null;
    }

    /** Lets the main looper run until the condition holds. */
    private static void await(BooleanSupplier condition) {
        // The 15-second limit is wall-clock time; the main looper keeps running while the test
        // waits.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("timed out");
            sleepLooping(5);
        }
    }

    private static void sleepLooping(long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            // Runs the tasks already due and then sleeps 2 ms, so network threads can post results
            // within the given time.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
