package com.s1.lib.internal;

/** Client-wide constants of the request library. */
public class APIClient {
    /** Sent when SkynetConfig.USER_AGENT is not set. */
    public static final String DEFAULT_USER_AGENT_SKYNET_LIB = "SkynetLib/1.0 (Android)";
}
