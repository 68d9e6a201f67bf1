package com.bravonor.lpa.service

import com.bravonor.lpa.LpaInterface
import okhttp3.logging.HttpLoggingInterceptor

// pipe log from okhttp to LpaInterface
internal object HttpLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        LpaInterface.logger().i(message)
    }
}
