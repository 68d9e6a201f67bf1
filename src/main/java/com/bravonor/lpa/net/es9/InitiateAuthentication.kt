/*
 * Bodies for initiateAuthentication; unlike the other requests it carries no transactionId, while
 * its response returns one along with signed data, signature, key id and certificate.
 */
package com.bravonor.lpa.net.es9

import android.support.annotation.Keep

interface InitiateAuthentication {
    data class Request(
        @field:Keep val euiccChallenge: String,
        @field:Keep val euiccInfo1: String,
        @field:Keep val smdpAddress: String
    )

    data class Response(
        @field:Keep val header: DpResponseHeader,
        @field:Keep val transactionId: String,
        @field:Keep val serverSigned1: String,
        @field:Keep val serverSignature1: String,
        @field:Keep val euiccCiPKIdToBeUsed: String,
        @field:Keep val serverCertificate: String
    )
}
