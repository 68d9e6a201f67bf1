// Part of the stand-in for the maker's cloud (host.cloud.CloudServer): its moments API.
package host.cloud;

import static host.cloud.CloudServer.obj;
import static host.cloud.CloudServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import host.cloud.CloudServer.Fail;
import host.cloud.CloudServer.Reply;
import host.cloud.CloudServer.Req;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Moments: posts (dynamic {userid, type, description, contenturl, powertype, lat, lon, address,
 * isforward, fwcontent, fwuserid, srcid, createtime}), comments, replies, likes, follows
 * (shared table focus {userid, focusid, remarkname}), user search and the plaza's banner adverts.
 * powertype says who sees a post: "1" everyone, "2" the author's followers, "3" the author.
 */
class SocialRoutes implements CloudServer.Routes {
    static final String TIME = "yyyy-MM-dd HH:mm:ss";
    /** Sport names by type (SportRoutes' codes). */
    private static final String[] SPORTS = {"Sport", "Hiking", "Running", "Indoor run", "Cycling", "Indoor cycling", "Steps",
            "Climbing", "Swimming"};

    @Override
    public void register(CloudServer s) {
        seedAdverts(s);

        s.route("/api/publishDynamic", r -> {
            String type = r.need("type");
            if ("1".equals(type) && r.get("contenturl") == null) throw new Fail(1001, "missing contenturl");
            JsonObject d = row(r, "userid", "type", "description", "contenturl", "powertype", "lat", "lon", "ulat", "ulon", "address");
            AccountRoutes.user(s, r.need("userid"));
            d.addProperty("isforward", "0");
            d.addProperty("createtime", CloudServer.now(TIME));
            s.insert("dynamic", d);
            return null;
        });
        s.route("/api/forwardDynamic", r -> {
            String me = r.need("userid");
            JsonObject src = visibleDynamic(s, r.need("dynamicid"), me);
            // A forward of a forward points at the first author and the same content.
            boolean fw = "1".equals(str(src, "isforward"));
            JsonObject d = obj("userid", me, "type", str(src, "type"), "description", str(src, "description"),
                    "contenturl", str(src, "contenturl"), "powertype", "1", "isforward", "1", "fwcontent", r.get("content"),
                    "fwuserid", fw ? str(src, "fwuserid") : str(src, "userid"), "srcid", fw ? str(src, "srcid") : str(src, "id"),
                    "createtime", CloudServer.now(TIME));
            s.insert("dynamic", d);
            return null;
        });
        s.route("/api/deleteDynamic", r -> {
            JsonObject d = s.find("dynamic", "id", r.need("id"));
            if (d == null) throw new Fail(2001, "no such post");
            if (!r.need("userid").equals(str(d, "userid"))) throw new Fail(2002, "not your post");
            s.table("dynamic").remove(d);
            for (JsonObject c : s.all("comment", "dynamicid", str(d, "id"))) s.table("reply").removeAll(s.all("reply", "commentid", str(c, "id")));
            s.table("comment").removeAll(s.all("comment", "dynamicid", str(d, "id")));
            s.table("likes").removeAll(s.all("likes", "dynamicid", str(d, "id")));
            return null;
        });
        s.route("/api/getDynamics", r -> {
            // The feed: my posts and those of the people I follow.
            String me = r.need("userid");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject d : newest(s.table("dynamic"))) {
                if ((me.equals(str(d, "userid")) || follows(s, me, str(d, "userid"))) && visible(s, d, me)) out.add(view(s, d, me));
            }
            return CloudServer.page(out, r);
        });
        s.route("/api/getHotDynamics", r -> {
            // Every post I may see, most liked, commented and forwarded first.
            String me = r.need("userid");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject d : newest(s.table("dynamic"))) if (visible(s, d, me)) out.add(view(s, d, me));
            out.sort((a, b) -> Integer.compare(heat(b), heat(a)));
            return CloudServer.page(out, r);
        });
        s.route("/api/dynamicDetail", r -> {
            String me = r.need("userid"), target = r.need("targetid");
            JsonObject detail = friend(s, AccountRoutes.user(s, target), me);
            JsonArray dynamics = new JsonArray();
            for (JsonObject d : newest(s.all("dynamic", "userid", target))) if (visible(s, d, me)) dynamics.add(view(s, d, me));
            detail.add("dynamics", dynamics);
            return new Reply(detail).put("page", obj("curPage", 1, "pageSize", dynamics.size(), "totalPage", 1, "counts", dynamics.size()));
        });
        s.route("/api/commentDynamic", r -> {
            JsonObject d = visibleDynamic(s, r.need("dynamicid"), r.need("userid"));
            s.insert("comment", obj("userid", r.get("userid"), "dynamicid", str(d, "id"), "content", r.need("content"),
                    "createtime", CloudServer.now(TIME)));
            return null;
        });
        s.route("/api/replyComment", r -> {
            JsonObject c = s.find("comment", "id", r.need("commentid"));
            if (c == null) throw new Fail(2003, "no such comment");
            s.insert("reply", obj("commentid", str(c, "id"), "userid", r.need("userid"), "touserid", r.need("touserid"),
                    "content", r.need("content"), "createtime", CloudServer.now(TIME)));
            return null;
        });
        s.route("/api/getDynamicCommentVos", r -> {
            String me = r.need("userid");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject c : newest(s.all("comment", "dynamicid", r.need("dynamicid")))) {
                JsonObject v = c.deepCopy();
                String u = str(c, "userid");
                v.addProperty("nickname", nick(s, u));
                v.addProperty("photoid", photo(s, u));
                v.addProperty("remarkname", remark(s, me, u));
                JsonArray replies = new JsonArray();
                for (JsonObject p : s.all("reply", "commentid", str(c, "id"))) {
                    JsonObject rv = p.deepCopy();
                    String from = str(p, "userid"), to = str(p, "touserid");
                    rv.addProperty("replyNickname", nick(s, from));
                    rv.addProperty("replyRemarkname", remark(s, me, from));
                    rv.addProperty("replyPhotoid", photo(s, from));
                    rv.addProperty("touserNickname", nick(s, to));
                    rv.addProperty("touserRemarkname", remark(s, me, to));
                    rv.addProperty("touserPhotoid", photo(s, to));
                    replies.add(rv);
                }
                v.add("dynamicReplyVos", replies);
                out.add(v);
            }
            return CloudServer.page(out, r);
        });
        s.route("/api/likesOrCancel", r -> {
            String me = r.need("userid");
            JsonObject d = visibleDynamic(s, r.need("dynamicid"), me);
            JsonObject like = s.find("likes", "userid", me, "dynamicid", str(d, "id"));
            if (like != null) s.table("likes").remove(like);
            else s.insert("likes", obj("userid", me, "dynamicid", str(d, "id"), "createtime", CloudServer.now(TIME)));
            return null;
        });
        s.route("/api/getLikesUser", r -> {
            String me = r.need("userid");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject l : newest(s.all("likes", "dynamicid", r.need("dynamicid")))) {
                String u = str(l, "userid");
                out.add(obj("id", str(l, "id"), "userid", u, "nickname", nick(s, u), "remarkname", remark(s, me, u),
                        "photoid", photo(s, u), "createtime", str(l, "createtime")));
            }
            return CloudServer.page(out, r);
        });
        s.route("/api/focusOrCancel", r -> {
            String me = r.need("userid"), other = r.need("focusid");
            AccountRoutes.user(s, other);
            if (me.equals(other)) throw new Fail(2004, "can't follow yourself");
            JsonObject f = s.find("focus", "userid", me, "focusid", other);
            if ("1".equals(r.get("type"))) {
                if (f != null) s.table("focus").remove(f);
            } else if (f == null) {
                s.insert("focus", obj("userid", me, "focusid", other, "remarkname", ""));
            }
            return null;
        });
        s.route("/api/updateRemark", r -> {
            JsonObject f = s.find("focus", "userid", r.need("userid"), "focusid", r.need("focusid"));
            if (f == null) throw new Fail(2005, "not following");
            f.addProperty("remarkname", r.get("remarkname") == null ? "" : r.get("remarkname"));
            return null;
        });
        s.route("/api/searchFansOrFocus", r -> {
            String me = r.need("userid"), target = r.need("targetid");
            boolean fans = "1".equals(r.need("fansOrFocus"));
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject f : s.all("focus", fans ? "focusid" : "userid", target)) {
                out.add(friend(s, AccountRoutes.user(s, str(f, fans ? "userid" : "focusid")), me));
            }
            return CloudServer.page(out, r);
        });
        s.route("/api/recommendFriend", r -> {
            // Users I don't follow yet, those with the most fans first.
            String me = r.need("userid");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject u : s.table("user")) {
                String id = str(u, "id");
                if (!id.equals(me) && !follows(s, me, id)) out.add(friend(s, u, me));
            }
            out.sort((a, b) -> Integer.compare(Integer.parseInt(str(b, "fansCount")), Integer.parseInt(str(a, "fansCount"))));
            return CloudServer.page(out, r);
        });
        s.route("/api/searchUser", r -> {
            String me = r.need("userid"), q = r.need("nicknameAccountPhone");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject u : s.table("user")) {
                String nick = str(u, "nickName");
                if (!str(u, "id").equals(me) && (q.equals(str(u, "id")) || q.equals(str(u, "mobileNo")) || q.equals(str(u, "email"))
                        || (nick != null && nick.contains(q)))) out.add(friend(s, u, me));
            }
            return CloudServer.page(out, r);
        });
        // The stored banners hold their files' paths on this server (seeded before it had an address): served as URLs.
        s.route("/api/getAdvertList", r -> CloudServer.parse(CloudServer.GSON.toJson(s.table("advert"))
                .replace("\"/files/", "\"" + s.url() + "/files/")));
    }

    /** The plaza banners the maker publishes: two, each a picture and a page stored on the server. */
    private static void seedAdverts(CloudServer s) {
        String[][] ads = {{"Autumn run", "3a7bd5"}, {"Swim week", "2ecc71"}};
        for (String[] ad : ads) {
            String page = s.keepFile("advert.html", ("<html><body><h1>" + ad[0] + "</h1></body></html>").getBytes());
            String img = s.keepFile("advert.png", png(Integer.parseInt(ad[1], 16)));
            // The app cuts the picture out of imgurl, which must end with the "big" key.
            s.insert("advert", obj("topic", ad[0], "imgurl", obj("big", img).toString(), "url", page, "detailUrl", page,
                    "type", "6", "status", "0"));
        }
    }

    private static byte[] png(int rgb) {
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) for (int y = 0; y < 32; y++) img.setRGB(x, y, rgb);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A post as a viewer gets it: with names, counts and the viewer's like/follow flags. */
    static JsonObject view(CloudServer s, JsonObject d, String me) {
        JsonObject v = d.deepCopy();
        String id = str(d, "id"), author = str(d, "userid"), fw = str(d, "fwuserid");
        v.addProperty("nickname", nick(s, author));
        v.addProperty("photoid", photo(s, author));
        v.addProperty("remarkname", remark(s, me, author));
        v.addProperty("commentcount", String.valueOf(s.all("comment", "dynamicid", id).size()));
        v.addProperty("likecount", String.valueOf(s.all("likes", "dynamicid", id).size()));
        v.addProperty("forwardcount", String.valueOf(s.all("dynamic", "srcid", id).size()));
        v.addProperty("isFocus", follows(s, me, author) ? "1" : "0");
        v.addProperty("isLikes", s.find("likes", "userid", me, "dynamicid", id) != null ? "1" : "0");
        if (fw != null) {
            v.addProperty("fwnickname", nick(s, fw));
            v.addProperty("fwphotoid", photo(s, fw));
            v.addProperty("fwremarkname", remark(s, me, fw));
        }
        return v;
    }

    /** A user as a viewer gets them (FriendBean). */
    static JsonObject friend(CloudServer s, JsonObject u, String me) {
        String id = str(u, "id");
        StringBuilder hobby = new StringBuilder();
        String interests = str(u, "interests");
        for (String l : interests == null ? new String[0] : interests.split(",")) {
            JsonObject label = s.find("interestLabel", "id", l);
            if (label != null) hobby.append(hobby.length() > 0 ? "," : "").append(str(label, "name"));
        }
        String f = follows(s, me, id) ? "1" : "0";
        JsonObject o = obj("userid", id, "nickname", str(u, "nickName"), "photoid", str(u, "photoId"), "remarkname", remark(s, me, id),
                "hobby", hobby.toString(), "focusCount", String.valueOf(s.all("focus", "userid", id).size()),
                "fansCount", String.valueOf(s.all("focus", "focusid", id).size()), "isFocus", f, "type", f);
        // The latest session any of the user's watches uploaded.
        JsonObject last = null;
        for (JsonObject b : s.all("binding", "userId", id)) {
            for (JsonObject sp : s.all("sport", "sn", str(b, "sn"))) {
                String t = str(sp.getAsJsonObject("info"), "startTime");
                if (last == null || t.compareTo(str(last.getAsJsonObject("info"), "startTime")) > 0) last = sp;
            }
        }
        if (last != null) {
            int type = Integer.parseInt(str(last, "type"));
            o.addProperty("lastSportName", type < SPORTS.length ? SPORTS[type] : "Sport");
            o.addProperty("lastSportDistance", str(last.getAsJsonObject("info"), "distance"));
            o.addProperty("lastSportDate", str(last.getAsJsonObject("info"), "startTime"));
        }
        return o;
    }

    static boolean follows(CloudServer s, String me, String other) {
        return s.find("focus", "userid", me, "focusid", other) != null;
    }

    static boolean visible(CloudServer s, JsonObject d, String me) {
        String author = str(d, "userid"), power = str(d, "powertype");
        return author.equals(me) || power == null || "1".equals(power) || ("2".equals(power) && follows(s, me, author));
    }

    private static JsonObject visibleDynamic(CloudServer s, String id, String me) {
        JsonObject d = s.find("dynamic", "id", id);
        if (d == null || !visible(s, d, me)) throw new Fail(2001, "no such post");
        return d;
    }

    private static int heat(JsonObject v) {
        return Integer.parseInt(str(v, "likecount")) + Integer.parseInt(str(v, "commentcount")) + Integer.parseInt(str(v, "forwardcount"));
    }

    /** Rows newest first (ids grow with time). */
    static List<JsonObject> newest(List<JsonObject> rows) {
        List<JsonObject> out = new ArrayList<>(rows);
        Collections.reverse(out);
        return out;
    }

    static String nick(CloudServer s, String userId) {
        return str(s.find("user", "id", userId), "nickName");
    }

    static String photo(CloudServer s, String userId) {
        return str(s.find("user", "id", userId), "photoId");
    }

    /** The name `me` gave `other` (empty when none). */
    static String remark(CloudServer s, String me, String other) {
        String r = str(s.find("focus", "userid", me, "focusid", other), "remarkname");
        return r == null ? "" : r;
    }

    /** A row of the given params that were sent. */
    static JsonObject row(Req r, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (r.get(k) != null) o.addProperty(k, r.get(k));
        return o;
    }
}
