package com.s1.lib.internal;

/**
 * The OAuth consumer and token pairs the requests are signed with. Nothing in the app hands out
 * tokens (its session runs through the push channel's login), so no token is ever ready and
 * requests go unsigned.
 */
public class SkynetCache {
    private static final SkynetCache sInstance = new SkynetCache();

    private String mConsumerKey;
    private String mConsumerSecret;
    private String mAccessToken;
    private String mTokenSecret;
    private String mSocialAccessToken;
    private String mSocialTokenSecret;

    public static SkynetCache get() {
        return sInstance;
    }

    public boolean isAccessTokenReady() {
        return mAccessToken != null && mTokenSecret != null;
    }

    public boolean isSocialTokenReady() {
        return mSocialAccessToken != null && mSocialTokenSecret != null;
    }

    public String getConsumerKey() {
        return mConsumerKey;
    }

    public String getConsumerSecret() {
        return mConsumerSecret;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getTokenSecret() {
        return mTokenSecret;
    }

    public String getSocialAccessToken() {
        return mSocialAccessToken;
    }

    public String getSocialTokenSecret() {
        return mSocialTokenSecret;
    }
}
