package com.lanvofen.android.ferace.utils;

import android.util.Log;

/**
 * The app's log calls, routed to android.util.Log. The one-argument form is for quick traces that
 * have no tag of their own.
 */
public class LogUtils {

    private static final String TAG = "Ferace";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
