package com.s1.lib.config;

import java.io.InputStream;
import java.util.Properties;

/**
 * Base URLs of the cloud API. They come from a setting, never from code: the system property
 * ferace.cloud.url, else key cloud.url of assets/server.properties (read from the APK through the
 * class loader). Every base is that URL + "/api/", since one server answers all of them.
 */
public class SkynetConfig {

    public static final String PROP_CLOUD_URL = "ferace.cloud.url";

    public static String SKYNET_FEED_URL;
    public static String SKYNET_ONLINE_FEED_URL;
    public static String SKYNET_SECURE_URL;
    public static String SKYNET_SNS_URL;
    public static String SKYNET_PAYMENT_URL;
    public static String USER_AGENT;

    static {
        load();
    }

    /** The cloud server's base URL (no trailing slash), or null when no setting gives one. */
    public static String cloudUrl() {
        String url = System.getProperty(PROP_CLOUD_URL);
        if (url == null) {
            try (InputStream in = SkynetConfig.class.getClassLoader().getResourceAsStream("assets/server.properties")) {
                if (in != null) {
                    Properties p = new Properties();
                    p.load(in);
                    url = p.getProperty("cloud.url");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return url == null ? null : url.trim().replaceAll("/+$", "");
    }

    /** Reads the setting again (a test points it at its stand-in after the class was loaded). */
    public static void load() {
        String url = cloudUrl();
        String api = url == null ? null : url + "/api/";
        SKYNET_FEED_URL = api;
        SKYNET_ONLINE_FEED_URL = api;
        SKYNET_SECURE_URL = api;
        SKYNET_SNS_URL = api;
        SKYNET_PAYMENT_URL = api;
    }
}
