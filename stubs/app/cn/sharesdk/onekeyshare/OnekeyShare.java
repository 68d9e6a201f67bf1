// Stand-in for ShareSDK 2.x's cn.sharesdk.onekeyshare.OnekeyShare: instead of the platform grid it shares
// straight to the platform in setting sharesdk.share.platform (Wechat), ending as sharesdk.result says
// (see cn.sharesdk.framework.ShareSDK).
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;

/**
 * Each setter only stores its value, which show merely logs; unlike the real class, which shares
 * this content, nothing is sent, and any completed share reports an empty result map.
 */
public class OnekeyShare {

    private final HashMap<String, Object> mParams = new HashMap<>();
    private PlatformActionListener mCallback;

    public void setSilent(boolean silent) {
        mParams.put("silent", silent);
    }

    public void setTheme(OnekeyShareTheme theme) {
        mParams.put("theme", theme);
    }

    public void setDialogMode() {
        mParams.put("dialogMode", true);
    }

    public void disableSSOWhenAuthorize() {
        mParams.put("disableSSO", true);
    }

    public void setImagePath(String path) {
        mParams.put("imagePath", path);
    }

    public void setTitle(String title) {
        mParams.put("title", title);
    }

    public void setTitleUrl(String url) {
        mParams.put("titleUrl", url);
    }

    public void setText(String text) {
        mParams.put("text", text);
    }

    public void setUrl(String url) {
        mParams.put("url", url);
    }

    public void setSite(String site) {
        mParams.put("site", site);
    }

    public void setCallback(PlatformActionListener callback) {
        mCallback = callback;
    }

    public void show(Context context) {
        Platform platform = ShareSDK.getPlatform(context, System.getProperty("sharesdk.share.platform", Wechat.NAME));
        Log.d("OnekeyShare", "share to " + (platform == null ? null : platform.getName()) + ": " + mParams);
        ShareSDK.finish(platform, Platform.ACTION_SHARE, new HashMap<String, Object>(), mCallback);
    }
}
