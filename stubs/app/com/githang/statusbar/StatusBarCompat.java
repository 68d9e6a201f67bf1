// Stand-in for com.githang.statusbar.StatusBarCompat (not served by any registry): tints the status bar
// through the window, as the library does on API 21 and later.
package com.githang.statusbar;

import android.app.Activity;

public class StatusBarCompat {

    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }
}
