/*
 * Helpers for the APDU exchange: one follows a "61" status with more commands and joins the data,
 * the other cuts a payload into numbered commands.
 */
package com.bravonor.lpa.apdu

import com.bravonor.kotlinextension.toHexStringNoSpace

internal object ApduHelper {
    fun fetchRemaining(transmitter: ApduTransmitter, responseApdu: ResponseApdu): ResponseApdu {
        return when (responseApdu.sw1) {
            "61" -> {
                // sw2 is hex, so "1A" asks for 26 bytes.
                val le = responseApdu.sw2.toInt(16)
                val rspApdu = transmitter.transmit(listOf(CommandApdu(0x00, 0xC0, 0x00, 0x00, le, "")))
                // Concatenating with the ResponseApdu uses its toString, so the joined reply ends
                // with the last reply's status word; any other status returns that reply alone.
                if (listOf("90", "91", "61").contains(rspApdu.sw1)) {
                    ResponseApdu(responseApdu.data + (fetchRemaining(transmitter, rspApdu)))
                } else rspApdu
            }
            else -> responseApdu
        }
    }

    /**
     * Bytes to list of segmented apdu
     */
    fun buildCommands(payload: ByteArray): List<CommandApdu> {
        val result = mutableListOf<CommandApdu>()
        var segment = 0
        var length = payload.size
        var start = 0
        while (length > 0) {
            val p1: Int
            // A 600-byte payload gives lengths 255, 255, 90 with p1 0x11, 0x11, 0x91 and p2 0, 1,
            // 2; an empty payload gives no commands.
            val p3 = when {
                length > 255 -> {
                    p1 = 0x11
                    255
                }
                else -> {
                    p1 = 0x91
                    length
                }
            }
            val apdu = CommandApdu(
                    0x80,
                    0xE2,
                    p1,
                    segment++,
                    p3,
                    payload.copyOfRange(start, start + p3).toHexStringNoSpace()
            )
            result.add(apdu)
            length -= p3
            start += p3
        }
        return result
    }
}
