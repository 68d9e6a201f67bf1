package com.lanvofen.android.ferace.network;

import static org.junit.Assert.assertEquals;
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

import java.util.HashMap;
import java.util.function.Consumer;

/** Moments and yueba through NetWorkManager against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocialYuebaTest {
    private CloudServer mServer;
    private final NetWorkManager mNet = NetWorkManager.getInstance();
    private String mAnn, mBob;

    @Before
    public void setUp() throws Exception {
        mServer = new CloudServer().start(0);
        System.setProperty(SkynetConfig.PROP_CLOUD_URL, mServer.url());
        SkynetConfig.load();
        mAnn = CloudServer.str(mServer.insert("user", CloudServer.obj("mobileNo", "13800000001", "nickName", "Ann")), "id");
        mBob = CloudServer.str(mServer.insert("user", CloudServer.obj("mobileNo", "13800000002", "nickName", "Bob")), "id");
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty(SkynetConfig.PROP_CLOUD_URL);
    }

    @Test
    public void publishCommentLikeAndReadBackWithVisibility() throws Exception {
        ok(cb -> mNet.publishDynamic(map("userid", mAnn, "type", "1", "description", "Morning run",
                "contenturl", "http://127.0.0.1/a.jpg,http://127.0.0.1/b.jpg", "powertype", "1"), cb));
        ok(cb -> mNet.publishDynamic(map("userid", mAnn, "type", "3", "description", "For followers", "powertype", "2"), cb));
        HashMap<String, String> hot = map("userid", mBob, "isfocus", "0", "pageSize", "10", "curPage", "1");
        JSONArray seen = ok(cb -> mNet.getHotDynamics(hot, cb)).getJSONArray("data");
        assertEquals(1, seen.length());
        String id = seen.getJSONObject(0).getString("id");

        ok(cb -> mNet.commentDynamic(map("userid", mBob, "dynamicid", id, "content", "Nice pace"), cb));
        ok(cb -> mNet.likesOrCancel(map("userid", mBob, "dynamicid", id), cb));
        JSONObject post = ok(cb -> mNet.getHotDynamics(hot, cb)).getJSONArray("data").getJSONObject(0);
        assertEquals("Ann", post.getString("nickname"));
        assertEquals("1", post.getString("commentcount"));
        assertEquals("1", post.getString("likecount"));
        assertEquals("1", post.getString("isLikes"));
        HashMap<String, String> page = map("userid", mAnn, "dynamicid", id, "pageSize", "10", "curPage", "1");
        JSONObject comment = ok(cb -> mNet.getDynamicCommentVos(page, cb)).getJSONArray("data").getJSONObject(0);
        assertEquals("Nice pace", comment.getString("content"));
        assertEquals("Bob", comment.getString("nickname"));
        assertEquals("Bob", ok(cb -> mNet.getLikesUser(page, cb)).getJSONArray("data").getJSONObject(0).getString("nickname"));

        // Following Ann opens her followers-only post to Bob's feed.
        ok(cb -> mNet.focusOrCancel(mBob, mAnn, "0", cb));
        HashMap<String, String> feed = map("userid", mBob, "isfocus", "1", "pageSize", "10", "curPage", "1");
        JSONObject latest = ok(cb -> mNet.getDynamics(feed, cb)).getJSONArray("data").getJSONObject(0);
        assertEquals("For followers", latest.getString("description"));
        assertEquals("1", latest.getString("isFocus"));
        ok(cb -> mNet.likesOrCancel(map("userid", mBob, "dynamicid", id), cb));
        assertEquals("0", ok(cb -> mNet.getDynamics(feed, cb)).getJSONArray("data").getJSONObject(1).getString("likecount"));
    }

    @Test
    public void createJoinAndListMembersOfAYueba() throws Exception {
        ok(cb -> mNet.createAppointment(map("appointment.userid", mAnn, "appointment.name", "Lake runners",
                "appointment.activitylat", "22.5", "appointment.activitylon", "114.0", "appointment.desction", "Sundays",
                "lablejsonarr", "[{\"sportlabelid\":\"1\"}]"), cb));
        HashMap<String, String> search = map("nouserid", mBob, "sportlabelid", "1", "pageSize", "10", "curPage", "1");
        JSONObject found = ok(cb -> mNet.queryYuebaList(search, cb)).getJSONArray("data").getJSONObject(0);
        assertEquals("Lake runners", found.getString("name"));
        String id = found.getString("id");

        ok(cb -> mNet.joinYueba(map("appointmentid", id, "userid", mBob), cb));
        assertEquals(3004, call(cb -> mNet.joinYueba(map("appointmentid", id, "userid", mBob), cb)).getInt("retCode"));
        JSONObject detail = ok(cb -> mNet.queryYuebaDetail(map("id", id, "userid", mBob), cb)).getJSONObject("data");
        JSONArray users = detail.getJSONArray("userlist");
        assertEquals(2, users.length());
        assertEquals("1", users.getJSONObject(0).getString("type"));
        assertEquals("Bob", users.getJSONObject(1).getString("username"));
        assertEquals("2", detail.getJSONObject("appointment").getString("hadjoinnum"));
        assertEquals("Running", detail.getJSONArray("labellist").getJSONObject(0).getString("labelname"));
        // Groups Bob is in are no longer offered to him.
        assertEquals(0, ok(cb -> mNet.queryYuebaList(search, cb)).getJSONArray("data").length());
        assertEquals("Lake runners", ok(cb -> mNet.queryMyYuebaList(map("userid", mBob), cb))
                .getJSONArray("data").getJSONObject(0).getString("name"));
    }

    private static HashMap<String, String> map(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** The reply of a call that reached the server, delivered on the main looper. */
    private static JSONObject call(Consumer<RequestCallback> request) throws Exception {
        final Object[] result = new Object[1];
        request.accept(new RequestCallback() {
            @Override
            public void onSuccess(Object object) {
                result[0] = object;
            }

            @Override
            public void onFail(ServerError error) {
                result[0] = error;
            }
        });
        for (long end = System.currentTimeMillis() + 15000; result[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        assertTrue("no reply: " + result[0], result[0] instanceof String);
        return new JSONObject((String) result[0]);
    }

    private static JSONObject ok(Consumer<RequestCallback> request) throws Exception {
        JSONObject reply = call(request);
        assertEquals(reply.toString(), 0, reply.getInt("retCode"));
        return reply;
    }
}
