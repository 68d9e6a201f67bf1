package com.lanvofen.commcenter.iot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvofen.commcenter.protocol.ReciveMsg;
import com.lanvofen.commcenter.service.ResultListener;
import com.s1.lib.config.SkynetConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The IoT session: logs in to the IoT server (at the cloud URL + "/iot/"), tells the app through
 * broadcasts, and keeps a long poll open on the session that hands pushed messages to the
 * registered ResultListener on the main thread. Commands to the watch don't pass here.
 */
public class HoinIOT {

    private static final String TAG = "HoinIOT";

    public static final String ACTION_CHECKIN = "com.lanvofen.commcenter.action.CHECKIN";
    /** The session is open; extra "sn" is its serial number. */
    public static final String ACTION_ACCESS = "com.lanvofen.commcenter.action.ACCESS";
    public static final String ACTION_LOGIN_SUCC = "com.lanvofen.commcenter.action.LOGIN_SUCC";
    /** Extra "message" says why. */
    public static final String ACTION_LOGIN_FAIL = "com.lanvofen.commcenter.action.LOGIN_FAIL";
    public static final String ACTION_LOGOUT = "com.lanvofen.commcenter.action.LOGOUT";

    /** Pushes name their class ("msgType") in the app's message package. */
    private static final String MSG_PACKAGE = "com.lanvofen.android.ferace.protocol.msg.";
    private static final int POLL_WAIT_S = 25;
    /** Why an auto login with no token and no login kept fails: as the server refuses a token. */
    private static final String SESSION_ENDED = "session ended, please log in again";

    private static HoinIOT sInstance;

    private final Context mContext;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    // One worker keeps login, logout and check-in in the order they were asked for.
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private final Gson mGson = new Gson();
    private final List<ReciveMsg> mPending = new ArrayList<>();
    private ResultListener mListener;
    /** The open session's sn; the poll of an older session stops and drops what it got. */
    private volatile String mSn;
    /** Counts logouts; a login asked for before the latest logout opens no session. */
    private volatile int mGeneration;
    /** On the worker: mGeneration as it was when the running login was asked for. */
    private int mTaskGeneration;

    private HoinIOT(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized HoinIOT getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HoinIOT(context);
        }
        return sInstance;
    }

    public void initialize(final InitializeListener listener) {
        mWorker.execute(() -> {
            final JsonObject r = call("checkin", params());
            mMain.post(() -> {
                if (ok(r)) {
                    listener.onInitializeSuccess();
                    broadcast(new Intent(ACTION_CHECKIN));
                } else {
                    listener.onInitializeFailure();
                }
            });
        });
    }

    public void loginByUid(String account, String password) {
        Map<String, String> p = params();
        p.put("account", account);
        p.put("password", password);
        login("login", p);
    }

    /** params: oauthName and the platform's user fields, passed on as they are. */
    public void loginByThirdParty(HashMap<String, String> params) {
        Map<String, String> p = params();
        p.putAll(params);
        login("loginByThirdParty", p);
    }

    /**
     * Opens a new session with the token of the last login; where that token is gone (a forced
     * offline drops it) or refused, logs in again as the last login by account or third party did.
     */
    public void autoLogin() {
        // Read on the worker, in turn: a login queued before this one may still renew the token.
        final int gen = mGeneration;
        mWorker.execute(() -> {
            mTaskGeneration = gen;
            Map<String, String> p = params();
            p.put("token", prefs().getString("token", ""));
            JsonObject r = p.get("token").isEmpty() ? null : call("autoLogin", p);
            String path = prefs().getString("login", null);
            if (ok(r)) {
                opened("autoLogin", p, r);
            } else if (path != null) {
                HashMap<String, String> kept = mGson.fromJson(prefs().getString("login_params", "{}"), HashMap.class);
                opened(path, kept, call(path, kept));
            } else {
                // Nothing to log in with: the user does it on the form.
                failed(SESSION_ENDED);
            }
        });
    }

    public void logout() {
        final String sn;
        synchronized (this) {
            mGeneration++;
            sn = mSn;
            mSn = null;
            prefs().edit().remove("token").apply();
        }
        if (sn != null) {
            mWorker.execute(() -> {
                Map<String, String> p = params();
                p.put("sn", sn);
                call("logout", p);
            });
        }
        broadcast(new Intent(ACTION_LOGOUT));
    }

    public void registerDataChangeListener(ResultListener listener) {
        mListener = listener;
        if (listener != null && !mPending.isEmpty()) {
            List<ReciveMsg> msgs = new ArrayList<>(mPending);
            mPending.clear();
            listener.onResultSuccess(msgs);
        }
    }

    private void login(final String path, final Map<String, String> p) {
        final int gen = mGeneration;
        mWorker.execute(() -> {
            mTaskGeneration = gen;
            opened(path, p, call(path, p));
        });
    }

    /** On the worker: the reply r to a login by path with p opens its session, or the app is told why not. */
    private void opened(String path, Map<String, String> p, JsonObject r) {
        if (!ok(r)) {
            failed(r == null ? "network error" : string(r, "message"));
            return;
        }
        JsonObject data = r.getAsJsonObject("data");
        final String sn = string(data, "sn");
        SharedPreferences.Editor editor = prefs().edit().putString("token", string(data, "token"));
        if (!"autoLogin".equals(path)) {
            // Kept for autoLogin once the token is gone.
            editor.putString("login", path).putString("login_params", mGson.toJson(p));
        }
        boolean current;
        synchronized (this) {
            current = mTaskGeneration == mGeneration;
            if (current) {
                editor.apply();
                mSn = sn;
            }
        }
        if (!current) {
            // Logged out while this login ran: close the session it opened.
            Map<String, String> q = params();
            q.put("sn", sn);
            call("logout", q);
            return;
        }
        mMain.post(() -> {
            broadcast(new Intent(ACTION_LOGIN_SUCC));
            broadcast(new Intent(ACTION_ACCESS).putExtra("sn", sn));
        });
        new Thread(() -> poll(sn), "HoinIOT-poll").start();
    }

    private void failed(final String message) {
        mMain.post(() -> broadcast(new Intent(ACTION_LOGIN_FAIL).putExtra("message", message)));
    }

    /** Long poll of one session, until it is no longer the open one or the server ends it. */
    private void poll(String sn) {
        while (sn.equals(mSn)) {
            JsonObject r = call("poll?sn=" + encode(sn) + "&wait=" + POLL_WAIT_S, null);
            if (!sn.equals(mSn)) {
                return;
            }
            if (r == null) {
                // Network trouble: wait a little and ask again.
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    return;
                }
            } else if (!ok(r)) {
                final String message = string(r, "message");
                mMain.post(() -> {
                    if (mListener != null) {
                        mListener.onResultFeilad(message);
                    }
                });
                return;
            } else if (r.has("data") && r.getAsJsonArray("data").size() > 0) {
                deliver(sn, toMessages(r));
            }
        }
    }

    private List<ReciveMsg> toMessages(JsonObject r) {
        List<ReciveMsg> msgs = new ArrayList<>();
        for (JsonElement e : r.getAsJsonArray("data")) {
            String type = string(e.getAsJsonObject(), "msgType");
            try {
                msgs.add((ReciveMsg) mGson.fromJson(e, Class.forName(MSG_PACKAGE + type)));
            } catch (Exception ex) {
                Log.w(TAG, "unknown push " + e, ex);
            }
        }
        return msgs;
    }

    private void deliver(final String sn, final List<ReciveMsg> msgs) {
        mMain.post(() -> {
            if (!sn.equals(mSn) || msgs.isEmpty()) {
                return;
            }
            if (mListener != null) {
                mListener.onResultSuccess(msgs);
            } else {
                mPending.addAll(msgs);
            }
        });
    }

    private void broadcast(Intent intent) {
        // Only this app's receivers listen.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("hoin_iot", Context.MODE_PRIVATE);
    }

    private Map<String, String> params() {
        Map<String, String> p = new HashMap<>();
        p.put("appPackName", mContext.getPackageName());
        return p;
    }

    private static boolean ok(JsonObject r) {
        return r != null && r.has("retCode") && r.get("retCode").getAsInt() == 0;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** POST (form) when params are given, else GET; the reply's JSON, or null on failure. */
    private JsonObject call(String path, Map<String, String> params) {
        String base = SkynetConfig.cloudUrl();
        if (TextUtils.isEmpty(base)) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(base + "/iot/" + path).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout((POLL_WAIT_S + 15) * 1000);
            if (params != null) {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (e.getValue() == null) {
                        continue;
                    }
                    body.append(body.length() == 0 ? "" : "&").append(encode(e.getKey()))
                            .append('=').append(encode(e.getValue()));
                }
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; in != null && (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            return JsonParser.parseString(buf.toString("UTF-8")).getAsJsonObject();
        } catch (Exception e) {
            Log.w(TAG, path + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
