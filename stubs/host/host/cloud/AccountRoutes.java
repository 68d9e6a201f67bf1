// Part of the stand-in for the maker's cloud (host.cloud.CloudServer): its account API.
package host.cloud;

import static host.cloud.CloudServer.obj;
import static host.cloud.CloudServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import host.cloud.CloudServer.Fail;
import host.cloud.CloudServer.Reply;
import host.cloud.CloudServer.Req;

import java.util.Random;

/** Accounts: verification codes, registration, passwords, profile, interest labels, phone and OAuth binding, uploads. */
class AccountRoutes implements CloudServer.Routes {
    private static final String[] LABELS = {"Running", "Walking", "Cycling", "Swimming", "Mountaineering", "Fitness"};
    private static final String[] PROFILE = {"mobileNo", "email", "nickName", "photoId", "height", "weight", "sex",
            "birthday", "cityId", "signature"};
    private static final Random sRandom = new Random();

    @Override
    public void register(CloudServer s) {
        // A label's id is its index in the app's hobby_type array, which the profile screen reads it by.
        for (int i = 0; i < LABELS.length; i++) {
            s.insert("interestLabel", obj("id", String.valueOf(i), "name", LABELS[i], "labelinternational", LABELS[i]));
        }
        s.route("/api/validatePhoneOrMail", r -> {
            String account = r.need("account");
            JsonObject user = byAccount(s, account);
            if ("1".equals(r.get("type")) && user == null) throw new Fail(1003, "account not registered");
            if ("2".equals(r.get("type")) && user != null) throw new Fail(1004, "account already registered");
            issueCode(s, account);
            return null;
        });
        s.route("/api/compareVerifyCode", r -> {
            checkCode(s, r.need("account"), r.need("verifyCode")).addProperty("verified", r.need("account"));
            return null;
        });
        s.route("/api/regUser", r -> {
            String account = r.get("phone") != null ? r.get("phone") : r.need("email");
            checkCode(s, account, r.need("verifyCode"));
            if (byAccount(s, account) != null) throw new Fail(1004, "account already registered");
            s.insert("user", obj(r.get("phone") != null ? "mobileNo" : "email", account, "password", r.need("password"),
                    "nickName", account, "interests", "", "oauth", new JsonArray()));
            s.table("code").removeAll(s.all("code", "target", account));
            return null;
        });
        s.route("/api/updPassword", r -> {
            JsonObject user;
            if (r.get("oldPassword") != null) {
                user = user(s, r.need("userId"));
                if (!r.get("oldPassword").equals(str(user, "password"))) throw new Fail(1011, "old password wrong");
            } else {
                // Forgotten password: userId is the account, whose code must have been verified.
                String account = r.need("userId");
                user = byAccount(s, account);
                if (user == null) throw new Fail(1003, "account not registered");
                JsonObject code = lastCode(s, account);
                if (code == null || !code.has("verified")) throw new Fail(1006, "verification code not checked");
                s.table("code").removeAll(s.all("code", "target", account));
            }
            user.addProperty("password", r.need("newPassword"));
            return null;
        });
        s.route("/api/updatePassword", r -> {
            JsonObject user = user(s, r.need("userId"));
            JsonObject other = byAccount(s, r.need("phone"));
            if (other != null && other != user) throw new Fail(1004, "phone already registered");
            user.addProperty("mobileNo", r.get("phone"));
            user.addProperty("password", r.need("password"));
            return null;
        });
        s.route("/api/getValidateBindPhone", r -> {
            user(s, r.need("userId"));
            JsonObject other = byAccount(s, r.need("phone"));
            issueCode(s, r.get("phone"));
            return obj("isRegister", other == null ? 0 : 1, "isBindOauth", other != null && oauth(other, r.get("oauthName")) != null ? 1 : 0);
        });
        s.route("/api/bindPhone", r -> {
            // Merges the third-party account into the phone's account (or gives it the phone).
            JsonObject user = user(s, r.need("userId"));
            String phone = r.need("phone");
            JsonObject code = lastCode(s, phone);
            if (code == null || !code.has("verified")) throw new Fail(1006, "verification code not checked");
            JsonObject target = byAccount(s, phone);
            if (target == null) {
                target = user;
                target.addProperty("mobileNo", phone);
            } else if (target != user) {
                oauthList(target).addAll(oauthList(user));
                for (JsonObject b : s.all("binding", "userId", str(user, "id"))) b.addProperty("userId", str(target, "id"));
                for (JsonObject ses : s.all("session", "userid", str(user, "id"))) ses.addProperty("userid", str(target, "id"));
                s.table("user").remove(user);
            }
            JsonObject profile = profile(s, target);
            return new Reply(obj("userId", str(target, "id"), "userDetail", profile))
                    .put("deviceList", profile.get("deviceList")).put("interestList", profile.get("interestList"));
        });
        s.route("/api/updateOAuth", r -> {
            JsonObject user = user(s, r.need("userId"));
            String name = r.need("oauthName"), id = r.need("oauthId");
            for (JsonObject other : s.table("user")) {
                JsonObject o = oauth(other, name);
                if (other != user && o != null && id.equals(str(o, "oauthId"))) throw new Fail(1007, "bound to another account");
            }
            oauthList(user).remove(oauth(user, name));
            oauthList(user).add(obj("oauthName", name, "oauthId", id, "oauthAccessToken", r.get("oauthAccessToken"),
                    "thirdPartyDetail", r.get("thirdPartyDetail")));
            return null;
        });
        s.route("/api/delOAuth", r -> {
            JsonObject user = user(s, r.need("userId"));
            JsonObject o = oauth(user, r.need("oauthName"));
            if (o == null || (r.get("oauthId") != null && !r.get("oauthId").equals(str(o, "oauthId")))) {
                throw new Fail(1008, "not bound");
            }
            oauthList(user).remove(o);
            return null;
        });
        s.route("/api/getUserInfo", r -> {
            JsonObject session = s.find("session", "sn", r.need("curSn"));
            if (session == null) throw new Fail(1009, "session expired");
            return profile(s, user(s, str(session, "userid")));
        });
        s.route("/api/updateUserInfo", r -> {
            JsonObject user = user(s, r.need("userId"));
            for (String key : new String[] {"nickName", "birthday", "sex", "height", "weight", "photoId", "interests"}) {
                if (r.get(key) != null) user.addProperty(key, r.get(key));
            }
            return profile(s, user);
        });
        s.route("/api/getLabelTypes", r -> s.table("interestLabel"));
        s.route("/api/upload", r -> {
            if (r.mFile == null) throw new Fail(1001, "missing f");
            return new Reply(null).put("url", s.saveFile(r.mFileName, r.mFile));
        });
    }

    /** The Profile shape: the user's fields, devices (current first), interests and OAuth bindings. */
    static JsonObject profile(CloudServer s, JsonObject user) {
        JsonObject p = obj("userId", str(user, "id"));
        for (String key : PROFILE) if (user.has(key)) p.add(key, user.get(key));
        p.add("deviceList", DeviceRoutes.deviceList(s, str(user, "id")));
        JsonArray interests = new JsonArray();
        String ids = str(user, "interests");
        for (String id : ids == null ? new String[0] : ids.split(",")) if (!id.isEmpty()) interests.add(id);
        p.add("interestList", interests);
        JsonArray oauth = new JsonArray();
        for (JsonElement o : oauthList(user)) {
            oauth.add(obj("oauthName", str(o.getAsJsonObject(), "oauthName"), "thirdPartyDetail", str(o.getAsJsonObject(), "thirdPartyDetail")));
        }
        p.add("userOauthList", oauth);
        return p;
    }

    static JsonObject user(CloudServer s, String id) {
        JsonObject user = s.find("user", "id", id);
        if (user == null) throw new Fail(1010, "no such user");
        return user;
    }

    static JsonObject byAccount(CloudServer s, String account) {
        JsonObject user = s.find("user", "mobileNo", account);
        return user != null ? user : s.find("user", "email", account);
    }

    /** The user's OAuth bindings [{oauthName, oauthId, oauthAccessToken, thirdPartyDetail}]. */
    static JsonArray oauthList(JsonObject user) {
        if (!user.has("oauth")) user.add("oauth", new JsonArray());
        return user.getAsJsonArray("oauth");
    }

    private static JsonObject oauth(JsonObject user, String name) {
        for (JsonElement o : oauthList(user)) {
            if (name != null && name.equals(str(o.getAsJsonObject(), "oauthName"))) return o.getAsJsonObject();
        }
        return null;
    }

    /** Issues a fresh 6-digit code to a phone, mail or IMEI (sent out of band; GET /test/codes shows it). */
    static JsonObject issueCode(CloudServer s, String target) {
        return s.insert("code", obj("target", target, "code", String.format("%06d", sRandom.nextInt(1000000))));
    }

    static JsonObject lastCode(CloudServer s, String target) {
        java.util.List<JsonObject> codes = s.all("code", "target", target);
        return codes.isEmpty() ? null : codes.get(codes.size() - 1);
    }

    /** The latest code issued to the target, if it matches; else a refusal. */
    static JsonObject checkCode(CloudServer s, String target, String code) {
        JsonObject last = lastCode(s, target);
        if (last == null || !code.equals(str(last, "code"))) throw new Fail(1005, "wrong verification code");
        return last;
    }
}
