/*
 * Central table of compile-time constants shared across the app. It holds broadcast action names
 * (most built as "ferace_" plus a suffix), intent-extra and preference keys, workout type flags,
 * install and upgrade status codes kept as strings, command bytes, map zoom bounds and permission
 * request codes. It has no state and no methods. Every field is static final with a constant
 * initializer, so the values are copied into the classes that use them, and changing one requires
 * rebuilding those callers.
 */
package com.lanvofen.android.ferace.utils;

public class Constant {

    /**
     * Prefix for the actions and login keys below; for example, ACTION_CHANGE_CHAT evaluates to
     * "ferace_action_change_chat". Changing it renames every prefixed action at once, so a sender
     * and a receiver built against different values would stop matching.
     */
    private static final String BASE = "ferace_";

    public static final String ACTION_CHANGE_CHAT = BASE + "action_change_chat";
    public static final String ACTION_CHANGE_CONTACTS = BASE + "action_change_contacts";
    public static final String ACTION_CHANGE_YUEBA = BASE + "action_change_yueba";
    public static final String ACTION_FINISH_ALL_ACTIVITY = BASE + "action_finish_all_activity";
    public static final String ACTION_OFFLINE = BASE + "action_offline";
    public static final String ACTION_NEW_CHAT_MSG = BASE + "action_new_chat_msg";
    public static final String ACTION_BOND_STATE_CHANGED = BASE + "action_ble_bond_state_changed";
    public static final String ACTION_APP_INSTALL_STATUS = BASE + "action_app_install_status";
    public static final String ACTION_DIAL_INSTALL_STATUS = BASE + "action_dial_install_status";
    /**
     * The stored suffix is "action_fragment", not a spelling of the field name, so receivers must
     * use this constant rather than writing the string themselves.
     */
    public static final String ACTION_SETTING_FRAGMENT_CHANGE = BASE + "action_fragment";
    public static final String ACTION_STEP_TARGET_CHANGE = BASE + "action_step_target_changed";
    public static final String ACTION_USER_INFO_CHANGE = BASE + "action_user_info_change";
    /**
     * A signature permission of this app: below API 33 the app's own receivers require it of the
     * sender, so only this app (and the system) reach them.
     */
    public static final String PERMISSION_APP_BROADCAST = "com.hoinnet.android.cmcc.wear.permission.APP_BROADCAST";

    /**
     * Unlike the actions above, this one does not use BASE, so its value stays fixed whatever the
     * prefix is.
     */
    public static final String ACTION_NOTIFY_CONTROL_CHANGE = "com.ferace.notify_control_change";
    /**
     * The app keys and the dial keys below hold identical strings pairwise ("_apppackname",
     * "_data", "_status", "_command"). An extra written under one set can be read with the other,
     * and one intent cannot carry an app value and a dial value under the same name at once.
     */
    public static final String KEY_APP_PACKNAME = "_apppackname";
    public static final String KEY_APP_DATA = "_data";
    public static final String KEY_APP_STATUS = "_status";
    public static final String KEY_APP_COMMAND = "_command";
    public static final String KEY_DIAL_PACKNAME = "_apppackname";
    public static final String KEY_DIAL_DATA = "_data";
    public static final String KEY_DIAL_STATUS = "_status";
    public static final String KEY_DIAL_COMMAND = "_command";

    public static final String KEY_SPORT_SORTLIST = "_sortlist";
    public static final String KEY_ENABLE_PROFILE = "_enable_profile";
    public static final String KEY_EXTINGUISHED_REMIND = "_open_extinguished_remind";
    public static final String KEY_OPEN_APP_NOTIFY_REMIND = "_open_app_notify_remind";
    public static final String KEY_NOTIFY_REMIND_APP = "_notify_remind_app";
    public static final String KEY_IS_PWD_LOGIN = "_is_pwd_login";
    public static final String KEY_SN = "sn";
    public static final String KEY_EXIT_YUEBA = "exit_yueba";
    public static final String KEY_EIDT_YUEBA_NAME = "yueba_name";

    public static final String KEY_CHAT_TYPE = "_chat_type";
    public static final String KEY_CHAT_TAG = "_chat_tag";
    public static final String KEY_SINGLE_CHAT_NEW = "_new_single_chat";

    /**
     * These two carry the BASE prefix, while the user id, head icon and auto-login keys beside
     * them do not. Data already stored under these exact strings is read back only while they stay
     * unchanged.
     */
    public static final String KEY_ACCOUNT = BASE + "account";
    public static final String KEY_PASSWORD = BASE + "password";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_HEAD_ICON = "user_head_icon";
    public static final String KEY_AUTO_LOGIN = "auto_login";

    public static final String COMPANY = "cmcc";

    public static final String SHARE_URL = "http://share.example/ferace/?";

    /**
     * Workout types take distinct values 1 to 9, so one int names a single type. They are not bit
     * flags and cannot be combined with OR: for example, 1 | 2 is 3, which is FLAG_INDOOR_RUN.
     */
    public static final int FLAG_HIKING = 1; // 徒步
    public static final int FLAG_RUN = 2; // 室外跑步
    public static final int FLAG_INDOOR_RUN = 3; // 室内跑步
    public static final int FLAG_CYCLING = 4; // 室外骑行
    public static final int FLAG_INDOOR_CYCLING = 5;// 室内骑行
    public static final int FLAG_STEP = 6; // 步行
    public static final int FLAG_CLIMBING = 7;// 登山
    public static final int FLAG_SWIM = 8;// 游泳
    public static final int FLAG_SLEEP = 9;// 睡眠
    public static final int NOTIFY_CHAT_ID = 5;
    public static final String MMS_PACKNAME = "com.android.mms";
    public static final String KEY_SPEAKER_STATE = "_speakerState";
    public static final String KEY_BLE_ADDRESS = "ble_address";
    public static final String KEY_BLE_IMEI = "ble_imei";
    public static final String LOCAL_SN = "local_sn";
    public static final String TYPE_UPLOAD_VOICE = "p_appVoice"; // 聊天
    public static final String TYPE_UPLOAD_PIC = "p_appPic"; // 聊天
    /**
     * App install states are string codes "1" to "10" with no gaps. Compare them with equals, not
     * ==, because a status read from an intent or parsed text is generally a different String
     * instance.
     */
    public static final String STATUS_CANUPGRADE = "9"; // 可以升级
    public static final String STATUS_INSTALLDINGS = "3";   // 安装中
    public static final String STATUS_DOWLAODING = "1";  // 下载中
    public static final String STATUS_DOWLOADFAIL = "2"; // 下载失败
    public static final String STATUS_UNINSTALL = "5"; // 卸载
    public static final String STATUS_INSTALLFAIL = "4"; // 安装失败
    public static final String STATUS_NOTINSTALL = "10"; // 未安装
    public static final String STATUS_UNINSTALLDINGS = "6"; // 卸载中
    public static final String STATUS_UNINSTALLFAIL = "8"; // 卸载失败
    public static final String STATUS_UNINSTALLSUCCES = "7"; // 卸载成功
    /**
     * Dial states use their own numbering, "0" to "11", which overlaps the app set. "1" means
     * downloading for an app but start of upgrade for a dial, so a status must be checked against
     * the set that matches its source.
     */
    public static final String STATUS_DIAL_DEVICESUPGRADLE = "1"; // 开始升级
    public static final String STATUS_DIAL_DEVICESUPGRADLEDOWLOAD = "2"; // 开始下载
    public static final String STATUS_DIAL_DEVICESUPGRADLESUCCES = "3"; // 升级完成
    public static final String STATUS_DIAL_DEVICESUPGRADLEFAIL = "4"; // 升级失败
    public static final String STATUS_DIAL_WAITUPGRADLE = "0"; // 等待升级
    public static final String STATUS_DIAL_DOWNLOADDING = "5"; // 下载中
    public static final String STATUS_DIAL_DOWNLOADFAIL = "6"; // 下载失败
    public static final String STATUS_DIAL_INSTALLDING = "7"; // 更新中
    public static final String STATUS_DIAL_UNINSTALLDING = "8"; // 卸载中
    public static final String STATUS_DIAL_UNINSTALLFIAL = "9"; // 卸载失败
    public static final String STATUS_DIAL_UNINSTALLSUCCES = "10"; // 卸载成功
    public static final String STATUS_DIAL_CANUPGRADLE = "11";
    public static final String KEY_DISALLOW_FERACE = "disallow.ferace";

    public static final String WX_PACKNAME = "com.tencent.mm";
    public static final String QQ_PACKNAME = "com.tencent.mobileqq";
    /**
     * Zoom bounds as a pair; MIN_ZOOM_LEVEL must stay at or below MAX_ZOOM_LEVEL for the range to
     * be non-empty.
     */
    public static final int MIN_ZOOM_LEVEL = 4;
    public static final int MAX_ZOOM_LEVEL = 19;

    public static final int MOB_UNI = 1;
    public static final int TELE = 2;
    public static final String CALL_HISTORY_MOBUN = "call_history_mobun";
    public static final String CALL_HISTORY_TELE = "call_history_tele";
    public static final String CALL_PACKNAME = "com.android.contacts";

    public static final String ACTION_DYNAMIC_CHANGE = BASE + "action_dynamic_change";
    public static final String SP_KEY_CONTACTSDATE = "_spcontactsdate";
    public static final String INTENT_KEY_CONTACTSDATE = "_contactsdate";

    public static final String STOP_BLE_CALL_POLICE = "com.hoinnet.ACTION.CALL_POLICE";
    /**
     * Command bytes and the action bytes that go with them. The commands 0x01 and 0x02 and the
     * actions 0x0A to 0x0C are each distinct, and all are below 0x80, so they stay positive as
     * Java bytes.
     */
    public static final byte FIND_PHONE_CMD = 0x01;
    public static final byte FIND_PHONE_ACTION_START = 0x0A; // action = 0x0A,开始查找
    public static final byte FIND_PHONE_ACTION_STOP = 0x0B; //停止电话查找
    public static final byte SMART_SHOT_CMD = 0x02; //procedure == 0x02,智能拍照
    public static final byte SMART_SHOT_ACTION_START = 0x0C; //开始拍照


    /**
     * Request codes 50 to 58 are distinct so a permission result callback can tell which request
     * it answers; a new code must not reuse any of them.
     */
    public static final int REQUEST_CODE_READ_CONTACT_PERMISSIONS = 50;  //读取联系人
    public static final int REQUEST_CODE_READ_SMS_PERMISSIONS = 51; //读取短息
    public static final int REQUEST_CODE_RECORD_AUDIO_PERMISSIONS = 52;//录音
    public static final int REQUEST_CODE_CAMERA_PERMISSIONS = 53;//相机
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSIONS = 54; // 文件读取
    public static final int REQUEST_CODE_ACCESS_LOCATION_PERMISSIONS = 55; // 读取位置信息
    public static final int REQUEST_CODE_READ_PHONE_STATE_PERMISSIONS = 56; // APP中关于电话的使用权限
    public static final int REQUEST_CODE_READ_CALL_LOG = 57;//读取通话记录
    public static final int REQUEST_CODE_MULTI_PERMISSION = 58;



}
