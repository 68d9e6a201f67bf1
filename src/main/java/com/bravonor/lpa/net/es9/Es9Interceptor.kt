package com.bravonor.lpa.net.es9

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the headers of the ES9+ HTTP binding (SGP.22 6.5) to every call. When the system property
 * [SMDP_URL] is set (e.g. https://127.0.0.1:8443), every call goes to that SM-DP+ instead of the host
 * an activation code or a notification names; unset, addresses are used as they are.
 */
class Es9Interceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var url = request.url()
        System.getProperty(SMDP_URL)?.let { HttpUrl.parse(it) }?.let {
            url = url.newBuilder().scheme(it.scheme()).host(it.host()).port(it.port()).build()
        }
        return chain.proceed(request.newBuilder().url(url)
                .header("X-Admin-Protocol", "gsma/rsp/v2.2.0")
                .header("User-Agent", "gsma-rsp-lpad")
                .header("Accept", "application/json")
                .build())
    }

    companion object {
        const val SMDP_URL = "ferace.smdp.url"
    }
}
