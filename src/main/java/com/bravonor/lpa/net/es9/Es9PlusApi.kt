/*
 * Retrofit POST calls for the ES9+ flow; each emits one result through a Single, and the fixed
 * relative paths resolve against the client's base URL.
 */
package com.bravonor.lpa.net.es9

import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

interface Es9PlusApi {

    @POST("gsma/rsp2/es9plus/initiateAuthentication")
    fun initiateAuthentication(@Body request: InitiateAuthentication.Request)
            : Single<InitiateAuthentication.Response>

    @POST("gsma/rsp2/es9plus/authenticateClient")
    fun authenticateClient(@Body request: AuthenticateClient.Request)
            : Single<AuthenticateClient.Response>

    @POST("gsma/rsp2/es9plus/getBoundProfilePackage")
    fun getBoundProfilePackage(@Body request: GetBoundProfilePackage.Request)
            : Single<GetBoundProfilePackage.Response>

    /**
     * The url parameter defaults to the same relative path but may be replaced per call;
     * Response<Unit> keeps only the HTTP status and headers.
     */
    @POST
    fun handleNotification(
        @Url url: String = "gsma/rsp2/es9plus/handleNotification",
        @Body request: HandleNotification.Request
    ): Single<Response<Unit>>

    companion object
}
