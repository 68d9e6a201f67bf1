/*
 * Turns each cloud API call into a one-line method that names the endpoint and hands its form
 * fields to the shared post helper, which passes them to RequestExecutor with String as the reply
 * type. The lazily created singleton holds no other state, so calls are independent and need no
 * set order; each reply comes back only through the callback given to that call. Methods that take
 * positional arguments build their form with map, which drops null values. Methods that take a
 * HashMap send the caller's map as it is, or an empty one for null.
 */
package com.lanvofen.android.ferace.network;

import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.RequestExecutor;

import java.util.HashMap;

/**
 * The app's calls to the cloud API. Every call is a form POST to the feed base
 * (SkynetConfig.SKYNET_FEED_URL, from the setting) + the method's own name; the callback gets the
 * reply body as a String on the main thread, or a ServerError in onFail. Calls given positional
 * arguments send them under the keys named in each method.
 */
public class NetWorkManager {
    /**
     * Created on the first getInstance call; the class keeps no other fields, so this one instance
     * is only a shared entry point.
     */
    private static NetWorkManager sInstance;

    /**
     * synchronized so that two threads calling it first at the same moment cannot each create an
     * instance; later calls still take the lock.
     */
    public static synchronized NetWorkManager getInstance() {
        if (sInstance == null) sInstance = new NetWorkManager();
        return sInstance;
    }

    /**
     * String.class asks RequestExecutor to deliver the body unparsed, which leaves any decoding to
     * each callback. Every endpoint goes through wrapUrl with the same second argument, so all
     * calls share one base URL.
     */
    private static void post(String method, HashMap<String, String> params, RequestCallback cb) {
        // RequestExecutor logs the params of a POST, so they must not be null.
        RequestExecutor.httpRequest("POST", RequestExecutor.RequestBuilder.wrapUrl(method, 0),
                params == null ? new HashMap<String, String>() : params, String.class, cb);
    }

    /** key, value, key, value ...; a null value is left out. */
    private static HashMap<String, String> map(String... kv) {
        // Any number of pairs is accepted. Calling it with no arguments gives an empty form, which
        // post sends like any other.
        HashMap<String, String> params = new HashMap<String, String>();
        // Expects an even number of arguments: with an odd count, kv[i + 1] runs past the end and
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            // For example, map("sn", "A1", "time", null) yields {sn=A1}, so the server gets no
            // time field at all rather than an empty one. A repeated key keeps the later value.
            if (kv[i + 1] != null) params.put(kv[i], kv[i + 1]);
        }
        return params;
    }

    // ---- account ----

    /** Sends a verification code; type "1" = forgotten password (account must exist), "2" = register. */
    public void validatePhoneOrMail(boolean isEmail, String account, String type, RequestCallback cb) {
        // The boolean goes out as the text "true" or "false". A null type is dropped by map, so
        // the server then sees no type field.
        post("validatePhoneOrMail", map("isEmail", String.valueOf(isEmail), "account", account, "type", type), cb);
    }

    public void compareVerifyCode(String account, String code, RequestCallback cb) {
        // The code is sent under the key verifyCode, not code.
        post("compareVerifyCode", map("account", account, "verifyCode", code), cb);
    }

    /** Multipart upload of a local file (type p_appPic / p_appVoice); the reply's top-level url is its address. */
    public void upload(String type, String localPath, String userid, RequestCallback cb) {
        // Does not go through post. The local path goes to makeUploadFileRequest both as the file
        // to send and as the form field f, and a null userid or type is simply left out of the
        // form.
        RequestExecutor.makeUploadFileRequest(localPath, RequestExecutor.RequestBuilder.wrapUrl("upload", 0),
                map("f", localPath, "type", type, "userid", userid), cb);
    }

    // ---- device ----

    public void getUserDeviceList(String userid, String appPackName, RequestCallback cb) {
        post("getUserDeviceList", map("userid", userid, "appPackName", appPackName), cb);
    }

    public void sendVerificationCode(String userid, String imei, String appPackName, RequestCallback cb) {
        // Sends userid, imei and appPackName, in that argument order.
        post("sendVerificationCode", map("userid", userid, "imei", imei, "appPackName", appPackName), cb);
    }

    public void sendMsgVerificationCode(String userid, String imei, String phone, RequestCallback cb) {
        // Carries phone where sendVerificationCode carries appPackName; the other two fields
        // match.
        post("sendMsgVerificationCode", map("userid", userid, "imei", imei, "phone", phone), cb);
    }

    public void compareVerificationCode(String userid, String imei, String verifyNo, RequestCallback cb) {
        // The typed code goes out as verifyNo, while compareVerifyCode sends its code as
        // verifyCode.
        post("compareVerificationCode", map("userid", userid, "imei", imei, "verifyNo", verifyNo), cb);
    }

    public void unbindDevice(String userid, String sn, RequestCallback cb) {
        post("unbindDevice", map("userid", userid, "sn", sn), cb);
    }

    public void updateSelectDevice(String userid, String sn, RequestCallback cb) {
        // Sends exactly the same fields as unbindDevice; only the endpoint name tells the server
        // which action to take, so the method chosen is the only difference.
        post("updateSelectDevice", map("userid", userid, "sn", sn), cb);
    }

    public void deviceFirstConnect(String imei, String userid, String appPackName, RequestCallback cb) {
        // The argument order here is imei, userid, appPackName, unlike sendVerificationCode's
        // userid, imei, appPackName. All three are Strings, so swapped arguments still compile and
        // send the wrong values.
        post("deviceFirstConnect", map("imei", imei, "userid", userid, "appPackName", appPackName), cb);
    }

    public void watchUnbindBlue(String sn, String bleAddress, RequestCallback cb) {
        // The Java parameter bleAddress is sent under the key address.
        post("watchUnbindBlue", map("sn", sn, "address", bleAddress), cb);
    }

    public void qryDeviceLastTrack(String sn, RequestCallback cb) {
        post("qryDeviceLastTrack", map("sn", sn), cb);
    }

    // ---- sport and health ----

    /** The steps of a day ("yyyy-MM-dd"); callers pass null for today. */
    public void queryStep(String sn, Object day, RequestCallback cb) {
        // Calls toString on day, so any object whose text is yyyy-MM-dd works. A null day leaves
        // the time field out of the form entirely.
        post("queryStep", map("sn", sn, "time", day == null ? null : day.toString()), cb);
    }

    public void qryHeartRate(String sn, String stime, String etime, RequestCallback cb) {
        post("qryHeartRate", map("sn", sn, "stime", stime, "etime", etime), cb);
    }

    public void querySportHome(String sn, RequestCallback cb) {
        post("querySportHome", map("sn", sn), cb);
    }

    public void querySportCalendar(String sn, String startTime, String endTime, RequestCallback cb) {
        post("querySportCalendar", map("sn", sn, "startTime", startTime, "endTime", endTime), cb);
    }

    public void getSportRatioDateList(String sn, String startTime, String endTime, RequestCallback cb) {
        // Sends the same three fields as querySportCalendar; only the endpoint differs.
        post("getSportRatioDateList", map("sn", sn, "startTime", startTime, "endTime", endTime), cb);
    }

    public void queryDoingLogActivity(String sn, String day, RequestCallback cb) {
        // Sends the day under time, as queryStep does, but takes a String. A null day drops the
        // field through map, the same outcome queryStep gets.
        post("queryDoingLogActivity", map("sn", sn, "time", day), cb);
    }

    public void queryHealthInfoPage(int curPage, int pageSize, RequestCallback cb) {
        // Both numbers are sent as decimal text with no range check, so 0 or negative values reach
        // the server as they are.
        post("queryHealthInfoPage", map("curPage", String.valueOf(curPage), "pageSize", String.valueOf(pageSize)), cb);
    }

    // ---- social ----

    public void dynamicDetail(String userid, String targetid, RequestCallback cb) {
        post("dynamicDetail", map("userid", userid, "targetid", targetid), cb);
    }

    /** type "0" follows targetid, "1" stops following. */
    public void focusOrCancel(String userid, String targetid, String type, RequestCallback cb) {
        // The parameter targetid is sent under the key focusid, although dynamicDetail sends its
        // target as targetid.
        post("focusOrCancel", map("userid", userid, "focusid", targetid, "type", type), cb);
    }

    // ---- plans, medals, help, menu, subscriptions ----

    public void querySportPlanWebSite(String userid, RequestCallback cb) {
        post("querySportPlanWebSite", map("userid", userid), cb);
    }

    public void getMedalList(String sn, RequestCallback cb) {
        post("getMedalList", map("sn", sn), cb);
    }

    public void updateMedalStatus(String myMedalId, RequestCallback cb) {
        // myMedalId is sent under the plain key id.
        post("updateMedalStatus", map("id", myMedalId), cb);
    }

    public void queryProblemType(RequestCallback cb) {
        // Sends an empty form; querySubscribeType below does the same.
        post("queryProblemType", map(), cb);
    }

    public void getMenuConfByPn(String appPackName, RequestCallback cb) {
        post("getMenuConfByPn", map("appPackName", appPackName), cb);
    }

    public void querySubscribeType(RequestCallback cb) {
        post("querySubscribeType", map(), cb);
    }

    // ---- Account: the callers build the params ----

    public void regUser(HashMap<String, String> params, RequestCallback cb) {
        // From here on the caller's map goes out unchanged, with any null values inside it. Only a
        // null map as a whole is replaced, by an empty form in post.
        post("regUser", params, cb);
    }

    public void updPassword(HashMap<String, String> params, RequestCallback cb) {
        post("updPassword", params, cb);
    }

    public void updatePassword(HashMap<String, String> params, RequestCallback cb) {
        // updPassword and updatePassword are separate endpoints with the same shape; the Java
        // method chosen decides which one the server gets.
        post("updatePassword", params, cb);
    }

    public void getValidateBindPhone(HashMap<String, String> params, RequestCallback cb) {
        post("getValidateBindPhone", params, cb);
    }

    public void bindPhone(HashMap<String, String> params, RequestCallback cb) {
        post("bindPhone", params, cb);
    }

    public void updateOAuth(HashMap<String, String> params, RequestCallback cb) {
        post("updateOAuth", params, cb);
    }

    public void delOAuth(HashMap<String, String> params, RequestCallback cb) {
        post("delOAuth", params, cb);
    }

    public void getUserInfo(HashMap<String, String> params, RequestCallback cb) {
        post("getUserInfo", params, cb);
    }

    public void updateUserInfo(HashMap<String, String> params, RequestCallback cb) {
        post("updateUserInfo", params, cb);
    }

    public void getLabelTypes(HashMap<String, String> params, RequestCallback cb) {
        post("getLabelTypes", params, cb);
    }

    // ---- Device: the callers build the params ----

    public void bindDevice(HashMap<String, String> params, RequestCallback cb) {
        post("bindDevice", params, cb);
    }

    public void updateBindDeviceInfo(HashMap<String, String> params, RequestCallback cb) {
        post("updateBindDeviceInfo", params, cb);
    }

    public void synAddressList(HashMap<String, String> params, RequestCallback cb) {
        post("synAddressList", params, cb);
    }

    public void watchUploadLocation(HashMap<String, String> params, RequestCallback cb) {
        // Like every call here, this sends a single request, and its callback receives the body or
        // the ServerError.
        post("watchUploadLocation", params, cb);
    }

    public void pushRefreshComm(HashMap<String, String> params, RequestCallback cb) {
        post("pushRefreshComm", params, cb);
    }

    // ---- Watch apps and dial plates: the callers build the params ----

    public void getApplications(HashMap<String, String> params, RequestCallback cb) {
        post("getApplications", params, cb);
    }

    public void getInstalledApps(HashMap<String, String> params, RequestCallback cb) {
        post("getInstalledApps", params, cb);
    }

    public void getApplication(HashMap<String, String> params, RequestCallback cb) {
        post("getApplication", params, cb);
    }

    public void installAppOrUp(HashMap<String, String> params, RequestCallback cb) {
        post("installAppOrUp", params, cb);
    }

    public void uninstallApp(HashMap<String, String> params, RequestCallback cb) {
        post("uninstallApp", params, cb);
    }

    public void cmdUploadAppList(HashMap<String, String> params, RequestCallback cb) {
        post("cmdUploadAppList", params, cb);
    }

    public void getWatchList(HashMap<String, String> params, RequestCallback cb) {
        post("getWatchList", params, cb);
    }

    public void getMyDialPlateList(HashMap<String, String> params, RequestCallback cb) {
        post("getMyDialPlateList", params, cb);
    }

    public void getWatchSingle(HashMap<String, String> params, RequestCallback cb) {
        post("getWatchSingle", params, cb);
    }

    public void downOrDeleteDialPlate(HashMap<String, String> params, RequestCallback cb) {
        post("downOrDeleteDialPlate", params, cb);
    }

    // ---- Sport and health: the callers build the params ----

    public void qrySportData(HashMap<String, String> params, RequestCallback cb) {
        post("qrySportData", params, cb);
    }

    public void qrySportHisData(HashMap<String, String> params, RequestCallback cb) {
        post("qrySportHisData", params, cb);
    }

    public void qrySportHisDetData(HashMap<String, String> params, RequestCallback cb) {
        // Its endpoint name differs from qrySportHisData only by "Det"; both send the caller's map
        // unchanged.
        post("qrySportHisDetData", params, cb);
    }

    public void qrySportChart(HashMap<String, String> params, RequestCallback cb) {
        post("qrySportChart", params, cb);
    }

    public void qrySportTrack(HashMap<String, String> params, RequestCallback cb) {
        post("qrySportTrack", params, cb);
    }

    public void removeSportResult(HashMap<String, String> params, RequestCallback cb) {
        post("removeSportResult", params, cb);
    }

    public void qrySportSleepChart(HashMap<String, String> params, RequestCallback cb) {
        post("qrySportSleepChart", params, cb);
    }

    public void qrySportSleepChartMonth(HashMap<String, String> params, RequestCallback cb) {
        post("qrySportSleepChartMonth", params, cb);
    }

    public void qryStepDetList(HashMap<String, String> params, RequestCallback cb) {
        post("qryStepDetList", params, cb);
    }

    public void upStepTarget(HashMap<String, String> params, RequestCallback cb) {
        post("upStepTarget", params, cb);
    }

    public void qryRankingList(HashMap<String, String> params, RequestCallback cb) {
        post("qryRankingList", params, cb);
    }

    // ---- Social: posts, comments, likes, follows: the callers build the params ----

    public void getDynamics(HashMap<String, String> params, RequestCallback cb) {
        post("getDynamics", params, cb);
    }

    public void getHotDynamics(HashMap<String, String> params, RequestCallback cb) {
        post("getHotDynamics", params, cb);
    }

    public void publishDynamic(HashMap<String, String> params, RequestCallback cb) {
        post("publishDynamic", params, cb);
    }

    public void deleteDynamic(HashMap<String, String> params, RequestCallback cb) {
        post("deleteDynamic", params, cb);
    }

    public void forwardDynamic(HashMap<String, String> params, RequestCallback cb) {
        post("forwardDynamic", params, cb);
    }

    public void commentDynamic(HashMap<String, String> params, RequestCallback cb) {
        post("commentDynamic", params, cb);
    }

    public void replyComment(HashMap<String, String> params, RequestCallback cb) {
        post("replyComment", params, cb);
    }

    public void getDynamicCommentVos(HashMap<String, String> params, RequestCallback cb) {
        post("getDynamicCommentVos", params, cb);
    }

    public void getLikesUser(HashMap<String, String> params, RequestCallback cb) {
        post("getLikesUser", params, cb);
    }

    public void likesOrCancel(HashMap<String, String> params, RequestCallback cb) {
        post("likesOrCancel", params, cb);
    }

    public void updateRemark(HashMap<String, String> params, RequestCallback cb) {
        post("updateRemark", params, cb);
    }

    public void searchFansOrFocus(HashMap<String, String> params, RequestCallback cb) {
        post("searchFansOrFocus", params, cb);
    }

    public void recommendFriend(HashMap<String, String> params, RequestCallback cb) {
        post("recommendFriend", params, cb);
    }

    public void searchUser(HashMap<String, String> params, RequestCallback cb) {
        post("searchUser", params, cb);
    }

    public void getAdvertList(HashMap<String, String> params, RequestCallback cb) {
        post("getAdvertList", params, cb);
    }

    // ---- Yueba groups: the callers build the params ----

    public void createAppointment(HashMap<String, String> params, RequestCallback cb) {
        post("createAppointment", params, cb);
    }

    public void updateAppointment(HashMap<String, String> params, RequestCallback cb) {
        post("updateAppointment", params, cb);
    }

    public void deleteYueba(HashMap<String, String> params, RequestCallback cb) {
        post("deleteYueba", params, cb);
    }

    public void exitYueba(HashMap<String, String> params, RequestCallback cb) {
        post("exitYueba", params, cb);
    }

    public void joinYueba(HashMap<String, String> params, RequestCallback cb) {
        post("joinYueba", params, cb);
    }

    public void batchDeluser(HashMap<String, String> params, RequestCallback cb) {
        post("batchDeluser", params, cb);
    }

    public void attornAppointment(HashMap<String, String> params, RequestCallback cb) {
        post("attornAppointment", params, cb);
    }

    public void updateAppointmentUser(HashMap<String, String> params, RequestCallback cb) {
        post("updateAppointmentUser", params, cb);
    }

    public void queryYuebaDetail(HashMap<String, String> params, RequestCallback cb) {
        post("queryYuebaDetail", params, cb);
    }

    public void queryYuebaList(HashMap<String, String> params, RequestCallback cb) {
        post("queryYuebaList", params, cb);
    }

    public void queryMyYuebaList(HashMap<String, String> params, RequestCallback cb) {
        post("queryMyYuebaList", params, cb);
    }

    public void queryLabelList(HashMap<String, String> params, RequestCallback cb) {
        post("queryLabelList", params, cb);
    }

    // ---- Chat: the callers build the params ----

    public void singleChat(HashMap<String, String> params, RequestCallback cb) {
        // Nothing here reads a Chat's chatType, so the caller's choice between singleChat and
        // groupChat alone decides which endpoint gets the message.
        post("singleChat", params, cb);
    }

    public void groupChat(HashMap<String, String> params, RequestCallback cb) {
        post("groupChat", params, cb);
    }

    public void querySingleChatUnreadList(HashMap<String, String> params, RequestCallback cb) {
        post("querySingleChatUnreadList", params, cb);
    }

    public void queryGroupChatUnreadList(HashMap<String, String> params, RequestCallback cb) {
        post("queryGroupChatUnreadList", params, cb);
    }

    public void readTalk(HashMap<String, String> params, RequestCallback cb) {
        // Sends whatever fields the caller puts in the map; no conversation or message key is
        // added here.
        post("readTalk", params, cb);
    }

    public void batchUpdateReadCount(HashMap<String, String> params, RequestCallback cb) {
        post("batchUpdateReadCount", params, cb);
    }

    public void getRecentlyContacts(HashMap<String, String> params, RequestCallback cb) {
        post("getRecentlyContacts", params, cb);
    }

    // ---- Training plans, feedback, upgrade, subscriptions: the callers build the params ----

    public void querySportTypes(HashMap<String, String> params, RequestCallback cb) {
        post("querySportTypes", params, cb);
    }

    public void querySportPlanDetail(HashMap<String, String> params, RequestCallback cb) {
        post("querySportPlanDetail", params, cb);
    }

    public void saveMyPlan(HashMap<String, String> params, RequestCallback cb) {
        post("saveMyPlan", params, cb);
    }

    public void queryMyPlan(HashMap<String, String> params, RequestCallback cb) {
        post("queryMyPlan", params, cb);
    }

    public void queryMyPlanDetail(HashMap<String, String> params, RequestCallback cb) {
        post("queryMyPlanDetail", params, cb);
    }

    public void giveUpPlan(HashMap<String, String> params, RequestCallback cb) {
        post("giveUpPlan", params, cb);
    }

    public void saveUserFeedBack(HashMap<String, String> params, RequestCallback cb) {
        post("saveUserFeedBack", params, cb);
    }

    public void upGrade(HashMap<String, String> params, RequestCallback cb) {
        post("upGrade", params, cb);
    }

    public void queryMySubscribe(HashMap<String, String> params, RequestCallback cb) {
        post("queryMySubscribe", params, cb);
    }

    public void updateMySubscribe(HashMap<String, String> params, RequestCallback cb) {
        // Like every other call, this has no retry in this class: a failure reaches the callback
        // once, through onFail.
        post("updateMySubscribe", params, cb);
    }
}
