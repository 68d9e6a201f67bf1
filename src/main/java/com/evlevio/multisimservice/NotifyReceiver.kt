/*
 * Turns the LPA local broadcasts for one download into a callback result: an error gives 0 and
 * finish gives 1, while progress is ignored and leaves the receiver registered.
 */
package com.evlevio.multisimservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import com.evlevio.multisimservice.model.MultiSimCallback

internal class NotifyReceiver(private val callback: MultiSimCallback) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action also falls through to unregistering.
        when (intent.action) {
            "com.bravonor.lpa.NOTIFY_ERROR" -> callback.onDownloadResult(0)
            "com.bravonor.lpa.NOTIFY_FINISH" -> callback.onDownloadResult(1)
            "com.bravonor.lpa.NOTIFY_PROGRESS" -> return
        }
        // registered for one download, which has now ended
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
    }
}
