// Part of the stand-in for the maker's cloud (host.cloud.CloudServer): its watch app and dial plate store.
package host.cloud;

import static host.cloud.CloudServer.obj;
import static host.cloud.CloudServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import host.cloud.CloudServer.Fail;

import java.util.ArrayList;
import java.util.List;

/**
 * Watch apps and dial plates: the catalogues, each watch's installed ones with their status,
 * install/upgrade/uninstall/delete requests (recorded and queued as commands for the watch), and
 * the watch's reports (/dev/apps, /dev/appStatus, /dev/dialStatus), pushed to its users.
 */
class WatchAppRoutes implements CloudServer.Routes {
    static final String NOT_INSTALLED = "10", INSTALLED = "5", UPGRADABLE = "9", UNINSTALLED = "7";
    static final String DIAL_DONE = "3", DIAL_REMOVED = "10", DIAL_UPGRADABLE = "11";

    @Override
    public void register(CloudServer s) {
        String[][] apps = {{"com.watch.weather", "Weather", "Tools", "3"}, {"com.watch.music", "Music", "Media", "2"},
                {"com.watch.compass", "Compass", "Tools", "1"}};
        for (String[] a : apps) {
            s.insert("app", obj("packagename", a[0], "name", a[1], "appclassname", a[2], "typename", a[2], "verindex", a[3],
                    "verno", "1." + a[3], "packsize", String.valueOf(200000 * Integer.parseInt(a[3])), "remark", a[1] + " on the watch",
                    "operatorid", "1", "username", "store", "appclassids", "1", "devicetypes", "WATCH-CMCC",
                    "createtime", "2024-01-0" + a[3] + " 10:00:00", "downloadcount", "0"));
        }
        String[][] dials = {{"1", "dial.classic", "Classic", "3"}, {"2", "dial.sport", "Sport", "2"}, {"3", "dial.digital", "Digital", "1"}};
        for (String[] d : dials) {
            s.insert("dial", obj("id", Integer.parseInt(d[0]), "pack_type", 2, "apppackname", d[1], "version_name", d[2],
                    "version_desc", d[2] + " dial", "version", d[3], "file_name", d[1] + ".bin", "pack_size", "120000",
                    "create_time", "2024-02-0" + d[0] + " 10:00:00", "last_update", "2024-03-0" + d[3] + " 10:00:00",
                    "isforced", 0, "postage", "0", "designer", "Studio " + d[2], "downcount", "0", "code", "WATCH-CMCC"));
        }

        // ---- apps ----
        s.route("/api/getApplications", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject app : s.table("app")) out.add(appView(s, app, r.get("sn")));
            return CloudServer.page(out, r);
        });
        s.route("/api/getInstalledApps", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject d : s.all("devapp", "sn", r.need("sn"))) {
                JsonObject app = s.find("app", "packagename", str(d, "packagename"));
                out.add(appView(s, app != null ? app : obj("packagename", str(d, "packagename"), "name", str(d, "packagename"),
                        "verindex", str(d, "verindex")), r.get("sn")));
            }
            return CloudServer.page(out, r);
        });
        s.route("/api/getApplication", r ->
                obj("status", appStatus(s, catalogueApp(s, r.need("watchAppPackagename")), r.get("sn"))));
        s.route("/api/installAppOrUp", r -> {
            JsonObject app = catalogueApp(s, r.need("packagename"));
            String sn = boundSn(s, r.need("userid"), r.need("sn"));
            JsonObject d = s.find("devapp", "sn", sn, "packagename", r.get("packagename"));
            if (d == null) d = s.insert("devapp", obj("sn", sn, "packagename", r.get("packagename")));
            d.addProperty("status", "1");
            s.insert("appRequest", obj("sn", sn, "userid", r.get("userid"), "packagename", r.get("packagename"), "action", "install",
                    "time", CloudServer.now("yyyy-MM-dd HH:mm:ss")));
            DeviceRoutes.command(s, sn, "installApp", "packagename", r.get("packagename"), "verindex", str(app, "verindex"),
                    "uploadurl", s.url() + "/files/" + r.get("packagename") + ".wpk");
            return null;
        });
        s.route("/api/uninstallApp", r -> {
            String sn = boundSn(s, r.need("userid"), r.need("sn"));
            JsonObject d = s.find("devapp", "sn", sn, "packagename", r.need("packagename"));
            if (d == null) throw new Fail(1021, "app not installed");
            d.addProperty("status", "6");
            s.insert("appRequest", obj("sn", sn, "userid", r.get("userid"), "packagename", r.get("packagename"), "action", "uninstall",
                    "time", CloudServer.now("yyyy-MM-dd HH:mm:ss")));
            DeviceRoutes.command(s, sn, "uninstallApp", "packagename", r.get("packagename"));
            return null;
        });
        s.route("/api/cmdUploadAppList", r -> {
            DeviceRoutes.command(s, boundSn(s, r.need("userid"), r.need("sn")), "uploadAppList");
            return null;
        });

        // ---- dial plates ----
        s.route("/api/getWatchList", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject dial : s.all("dial", "code", r.need("code"))) out.add(dialView(s, dial, r.get("sn")));
            return CloudServer.page(out, r);
        });
        s.route("/api/getMyDialPlateList", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject d : s.all("devdial", "sn", r.need("sn"))) {
                JsonObject dial = s.find("dial", "apppackname", str(d, "apppackname"));
                if (dial != null) out.add(dialView(s, dial, r.get("sn")));
            }
            return CloudServer.page(out, r);
        });
        s.route("/api/getWatchSingle", r -> {
            JsonObject dial = s.find("dial", "apppackname", r.need("packName"));
            if (dial == null) throw new Fail(1020, "no such dial plate");
            return obj("apppackname", r.get("packName"), "currstatus", str(dialView(s, dial, r.get("sn")), "currstatus"));
        });
        s.route("/api/downOrDeleteDialPlate", r -> {
            JsonObject dial = s.find("dial", "id", r.need("packid"));
            if (dial == null) throw new Fail(1020, "no such dial plate");
            String sn = boundSn(s, r.need("userid"), r.need("sn")), pack = str(dial, "apppackname");
            boolean install = "1".equals(r.need("type"));
            JsonObject d = s.find("devdial", "sn", sn, "apppackname", pack);
            if (d == null && !install) throw new Fail(1021, "dial plate not on the watch");
            if (d == null) d = s.insert("devdial", obj("sn", sn, "apppackname", pack));
            d.addProperty("currstatus", install ? "1" : "8");
            s.insert("dialRequest", obj("sn", sn, "userid", r.get("userid"), "packid", r.get("packid"), "type", r.get("type"),
                    "source", r.get("source"), "time", CloudServer.now("yyyy-MM-dd HH:mm:ss")));
            DeviceRoutes.command(s, sn, install ? "installDial" : "deleteDial", "apppackname", pack, "version", str(dial, "version"));
            return null;
        });

        // ---- the watch's reports ----
        s.route("/dev/apps", r -> {
            // The watch's full list: {apps:[{packagename, verindex}], dials:[{apppackname, version}]}.
            String sn = DeviceRoutes.watchSn(s, r);
            s.table("devapp").removeAll(s.all("devapp", "sn", sn));
            s.table("devdial").removeAll(s.all("devdial", "sn", sn));
            for (JsonElement e : CloudServer.parse(r.get("apps") == null ? "[]" : r.get("apps")).getAsJsonArray()) {
                s.insert("devapp", obj("sn", sn, "packagename", str(e.getAsJsonObject(), "packagename"),
                        "verindex", str(e.getAsJsonObject(), "verindex"), "status", INSTALLED));
            }
            for (JsonElement e : CloudServer.parse(r.get("dials") == null ? "[]" : r.get("dials")).getAsJsonArray()) {
                s.insert("devdial", obj("sn", sn, "apppackname", str(e.getAsJsonObject(), "apppackname"),
                        "version", str(e.getAsJsonObject(), "version"), "currstatus", DIAL_DONE));
            }
            return null;
        });
        s.route("/dev/appStatus", r -> report(s, r, "devapp", "packagename", "status", INSTALLED, UNINSTALLED, "verindex",
                "AppUpgradeStatusMsg"));
        s.route("/dev/dialStatus", r -> report(s, r, "devdial", "apppackname", "currstatus", DIAL_DONE, DIAL_REMOVED, "version",
                "DialUpgradeStatusMsg"));
    }

    /** A status report from the watch: kept on the watch's row and pushed to its users. */
    private static Object report(CloudServer s, CloudServer.Req r, String table, String key, String statusKey, String done,
            String removed, String versionKey, String msgType) {
        String sn = DeviceRoutes.watchSn(s, r), pack = r.need("apppackname"), status = r.need("status");
        JsonObject d = s.find(table, "sn", sn, key, pack);
        if (d == null) d = s.insert(table, obj("sn", sn, key, pack));
        d.addProperty(statusKey, status);
        if (removed.equals(status)) s.table(table).remove(d);
        if (done.equals(status) && r.get("version") != null) d.addProperty(versionKey, r.get("version"));
        for (String user : DeviceRoutes.users(s, sn)) {
            s.push(user, obj("msgType", msgType, "apppackname", pack, "command", r.get("command"), "data", r.get("data"), "status", status));
        }
        return null;
    }

    private static JsonObject catalogueApp(CloudServer s, String pack) {
        JsonObject app = s.find("app", "packagename", pack);
        if (app == null) throw new Fail(1020, "no such app");
        return app;
    }

    private static String boundSn(CloudServer s, String userId, String sn) {
        if (s.find("binding", "userId", userId, "sn", sn) == null) throw new Fail(1014, "device not bound");
        return sn;
    }

    /** An app's status on a watch: not installed, upgradable (older version installed) or as reported. */
    private static String appStatus(CloudServer s, JsonObject app, String sn) {
        JsonObject d = sn == null ? null : s.find("devapp", "sn", sn, "packagename", str(app, "packagename"));
        if (d == null) return NOT_INSTALLED;
        if (INSTALLED.equals(str(d, "status")) && older(str(d, "verindex"), str(app, "verindex"))) return UPGRADABLE;
        return str(d, "status");
    }

    private static JsonObject appView(CloudServer s, JsonObject app, String sn) {
        JsonObject v = app.deepCopy();
        JsonObject d = sn == null ? null : s.find("devapp", "sn", sn, "packagename", str(app, "packagename"));
        v.addProperty("sn", sn);
        v.addProperty("currentverindex", str(d, "verindex"));
        v.addProperty("status", appStatus(s, app, sn));
        v.addProperty("icon", s.url() + "/files/" + str(app, "packagename") + ".png");
        v.addProperty("uploadurl", s.url() + "/files/" + str(app, "packagename") + ".wpk");
        JsonArray pics = new JsonArray();
        pics.add(s.url() + "/files/" + str(app, "packagename") + "-1.png");
        v.add("picurl", pics);
        return v;
    }

    private static JsonObject dialView(CloudServer s, JsonObject dial, String sn) {
        JsonObject v = dial.deepCopy();
        JsonObject d = sn == null ? null : s.find("devdial", "sn", sn, "apppackname", str(dial, "apppackname"));
        String status = d == null ? DIAL_REMOVED : str(d, "currstatus");
        if (DIAL_DONE.equals(status) && older(str(d, "version"), str(dial, "version"))) status = DIAL_UPGRADABLE;
        v.addProperty("currstatus", status);
        v.addProperty("currversion", str(d, "version"));
        v.addProperty("upgrade_status", status);
        v.addProperty("icon", s.url() + "/files/" + str(dial, "apppackname") + ".png");
        v.addProperty("pack_path", s.url() + "/files/" + str(dial, "file_name"));
        // picurl is a JSON string, as the dial screens parse it.
        v.addProperty("picurl", CloudServer.GSON.toJson(new JsonObject[] {obj("url", s.url() + "/files/" + str(dial, "apppackname") + "-1.png")}));
        return v;
    }

    private static boolean older(String have, String latest) {
        try {
            return Integer.parseInt(have) < Integer.parseInt(latest);
        } catch (Exception e) {
            return false;
        }
    }
}
