/*
 * Stand-in for com.nabinbhandari.android:permissions (Permissions), which is not on Maven Central:
 * the members LpaInterface calls. Granted permissions run the handler at once; asking the user for
 * missing ones is not stood in for, so a missing permission is treated as denied (no callback).
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

public class Permissions {
    private static final String TAG = "Permissions";

    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "not granted: " + permission);
                return;
            }
        }
        handler.onGranted();
    }

    public static class Options {
        private boolean mCreateNewTask;

        /** The request screen would start in a new task, as a caller without an activity needs. */
        public Options setCreateNewTask(boolean createNewTask) {
            mCreateNewTask = createNewTask;
            return this;
        }
    }
}
