// Part of the stand-in for the maker's cloud (host.cloud.CloudServer): its sport and health API.
package host.cloud;

import static host.cloud.CloudServer.obj;
import static host.cloud.CloudServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import host.cloud.CloudServer.Fail;
import host.cloud.CloudServer.Req;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

/**
 * Sport and health: what the watch uploads (/dev/sport, /dev/steps, /dev/sleep, /dev/heart) and
 * every view the app asks of it (home, steps and goal, sleep, heart rate, sessions with detail,
 * chart and track, calendar, activity rings, doings log, rankings). Sport types: 1 hiking, 2 run,
 * 3 indoor run, 4 cycling, 5 indoor cycling, 7 climbing, 8 swim; 6 = steps in the summaries.
 * Times are "yyyy-MM-dd HH:mm:ss"; sample, heart-rate and sleep times yyyyMMddHHmmss.
 */
class SportRoutes implements CloudServer.Routes {
    static final int DEFAULT_STEP_TARGET = 10000;
    /** Daily goals of the activity rings: calories, sport minutes, standing hours. */
    static final int GOAL_CALORIE = 300, GOAL_MINUTES = 30, GOAL_STAND = 12;
    static final String STEPS = "6";

    @Override
    public void register(CloudServer s) {
        // ---- the watch ----
        s.route("/dev/sport", r -> {
            // One session: info as the watch computed it, samples [{time,heartRate,speed,high}], track [{lat,lng,time,..}].
            JsonObject info = CloudServer.parse(r.need("info")).getAsJsonObject();
            if (str(info, "startTime") == null) throw new Fail(1001, "missing info.startTime");
            return s.insert("sport", obj("sn", DeviceRoutes.watchSn(s, r), "type", r.need("type"), "info", info,
                    "samples", CloudServer.parse(r.get("samples") == null ? "[]" : r.get("samples")),
                    "track", CloudServer.parse(r.get("track") == null ? "[]" : r.get("track"))));
        });
        s.route("/dev/steps", r -> {
            // The day's running totals; the rise since the last upload is counted in its hour.
            String sn = DeviceRoutes.watchSn(s, r), time = time(r.get("time"));
            JsonObject day = s.find("steps", "sn", sn, "day", time.substring(0, 10));
            if (day == null) day = s.insert("steps", obj("sn", sn, "day", time.substring(0, 10), "stepNum", 0, "hours", new JsonObject()));
            int steps = r.num("stepNum", 0), rise = steps - day.get("stepNum").getAsInt();
            if (rise > 0) {
                JsonObject hours = day.getAsJsonObject("hours");
                String hour = String.valueOf(Integer.parseInt(time.substring(11, 13)));
                hours.addProperty(hour, (hours.has(hour) ? hours.get(hour).getAsInt() : 0) + rise);
            }
            day.addProperty("stepNum", steps);
            day.addProperty("calorie", r.get("calorie") == null ? "0" : r.get("calorie"));
            day.addProperty("stepDistance", r.get("stepDistance") == null ? "0" : r.get("stepDistance"));
            day.addProperty("createTime", time);
            return null;
        });
        s.route("/dev/sleep", r -> {
            // One night (minutes in seconds); createtime is its end as yyyyMMddHHmmss.
            String end = r.need("endTime");
            return s.insert("sleep", obj("sn", DeviceRoutes.watchSn(s, r), "starTime", r.need("starTime"), "endTime", end,
                    "deepSleepMinit", r.num("deepSleepMinit", 0), "lightSleepMinit", r.num("lightSleepMinit", 0),
                    "wakeMinit", r.num("wakeMinit", 0), "createtime", digits(end)));
        });
        s.route("/dev/heart", r -> s.insert("heart", obj("sn", DeviceRoutes.watchSn(s, r), "heartRate", r.num("heartRate", 0),
                "time", r.get("time") != null ? r.get("time") : CloudServer.now("yyyyMMddHHmmss"))));

        // ---- sessions ----
        s.route("/api/qrySportData", r -> {
            List<JsonObject> all = sessions(s, r.need("sn"), r.get("type"));
            return all.isEmpty() ? new JsonArray() : record(all.get(0));
        });
        s.route("/api/qrySportHisData", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject row : sessions(s, r.need("sn"), r.get("type"))) {
                JsonObject info = row.getAsJsonObject("info"), h = obj("type", str(row, "type"));
                for (String k : new String[] {"startTime", "endTime", "distance", "calorie", "sportMinit", "averageHeartRate",
                        "averagePace", "circle"}) {
                    if (info.has(k)) h.add(k, info.get(k));
                }
                out.add(h);
            }
            return CloudServer.page(out, r);
        });
        s.route("/api/qrySportHisDetData", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject row : matching(s, r, "startTime", "endTime")) out.add(record(row).get(0));
            return out;
        });
        s.route("/api/qrySportChart", r -> points(matching(s, r, "stime", "etime"), "samples"));
        s.route("/api/qrySportTrack", r -> points(matching(s, r, "stime", "etime"), "track"));
        s.route("/api/removeSportResult", r -> {
            List<JsonObject> rows = matching(s, r, "startTime", "endTime");
            if (rows.isEmpty()) throw new Fail(1030, "no such record");
            s.table("sport").removeAll(rows);
            return null;
        });

        // ---- steps, sleep, heart rate ----
        s.route("/api/queryStep", r -> stepVo(s, r.need("sn"), r.get("time") == null ? today() : r.get("time").substring(0, 10)));
        s.route("/api/qryStepDetList", r -> {
            JsonArray out = new JsonArray();
            for (String day : lastDays(today(), r.num("nearDay", 7))) {
                if (s.find("steps", "sn", r.need("sn"), "day", day) != null) out.add(stepVo(s, r.get("sn"), day));
            }
            return out;
        });
        s.route("/api/upStepTarget", r -> {
            int target = Integer.parseInt(r.need("target"));
            if (target <= 0) throw new Fail(1031, "target must be positive");
            target(s, DeviceRoutes.watchSn(s, r)).addProperty("target", target);
            return null;
        });
        s.route("/api/qrySportSleepChart", r -> sleeps(s, r.need("sn"), r.get("time"), r.num("nearDay", 7)));
        s.route("/api/qrySportSleepChartMonth", r -> sleeps(s, r.need("sn"), r.get("time"), 30));
        s.route("/api/qryHeartRate", r -> {
            String from = digits(r.need("stime")), to = digits(r.need("etime"));
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject h : s.all("heart", "sn", r.need("sn"))) {
                String t = str(h, "time");
                if (t.compareTo(from) >= 0 && t.compareTo(to) <= 0) out.add(obj("heartRate", h.get("heartRate"), "time", t));
            }
            out.sort(Comparator.comparing((JsonObject h) -> str(h, "time")).reversed());
            return out;
        });

        // ---- summaries ----
        s.route("/api/querySportHome", r -> {
            String sn = DeviceRoutes.watchSn(s, r);
            JsonObject home = obj("stepVo", stepVo(s, sn, today()));
            List<JsonObject> all = sessions(s, sn, null);
            if (!all.isEmpty()) home.add("sport", record(all.get(0)).get(0));
            List<JsonObject> nights = s.all("sleep", "sn", sn);
            if (!nights.isEmpty()) {
                JsonObject n = nights.get(nights.size() - 1).deepCopy();
                n.addProperty("sleepMinit", n.get("deepSleepMinit").getAsInt() + n.get("lightSleepMinit").getAsInt());
                home.add("sleepVo", n);
            }
            List<JsonObject> beats = s.all("heart", "sn", sn);
            if (!beats.isEmpty()) {
                JsonObject b = beats.get(beats.size() - 1);
                home.add("heartVo", obj("info", obj("time", str(b, "time"), "heartRate", b.get("heartRate"))));
            }
            return CloudServer.page(new ArrayList<>(), r).put("data", home);
        });
        s.route("/api/querySportCalendar", r -> {
            String sn = r.need("sn"), from = r.need("startTime"), to = r.need("endTime");
            TreeMap<String, JsonArray> days = new TreeMap<>();
            for (JsonObject row : sessions(s, sn, null)) {
                JsonObject info = row.getAsJsonObject("info");
                String day = digits(str(info, "startTime")).substring(0, 8);
                if (day.compareTo(from) < 0 || day.compareTo(to) > 0) continue;
                days.computeIfAbsent(day, k -> new JsonArray()).add(obj("type", Integer.parseInt(str(row, "type")), "date", day,
                        "distance", num(info, "distance"), "sportminit", str(info, "sportMinit") == null ? "0" : str(info, "sportMinit"),
                        "stepnum", "0"));
            }
            for (JsonObject st : s.all("steps", "sn", sn)) {
                String day = digits(str(st, "day"));
                if (day.compareTo(from) < 0 || day.compareTo(to) > 0) continue;
                days.computeIfAbsent(day, k -> new JsonArray()).add(obj("type", 6, "date", day,
                        "distance", num(st, "stepDistance"), "sportminit", "0", "stepnum", str(st, "stepNum")));
            }
            JsonArray out = new JsonArray();
            for (JsonArray list : days.values()) out.add(obj("list", list));
            return out;
        });
        s.route("/api/getSportRatioDateList", r -> {
            JsonObject out = new JsonObject();
            String day = r.need("startTime").substring(0, 10), end = r.need("endTime").substring(0, 10);
            for (int i = 0; day.compareTo(end) <= 0 && i < 366; i++, day = shift(day, 1)) {
                JsonArray rings = new JsonArray();
                for (JsonObject ring : rings(s, r.need("sn"), day)) {
                    ring.remove("map");
                    rings.add(ring);
                }
                out.add(day, rings);
            }
            return out;
        });
        s.route("/api/queryDoingLogActivity", r -> rings(s, r.need("sn"), r.get("time") == null ? today() : r.get("time").substring(0, 10)));
        s.route("/api/qryRankingList", r -> {
            // Me and the people I follow, by the day's steps (type 6) or distance of that sport type.
            String type = r.need("type"), day = r.get("time") == null ? today() : r.get("time").substring(0, 10);
            List<String> ids = new ArrayList<>();
            ids.add(r.need("userid"));
            for (JsonObject f : s.all("focus", "userid", r.get("userid"))) ids.add(str(f, "focusid"));
            List<JsonObject> out = new ArrayList<>();
            for (String id : ids) {
                JsonObject user = s.find("user", "id", id), current = s.find("binding", "userId", id, "status", "1");
                if (user == null || current == null) continue;
                String sn = str(current, "sn");
                JsonObject steps = s.find("steps", "sn", sn, "day", day);
                double distance = 0;
                for (JsonObject row : sessions(s, sn, type)) {
                    if (str(row.getAsJsonObject("info"), "startTime").startsWith(day)) distance += num(row.getAsJsonObject("info"), "distance");
                }
                out.add(obj("userid", id, "photo", str(user, "photoId"), "username", str(user, "nickName"), "sn", sn,
                        "stepNum", steps == null ? "0" : str(steps, "stepNum"),
                        "distance", STEPS.equals(type) ? (steps == null ? "0" : str(steps, "stepDistance")) : String.valueOf((long) distance)));
            }
            out.sort(Comparator.comparingDouble((JsonObject o) -> Double.parseDouble(str(o, STEPS.equals(type) ? "stepNum" : "distance"))).reversed());
            return out;
        });
    }

    /** The watch's sessions (of a type, "" or null = all), newest first. */
    private static List<JsonObject> sessions(CloudServer s, String sn, String type) {
        List<JsonObject> rows = type == null || type.isEmpty() ? s.all("sport", "sn", sn) : s.all("sport", "sn", sn, "type", type);
        rows.sort(Comparator.comparing((JsonObject o) -> str(o.getAsJsonObject("info"), "startTime")).reversed());
        return rows;
    }

    /** The sessions of the request's sn and type starting at its start param (and ending at its end param, if given). */
    private static List<JsonObject> matching(CloudServer s, Req r, String startKey, String endKey) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : sessions(s, r.need("sn"), r.get("type"))) {
            JsonObject info = row.getAsJsonObject("info");
            if (digits(str(info, "startTime")).equals(digits(r.need(startKey)))
                    && (r.get(endKey) == null || digits(r.get(endKey)).equals(digits(str(info, "endTime"))))) {
                out.add(row);
            }
        }
        return out;
    }

    private static JsonArray record(JsonObject row) {
        // The home card reads the session's type from its info too.
        JsonObject info = row.getAsJsonObject("info").deepCopy();
        info.addProperty("type", Integer.parseInt(str(row, "type")));
        JsonArray a = new JsonArray();
        a.add(obj("sn", str(row, "sn"), "type", str(row, "type"), "info", info));
        return a;
    }

    private static JsonArray points(List<JsonObject> rows, String key) {
        JsonArray out = new JsonArray();
        for (JsonObject row : rows) out.addAll(row.getAsJsonArray(key));
        return out;
    }

    private static JsonObject target(CloudServer s, String sn) {
        JsonObject t = s.find("target", "sn", sn);
        return t != null ? t : s.insert("target", obj("sn", sn, "target", DEFAULT_STEP_TARGET));
    }

    private static JsonObject stepVo(CloudServer s, String sn, String day) {
        JsonObject st = s.find("steps", "sn", sn, "day", day), t = target(s, sn);
        return obj("id", st == null ? null : str(st, "id"), "sn", sn, "tid", str(t, "id"), "target", str(t, "target"),
                "stepNum", st == null ? "0" : str(st, "stepNum"), "calorie", st == null ? "0" : str(st, "calorie"),
                "stepDistance", st == null ? "0" : str(st, "stepDistance"), "createTime", st == null ? day + " 00:00:00" : str(st, "createTime"));
    }

    /** Nights that ended within the given days up to time (default now), newest first. */
    private static List<JsonObject> sleeps(CloudServer s, String sn, String time, int days) {
        String to = digits(time(time)).substring(0, 8) + "235959", from = digits(shift(time(time).substring(0, 10), 1 - days));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject n : s.all("sleep", "sn", sn)) {
            String t = str(n, "createtime");
            if (t.compareTo(from) >= 0 && t.compareTo(to) <= 0) out.add(0, n);
        }
        return out;
    }

    /** The three activity rings of a day: 1 calories, 2 sport minutes, 3 standing hours, each with its breakdown. */
    private static List<JsonObject> rings(CloudServer s, String sn, String day) {
        JsonObject cal = new JsonObject(), min = new JsonObject(), stand = new JsonObject();
        double calories = 0, seconds = 0;
        for (JsonObject row : sessions(s, sn, null)) {
            JsonObject info = row.getAsJsonObject("info");
            if (!str(info, "startTime").startsWith(day)) continue;
            String type = str(row, "type");
            JsonObject c = cal.has(type) ? cal.getAsJsonObject(type) : obj("dis", 0, "cal", 0);
            JsonObject m = min.has(type) ? min.getAsJsonObject(type) : obj("dis", 0, "minit", 0);
            // The breakdown shows dis in km; the watch's distance is in metres.
            c.addProperty("dis", c.get("dis").getAsDouble() + num(info, "distance") / 1000);
            c.addProperty("cal", c.get("cal").getAsDouble() + num(info, "calorie"));
            m.addProperty("dis", m.get("dis").getAsDouble() + num(info, "distance") / 1000);
            m.addProperty("minit", m.get("minit").getAsDouble() + num(info, "sportMinit") / 60);
            cal.add(type, c);
            min.add(type, m);
            calories += num(info, "calorie");
            seconds += num(info, "sportMinit");
        }
        // The app reads the minutes as a whole number; the calories are whole ones, as in the ring's total.
        for (String type : min.keySet()) {
            min.getAsJsonObject(type).addProperty("minit", (long) min.getAsJsonObject(type).get("minit").getAsDouble());
            cal.getAsJsonObject(type).addProperty("cal", (long) cal.getAsJsonObject(type).get("cal").getAsDouble());
        }
        JsonObject steps = s.find("steps", "sn", sn, "day", day);
        if (steps != null) {
            cal.add(STEPS, obj("dis", steps.get("stepNum").getAsInt(), "cal", (long) num(steps, "calorie")));
            calories += num(steps, "calorie");
            for (String hour : steps.getAsJsonObject("hours").keySet()) {
                stand.add(hour, obj("dis", steps.getAsJsonObject("hours").get(hour).getAsInt()));
            }
        }
        List<JsonObject> out = new ArrayList<>();
        out.add(obj("ratioType", 1, "ratio", String.valueOf(GOAL_CALORIE), "turrentTotal", String.valueOf((long) calories), "map", cal));
        out.add(obj("ratioType", 2, "ratio", String.valueOf(GOAL_MINUTES), "turrentTotal", String.valueOf((long) (seconds / 60)), "map", min));
        out.add(obj("ratioType", 3, "ratio", String.valueOf(GOAL_STAND), "turrentTotal", String.valueOf(stand.size()), "map", stand));
        return out;
    }

    static double num(JsonObject o, String key) {
        try {
            return Double.parseDouble(str(o, key));
        } catch (Exception e) {
            return 0;
        }
    }

    static String digits(String time) {
        return time == null ? "" : time.replaceAll("[^0-9]", "");
    }

    /** A time param as "yyyy-MM-dd HH:mm:ss" (given, or now). */
    private static String time(String t) {
        return t == null || t.length() < 10 ? CloudServer.now("yyyy-MM-dd HH:mm:ss") : t.length() < 19 ? t.substring(0, 10) + " 00:00:00" : t;
    }

    static String today() {
        return CloudServer.now("yyyy-MM-dd");
    }

    /** day ("yyyy-MM-dd") moved by n days. */
    static String shift(String day, int n) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(day));
            c.add(Calendar.DAY_OF_MONTH, n);
            return f.format(c.getTime());
        } catch (Exception e) {
            throw new Fail(1001, "bad date " + day);
        }
    }

    /** The n days up to and including day, oldest first. */
    private static List<String> lastDays(String day, int n) {
        List<String> out = new ArrayList<>();
        for (int i = n - 1; i >= 0; i--) out.add(shift(day, -i));
        return out;
    }
}
