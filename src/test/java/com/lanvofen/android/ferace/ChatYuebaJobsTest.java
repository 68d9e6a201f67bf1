package com.lanvofen.android.ferace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.activity.ChatActivity;
import com.lanvofen.android.ferace.activity.CreateYueBaActivity;
import com.lanvofen.android.ferace.activity.FriendInformationActivity;
import com.lanvofen.android.ferace.activity.InfoChooseActivity;
import com.lanvofen.android.ferace.activity.InfoEditActivity;
import com.lanvofen.android.ferace.activity.LocationMapActivity;
import com.lanvofen.android.ferace.activity.MainActivity;
import com.lanvofen.android.ferace.activity.PhotoPickActivity;
import com.lanvofen.android.ferace.activity.SearchResultActivity;
import com.lanvofen.android.ferace.activity.SearchYueBaActivity;
import com.lanvofen.android.ferace.activity.SingleChatListActivity;
import com.lanvofen.android.ferace.activity.YuebaDetailActivity;
import com.lanvofen.android.ferace.activity.YuebaDetailsViewActivity;
import com.lanvofen.android.ferace.activity.YuebaMemberActivity;
import com.lanvofen.android.ferace.activity.YuebaMemberAddActivity;
import com.lanvofen.android.ferace.activity.YuebaMemberSubActivity;
import com.lanvofen.android.ferace.activity.YuebaMemberTransferActivity;
import com.lanvofen.android.ferace.entity.Chat;
import com.lanvofen.android.ferace.fragment.MomentsFragment;
import com.lanvofen.android.ferace.fragment.MomentsYueBaFragment;
import com.lanvofen.android.ferace.utils.SmileUtils;
import com.lanvofen.android.ferace.utils.VoiceRecorder;

import host.cloud.CloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Chat and yueba jobs as a user meets them; the other users act through the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatYuebaJobsTest extends AppRig.Jobs {
    private static final String[] PLACE = {"baidu.location.lat", "baidu.location.lon", "baidu.location.city",
            "baidu.geocode.address", "baidu.geocode.poi"};
    private String mAnn, mBob, mCarl;

    /**
     * Runs after every test, so a place one test set never reaches a later test that does not call
     * atMainStreetPark.
     */
    @After
    public void leavePlace() {
        for (String p : PLACE) System.clearProperty(p);
    }

    /** Where the phone is, and the one place the map search knows there. */
    private static void atMainStreetPark() {
        // Sets coordinates, city, address and the single place the map search returns, so tests
        // that pick a location rely on row 0 being that place.
        System.setProperty("baidu.location.lat", "39.915");
        System.setProperty("baidu.location.lon", "116.404");
        System.setProperty("baidu.location.city", "Beijing");
        System.setProperty("baidu.geocode.address", "1 Main Street, Dongcheng, Beijing");
        System.setProperty("baidu.geocode.poi", "Main Street Park");
    }

    /** Ann (logged in on this phone), Bob and Carl; pX = the last digits of their phone numbers. */
    private MainActivity users(String p) throws Exception {
        mAnn = AppRig.account("1390000" + p + "01", "secret", "Ann");
        mBob = AppRig.account("1390000" + p + "02", "secret", "Bob");
        mCarl = AppRig.account("1390000" + p + "03", "secret", "Carl");
        // A blank 300x200 PNG under the app's external files directory becomes the one row the
        // Pictures provider lists.
        File pic = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "run" + p + ".png");
        pic.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", pic);
        AppRig.Pictures.install(pic.getAbsolutePath());
        // Mounted storage and these granted permissions are what the voice and picture steps run
        // under.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return AppRig.startLoggedIn("1390000" + p + "01", "secret");
    }

    /** A yueba made by its owner's phone, the others joined; returns its id. */
    private static String yueba(String owner, String name, String... members) throws Exception {
        AppRig.post("/api/createAppointment", "appointment.userid", owner, "appointment.name", name,
                "appointment.desction", name + " together", "lablejsonarr", "[{\"sportlabelid\":\"1\"}]");
        String id = CloudServer.str(AppRig.sCloud.find("yueba", "name", name), "id");
        // Each member joins with a separate call, as their own phone would make it.
        for (String m : members) AppRig.post("/api/joinYueba", "appointmentid", id, "userid", m);
        return id;
    }

    private static <T extends Fragment> T fragment(List<Fragment> in, Class<T> kind) {
        // Only a fragment whose view exists counts, so waitFor keeps idling until it is added and
        // created. Null means not yet.
        for (Fragment f : in) if (kind.isInstance(f) && f.getView() != null) return kind.cast(f);
        return null;
    }

    /** The MOMENTS tab with its yueba page, as a tap on the tab and on "yueba" opens it. */
    private static MomentsFragment yuebaTab(MainActivity main) throws Exception {
        // The MOMENTS fragment shows up only after the looper runs, so it is waited for before its
        // yueba radio button is tapped.
        main.findViewById(R.id.tab_moments_rl).performClick();
        AppRig.waitFor("the moments tab", () -> fragment(main.getSupportFragmentManager().getFragments(), MomentsFragment.class) != null);
        MomentsFragment moments = fragment(main.getSupportFragmentManager().getFragments(), MomentsFragment.class);
        moments.getView().findViewById(R.id.yueba_rbtn).performClick();
        return moments;
    }

    private static View yuebaPage(MomentsFragment moments) throws Exception {
        // The yueba page is a child of MomentsFragment, so it is looked up in the child fragment
        // manager.
        AppRig.waitFor("the yueba page", () -> fragment(moments.getChildFragmentManager().getFragments(), MomentsYueBaFragment.class) != null);
        return fragment(moments.getChildFragmentManager().getFragments(), MomentsYueBaFragment.class).getView();
    }

    private static void waitText(View v, String text) throws Exception {
        // Matches against the joined list's string, so text inside a longer view text counts too,
        // e.g. "All members" within "All members (2)".
        AppRig.waitFor(text, () -> AppRig.texts(v).toString().contains(text));
    }

    /** Taps row `index` of a list (or grid) once it has one. */
    private static void tapRow(AdapterView<?> list, int index) throws Exception {
        // The row is inflated fresh with getView and passed as the clicked view, with index
        // serving as both position and id.
        AppRig.waitFor("row " + index, () -> list.getAdapter() != null && list.getAdapter().getCount() > index);
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
    }

    /** Taps a view inside row `index` (the row's own listeners are set as it is drawn). */
    private static void tapInRow(AdapterView<?> list, int index, int id) throws Exception {
        AppRig.waitFor("row " + index, () -> list.getAdapter() != null && list.getAdapter().getCount() > index);
        // A freshly inflated row carries the listeners its adapter set while drawing it, so
        // clicking its child reaches the same handler a shown row has.
        list.getAdapter().getView(index, null, list).findViewById(id).performClick();
    }

    /** The group chat of the named yueba, from the yueba page of MOMENTS. */
    private static ChatActivity groupChat(MainActivity main, String name) throws Exception {
        // Taps the first row once the name is listed; in these tests Ann is in only one yueba when
        // this runs, so that row is the named one.
        View page = yuebaPage(yuebaTab(main));
        waitText(page, name);
        tapRow((AdapterView<?>) page.findViewById(R.id.listview), 0);
        return AppRig.open(ChatActivity.class);
    }

    private static YuebaDetailActivity detail(ChatActivity chat) throws Exception {
        // The menu button opens the yueba's detail screen, and "All members" showing means its
        // member data has arrived.
        chat.findViewById(R.id.menu_btn).performClick();
        YuebaDetailActivity detail = AppRig.open(YuebaDetailActivity.class);
        waitText(detail.getWindow().getDecorView(), "All members");
        return detail;
    }

    /** The child screen closes (after its own delay), and its result reaches the parent. */
    private static void done(Activity child, Activity parent) throws Exception {
        // Lets the child's own short delay pass on the main looper before waiting for it to finish
        // and handing its result back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AppRig.waitFor(child.getClass().getSimpleName() + " to close", child::isFinishing);
        AppRig.back(child, parent);
    }

    private static List<Chat> messages(ChatActivity chat) {
        // Reads the Chat items straight from the list's adapter, so rows not yet drawn count too.
        Adapter a = ((AdapterView<?>) chat.findViewById(R.id.listview)).getAdapter();
        List<Chat> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) out.add((Chat) a.getItem(i));
        return out;
    }

    private static boolean shows(ChatActivity chat, String content, int status) {
        // Content is matched as a substring and status exactly. In these tests, 1 marks Ann's sent
        // messages, 2 failed ones and 3 messages from Bob or Carl.
        for (Chat c : messages(chat)) if (String.valueOf(c.getContent()).contains(content) && c.getStatus() == status) return true;
        return false;
    }

    /** What another user's phone gets: its pushes (after logging in) and then its unread messages. */
    private static JsonArray pushesOf(String phone) throws Exception {
        // Logs in as that phone to get a session sn, then polls with wait 0 so the call returns
        // what is already queued.
        String sn = AppRig.post("/iot/login", "account", phone, "password", "secret").getAsJsonObject().get("sn").getAsString();
        return AppRig.post("/iot/poll", "sn", sn, "wait", "0").getAsJsonArray();
    }

    /** Switches to voice, holds the button, speaks two seconds (the microphone fills the file) and lets go. */
    private static void speakTwoSeconds(ChatActivity chat) throws Exception {
        chat.findViewById(R.id.btn_set_mode_voice).performClick();
        View speak = chat.findViewById(R.id.btn_press_to_speak);
        touch(speak, MotionEvent.ACTION_DOWN, 5);
        // While the button is held, the test writes an AMR header into the file the recorder was
        // given.
        VoiceRecorder rec = ReflectionHelpers.getField(chat, "mVoiceRecorder");
        try (FileOutputStream out = new FileOutputStream(rec.getVoiceFilePath())) {
            out.write("#!AMR\n".getBytes());
        }
        // Advances the main looper two seconds between press and release, so the hold lasts that
        // long on the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(speak, MotionEvent.ACTION_UP, 5);
    }

    private static void touch(View v, int action, float y) {
        // Down time and event time are the same, at x 5 and the given y, with no meta keys.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, y, 0));
    }

    @Test
    public void singleChatTextEmojiVoicePictureReachesThePeerAndStays() throws Exception {
        users("66");
        AppRig.post("/api/singleChat", "sendid", mBob, "receiveid", mAnn, "type", "3", "content", "Run tonight?");
        // Bob's profile (from a search, the rankings or a yueba) offers "send message".
        Intent profile = new Intent(RuntimeEnvironment.getApplication(), FriendInformationActivity.class)
                .putExtra("id", mBob).putExtra("nick_name_key", "Bob");
        FriendInformationActivity info = Robolectric.buildActivity(FriendInformationActivity.class, profile).setup().get();
        AppRig.waitFor("Bob's profile", () -> ReflectionHelpers.getField(info, "mBean") != null);
        info.findViewById(R.id.send_message_tv).performClick();
        ChatActivity chat = AppRig.open(ChatActivity.class);
        AppRig.waitFor("Bob's message", () -> shows(chat, "Run tonight?", 3));

        // Text with a smiley picked from the emoji page.
        chat.findViewById(R.id.iv_face_normal).performClick();
        ViewPager smileys = (ViewPager) chat.findViewById(R.id.vPager);
        // The emoji pager fills its pages only after the looper runs.
        AppRig.waitFor("the smileys", () -> smileys.getChildCount() > 0);
        View page = smileys.getChildAt(0);
        // The first cell of the first page puts SmileUtils.ee_1 into the message box, which " yes"
        // then follows.
        tapRow((AdapterView<?>) page.findViewById(R.id.gridview), 0);
        ((EditText) chat.findViewById(R.id.et_sendmessage)).append(" yes");
        chat.findViewById(R.id.btn_send).performClick();
        AppRig.waitFor("the text sent", () -> shows(chat, SmileUtils.ee_1 + " yes", 1));

        // A voice message: hold, speak two seconds (the microphone fills the file), let go.
        speakTwoSeconds(chat);

        // A picture from the phone's pictures.
        chat.findViewById(R.id.btn_more).performClick();
        chat.findViewById(R.id.btn_picture).performClick();
        PhotoPickActivity picker = AppRig.open(PhotoPickActivity.class);
        tapRow((AdapterView<?>) picker.findViewById(R.id.gridview), 0);
        AppRig.back(picker, chat);
        AppRig.waitFor("voice and picture sent", () -> AppRig.sCloud.all("talk", "sendid", mAnn).size() == 3);
        AppRig.waitFor("all marked sent", () -> {
            // Every outgoing message (direct 1) must reach status 1; one at any other status keeps
            // the wait going.
            for (Chat c : messages(chat)) if (c.getDirect() == 1 && c.getStatus() != 1) return false;
            return true;
        });

        // Bob's phone is pushed each of them and reads them.
        JsonArray pushes = pushesOf("13900006602");
        assertEquals(3, pushes.size());
        // Single-chat tags read s_, then the sender's id, then _ and the receiver's id.
        assertEquals("s_" + mAnn + "_" + mBob, pushes.get(0).getAsJsonObject().get("chatTag").getAsString());
        JsonArray unread = AppRig.post("/api/querySingleChatUnreadList", "sendid", mAnn, "receiveid", mBob).getAsJsonArray();
        // Voice and picture go once their uploads are done, in either order.
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < unread.size(); i++) {
            JsonObject m = unread.get(i).getAsJsonObject();
            String content = m.get("content").getAsString();
            sent.add(m.get("type").getAsString() + ":" + (content.startsWith(AppRig.sCloud.url() + "/files/") ? "file" : content));
        }
        // Sorting removes the order in which the two uploads finished.
        Collections.sort(sent);
        assertEquals("[1:file, 2:file, 3:" + SmileUtils.ee_1 + " yes]", sent.toString());

        // After a restart the conversation is read back from the phone's own store.
        chat.finish();
        AppRig.endProcess();
        AppRig.start();
        // This time through her own profile's messages: the recent conversations.
        Intent own = new Intent(RuntimeEnvironment.getApplication(), FriendInformationActivity.class)
                .putExtra("id", mAnn).putExtra("nick_name_key", "Ann");
        // Her own profile offers her recent conversations rather than send message.
        Robolectric.buildActivity(FriendInformationActivity.class, own).setup().get().findViewById(R.id.message_tv).performClick();
        SingleChatListActivity recent = AppRig.open(SingleChatListActivity.class);
        waitText(recent.getWindow().getDecorView(), "Bob");
        tapRow((AdapterView<?>) recent.findViewById(R.id.listview), 0);
        ChatActivity reopened = AppRig.open(ChatActivity.class);
        // Four messages: Bob's, plus Ann's text, voice and picture.
        AppRig.waitFor("the kept conversation", () -> messages(reopened).size() == 4);
        assertTrue(shows(reopened, "Run tonight?", 3));
        assertTrue(shows(reopened, SmileUtils.ee_1 + " yes", 1));
    }

    @Test
    public void groupChatOfAYueba() throws Exception {
        MainActivity main = users("67");
        String id = yueba(mBob, "Evening run", mAnn, mCarl);
        // Bob writes to the group before Ann opens it, so the chat must load his message.
        AppRig.post("/api/groupChat", "appointmentid", id, "userid", mBob, "type", "3", "content", "Meet at 7", "talksource", "1");
        ChatActivity chat = groupChat(main, "Evening run");
        AppRig.waitFor("Bob's message", () -> shows(chat, "Meet at 7", 3));
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("On my way");
        chat.findViewById(R.id.btn_send).performClick();
        AppRig.waitFor("the message sent", () -> shows(chat, "On my way", 1));
        // Carl's phone is pushed it, and it is his unread; Bob's message is read by Ann.
        assertEquals("g_" + id + "_" + mCarl, pushesOf("13900006703").get(1).getAsJsonObject().get("chatTag").getAsString());
        JsonArray carl = AppRig.post("/api/queryGroupChatUnreadList", "appointmentid", id, "userid", mCarl).getAsJsonArray();
        // Ann's message is Carl's second unread, while Ann has nothing unread left.
        assertEquals("On my way", carl.get(1).getAsJsonObject().get("content").getAsString());
        assertEquals(0, AppRig.post("/api/queryGroupChatUnreadList", "appointmentid", id, "userid", mAnn).getAsJsonArray().size());
    }

    @Test
    public void groupMessageOfARemovedMemberIsMarkedFailed() throws Exception {
        MainActivity main = users("65");
        String id = yueba(mBob, "Ridge run", mAnn);
        AppRig.post("/api/groupChat", "appointmentid", id, "userid", mBob, "type", "3", "content", "Heading out", "talksource", "1");
        ChatActivity chat = groupChat(main, "Ridge run");
        AppRig.waitFor("Bob's message", () -> shows(chat, "Heading out", 3));
        // The owner, Bob, removes Ann's membership row by its id while her chat is still open.
        String membership = CloudServer.str(AppRig.sCloud.find("yuebauser", "appointmentid", id, "userid", mAnn), "id");
        AppRig.post("/api/batchDeluser", "appointmentid", id, "userid", mBob, "ids", membership);
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("Wait for me");
        chat.findViewById(R.id.btn_send).performClick();
        // Kept on the phone as failed (the list may be reloaded from the store meanwhile).
        AppRig.waitFor("the send refused", () -> DataSupport.where("tag = ? and content = ? and status = ?",
                "g_" + id + "_" + mAnn, "Wait for me", "2").count(Chat.class) == 1);
        assertEquals(1, AppRig.sCloud.all("grouptalk", "appointmentid", id).size());
    }

    @Test
    public void voiceWhoseUploadFailsIsMarkedFailed() throws Exception {
        MainActivity main = users("64");
        String id = yueba(mBob, "Hill run", mAnn);
        ChatActivity chat = groupChat(main, "Hill run");
        CloudServer.Route upload = ReflectionHelpers.<Map<String, CloudServer.Route>>getField(AppRig.sCloud, "mRoutes").get("/api/upload");
        // The upload is refused (the cloud is out of space).
        AppRig.sCloud.route("/api/upload", r -> {
            // Every upload now fails with code 1002.
            throw new CloudServer.Fail(1002, "no space");
        });
        try {
            speakTwoSeconds(chat);
            // Kept on the phone as failed rather than left sending.
            AppRig.waitFor("the send failed", () -> DataSupport.where("tag = ? and type = ? and status = ?",
                    "g_" + id + "_" + mAnn, "5", "2").count(Chat.class) == 1);
        } finally {
            AppRig.sCloud.route("/api/upload", upload);
        }
        // No group message was posted for the voice whose upload failed.
        assertEquals(0, AppRig.sCloud.all("grouptalk", "appointmentid", id).size());
    }

    @Test
    public void newMessagePushOpensMoments() throws Exception {
        // Ann has never opened MOMENTS when the message comes.
        MainActivity main = users("68");
        // Bob's message comes while Ann is on the main screen and has never opened MOMENTS.
        AppRig.post("/api/singleChat", "sendid", mBob, "receiveid", mAnn, "type", "3", "content", "Hello");
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 5 carries the new message; its content intent is read back without being
        // fired.
        AppRig.waitFor("the notification", () -> shadowOf(nm).getNotification(5) != null);
        Intent open = shadowOf(shadowOf(nm).getNotification(5).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // MainActivity is singleTask: the tap hands the intent to the running one.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, open));
        // The tab is in place at once, on the chat list.
        MomentsFragment moments = fragment(main.getSupportFragmentManager().getFragments(), MomentsFragment.class);
        assertTrue(moments.isVisible());
        // The friend button is the one checked, not the yueba one.
        assertEquals(R.id.friend_rbtn, ((RadioGroup) moments.getView().findViewById(R.id.moments_rg)).getCheckedRadioButtonId());
    }

    @Test
    public void noYuebaYetRecommendsOneToJoin() throws Exception {
        MainActivity main = users("69");
        // Bob's yueba leaves Ann out, so she is in none and the recommendation list offers it.
        yueba(mBob, "Evening run");
        MomentsFragment moments = yuebaTab(main);
        View recommend = moments.getView().findViewById(R.id.recommend_layout);
        waitText(recommend, "Evening run");
        // The join button sits inside the recommended row.
        tapInRow((AdapterView<?>) recommend.findViewById(R.id.listview), 0, R.id.join_btn);
        View page = yuebaPage(moments);
        waitText(page, "Evening run");
        // Once Ann is in a yueba, the recommendation block no longer shows.
        assertFalse(recommend.isShown());
    }

    @Test
    public void createAYueba() throws Exception {
        atMainStreetPark();
        MainActivity main = users("70");
        MomentsFragment moments = yuebaTab(main);
        moments.getView().findViewById(R.id.moments_menu_iv).performClick();
        moments.getView().findViewById(R.id.create_yue_ba).performClick();
        CreateYueBaActivity create = AppRig.open(CreateYueBaActivity.class);

        create.findViewById(R.id.yueba_head_rl).performClick();
        PhotoPickActivity picker = AppRig.open(PhotoPickActivity.class);
        // The camera cell comes first.
        tapRow((AdapterView<?>) picker.findViewById(R.id.gridview), 1);
        AppRig.back(picker, create);
        // mLocImagePath is set once the picked picture has been compressed.
        AppRig.waitFor("the compressed picture", () -> ReflectionHelpers.getField(create, "mLocImagePath") != null);

        create.findViewById(R.id.yue_ba_name_rl).performClick();
        InfoEditActivity name = AppRig.open(InfoEditActivity.class);
        ((EditText) name.findViewById(R.id.edit_et)).setText("Dawn cyclists");
        name.findViewById(R.id.menu_btn).performClick();
        // The edit screen closes after its own delay, and then the name reaches the create screen.
        done(name, create);

        AppRig.waitFor("the labels", () -> !((List<?>) ReflectionHelpers.getField(create, "mList")).isEmpty());
        create.findViewById(R.id.sport_label_rl).performClick();
        InfoChooseActivity labels = AppRig.open(InfoChooseActivity.class);
        // Row 2 is the label saved as sportlabelid 3, as asserted at the end.
        tapRow((AdapterView<?>) labels.findViewById(R.id.listview), 2);
        labels.findViewById(R.id.confirm_tv).performClick();
        AppRig.back(labels, create);

        create.findViewById(R.id.activity_location_rl).performClick();
        LocationMapActivity map = AppRig.open(LocationMapActivity.class);
        // Picks the single place the search knows, set by atMainStreetPark.
        tapRow((AdapterView<?>) map.findViewById(R.id.location_listview), 0);
        map.findViewById(R.id.menu_btn).performClick();
        AppRig.back(map, create);
        String place = ((TextView) create.findViewById(R.id.tv_activity_location)).getText().toString();
        assertFalse(place.isEmpty());

        create.findViewById(R.id.create_btn).performClick();
        AppRig.waitFor("created", create::isFinishing);
        AppRig.back(create, main);
        waitText(yuebaPage(moments), "Dawn cyclists");
        JsonObject y = AppRig.sCloud.find("yueba", "name", "Dawn cyclists");
        assertEquals(mAnn, CloudServer.str(y, "userid"));
        assertTrue(CloudServer.str(y, "photourl").startsWith(AppRig.sCloud.url() + "/files/"));
        assertEquals("3", CloudServer.str(AppRig.sCloud.find("yuebalabel", "appointmentid", CloudServer.str(y, "id")), "sportlabelid"));
    }

    @Test
    public void searchAYuebaAndJoin() throws Exception {
        MainActivity main = users("71");
        // Two yuebas give the search one to leave out: "Lake" must match Lake swim alone.
        String id = yueba(mBob, "Lake swim");
        yueba(mBob, "Evening run");
        MomentsFragment moments = yuebaTab(main);
        moments.getView().findViewById(R.id.moments_menu_iv).performClick();
        moments.getView().findViewById(R.id.search_yue_ba).performClick();
        SearchYueBaActivity search = AppRig.open(SearchYueBaActivity.class);
        AppRig.waitFor("the search box", () -> search.findViewById(R.id.search_et) != null);
        ((EditText) search.findViewById(R.id.search_et)).setText("Lake");
        search.findViewById(R.id.search_tv).performClick();
        SearchResultActivity result = AppRig.open(SearchResultActivity.class);
        AdapterView<?> list = (AdapterView<?>) result.findViewById(R.id.search_result_list);
        waitText(result.getWindow().getDecorView(), "Lake swim");
        assertEquals(1, list.getAdapter().getCount());
        tapInRow(list, 0, R.id.join_btn);
        AppRig.waitFor("joined", () -> AppRig.sCloud.find("yuebauser", "appointmentid", id, "userid", mAnn) != null);
    }

    @Test
    public void viewAYuebaItsMembersAndJoin() throws Exception {
        MainActivity main = users("72");
        String id = yueba(mBob, "Hill walk", mCarl);
        MomentsFragment moments = yuebaTab(main);
        View recommend = moments.getView().findViewById(R.id.recommend_layout);
        waitText(recommend, "Hill walk");
        tapRow((AdapterView<?>) recommend.findViewById(R.id.listview), 0);
        YuebaDetailsViewActivity view = AppRig.open(YuebaDetailsViewActivity.class);
        // Two members before Ann joins: Bob and Carl.
        waitText(view.getWindow().getDecorView(), "All members (2)");
        view.findViewById(R.id.count_tv).performClick();
        YuebaMemberActivity members = AppRig.open(YuebaMemberActivity.class);
        waitText(members.getWindow().getDecorView(), "Carl");
        assertTrue(AppRig.texts(members.getWindow().getDecorView()).contains("Bob"));
        // The join button finishes the details screen once Ann has joined.
        view.findViewById(R.id.button).performClick();
        AppRig.waitFor("joined", view::isFinishing);
        waitText(yuebaPage(moments), "Hill walk");
        // A second details screen built from the same intent must show the count after Ann joined.
        YuebaDetailsViewActivity again = Robolectric.buildActivity(YuebaDetailsViewActivity.class, view.getIntent()).setup().get();
        waitText(again.getWindow().getDecorView(), "All members (3)");
    }

    @Test
    public void renameDeleteAndExitWhichDropsTheLocalChat() throws Exception {
        MainActivity main = users("73");
        // Ann owns this yueba and is its only member.
        String mine = yueba(mAnn, "Morning run");
        ChatActivity chat = groupChat(main, "Morning run");
        YuebaDetailActivity detail = detail(chat);
        detail.findViewById(R.id.name_layout).performClick();
        InfoEditActivity edit = AppRig.open(InfoEditActivity.class);
        ((EditText) edit.findViewById(R.id.edit_et)).setText("Dawn run");
        edit.findViewById(R.id.menu_btn).performClick();
        done(edit, detail);
        // The chat screen's title follows the rename.
        AppRig.waitFor("the new title", () -> AppRig.texts(chat.getWindow().getDecorView()).contains("Dawn run"));
        assertEquals("Dawn run", CloudServer.str(AppRig.sCloud.find("yueba", "id", mine), "name"));
        // Alone in it, the owner's button deletes it.
        detail.findViewById(R.id.button).performClick();
        // Deleting closes both the detail screen and the chat.
        AppRig.waitFor("deleted", () -> detail.isFinishing() && chat.isFinishing());
        assertEquals(null, AppRig.sCloud.find("yueba", "id", mine));

        // Ann leaves Bob's yueba: its chat on this phone goes too.
        String theirs = yueba(mBob, "Bob's climb", mAnn);
        AppRig.post("/api/groupChat", "appointmentid", theirs, "userid", mBob, "type", "3", "content", "Ropes ready", "talksource", "1");
        ChatActivity other = groupChat(main, "Bob's climb");
        AppRig.waitFor("Bob's message", () -> shows(other, "Ropes ready", 3));
        String tag = "g_" + theirs + "_" + mAnn;
        // One local row under this tag, Bob's message, before Ann leaves.
        assertEquals(1, DataSupport.where("tag = ?", tag).count(Chat.class));
        YuebaDetailActivity otherDetail = detail(other);
        // For a member who is not the owner, the same button leaves the yueba.
        otherDetail.findViewById(R.id.button).performClick();
        AppRig.waitFor("left", () -> otherDetail.isFinishing() && other.isFinishing());
        // The closing chat screen saves what it showed: the chat does not come back.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(other);
        // After the destroy, no local row is left under the tag.
        assertEquals(0, DataSupport.where("tag = ?", tag).count(Chat.class));
        assertEquals(null, AppRig.sCloud.find("yuebauser", "appointmentid", theirs, "userid", mAnn));
    }

    @Test
    public void movingTheMeetingPlaceSavesItsAddress() throws Exception {
        atMainStreetPark();
        MainActivity main = users("86");
        String id = yueba(mAnn, "Park run");
        YuebaDetailActivity detail = detail(groupChat(main, "Park run"));
        detail.findViewById(R.id.location_layout).performClick();
        LocationMapActivity map = AppRig.open(LocationMapActivity.class);
        tapRow((AdapterView<?>) map.findViewById(R.id.location_listview), 0);
        map.findViewById(R.id.menu_btn).performClick();
        AppRig.back(map, detail);
        // The address picked on the map is shown on the detail screen.
        String place = ((TextView) detail.findViewById(R.id.site_tv)).getText().toString();
        assertFalse(place.isEmpty());
        // The address goes to the server with the coordinates, so a reload shows it too.
        AppRig.waitFor("the new place saved", () -> place.equals(CloudServer.str(AppRig.sCloud.find("yueba", "id", id), "activityaddr")));
    }

    /** The grid cell of the member detail screen whose userid is `userid` ("+1" add, "-1" remove). */
    private static void tapMember(YuebaDetailActivity detail, String userid) throws Exception {
        // Each cell's item has a userid field holding a user's id, or "+1" and "-1" for the add
        // and remove cells; it is read by reflection.
        AdapterView<?> grid = (AdapterView<?>) detail.findViewById(R.id.gridview);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (userid.equals(ReflectionHelpers.getField(item, "userid"))) {
                tapRow(grid, i);
                return;
            }
        }
        // A missing cell fails here rather than tapping another one.
        throw new AssertionError("no cell " + userid);
    }

    @Test
    public void addMembersFromThoseIFollow() throws Exception {
        MainActivity main = users("74");
        String id = yueba(mAnn, "Park loop", mBob);
        // Ann follows Carl and Bob with type 0, so the add screen has both to list.
        AppRig.post("/api/focusOrCancel", "userid", mAnn, "focusid", mCarl, "type", "0");
        AppRig.post("/api/focusOrCancel", "userid", mAnn, "focusid", mBob, "type", "0");
        YuebaDetailActivity detail = detail(groupChat(main, "Park loop"));
        tapMember(detail, "+1");
        YuebaMemberAddActivity add = AppRig.open(YuebaMemberAddActivity.class);
        AdapterView<?> list = (AdapterView<?>) add.findViewById(R.id.listview);
        waitText(add.getWindow().getDecorView(), "Carl");
        // Carl is row 0 unless Bob is listed too, and then row 1.
        int carl = AppRig.texts(add.getWindow().getDecorView()).indexOf("Bob") < 0 ? 0 : 1;
        tapInRow(list, carl, R.id.status_iv);
        add.findViewById(R.id.commit_btn).performClick();
        AppRig.waitFor("added", add::isFinishing);
        AppRig.back(add, detail);
        waitText(detail.getWindow().getDecorView(), "All members (3)");
        assertTrue(AppRig.sCloud.find("yuebauser", "appointmentid", id, "userid", mCarl) != null);
    }

    @Test
    public void removeMembers() throws Exception {
        MainActivity main = users("75");
        String id = yueba(mAnn, "Track day", mBob, mCarl);
        YuebaDetailActivity detail = detail(groupChat(main, "Track day"));
        tapMember(detail, "-1");
        YuebaMemberSubActivity sub = AppRig.open(YuebaMemberSubActivity.class);
        // The title counts all three: Ann, Bob and Carl.
        assertEquals("All members (3)", ((TextView) sub.findViewById(R.id.title_tv)).getText().toString());
        AdapterView<?> list = (AdapterView<?>) sub.findViewById(R.id.listview);
        waitText(sub.getWindow().getDecorView(), "Bob");
        // Rows are sorted by name: Ann (the owner, not removable), Bob, Carl.
        tapInRow(list, 1, R.id.status_iv);
        sub.findViewById(R.id.commit_btn).performClick();
        AppRig.waitFor("removed", sub::isFinishing);
        AppRig.back(sub, detail);
        waitText(detail.getWindow().getDecorView(), "All members (2)");
        assertEquals(null, AppRig.sCloud.find("yuebauser", "appointmentid", id, "userid", mBob));
    }

    @Test
    public void transferOwnership() throws Exception {
        MainActivity main = users("76");
        String id = yueba(mAnn, "Trail crew", mBob);
        YuebaDetailActivity detail = detail(groupChat(main, "Trail crew"));
        detail.findViewById(R.id.transfer_layout).performClick();
        YuebaMemberTransferActivity transfer = AppRig.open(YuebaMemberTransferActivity.class);
        AdapterView<?> list = (AdapterView<?>) transfer.findViewById(R.id.listview);
        waitText(transfer.getWindow().getDecorView(), "Bob");
        // Row 0 is Bob, the only other member.
        tapInRow(list, 0, R.id.layout);
        // The confirm dialog's OK button hands the yueba over.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_btn).performClick();
        AppRig.waitFor("handed over", transfer::isFinishing);
        assertEquals(mBob, CloudServer.str(AppRig.sCloud.find("yueba", "id", id), "userid"));
        // Ann stays on as a member, with type 2, after the handover.
        assertEquals("2", CloudServer.str(AppRig.sCloud.find("yuebauser", "appointmentid", id, "userid", mAnn), "type"));
    }
}
