// Stand-in for ShareSDK 2.x's cn.sharesdk.sina.weibo.SinaWeibo: the Weibo platform (see ShareSDK for its settings).
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {

    public static final String NAME = "SinaWeibo";

    @Override
    public String getName() {
        return NAME;
    }
}
