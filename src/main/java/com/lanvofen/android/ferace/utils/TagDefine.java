/*
 * String constants used as keys for stored values and passed data, so readers and writers share
 * one spelling.
 */
package com.lanvofen.android.ferace.utils;

public class TagDefine {
    public static final String ADDRESS = "address";

    public static final String BUNDLE_DATA_POSITION = "bundle_data_position";
    public static final String KEY_TRACK_QUICK = "track_quick";
    public static final String KEY_TRACK_SLOW = "track_slow";
    public static final String KEY_TRACK_INTERMEDIATE = "track_intermediate";
    public static final String KEY_1_15_REMINT = "chirst_remind";
    public static final String KEY_CHIRST_REMINT = "chirst_remind";

    /**
     * Keys for interval and timing settings.
     */
    public static final String KEY_DW_INTERVAL = "dw_interval";

    public static final String KEY_GPS_DEFAULT_TIME = "gps_default_time";

    public static final String KEY_CHECK_STATE_INTERVAL = "check_state_interval";

    //分享模板
    public static final String KEY_SHARE_TEMPLET_ANDROID = "share_templet_android";

    /**
     * Counterpart of the Android share template key.
     */
    public static final String KEY_SHARE_TEMPLET_IOS = "share_templet_ios";

    public static final String ELAT = "elat";
    public static final String ELON = "elon";

    /**
     * Keys for saved account and login settings.
     */
    public static final String CONFIG_ACCOUNT = "account";
    public static final String CONFIG_PASSWORD = "password";
    public static final String CONFIG_ISREMEMBER_PASSWORD = "isRemember_password";
    public static final String CONFIG_STATEMENT = "statement";
    public static final String CONFIG_AVATAR = "avatar";

    public static final String IFAUTOLOGIN = "if_aouto_login";

    public static final String IFSHOWGUID = "if_show_guid";


}
