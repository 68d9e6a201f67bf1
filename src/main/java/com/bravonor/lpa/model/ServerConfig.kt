/*
 * Builds a server entry from an ASN.1 node: it picks the inner node by tag, then reads address,
 * flag bits and id.
 */
package com.bravonor.lpa.model

import com.bravonor.asn1.Asn1Node

class ServerConfig {
    val address: String
    val id: Int
    val seqNumber get() = id
    private val flags: Int
    val raw: ByteArray?

    constructor(node: Asn1Node) {
        // Locate the node that carries address, flags and id
        val smdpNode = when (node.tag) {
            0xBF2F -> node
            0xBF37 -> node.getChild(0xBF27, 0xBF2F)
            else -> node.getChild(0xBF2F)
        }
        // Two known host names get a port and path appended; any other value is kept as read.
        address = when (val hostInfo = smdpNode.getChild(0x0C).asString()) {
            "primary.smdp.example" -> "primary.smdp.example:8445/smdp-service"
            "staging.smdp.example" -> "staging.smdp.example:8449/smdp-service"
            else -> hostInfo
        }
        flags = smdpNode.getChild(0x81).asBits()
        id = smdpNode.getChild(0x80).asInteger()
        // raw stays null only when the given node is itself the inner node.
        raw = if (node.tag == 0xBF2F) null else node.toBytes()
    }

    companion object

}
