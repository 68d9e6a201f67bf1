/*
 * Gson maps the hyphenated JSON keys interface-version and oem-name onto these properties.
 */
package com.bravonor.lpa.model

import android.support.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AppInfo(
        val packageName: String,
        @SerializedName("interface-version")
        val interfaceVersion: String,
        @SerializedName("oem-name")
        val oemName: String
)
