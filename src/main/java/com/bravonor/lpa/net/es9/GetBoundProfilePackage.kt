/*
 * Bodies for getBoundProfilePackage: the request sends a transactionId with the prepare-download
 * answer, and the response returns the bound profile package as a string.
 */
package com.bravonor.lpa.net.es9

import android.support.annotation.Keep

interface GetBoundProfilePackage {
    data class Request(
        @field:Keep val transactionId: String,
        @field:Keep val prepareDownloadResponse: String
    )

    data class Response(
        @field:Keep val header: DpResponseHeader,
        @field:Keep val transactionId: String,
        @field:Keep val boundProfilePackage: String
    )
}
