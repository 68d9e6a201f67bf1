/*
 * Static helpers that read server numbers leniently, format amounts with two decimals, query
 * locale and device, debounce clicks through one shared timestamp, strip emoji, drive the soft
 * keyboard, start the apk installer and ask for runtime permissions. Each check_ method goes
 * through check, which hands its permissions to checkSelfPermissions; that method asks only for
 * the ones not yet granted, and only from an Activity.
 */
package com.lanvofen.android.ferace.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's helpers: number parsing and formatting, permissions, keyboard, locale. The network
 * and permission checks it shares with the library come from the library's ContextUtil.
 */
public class ContextUtil extends com.lanvofen.commcenter.utils.ContextUtil {

    /**
     * A second tap less than 500 ms after the previous call to isFastClick counts as fast.
     */
    private static final long FAST_CLICK_MS = 500;
    /**
     * Shared by every caller in the app; it starts at 0, so the first call never counts as fast.
     */
    private static long sLastClick;

    public static int toInt(String s) {
        return toInt(s, 0);
    }

    public static int toInt(String s, int defaultValue) {
        try {
            // Null or blank text throws here and again below, so it ends at defaultValue.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            // Servers send some counts as "12.0": take the whole part.
            try {
                // The cast drops the fraction toward zero: "12.7" gives 12, "-3.9" gives -3.
                return (int) Double.parseDouble(s.trim());
            } catch (Exception e2) {
                return defaultValue;
            }
        }
    }

    public static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return (long) toDouble(s);
        }
    }

    public static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            // A real "0" and unreadable text both give 0, so callers can't tell them apart.
            return 0;
        }
    }

    public static float toFloat(String s) {
        return (float) toDouble(s);
    }

    /** Two decimals, rounded half up, with a '.' whatever the locale, since it is parsed back. */
    public static String getXiaoshu2String(double value) {
        // BigDecimal.valueOf throws on NaN and infinity, so these print as "0.00".
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            value = 0;
        }
        // valueOf goes through Double.toString, so 2.675 keeps its written digits and rounds half
        // up to "2.68".
        return BigDecimal.valueOf(value).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /** Metres as kilometres with two decimals. */
    public static String getKm(int metres) {
        // 1234 metres gives 1.234, printed as "1.23".
        return getXiaoshu2String(metres / 1000.0);
    }

    /** part of total in percent (0 when total is 0). */
    public static float getPercentage(int part, int total) {
        // Float division: 1 of 3 gives about 33.33.
        return total == 0 ? 0 : part * 100f / total;
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isZh(Context context) {
        return getLanguageChar(context).startsWith("zh");
    }

    public static String getLanguageChar(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // A bare language code such as "zh" or "en", so isZh matches every Chinese variant.
        return locale == null ? "en" : locale.getLanguage();
    }

    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        // Steady taps every 400 ms all come back fast, since each call moves the timestamp forward
        // even when it returns true.
        boolean fast = now - sLastClick < FAST_CLICK_MS;
        sLastClick = now;
        return fast;
    }

    public static boolean isExitsSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isMIUI() {
        // Only the manufacturer name is compared, with case ignored.
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty name stands for a version that could not be read.
            return "";
        }
    }

    public static String getCallPackageName(Context context) {
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        return tm == null ? null : tm.getDefaultDialerPackage();
    }

    public static String getSmsPackageName(Context context) {
        return Telephony.Sms.getDefaultSmsPackage(context);
    }

    /** Drops characters outside the Basic Multilingual Plane (emoji) and the misc symbol blocks. */
    public static String filterEmoji(String source, String replacement) {
        if (source == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Steps by code point, so a surrogate pair is read as one character and gets one
        // replacement, not two.
        for (int i = 0; i < source.length(); ) {
            int cp = source.codePointAt(i);
            i += Character.charCount(cp);
            // Every code point above 0xFFFF matches, not only emoji, as do the symbol and dingbat
            // block, variation selector 16 and the zero-width joiner.
            boolean emoji = cp > 0xFFFF || (cp >= 0x2600 && cp <= 0x27BF) || cp == 0xFE0F || cp == 0x200D;
            if (emoji) {
                // A sequence joined with 0x200D gets one replacement for each of its parts,
                // joiners included.
                sb.append(replacement);
            } else {
                sb.appendCodePoint(cp);
            }
        }
        return sb.toString();
    }

    public static void hideSoftKeyBroad(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a view there is no window token, so the keyboard is left as it is.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(Context context, EditText editText) {
        // Focus comes first, as the keyboard is shown for the focused view.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Opens the system installer for a downloaded apk, shared through the app's FileProvider. */
    public static void installAPP(Context context, String path) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Lets a context that is not an activity start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // From API 24 a file uri passed to another app throws, so a content uri from the
        // FileProvider is used, and the installer is given read access to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /** Asks, in one dialog, for those of the permissions not yet granted. */
    public static void checkSelfPermissions(Context context, String[] permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (!checkPermission(context, p)) {
                missing.add(p);
            }
        }
        // Only an Activity can show the request dialog; from any other context nothing is asked,
        // and the permissions stay missing.
        if (!missing.isEmpty() && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), requestCode);
        }
    }

    public static boolean check_ACCESS_LOCATION(Context context, int requestCode) {
        // Both location permissions are checked together; true only when both are granted.
        return check(context, requestCode, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean check_READ_CONTACTS(Context context, int requestCode) {
        return check(context, requestCode, Manifest.permission.READ_CONTACTS);
    }

    public static boolean check_READ_SMS(Context context, int requestCode) {
        return check(context, requestCode, Manifest.permission.READ_SMS);
    }

    public static boolean check_RECORD_AUDIO(Context context, int requestCode) {
        return check(context, requestCode, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean check_WRITE_EXTERNAL_STORAGE(Context context, int requestCode) {
        return check(context, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // True when all are granted; otherwise asks for them (the answer comes to the activity's
    // onRequestPermissionsResult with requestCode) and gives false.
    private static boolean check(Context context, int requestCode, String... permissions) {
        for (String p : permissions) {
            if (!checkPermission(context, p)) {
                // The full list is passed on and filtered there: with fine location granted but
                // coarse not, only coarse is asked for.
                checkSelfPermissions(context, permissions, requestCode);
                return false;
            }
        }
        return true;
    }
}
