package com.lanvofen.commcenter.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts through one shared Toast, so a new message replaces the one showing and a screen
 * that goes away can take its toast with it (cancelToast).
 */
public class ToastUtils {

    private static Toast sToast;

    public static void show(Context context, CharSequence text, int duration) {
        cancelToast();
        sToast = Toast.makeText(context.getApplicationContext(), text, duration);
        sToast.show();
    }

    public static void show(Context context, int resId, int duration) {
        show(context, context.getResources().getText(resId), duration);
    }

    public static void showLong(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    public static void showLong(Context context, int resId) {
        show(context, resId, Toast.LENGTH_LONG);
    }

    public static void showShort(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showShort(Context context, int resId) {
        show(context, resId, Toast.LENGTH_SHORT);
    }

    public static void cancelToast() {
        if (sToast != null) {
            sToast.cancel();
            sToast = null;
        }
    }
}
