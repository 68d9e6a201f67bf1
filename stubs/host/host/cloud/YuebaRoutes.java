// Part of the stand-in for the maker's cloud (host.cloud.CloudServer): its yueba (meet-up group) API.
package host.cloud;

import static host.cloud.CloudServer.obj;
import static host.cloud.CloudServer.str;
import static host.cloud.SocialRoutes.TIME;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import host.cloud.CloudServer.Fail;
import host.cloud.CloudServer.Req;

import java.util.ArrayList;
import java.util.List;

/**
 * Yueba (meet-up groups): yueba {userid (owner), name, photourl, desction, activitylat,
 * activitylon, activityaddr, joinnum (capacity), createtime}, memberships yuebauser
 * {appointmentid, userid, type ("1" owner, "2" member), notdisturb ("2" muted), createtime}, their sport
 * labels yuebalabel {appointmentid, sportlabelid}, and the label list sportlabel.
 */
class YuebaRoutes implements CloudServer.Routes {
    private static final String[] LABELS = {"Running", "Walking", "Cycling", "Climbing", "Swimming", "Fitness"};
    private static final int CAPACITY = 100;

    @Override
    public void register(CloudServer s) {
        for (int i = 0; i < LABELS.length; i++) {
            s.insert("sportlabel", obj("id", String.valueOf(i + 1), "name", LABELS[i], "labelinternational", LABELS[i]));
        }
        s.route("/api/queryLabelList", r -> s.table("sportlabel"));
        s.route("/api/createAppointment", r -> {
            String owner = r.need("appointment.userid");
            AccountRoutes.user(s, owner);
            JsonObject y = obj("userid", owner, "name", r.need("appointment.name"), "joinnum", String.valueOf(CAPACITY),
                    "createtime", CloudServer.now(TIME));
            set(y, r);
            List<String> labels = labels(s, r.get("lablejsonarr"));
            s.insert("yueba", y);
            setLabels(s, str(y, "id"), labels);
            member(s, str(y, "id"), owner, "1");
            return null;
        });
        s.route("/api/updateAppointment", r -> {
            JsonObject y = yueba(s, r.need("appointment.id"));
            List<String> labels = r.get("lablejsonarr") == null ? null : labels(s, r.get("lablejsonarr"));
            set(y, r);
            if (r.get("appointment.name") != null) y.addProperty("name", r.get("appointment.name"));
            if (labels != null) setLabels(s, str(y, "id"), labels);
            return null;
        });
        s.route("/api/deleteYueba", r -> {
            JsonObject y = yueba(s, r.need("id"));
            if (!r.need("userid").equals(str(y, "userid"))) throw new Fail(3002, "only the owner may delete it");
            String id = str(y, "id");
            s.table("yueba").remove(y);
            s.table("yuebauser").removeAll(s.all("yuebauser", "appointmentid", id));
            s.table("yuebalabel").removeAll(s.all("yuebalabel", "appointmentid", id));
            s.table("grouptalk").removeAll(s.all("grouptalk", "appointmentid", id));
            return null;
        });
        s.route("/api/joinYueba", r -> {
            JsonObject y = yueba(s, r.need("appointmentid"));
            String id = str(y, "id");
            List<String> users = new ArrayList<>();
            if ("2".equals(r.get("jointype"))) {
                // A member adds others (e.g. people they follow).
                if (s.find("yuebauser", "appointmentid", id, "userid", r.need("byuserid")) == null) throw new Fail(3003, "not a member");
                for (String u : r.need("userids").split(",")) if (!u.isEmpty()) users.add(u);
            } else {
                users.add(r.need("userid"));
            }
            for (String u : users) {
                AccountRoutes.user(s, u);
                if (s.find("yuebauser", "appointmentid", id, "userid", u) != null) {
                    if (users.size() == 1) throw new Fail(3004, "already a member");
                    continue;
                }
                if (s.all("yuebauser", "appointmentid", id).size() >= CAPACITY) throw new Fail(3005, "the group is full");
                member(s, id, u, "2");
            }
            return null;
        });
        s.route("/api/exitYueba", r -> {
            JsonObject m = s.find("yuebauser", "id", r.need("id"), "userid", r.need("userid"));
            if (m == null) throw new Fail(3003, "not a member");
            if ("1".equals(str(m, "type"))) throw new Fail(3006, "the owner must hand the group over first");
            s.table("yuebauser").remove(m);
            return null;
        });
        s.route("/api/batchDeluser", r -> {
            String id = r.need("appointmentid");
            JsonObject y = yueba(s, id);
            if (!r.need("userid").equals(str(y, "userid"))) throw new Fail(3002, "only the owner may remove members");
            for (String mid : r.need("ids").split(",")) {
                JsonObject m = s.find("yuebauser", "id", mid, "appointmentid", id);
                if (m != null && !"1".equals(str(m, "type"))) s.table("yuebauser").remove(m);
            }
            return null;
        });
        s.route("/api/attornAppointment", r -> {
            JsonObject from = s.find("yuebauser", "id", r.need("appointmentuserid"));
            JsonObject to = s.find("yuebauser", "id", r.need("toappointmentuserid"));
            if (from == null || to == null || !"1".equals(str(from, "type"))
                    || !str(from, "appointmentid").equals(str(to, "appointmentid"))) throw new Fail(3007, "can't hand over");
            from.addProperty("type", "2");
            to.addProperty("type", "1");
            yueba(s, str(to, "appointmentid")).addProperty("userid", str(to, "userid"));
            return null;
        });
        s.route("/api/updateAppointmentUser", r -> {
            JsonObject m = s.find("yuebauser", "id", r.need("id"));
            if (m == null) throw new Fail(3003, "not a member");
            m.addProperty("notdisturb", r.need("notdisturb"));
            return null;
        });
        s.route("/api/queryYuebaDetail", r -> {
            JsonObject y = yueba(s, r.need("id"));
            String id = str(y, "id"), me = r.get("userid");
            JsonArray users = new JsonArray();
            for (JsonObject m : s.all("yuebauser", "appointmentid", id)) {
                JsonObject v = m.deepCopy();
                String u = str(m, "userid");
                v.addProperty("username", SocialRoutes.nick(s, u));
                v.addProperty("userphoto", SocialRoutes.photo(s, u));
                v.addProperty("remarkname", me == null ? "" : SocialRoutes.remark(s, me, u));
                users.add(v);
            }
            JsonArray labels = new JsonArray();
            for (JsonObject l : s.all("yuebalabel", "appointmentid", id)) {
                JsonObject v = l.deepCopy();
                v.addProperty("labelname", str(s.find("sportlabel", "id", str(l, "sportlabelid")), "name"));
                v.addProperty("appointmentname", str(y, "name"));
                labels.add(v);
            }
            return obj("appointment", view(s, y), "userlist", users, "labellist", labels);
        });
        s.route("/api/queryYuebaList", r -> {
            // Groups to join: not those `nouserid` is in; by name part and/or label.
            String me = r.get("nouserid"), name = r.get("appointmentname"), label = r.get("sportlabelid");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject y : SocialRoutes.newest(s.table("yueba"))) {
                String id = str(y, "id");
                if (me != null && s.find("yuebauser", "appointmentid", id, "userid", me) != null) continue;
                if (name != null && !str(y, "name").contains(name)) continue;
                if (label != null && s.find("yuebalabel", "appointmentid", id, "sportlabelid", label) == null) continue;
                out.add(view(s, y));
            }
            return CloudServer.page(out, r);
        });
        s.route("/api/queryMyYuebaList", r -> {
            String me = r.need("userid");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject m : s.all("yuebauser", "userid", me)) {
                JsonObject y = yueba(s, str(m, "appointmentid"));
                JsonObject v = obj("id", str(y, "id"), "name", str(y, "name"), "photourl", str(y, "photourl"), "userid", me);
                List<JsonObject> talks = s.all("grouptalk", "appointmentid", str(y, "id"));
                int unread = 0;
                for (JsonObject t : talks) if (ChatRoutes.unreadBy(t, me)) unread++;
                v.addProperty("notreadcount", String.valueOf(unread));
                if (!talks.isEmpty()) {
                    JsonObject t = talks.get(talks.size() - 1);
                    String from = str(t, "userid");
                    v.addProperty("talkid", str(t, "id"));
                    v.addProperty("talkuserid", from);
                    v.addProperty("username", SocialRoutes.nick(s, from));
                    v.addProperty("userphoto", SocialRoutes.photo(s, from));
                    v.addProperty("content", str(t, "content"));
                    v.addProperty("type", str(t, "type"));
                    v.addProperty("talksource", str(t, "talksource"));
                    v.addProperty("talktime", str(t, "createtime"));
                }
                out.add(v);
            }
            return out;
        });
    }

    static JsonObject yueba(CloudServer s, String id) {
        JsonObject y = s.find("yueba", "id", id);
        if (y == null) throw new Fail(3001, "no such yueba");
        return y;
    }

    private static JsonObject view(CloudServer s, JsonObject y) {
        JsonObject v = y.deepCopy();
        v.addProperty("hadjoinnum", String.valueOf(s.all("yuebauser", "appointmentid", str(y, "id")).size()));
        return v;
    }

    private static void member(CloudServer s, String yuebaId, String userId, String type) {
        s.insert("yuebauser", obj("appointmentid", yuebaId, "userid", userId, "type", type, "notdisturb", "1",
                "createtime", CloudServer.now(TIME)));
    }

    private static void set(JsonObject y, Req r) {
        for (String k : new String[] {"photourl", "desction", "activitylat", "activitylon", "activityaddr", "apppackname"}) {
            if (r.get("appointment." + k) != null) y.addProperty(k, r.get("appointment." + k));
        }
    }

    /** The label ids of a JSON array [{sportlabelid}] ("-1" = none), each checked to exist. */
    private static List<String> labels(CloudServer s, String json) {
        List<String> ids = new ArrayList<>();
        if (json == null || "-1".equals(json)) return ids;
        for (JsonElement e : CloudServer.parse(json).getAsJsonArray()) {
            String label = str(e.getAsJsonObject(), "sportlabelid");
            if (s.find("sportlabel", "id", label) == null) throw new Fail(3008, "no such label " + label);
            ids.add(label);
        }
        return ids;
    }

    private static void setLabels(CloudServer s, String yuebaId, List<String> ids) {
        s.table("yuebalabel").removeAll(s.all("yuebalabel", "appointmentid", yuebaId));
        for (String l : ids) s.insert("yuebalabel", obj("appointmentid", yuebaId, "sportlabelid", l, "createtime", CloudServer.now(TIME)));
    }
}
