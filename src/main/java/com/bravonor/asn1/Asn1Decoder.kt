package com.bravonor.asn1

import com.bravonor.kotlinextension.hexStringToBytes

/** Reads the BER-TLV nodes of [bytes] one after another. */
class Asn1Decoder(private val bytes: ByteArray) {
    private var offset = 0

    constructor(hex: String) : this(hex.hexStringToBytes())

    fun nextNode(): Asn1Node {
        val node = Asn1Node.read(bytes, offset)
        offset = node.second
        return node.first
    }
}
