/*
 * Encodes bytes as single-line Base64 with NO_WRAP; null input gives an empty string.
 */
package com.bravonor.lpa

import android.util.Base64

internal object Base64Utils {
    @JvmStatic
    fun toBase64(bs: ByteArray?): String {

        return if (bs == null) {
            ""
        } else {
            Base64.encodeToString(bs, Base64.NO_WRAP)
        }
    }
}
