package com.bravonor.lpa.apdu

interface ApduTransmitter {
    fun getChannelNumber(): Int

    fun transmit(commands: List<CommandApdu>): ResponseApdu

    fun isOpen(): Boolean

    // EuiccClient opens and closes the ISD-R channel under these names
    fun openChannel(): Int = getChannelNumber()

    fun closeChannel(): Boolean = isOpen()

    /**
     * This empty companion lets extension functions be called on the interface name.
     */
    companion object {}
}
