// Stand-in for ShareSDK 2.x's cn.sharesdk.framework.ShareSDK (not served by any registry; the real SDK
// talks to the WeChat/QQ/Weibo apps and servers). Platforms answer from settings instead:
//   sharesdk.user.id / sharesdk.user.name  the account a login or showUser gets (no id: the login fails)
//   sharesdk.result                        complete | error | cancel: how every action ends (unset: error,
//                                          as with no platform app to answer)
//   sharesdk.share.platform                the platform a one-key share goes to (Wechat)
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {

    private static final Map<String, Platform> sPlatforms = new HashMap<>();

    public static void initSDK(Context context) {
        // Nothing to register with: the platforms are built on demand.
    }

    /** The one instance per platform name, so an authorized account stays valid; null for unknown names. */
    public static synchronized Platform getPlatform(Context context, String name) {
        Platform p = sPlatforms.get(name);
        if (p == null) {
            p = Wechat.NAME.equals(name) ? new Wechat() : QQ.NAME.equals(name) ? new QQ()
                    : SinaWeibo.NAME.equals(name) ? new SinaWeibo() : null;
            if (p != null) {
                sPlatforms.put(name, p);
            }
        }
        return p;
    }

    /**
     * Ends an action the way sharesdk.result says (an action without its result, res null, in an error),
     * on the main thread as the app's UI expects (also for onekeyshare).
     */
    public static void finish(final Platform platform, final int action, final HashMap<String, Object> res,
                       final PlatformActionListener listener) {
        if (listener == null) {
            return;
        }
        final String result = res == null ? "error" : System.getProperty("sharesdk.result", "error");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ("error".equals(result)) {
                    listener.onError(platform, action, new IllegalStateException("refused by the platform"));
                } else if ("cancel".equals(result)) {
                    listener.onCancel(platform, action);
                } else {
                    listener.onComplete(platform, action, res);
                }
            }
        });
    }
}
