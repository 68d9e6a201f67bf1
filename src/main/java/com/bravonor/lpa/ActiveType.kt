/*
 * Kinds of activation source; @Keep keeps these names through code shrinking.
 */
package com.bravonor.lpa

import android.support.annotation.Keep

@Keep
enum class ActiveType {
    ACTIVATION_CODE, CHINA_UNICOM, CHINA_MOBILE, CHINA_TELECOM, GOTELL
}
