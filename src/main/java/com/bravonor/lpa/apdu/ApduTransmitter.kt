package com.bravonor.lpa.apdu

internal interface ApduTransmitter {
    val channelNumber: Int

    fun transmit(commands: List<CommandApdu>): ResponseApdu

    val isOpen: Boolean

    /**
     * This empty companion lets extension functions be called on the interface name.
     */
    companion object {}
}
