package com.bravonor.kotlinextension

/** "89F0" to [0x89, 0xF0]; either case, since ICCIDs and IMEIs come F-padded. */
fun String.hexStringToBytes(): ByteArray =
        ByteArray(length / 2) { ((Character.digit(this[it * 2], 16) shl 4) or Character.digit(this[it * 2 + 1], 16)).toByte() }

/** Swaps the two digits of every byte: the card keeps ICCID and IMEI as swapped BCD. */
fun ByteArray.nibbleSwap(): ByteArray =
        ByteArray(size) { (((this[it].toInt() and 0x0F) shl 4) or ((this[it].toInt() and 0xF0) ushr 4)).toByte() }

private val HEX = "0123456789ABCDEF".toCharArray()

/** Upper-case hex without separators; null (a ServerConfig without raw bytes) gives "". */
fun ByteArray?.toHexStringNoSpace(): String {
    if (this == null) return ""
    val out = StringBuilder(size * 2)
    for (b in this) out.append(HEX[(b.toInt() shr 4) and 0x0F]).append(HEX[b.toInt() and 0x0F])
    return out.toString()
}
