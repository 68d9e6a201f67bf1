// Stand-in for ShareSDK 2.x's cn.sharesdk.wechat.friends.Wechat: the WeChat platform (see ShareSDK for its settings).
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    @Override
    public String getName() {
        return NAME;
    }
}
