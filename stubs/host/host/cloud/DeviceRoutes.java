// Part of the stand-in for the maker's cloud (host.cloud.CloudServer): its device API and the watch's calls.
package host.cloud;

import static host.cloud.CloudServer.obj;
import static host.cloud.CloudServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import host.cloud.CloudServer.Fail;
import host.cloud.CloudServer.Reply;

import java.util.ArrayList;
import java.util.List;

/**
 * Devices: binding a watch by IMEI and code, the user's device list, the current device, commands
 * for the watch (location, sync, contacts, BLE unbond) and the watch's own calls (/dev/...).
 */
class DeviceRoutes implements CloudServer.Routes {
    /** A watch that fetched its commands this recently counts as online. */
    static final long ONLINE_MS = 60000;

    @Override
    public void register(CloudServer s) {
        // ---- the watch ----
        s.route("/dev/checkin", r -> {
            JsonObject watch = s.find("watch", "imei", r.need("imei"));
            if (watch == null) watch = s.insert("watch", obj("imei", r.get("imei"), "sn", "W" + s.nextId()));
            if (r.get("deviceVersion") != null) watch.addProperty("deviceVersion", r.get("deviceVersion"));
            // The watch's eSIM switches, as DeviceBean carries them (1 = on, 0 = off).
            for (String k : new String[] {"y_esim", "l_esim", "d_esim"}) {
                if (r.get(k) != null) watch.addProperty(k, Integer.parseInt(r.get(k)));
            }
            watch.addProperty("lastSeen", System.currentTimeMillis());
            return obj("sn", str(watch, "sn"));
        });
        s.route("/dev/commands", r -> {
            watch(s, r.need("sn")).addProperty("lastSeen", System.currentTimeMillis());
            List<JsonObject> cmds = s.all("cmd", "sn", r.get("sn"));
            s.table("cmd").removeAll(cmds);
            return cmds;
        });
        s.route("/dev/location", r -> {
            watch(s, r.need("sn"));
            JsonObject gps = new JsonObject();
            for (String key : new String[] {"lat", "lng", "locationType", "devtime", "direction", "speed", "elevation",
                    "precision", "satelliteNum"}) {
                if (r.get(key) != null) gps.addProperty(key, r.get(key));
            }
            gps.addProperty("gpstime", r.get("gpstime") != null ? r.get("gpstime") : CloudServer.now("yyyyMMddHHmmss"));
            return s.insert("location", obj("sn", r.get("sn"), "gpsinfo", gps));
        });

        // ---- binding ----
        s.route("/api/sendVerificationCode", r -> {
            JsonObject watch = bindable(s, r.need("userid"), r.need("imei"));
            JsonObject code = AccountRoutes.issueCode(s, r.get("imei"));
            command(s, str(watch, "sn"), "showBindCode", "code", str(code, "code"));
            return null;
        });
        s.route("/api/sendMsgVerificationCode", r -> {
            bindable(s, r.need("userid"), r.need("imei"));
            AccountRoutes.issueCode(s, r.get("imei")).addProperty("phone", r.need("phone"));
            return null;
        });
        s.route("/api/compareVerificationCode", r -> {
            AccountRoutes.checkCode(s, r.need("imei"), r.need("verifyNo")).addProperty("verified", r.need("userid"));
            return null;
        });
        s.route("/api/bindDevice", r -> {
            String userId = r.need("userId");
            JsonObject watch = bindable(s, userId, r.need("imei"));
            JsonObject code = AccountRoutes.lastCode(s, r.get("imei"));
            if (code == null || !userId.equals(str(code, "verified"))) throw new Fail(1006, "verification code not checked");
            s.table("code").removeAll(s.all("code", "target", r.get("imei")));
            for (JsonObject b : s.all("binding", "userId", userId)) b.addProperty("status", "0");
            s.insert("binding", obj("userId", userId, "sn", str(watch, "sn"), "status", "1"));
            update(binding(s, userId, str(watch, "sn")), r);
            return null;
        });
        s.route("/api/updateBindDeviceInfo", r -> {
            update(binding(s, r.need("userId"), r.need("sn")), r);
            return null;
        });
        s.route("/api/unbindDevice", r -> {
            JsonObject b = binding(s, r.need("userid"), r.need("sn"));
            s.table("binding").remove(b);
            List<JsonObject> rest = s.all("binding", "userId", r.get("userid"));
            if ("1".equals(str(b, "status")) && !rest.isEmpty()) rest.get(0).addProperty("status", "1");
            return null;
        });
        s.route("/api/updateSelectDevice", r -> {
            JsonObject b = binding(s, r.need("userid"), r.need("sn"));
            for (JsonObject other : s.all("binding", "userId", r.get("userid"))) other.addProperty("status", "0");
            b.addProperty("status", "1");
            return null;
        });
        s.route("/api/getUserDeviceList", r -> deviceList(s, r.need("userid")));
        s.route("/api/deviceFirstConnect", r -> {
            JsonObject watch = s.find("watch", "imei", r.need("imei"));
            JsonObject b = binding(s, r.need("userid"), str(watch, "sn"));
            if (!b.has("firstConnect")) b.addProperty("firstConnect", CloudServer.now("yyyy-MM-dd HH:mm:ss"));
            return null;
        });

        // ---- commands to the watch ----
        s.route("/api/watchUnbindBlue", r -> {
            JsonObject watch = watch(s, r.need("sn"));
            if (!online(watch)) throw new Fail(11016, "watch offline");
            command(s, r.get("sn"), "unbindBle", "address", r.get("address"));
            return null;
        });
        s.route("/api/synAddressList", r -> {
            JsonObject b = binding(s, r.need("userid"), r.need("sn"));
            b.addProperty("contacts", r.need("phoneno"));
            command(s, r.get("sn"), "syncContacts", "phoneno", CloudServer.parse(r.get("phoneno")));
            return null;
        });
        s.route("/api/watchUploadLocation", r -> {
            command(s, watchSn(s, r), "reportLocation");
            return new Reply(null).put("message", "location requested from the watch");
        });
        s.route("/api/pushRefreshComm", r -> {
            command(s, watchSn(s, r), "uploadSport", "type", r.get("type"));
            return new Reply(null).put("message", "sync requested from the watch");
        });
        s.route("/api/qryDeviceLastTrack", r -> {
            List<JsonObject> fixes = s.all("location", "sn", watchSn(s, r));
            return obj("dataList", fixes.isEmpty() ? new JsonArray() : fixes.subList(fixes.size() - 1, fixes.size()));
        });
    }

    /** The user's devices as DeviceBean, the current one first. */
    static JsonArray deviceList(CloudServer s, String userId) {
        List<JsonObject> list = new ArrayList<>();
        JsonObject user = s.find("user", "id", userId);
        for (JsonObject b : s.all("binding", "userId", userId)) {
            JsonObject watch = s.find("watch", "sn", str(b, "sn"));
            JsonObject d = obj("userId", userId, "userName", str(user, "nickName"), "deviceNickName", str(b, "deviceNickName"),
                    "imei", str(watch, "imei"), "simPhone", str(b, "simPhone"), "sn", str(b, "sn"),
                    "emergencyContacts", str(b, "emergencyContacts"), "deviceVersion", str(watch, "deviceVersion"),
                    "status", Integer.parseInt(str(b, "status")), "headImage", str(b, "headImage"),
                    "y_esim", flag(watch, "y_esim"), "l_esim", flag(watch, "l_esim"), "d_esim", flag(watch, "d_esim"));
            list.add("1".equals(str(b, "status")) ? 0 : list.size(), d);
        }
        return CloudServer.GSON.toJsonTree(list).getAsJsonArray();
    }

    private static int flag(JsonObject watch, String key) {
        return watch != null && watch.has(key) ? watch.get(key).getAsInt() : 0;
    }

    /** The users bound to a watch (those its pushes go to). */
    static List<String> users(CloudServer s, String sn) {
        List<String> ids = new ArrayList<>();
        for (JsonObject b : s.all("binding", "sn", sn)) ids.add(str(b, "userId"));
        return ids;
    }

    static JsonObject watch(CloudServer s, String sn) {
        JsonObject watch = s.find("watch", "sn", sn);
        if (watch == null) throw new Fail(1012, "unknown device");
        return watch;
    }

    /** The sn of the request's watch (param sn), which must exist. */
    static String watchSn(CloudServer s, CloudServer.Req r) {
        return str(watch(s, r.need("sn")), "sn");
    }

    static boolean online(JsonObject watch) {
        return watch.has("lastSeen") && System.currentTimeMillis() - watch.get("lastSeen").getAsLong() < ONLINE_MS;
    }

    /** Queues a command for the watch: {sn, command, key, value ...}. */
    static void command(CloudServer s, String sn, String command, Object... kv) {
        JsonObject cmd = obj(kv);
        cmd.addProperty("sn", sn);
        cmd.addProperty("command", command);
        s.insert("cmd", cmd);
    }

    private static JsonObject binding(CloudServer s, String userId, String sn) {
        JsonObject b = s.find("binding", "userId", userId, "sn", sn);
        if (b == null) throw new Fail(1014, "device not bound");
        return b;
    }

    /** A watch the user may bind: known to the server and not yet bound by this user. */
    private static JsonObject bindable(CloudServer s, String userId, String imei) {
        JsonObject watch = s.find("watch", "imei", imei);
        if (watch == null) throw new Fail(1012, "unknown device");
        if (s.find("binding", "userId", userId, "sn", str(watch, "sn")) != null) throw new Fail(1013, "already bound");
        return watch;
    }

    private static void update(JsonObject b, CloudServer.Req r) {
        if (r.get("deviceNicName") != null) b.addProperty("deviceNickName", r.get("deviceNicName"));
        if (r.get("simPhone") != null) b.addProperty("simPhone", r.get("simPhone"));
        if (r.get("emergencyContacts") != null) b.addProperty("emergencyContacts", r.get("emergencyContacts"));
    }
}
