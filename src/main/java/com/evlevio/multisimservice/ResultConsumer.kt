/*
 * Passes each MultiSimDeviceInfo emitted by the device-info Single to the registered callback;
 * accept simply calls deliver.
 */
package com.evlevio.multisimservice

import com.evlevio.multisimservice.model.MultiSimCallback
import com.evlevio.multisimservice.model.MultiSimDeviceInfo
import io.reactivex.functions.Consumer

internal class ResultConsumer(private val callback: MultiSimCallback) : Consumer<MultiSimDeviceInfo> {
    override fun accept(o: MultiSimDeviceInfo) {
        deliver(o)
    }

    fun deliver(o: MultiSimDeviceInfo) {
        callback.onDeviceInfo(o)
    }
}
