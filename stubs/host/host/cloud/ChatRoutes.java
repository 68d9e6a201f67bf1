// Part of the stand-in for the maker's cloud (host.cloud.CloudServer): its chat API.
package host.cloud;

import static host.cloud.CloudServer.obj;
import static host.cloud.CloudServer.str;
import static host.cloud.SocialRoutes.TIME;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import host.cloud.CloudServer.Fail;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat: 1:1 messages talk {sendid, receiveid, type (1 voice, 2 picture, 3 text), content, cnttime,
 * status ("1" read), createtime} and yueba group messages grouptalk {appointmentid, userid, type,
 * content, time, createtime, unread [member ids]}. Each message is pushed as a ChatMsg to its
 * receivers, tagged as their ChatActivity names the conversation.
 */
class ChatRoutes implements CloudServer.Routes {

    @Override
    public void register(CloudServer s) {
        s.route("/api/singleChat", r -> {
            String from = r.need("sendid"), to = r.need("receiveid");
            AccountRoutes.user(s, from);
            AccountRoutes.user(s, to);
            JsonObject t = SocialRoutes.row(r, "sendid", "receiveid", "type", "content", "cnttime", "talksource", "source");
            t.addProperty("status", "0");
            t.addProperty("createtime", CloudServer.now(TIME));
            s.insert("talk", t);
            s.push(to, obj("msgType", "ChatMsg", "id", str(t, "id"), "chatType", 1, "chatTag", "s_" + from + "_" + to));
            return str(t, "createtime");
        });
        s.route("/api/groupChat", r -> {
            String id = r.need("appointmentid"), from = r.need("userid");
            YuebaRoutes.yueba(s, id);
            if (s.find("yuebauser", "appointmentid", id, "userid", from) == null) throw new Fail(3003, "not a member");
            JsonObject t = SocialRoutes.row(r, "appointmentid", "userid", "type", "content", "time", "talksource", "source");
            t.addProperty("createtime", CloudServer.now(TIME));
            JsonArray unread = new JsonArray();
            List<JsonObject> members = s.all("yuebauser", "appointmentid", id);
            for (JsonObject m : members) if (!from.equals(str(m, "userid"))) unread.add(str(m, "userid"));
            t.add("unread", unread);
            s.insert("grouptalk", t);
            for (JsonObject m : members) {
                String u = str(m, "userid");
                // Muted members keep the unread message but get no push.
                if (!from.equals(u) && !"2".equals(str(m, "notdisturb"))) {
                    s.push(u, obj("msgType", "ChatMsg", "id", str(t, "id"), "chatType", 2, "chatTag", "g_" + id + "_" + u));
                }
            }
            return obj("createtime", str(t, "createtime"));
        });
        s.route("/api/querySingleChatUnreadList", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject t : s.all("talk", "sendid", r.need("sendid"), "receiveid", r.need("receiveid"), "status", "0")) {
                JsonObject v = t.deepCopy();
                v.addProperty("sendPhotoid", SocialRoutes.photo(s, str(t, "sendid")));
                out.add(v);
            }
            return CloudServer.page(out, r);
        });
        s.route("/api/queryGroupChatUnreadList", r -> {
            String me = r.need("userid");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject t : s.all("grouptalk", "appointmentid", r.need("appointmentid"))) {
                if (!unreadBy(t, me)) continue;
                JsonObject v = t.deepCopy();
                v.remove("unread");
                String from = str(t, "userid");
                v.addProperty("username", SocialRoutes.nick(s, from));
                v.addProperty("remarkname", SocialRoutes.remark(s, me, from));
                v.addProperty("userphoto", SocialRoutes.photo(s, from));
                out.add(v);
            }
            return out;
        });
        s.route("/api/readTalk", r -> {
            String me = r.need("userid");
            for (String id : r.need("ids").split(",")) {
                JsonObject t = s.find("talk", "id", id, "receiveid", me);
                if (t != null) t.addProperty("status", "1");
            }
            return null;
        });
        s.route("/api/batchUpdateReadCount", r -> {
            JsonPrimitive me = new JsonPrimitive(r.need("userid"));
            for (String id : r.need("talkids").split(",")) {
                JsonObject t = s.find("grouptalk", "id", id);
                if (t != null) t.getAsJsonArray("unread").remove(me);
            }
            return null;
        });
        s.route("/api/getRecentlyContacts", r -> {
            // One row per peer: the last message either way and how many of theirs I haven't read.
            String me = r.need("userid");
            Map<String, JsonObject> byPeer = new LinkedHashMap<>();
            for (JsonObject t : SocialRoutes.newest(s.table("talk"))) {
                String from = str(t, "sendid"), to = str(t, "receiveid");
                if (!me.equals(from) && !me.equals(to)) continue;
                String peer = me.equals(from) ? to : from;
                JsonObject c = byPeer.get(peer);
                if (c == null) {
                    c = obj("userid", peer, "sendid", from, "nickname", SocialRoutes.nick(s, peer), "remarkname",
                            SocialRoutes.remark(s, me, peer), "photoid", SocialRoutes.photo(s, peer), "type", str(t, "type"),
                            "content", str(t, "content"), "sendtime", str(t, "createtime"), "unreadcount", "0");
                    byPeer.put(peer, c);
                }
                if (me.equals(to) && "0".equals(str(t, "status"))) {
                    c.addProperty("unreadcount", String.valueOf(Integer.parseInt(str(c, "unreadcount")) + 1));
                }
            }
            return CloudServer.page(new ArrayList<>(byPeer.values()), r);
        });
    }

    static boolean unreadBy(JsonObject groupTalk, String userId) {
        JsonArray unread = groupTalk.getAsJsonArray("unread");
        return unread != null && unread.contains(new JsonPrimitive(userId));
    }
}
