package com.lanvofen.android.ferace.utils;

import android.content.Context;

/**
 * Settings the user changed on this phone (the avatar url, ...), kept in their own preferences
 * file apart from the login data.
 */
public class ConfigurationData {

    private static final String FILE = "configuration_data";

    public static void save(Context context, String key, String value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
