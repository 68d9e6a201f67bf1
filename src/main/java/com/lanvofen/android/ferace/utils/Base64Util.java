package com.lanvofen.android.ferace.utils;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class Base64Util {
    // Base64 编码
    public static String encryptBASE64(byte[] key) {
        BASE64Encoder baseEncoder = new BASE64Encoder();
        String str = baseEncoder.encodeBuffer(key);
        return str;
    }

    public static byte[] decryptBASE64(String key) throws Exception {
        BASE64Decoder base64Decoder = new BASE64Decoder();
        return base64Decoder.decodeBuffer(key);
    }
}
