/*
 * Holds the body sent to cancel a session, keyed by transactionId.
 */
package com.bravonor.lpa.net.es9

import android.support.annotation.Keep

interface CancelSession {
    data class Request(
        @field:Keep val transactionId: String,
        @field:Keep val cancelSessionResponse: String
    )
}
