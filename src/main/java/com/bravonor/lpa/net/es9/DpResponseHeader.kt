/*
 * Header carried by each Response in this package; its execution status holds a status string and,
 * when the server sends one, optional code data with subject and reason codes.
 */
package com.bravonor.lpa.net.es9

import android.support.annotation.Keep

data class DpResponseHeader(
    @field:Keep val functionExecutionStatus: FunctionExecutionStatus
) {
    @Keep
    data class FunctionExecutionStatus(
        @field:Keep val status: String,
        @field:Keep val statusCodeData: StatusCodeData? = null
    )

    @Keep
    data class StatusCodeData(
        @field:Keep val subjectCode: String,
        @field:Keep val reasonCode: String,
        @field:Keep val subjectIdentifier: String? = null,
        @field:Keep val message: String? = null
    )
}
