package com.lanvofen.commcenter.utils.downloadutil;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * Where the app keeps its own files: each method gives a directory ending in "/" that exists.
 * The app's utils.PathUtil extends this class.
 */
public class PathUtil {

    public static String getCameraPath(Context context) {
        return dir(context.getExternalFilesDir(null), context, "camera");
    }

    public static String getImageCachePath(Context context) {
        return dir(context.getExternalCacheDir(), context, "images");
    }

    public static String getDownloadPath(Context context) {
        return dir(context.getExternalFilesDir(null), context, "download");
    }

    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    // External storage may be missing; the app's private files dir is always there.
    private static String dir(File external, Context context, String name) {
        File dir = external != null ? new File(external, name) : new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }
}
