package com.lanvofen.android.ferace.utils;

import android.app.Activity;
import android.text.format.Formatter;

/**
 * File sizes as the app lists show them.
 */
public class FileUtils {

    /** A size in bytes as text (e.g. "1.20 MB"); text that is not a number is returned as it is. */
    public static String formatSize(Activity activity, String size) {
        try {
            return Formatter.formatFileSize(activity, Long.parseLong(size.trim()));
        } catch (RuntimeException e) {
            return size;
        }
    }
}
