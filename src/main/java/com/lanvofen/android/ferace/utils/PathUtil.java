package com.lanvofen.android.ferace.utils;

/**
 * The app's name for the library's directory helper (same directories, same deleteFile).
 */
public class PathUtil extends com.lanvofen.commcenter.utils.downloadutil.PathUtil {
}
