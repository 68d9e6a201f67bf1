// Part of the stand-in for the maker's cloud (host.cloud.CloudServer): its plan, medal and content API.
package host.cloud;

import static host.cloud.CloudServer.obj;
import static host.cloud.CloudServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import host.cloud.CloudServer.Fail;
import host.cloud.CloudServer.Reply;

import java.util.ArrayList;
import java.util.List;

/**
 * Training plans (templates, my plans with progress worked out from the watch's sessions), medals
 * (earned from the watch's data), feedback, FAQ, menu config, app upgrade, health articles and
 * "today's attention" subscriptions.
 */
class PlanRoutes implements CloudServer.Routes {
    static final String ACTIVE = "1", COMPLETED = "2", ABANDONED = "3";
    static final String TRAINING = "1", REST = "2";

    @Override
    public void register(CloudServer s) {
        seed(s);

        // ---- training plans ----
        s.route("/api/querySportTypes", r -> s.table("planType"));
        s.route("/api/querySportPlanDetail", r -> s.all("planDay", "typeid", r.need("typeid")));
        s.route("/api/saveMyPlan", r -> {
            JsonObject type = s.find("planType", "id", r.need("typeid"));
            if (type == null) throw new Fail(1050, "no such plan");
            String userid = r.need("userid"), sn = r.need("sn");
            for (JsonObject p : s.all("myPlan", "userid", userid, "sn", sn)) {
                if (ACTIVE.equals(str(refresh(s, p), "status"))) throw new Fail(11032, "a plan is already running");
            }
            JsonObject plan = s.insert("myPlan", obj("typeid", str(type, "id"), "typename", str(type, "name"),
                    "sporttypeid", str(type, "sporttypeid"), "sportdistance", str(type, "sportdistance"),
                    "totaldays", str(type, "sportdays"), "icon", str(type, "icon"), "status", ACTIVE, "begindate", r.need("begindate"),
                    "userid", userid, "sn", sn, "synstatus", "0", "createtime", CloudServer.now("yyyy-MM-dd HH:mm:ss")));
            return str(refresh(s, plan), "id");
        });
        s.route("/api/queryMyPlan", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject p : s.all("myPlan", "userid", r.need("userid"), "sn", r.need("sn"))) {
                if (r.get("status") == null || r.get("status").equals(str(refresh(s, p), "status"))) out.add(refresh(s, p));
            }
            return out;
        });
        s.route("/api/queryMyPlanDetail", r -> {
            JsonObject plan = plan(s, r.need("myPlanId"));
            return obj("myPlan", refresh(s, plan), "detailList", days(s, plan));
        });
        s.route("/api/giveUpPlan", r -> {
            JsonObject plan = plan(s, r.need("myplanid"));
            if (!str(plan, "userid").equals(r.need("userid")) || !ACTIVE.equals(str(refresh(s, plan), "status"))) {
                throw new Fail(1051, "plan not running");
            }
            plan.addProperty("status", ABANDONED);
            plan.addProperty("finishdate", SportRoutes.today());
            return new Reply(null).put("message", "plan abandoned");
        });
        s.route("/api/querySportPlanWebSite", r -> s.url() + "/files/plan-" + r.need("userid") + ".html");

        // ---- medals ----
        s.route("/api/getMedalList", r -> {
            String sn = r.need("sn");
            for (JsonObject medal : s.table("medal")) {
                if (earned(s, sn, str(medal, "code")) && s.find("myMedal", "sn", sn, "medalid", str(medal, "id")) == null) {
                    s.insert("myMedal", obj("sn", sn, "medalid", medal.get("id").getAsInt(), "remindstatus", 1,
                            "createtime", CloudServer.now("yyyy-MM-dd HH:mm:ss")));
                }
            }
            return obj("medalTypeList", s.table("medal"), "myMedalList", s.all("myMedal", "sn", sn));
        });
        s.route("/api/updateMedalStatus", r -> {
            JsonObject mine = s.find("myMedal", "id", r.need("id"));
            if (mine == null) throw new Fail(1052, "no such medal");
            mine.addProperty("remindstatus", 2);
            return null;
        });

        // ---- feedback, help, menu, upgrade, articles ----
        s.route("/api/saveUserFeedBack", r -> {
            JsonObject fb = obj("createTime", CloudServer.now("yyyy-MM-dd HH:mm:ss"), "userId", r.need("userId"), "remark", r.need("remark"));
            for (String k : r.mParams.keySet()) fb.addProperty(k, r.get(k));
            s.insert("feedback", fb);
            return null;
        });
        s.route("/api/queryProblemType", r -> absolute(s, s.table("faq")));
        s.route("/api/getMenuConfByPn", r -> absolute(s, s.table("menu")));
        s.route("/api/upGrade", r -> {
            // One entry per app the phone reports: flag 0 with the release when a newer one is published.
            JsonArray out = new JsonArray();
            for (JsonElement e : CloudServer.parse(r.need("curtVersionList")).getAsJsonArray()) {
                String pack = str(e.getAsJsonObject(), "apppackname"), have = str(e.getAsJsonObject(), "version");
                JsonObject best = null;
                for (JsonObject rel : s.all("release", "apppackname", pack)) {
                    if (str(rel, "version").compareTo(best == null ? have : str(best, "version")) > 0) best = rel;
                }
                out.add(best == null ? obj("flag", 1, "apppackname", pack) : obj("flag", 0, "apppackname", pack, "info", best));
            }
            return out;
        });
        // The maker's back office publishing a release (the catalogue starts empty); its apk is served under /files/.
        s.route("/test/release", r -> s.insert("release", obj("apppackname", r.need("apppackname"), "version", r.need("version"),
                "versionName", r.need("versionName"), "versionDesc", r.get("versionDesc"), "isforced", r.num("isforced", 0),
                "packPath", s.saveFile(r.need("versionName") + ".apk", r.need("apk").getBytes(java.nio.charset.StandardCharsets.UTF_8)))));
        s.route("/api/queryHealthInfoPage", r -> {
            List<JsonObject> articles = new ArrayList<>(s.table("article"));
            articles.sort((a, b) -> str(b, "createTime").compareTo(str(a, "createTime")));
            return CloudServer.page(absolute(s, articles).getAsJsonArray().asList(), r);
        });

        // ---- subscriptions ----
        s.route("/api/querySubscribeType", r -> s.table("subscribeType"));
        s.route("/api/queryMySubscribe", r -> {
            JsonObject mine = s.find("subscribe", "userId", r.need("userId"), "sn", r.get("sn") == null ? "" : r.get("sn"));
            return mine != null ? obj("status", mine.get("status"), "content", mine.get("content")) : obj("status", 0, "content", new JsonArray());
        });
        s.route("/api/updateMySubscribe", r -> {
            JsonArray content = CloudServer.parse(r.need("content")).getAsJsonArray();
            for (JsonElement e : content) {
                if (s.find("subscribeType", "id", str(e.getAsJsonObject(), "id")) == null) throw new Fail(1053, "unknown subscription type");
            }
            String sn = r.get("sn") == null ? "" : r.get("sn");
            JsonObject mine = s.find("subscribe", "userId", r.need("userId"), "sn", sn);
            if (mine == null) mine = s.insert("subscribe", obj("userId", r.get("userId"), "sn", sn));
            mine.addProperty("status", r.num("status", 0));
            mine.add("content", content);
            return null;
        });
    }

    /** The catalogues the maker publishes: plan templates, medals, FAQ, menu, articles, subscription types. */
    private static void seed(CloudServer s) {
        // Distances in metres, as the app shows them (divided by 1000).
        String[][] types = {{"1", "2", "Running", "Run 5 km", "5000", "21"}, {"2", "1", "Hiking", "Walk 3 km a day", "3000", "14"}};
        for (String[] t : types) {
            s.insert("planType", obj("id", t[0], "sporttypeid", t[1], "sporttypename", t[2], "name", t[3], "desction", t[3] + " in "
                    + t[5] + " days", "icon", "", "ordernum", t[0], "sportdistance", t[4], "sportdays", t[5], "createtime", "2024-01-01 10:00:00"));
            int days = Integer.parseInt(t[5]);
            double km = Double.parseDouble(t[4]) / 1000;
            for (int i = 0; i < days; i++) {
                boolean rest = i % 3 == 2;
                String mile = rest ? "0" : String.format("%.1f", km * (i + 1) / days);
                s.insert("planDay", obj("typeid", t[0], "typename", t[3], "name", "Day " + (i + 1), "week", String.valueOf(i / 7 + 1),
                        "weeknum", String.valueOf(i % 7 + 1), "sportmile", mile, "type", rest ? REST : TRAINING,
                        "content", rest ? "Rest" : t[2] + " " + mile + " km", "sportsuggest", rest ? "Stretch" : "Keep an easy pace",
                        "createtime", "2024-01-01 10:00:00"));
            }
        }
        String[][] medals = {{"1", "first_sport", "First session", "Record a first session"},
                {"2", "steps_10k", "10,000 steps", "Walk 10,000 steps in a day"},
                {"3", "marathon", "Marathon", "Cover 42.195 km in sessions"}, {"4", "plan_done", "Plan finished", "Complete a training plan"}};
        for (String[] m : medals) {
            s.insert("medal", obj("id", Integer.parseInt(m[0]), "code", m[1], "name", m[2], "desction", m[3],
                    "icon", CloudServer.GSON.toJson(obj("obtain", "", "notobtain", "")), "createTime", "2024-01-01 10:00:00", "i18nJson", ""));
        }
        s.insert("faq", obj("problemtypeid", 1, "problemtypename", "Device", "problemlist", new JsonObject[] {
                obj("title", "How do I bind a watch?", "contenturl", "faq/bind.html"), obj("title", "Why won't my watch sync?", "contenturl", "faq/sync.html")}));
        s.insert("faq", obj("problemtypeid", 2, "problemtypename", "Account", "problemlist", new JsonObject[] {
                obj("title", "How do I reset my password?", "contenturl", "faq/password.html")}));
        // The app looks up these menu entries by name.
        s.insert("menu", obj("menuname", "健康资讯", "menuurl", "web/health.html", "isExit", false));
        s.insert("menu", obj("menuname", "应用分享", "menuurl", "web/share.html", "isExit", false));
        s.insert("menu", obj("menuname", "Privacy policy", "menuurl", "web/privacy.html", "isExit", false));
        for (int i = 1; i <= 5; i++) {
            s.insert("article", obj("title", "Health tip " + i, "desction", "Daily advice number " + i, "titlePic", "",
                    "contentUrl", "web/article-" + i + ".html", "createTime", "2024-01-0" + i + " 08:00:00", "isSelf", "0"));
        }
        String[][] subs = {{"1", "weather", "Weather"}, {"2", "news", "News"}, {"3", "sport", "Sport tips"}};
        for (String[] t : subs) s.insert("subscribeType", obj("id", t[0], "code", t[1], "name", t[2], "content", "", "status", 0));
    }

    /** A copy of the rows with their page paths ("web/..", "faq/..") made absolute on this server. */
    private static JsonElement absolute(CloudServer s, Object rows) {
        JsonElement e = CloudServer.GSON.toJsonTree(rows);
        absolutize(s, e);
        return e;
    }

    private static void absolutize(CloudServer s, JsonElement e) {
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) absolutize(s, c);
        } else if (e.isJsonObject()) {
            for (java.util.Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) {
                String v = c.getValue().isJsonPrimitive() ? c.getValue().getAsString() : null;
                if (v != null && (v.startsWith("web/") || v.startsWith("faq/"))) c.setValue(new com.google.gson.JsonPrimitive(s.url() + "/" + v));
                else absolutize(s, c.getValue());
            }
        }
    }

    private static JsonObject plan(CloudServer s, String id) {
        JsonObject plan = s.find("myPlan", "id", id);
        if (plan == null) throw new Fail(1050, "no such plan");
        return plan;
    }

    /** The plan's days with what the watch recorded on each: done km (sportmile2), calories, finished or not. */
    private static List<JsonObject> days(CloudServer s, JsonObject plan) {
        List<JsonObject> out = new ArrayList<>();
        List<JsonObject> template = s.all("planDay", "typeid", str(plan, "typeid"));
        for (int i = 0; i < template.size(); i++) {
            JsonObject t = template.get(i);
            String day = SportRoutes.shift(str(plan, "begindate").substring(0, 10), i);
            double metres = 0, cal = 0;
            for (JsonObject row : s.all("sport", "sn", str(plan, "sn"), "type", str(plan, "sporttypeid"))) {
                JsonObject info = row.getAsJsonObject("info");
                if (str(info, "startTime").startsWith(day)) {
                    metres += SportRoutes.num(info, "distance");
                    cal += SportRoutes.num(info, "calorie");
                }
            }
            boolean done = TRAINING.equals(str(t, "type")) && metres > 0 && metres >= SportRoutes.num(t, "sportmile") * 1000;
            out.add(obj("id", str(plan, "id") + "-" + i, "detailid", str(t, "id"), "myid", str(plan, "id"), "week", str(t, "week"),
                    "weeknum", str(t, "weeknum"), "sportmile", str(t, "sportmile"), "sportmile2", String.format("%.2f", metres / 1000),
                    "finishstatus", done ? "1" : "0", "calorie", String.valueOf((long) cal), "detailname", str(t, "name"),
                    "content", str(t, "content"), "type", str(t, "type"), "createtime", day + " 00:00:00"));
        }
        return out;
    }

    /** Brings a plan's progress (days done, km, calories) and status up to date from the watch's data. */
    private static JsonObject refresh(CloudServer s, JsonObject plan) {
        int done = 0, training = 0;
        double km = 0, cal = 0;
        for (JsonObject d : days(s, plan)) {
            if (TRAINING.equals(str(d, "type"))) training++;
            if ("1".equals(str(d, "finishstatus"))) done++;
            km += SportRoutes.num(d, "sportmile2");
            cal += SportRoutes.num(d, "calorie");
        }
        plan.addProperty("sportdays", String.valueOf(done));
        plan.addProperty("sportmile", String.valueOf(Math.round(km * 1000)));
        plan.addProperty("calorie", String.valueOf((long) cal));
        String end = SportRoutes.shift(str(plan, "begindate").substring(0, 10), Integer.parseInt(str(plan, "totaldays")) - 1);
        if (ACTIVE.equals(str(plan, "status")) && (done == training || SportRoutes.today().compareTo(end) > 0)) {
            plan.addProperty("status", COMPLETED);
            plan.addProperty("finishdate", done == training ? SportRoutes.today() : end);
        }
        return plan;
    }

    /** Whether the watch's data earns a medal. */
    private static boolean earned(CloudServer s, String sn, String code) {
        List<JsonObject> sessions = s.all("sport", "sn", sn);
        switch (code) {
            case "first_sport":
                return !sessions.isEmpty();
            case "steps_10k":
                for (JsonObject d : s.all("steps", "sn", sn)) if (d.get("stepNum").getAsInt() >= 10000) return true;
                return false;
            case "marathon":
                double metres = 0;
                for (JsonObject row : sessions) metres += SportRoutes.num(row.getAsJsonObject("info"), "distance");
                return metres >= 42195;
            default:
                return !s.all("myPlan", "sn", sn, "status", COMPLETED).isEmpty();
        }
    }
}
