/*
 * Stores user data in one SharedPreferences file, through typed read and save helpers that each
 * open the file by name and write with commit. The user profile is kept as Gson JSON under
 * USER_INFO. cacheUserBean writes it, either from a given bean or from the UserBean singleton, and
 * assignUserBean reads it back into that singleton, so the two form a save-and-restore pair. The
 * head icon is written separately through SPUtils, and clearValue empties this class's file.
 */
package com.lanvofen.android.ferace.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.entity.UserDetailBean;
import com.lanvofen.commcenter.utils.SPUtils;
import com.google.gson.Gson;

public class UserTempData {

    private final static String FILE_NAME = "user_temp_data";
    public final static String USER_INFO = "user_info";

    public static void cacheUserBean(Context mContext, UserDetailBean userBean) {

        // A null bean or null context writes nothing.
        if (userBean == null || mContext == null) {
            return;
        }
        // The bean is stored as one JSON string, which assignUserBean parses back into a
        // UserDetailBean.
        UserTempData.saveSpDataString(mContext, USER_INFO, new Gson().toJson(userBean));
//        保存头像信息
        SPUtils.setStringValue(mContext, "user_head_icon", userBean.photoId);
    }

    public static void cacheUserBean(Context mContext) {

        if (mContext != null) {

            // Saves a snapshot of the singleton's current detail bean; a null context skips both
            // writes.
            UserTempData.saveSpDataString(mContext, USER_INFO, new Gson().toJson(UserBean.getInstance().getUserDetailBean()));
//        保存头像信息
            SPUtils.setStringValue(mContext, "user_head_icon", UserBean.getInstance().photoUrl);
        }
    }


    public static void assignUserBean(Context mContext) {

        UserBean userBean = UserBean.getInstance();

        // The empty default means a missing key leaves the singleton untouched; otherwise the
        // parsed bean is handed to UserBean.init.
        String userJson = UserTempData.readSpDataString(mContext, USER_INFO, "");
        if (!TextUtils.isEmpty(userJson)) {
            UserDetailBean userBean2 = new Gson().fromJson(userJson, UserDetailBean.class);
            userBean.init(userBean2);
        }
    }

    public static int readSpDataInt(Context mContext, String strKey,
                                    int defaultInt) {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                FILE_NAME, 0);
        int intValue = sharedPreferences.getInt(strKey, defaultInt);
        return intValue;
    }

    public static void saveSpDataInt(Context mContext, String strKey,
                                     int intValue) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                FILE_NAME, 0);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putInt(strKey, intValue);
        // commit writes synchronously and returns a success flag, which is not checked here.
        preferencesEditor.commit();
    }


    public static boolean readSpDataBoolean(Context mContext, String strKey,
                                            boolean defaultInt) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                FILE_NAME, 0);
        boolean intValue = sharedPreferences.getBoolean(strKey, defaultInt);
        return intValue;
    }

    public static void saveSpDataBoolean(Context mContext, String strKey,
                                         boolean intValue) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                FILE_NAME, 0);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putBoolean(strKey, intValue);
        preferencesEditor.commit();
    }

    public static String readSpDataString(Context mContext, String strKey,
                                          String defaultStr) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                FILE_NAME, 0);
        String strValue = sharedPreferences.getString(strKey, defaultStr);
        return strValue;

    }

    public static void saveSpDataString(Context mContext, String strKey,
                                        String strValue) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                FILE_NAME, 0);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putString(strKey, strValue);
        preferencesEditor.commit();
    }

    public static void clearValue(Context mContext){
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                FILE_NAME, 0);
        // Removes every key in this file, including USER_INFO, so a later assignUserBean finds
        // nothing to restore.
        sharedPreferences.edit().clear().commit();
    }


}
