/*
 * Body for handleNotification, carrying one pending notification as a string.
 */
package com.bravonor.lpa.net.es9

import android.support.annotation.Keep

interface HandleNotification {
    data class Request(@field:Keep val pendingNotification: String)
}
