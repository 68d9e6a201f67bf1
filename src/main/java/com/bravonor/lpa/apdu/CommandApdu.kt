/*
 * Holds one command's five header fields and hex data, turns them into bytes, and gives value
 * equality and a hex text form over all six fields.
 */
package com.bravonor.lpa.apdu

import com.bravonor.kotlinextension.hexStringToBytes
import java.util.Locale

class CommandApdu(
        private val cla: Int,
        private val ins: Int,
        private val p1: Int,
        private val p2: Int,
        private val p3: Int,
        private val data: String
) {
    fun toBytes(): ByteArray {
        // toByte keeps each int's low 8 bits, and the decoded hex data follows the five header
        // bytes.
        return byteArrayOf(
                cla.toByte(),
                ins.toByte(),
                p1.toByte(),
                p2.toByte(),
                p3.toByte()
        ) + data.hexStringToBytes()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CommandApdu) return false

        if (cla != other.cla) return false
        if (ins != other.ins) return false
        if (p1 != other.p1) return false
        if (p2 != other.p2) return false
        if (p3 != other.p3) return false
        if (data != other.data) return false

        return true
    }

    override fun hashCode(): Int {
        var result = cla
        result = 31 * result + ins
        result = 31 * result + p1
        result = 31 * result + p2
        result = 31 * result + p3
        result = 31 * result + data.hashCode()
        return result
    }

    override fun toString(): String {
        // Header fields print as two upper-case hex digits, so 0x80 shows as "80", and the data
        // string follows unchanged.
        return String.format(Locale.CHINA, "%02X %02X %02X %02X %02X %s", cla, ins, p1, p2, p3, data)
    }
}
