/*
 * Bodies for the Es9PlusApi authenticateClient call: the request sends a transactionId with the
 * authenticate-server answer, and the response returns profile metadata with signed data,
 * signature and certificate.
 */
package com.bravonor.lpa.net.es9

import android.support.annotation.Keep

interface AuthenticateClient {
    data class Request(
        @field:Keep val transactionId: String,
        @field:Keep val authenticateServerResponse: String
    )

    data class Response(
        @field:Keep val header: DpResponseHeader,
        @field:Keep val transactionId: String,
        @field:Keep val profileMetadata: String,
        @field:Keep val smdpSigned2: String,
        @field:Keep val smdpSignature2: String,
        @field:Keep val smdpCertificate: String
    )
}
