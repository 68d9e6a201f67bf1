// Part of the stand-in for the maker's cloud (host.cloud.CloudServer): its IoT push channel.
package host.cloud;

import static host.cloud.CloudServer.obj;
import static host.cloud.CloudServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import host.cloud.CloudServer.Fail;
import host.cloud.CloudServer.Req;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The IoT push channel of the cloud stand-in (what HoinIOT talks to): check-in, log in by
 * account, third party or token, log out, and the long poll that hands out the queued pushes.
 * One live session per user: a new login ends the older one, which gets an OfflineMsg.
 */
class IotRoutes implements CloudServer.Routes {

    @Override
    public void register(CloudServer s) {
        s.route("/iot/checkin", r -> obj("time", CloudServer.now("yyyy-MM-dd HH:mm:ss")));
        s.route("/iot/login", r -> {
            JsonObject user = AccountRoutes.byAccount(s, r.need("account"));
            if (user == null) throw new Fail(1003, "account not registered");
            if (!r.need("password").equals(str(user, "password"))) throw new Fail(1012, "wrong password");
            return open(s, str(user, "id"), null);
        });
        s.route("/iot/loginByThirdParty", r -> {
            String name = r.need("oauthName"), id = first(r, "openid", "userId", "id", "uid");
            if (id == null) throw new Fail(1001, "missing openid");
            JsonObject user = null;
            for (JsonObject u : s.table("user")) {
                for (com.google.gson.JsonElement o : AccountRoutes.oauthList(u)) {
                    if (name.equals(str(o.getAsJsonObject(), "oauthName")) && id.equals(str(o.getAsJsonObject(), "oauthId"))) user = u;
                }
            }
            if (user == null) {
                // First login with this platform account: it becomes a new user.
                String nick = first(r, "nickname", "name", "screen_name");
                JsonArray oauth = new JsonArray();
                oauth.add(obj("oauthName", name, "oauthId", id, "oauthAccessToken", r.get("unionid"), "thirdPartyDetail",
                        obj("oauthName", name, "nickname", nick, "openid", id).toString()));
                user = s.insert("user", obj("nickName", nick, "photoId", first(r, "headimgurl", "figureurl_qq_2", "icon"),
                        "interests", "", "oauth", oauth));
            }
            return open(s, str(user, "id"), null);
        });
        s.route("/iot/autoLogin", r -> {
            JsonObject old = s.find("session", "token", r.need("token"));
            if (old == null) throw new Fail(1102, "session ended, please log in again");
            return open(s, str(old, "userid"), str(old, "sn"));
        });
        s.route("/iot/logout", r -> {
            String sn = r.need("sn");
            s.table("session").removeAll(s.all("session", "sn", sn));
            s.table("push").removeAll(s.all("push", "sn", sn));
            s.notifyAll();
            return null;
        });
        s.route("/iot/poll", r -> poll(s, r));
    }

    /**
     * Opens a session for the user and ends the user's others; each gets an OfflineMsg, except
     * `own`, the one the same client replaces (its token logs in again).
     */
    private static JsonObject open(CloudServer s, String userId, String own) {
        for (JsonObject old : s.all("session", "userid", userId)) {
            s.table("session").remove(old);
            if (!str(old, "sn").equals(own)) {
                s.insert("push", obj("userid", userId, "sn", str(old, "sn"), "msg", obj("msgType", "OfflineMsg",
                        "content", "Your account was logged in on another device at " + CloudServer.now("HH:mm"))));
            }
        }
        s.notifyAll();
        String sn = "SN" + s.nextId(), token = UUID.randomUUID().toString();
        s.insert("session", obj("sn", sn, "userid", userId, "token", token));
        return obj("sn", sn, "userId", userId, "token", token);
    }

    /**
     * Waits up to `wait` seconds (runs under the server's lock, so wait() lets others in) for
     * pushes to the session or its user, and hands them out once. An ended session still gets
     * the pushes meant for it alone (its OfflineMsg), then a refusal.
     */
    private static JsonArray poll(CloudServer s, Req r) throws InterruptedException {
        String sn = r.need("sn");
        long end = System.currentTimeMillis() + Math.min(30, Math.max(0, r.num("wait", 25))) * 1000L;
        while (true) {
            JsonObject ses = s.find("session", "sn", sn);
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject p : s.table("push")) {
                String to = str(p, "sn");
                if (sn.equals(to) || (to == null && ses != null && str(ses, "userid").equals(str(p, "userid")))) rows.add(p);
            }
            if (!rows.isEmpty()) {
                s.table("push").removeAll(rows);
                JsonArray out = new JsonArray();
                for (JsonObject p : rows) out.add(p.get("msg"));
                return out;
            }
            if (ses == null) throw new Fail(1101, "session ended");
            long left = end - System.currentTimeMillis();
            if (left <= 0) return new JsonArray();
            s.wait(left);
        }
    }

    private static String first(Req r, String... keys) {
        for (String k : keys) {
            String v = r.get(k);
            if (v != null && !v.isEmpty() && !"null".equals(v)) return v;
        }
        return null;
    }
}
