// Stand-in for ShareSDK 2.x's cn.sharesdk.framework.Platform: a social platform account. showUser
// authorizes and answers with the user from the settings ShareSDK's header names; with none, an error.
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {

    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private PlatformActionListener mListener;
    private boolean mValid;

    public abstract String getName();

    /** True while an authorized account is held. */
    public boolean isValid() {
        return mValid;
    }

    public void removeAccount() {
        mValid = false;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    public void SSOSetting(boolean disable) {
        // Single sign-on through the platform's app would need that app; authorization is always local here.
    }

    /** Authorizes if needed, then reports the user (account null means one's own) to the listener. */
    public void showUser(String account) {
        String id = System.getProperty("sharesdk.user.id");
        HashMap<String, Object> res = new HashMap<>();
        res.put("openid", id);
        res.put("unionid", id);
        res.put("nickname", System.getProperty("sharesdk.user.name"));
        mValid = id != null && "complete".equals(System.getProperty("sharesdk.result"));
        ShareSDK.finish(this, ACTION_USER_INFOR, id == null ? null : res, mListener);
    }
}
