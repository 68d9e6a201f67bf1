/*
 * Mutable profile record; only iccid and state are required, and the names default to empty.
 */
package com.bravonor.lpa.model

import android.support.annotation.Keep

@Keep
class ProfileInfo(
        var iccid: String,
        var state: Int,
        var profileName: String = "",
        var nickname: String = "",
        var providerName: String = ""
)
