/*
 * Wraps Android Base64 with DEFAULT flags, so encoded text gets line breaks and a trailing
 * newline.
 */
package com.lanvofen.android.ferace.utils;

import android.util.Base64;

public class Base64Util {
    // Base64 编码
    public static String encryptBASE64(byte[] key) {
        String str = Base64.encodeToString(key, Base64.DEFAULT);
        return str;
    }

    public static byte[] decryptBASE64(String key) throws Exception {
        return Base64.decode(key, Base64.DEFAULT);
    }
}
