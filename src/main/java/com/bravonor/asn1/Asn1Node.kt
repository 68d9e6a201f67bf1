package com.bravonor.asn1

import com.bravonor.kotlinextension.toHexStringNoSpace
import java.io.ByteArrayOutputStream

/** One BER-TLV node (SGP.22 ES10 data): a tag and its value; a constructed tag's value holds child nodes. */
class Asn1Node internal constructor(val tag: Int, private val value: ByteArray) {

    private val mChildren: List<Asn1Node> by lazy {
        val list = ArrayList<Asn1Node>()
        // Bit 6 of the first tag octet marks a constructed node; a primitive one has no children
        if (tag.toBytes()[0].toInt() and 0x20 != 0) {
            var offset = 0
            while (offset < value.size) {
                val child = read(value, offset)
                list.add(child.first)
                offset = child.second
            }
        }
        list
    }

    /** True when the path of tags leads to a node, each tag looked up among the previous one's children. */
    fun hasChild(vararg tags: Int): Boolean = find(tags) != null

    fun getChild(vararg tags: Int): Asn1Node =
            find(tags) ?: throw IllegalArgumentException("No tag path ${tags.joinToString { Integer.toHexString(it) }} in ${Integer.toHexString(tag)}")

    fun getChildren(): List<Asn1Node> = mChildren

    fun getChildren(tag: Int): List<Asn1Node> = mChildren.filter { it.tag == tag }

    fun asBytes(): ByteArray = value.copyOf()

    /** Big-endian two's complement, as DER writes INTEGER. */
    fun asInteger(): Int = value.fold(if (value.isNotEmpty() && value[0] < 0) -1 else 0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }

    fun asString(): String = String(value, Charsets.UTF_8)

    /** A BIT STRING as flags: named bit n (counted from the first octet's top bit) becomes 1 shl n. */
    fun asBits(): Int {
        var flags = 0
        for (n in 0 until (value.size - 1) * 8) {
            if (value[1 + n / 8].toInt() and (0x80 ushr (n % 8)) != 0) flags = flags or (1 shl n)
        }
        return flags
    }

    fun toBytes(): ByteArray = head() + value

    fun toHex(): String = toBytes().toHexStringNoSpace()

    /** Tag and length only, for a node whose children are sent one by one. */
    fun getHeadAsHex(): String = head().toHexStringNoSpace()

    private fun head(): ByteArray {
        val n = value.size
        val length = when {
            n < 0x80 -> byteArrayOf(n.toByte())
            n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
            n < 0x10000 -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
            else -> byteArrayOf(0x83.toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())
        }
        return tag.toBytes() + length
    }

    private fun find(tags: IntArray): Asn1Node? {
        var node: Asn1Node = this
        for (t in tags) node = node.mChildren.firstOrNull { it.tag == t } ?: return null
        return node
    }

    class Builder(private val tag: Int) {
        private val content = ByteArrayOutputStream()

        fun addChild(child: Builder): Builder = addChild(child.build())

        fun addChild(child: Asn1Node): Builder {
            content.write(child.toBytes())
            return this
        }

        fun addChildAsBytes(tag: Int, value: ByteArray): Builder = addChild(Asn1Node(tag, value))

        fun addChildAsString(tag: Int, value: String): Builder = addChildAsBytes(tag, value.toByteArray(Charsets.UTF_8))

        /** Shortest two's complement form. */
        fun addChildAsInteger(tag: Int, value: Int): Builder {
            var size = 4
            while (size > 1 && (value shr ((size - 1) * 8 - 1)).let { it == 0 || it == -1 }) size--
            return addChildAsBytes(tag, ByteArray(size) { (value shr ((size - 1 - it) * 8)).toByte() })
        }

        fun addChildAsBoolean(tag: Int, value: Boolean): Builder = addChildAsBytes(tag, byteArrayOf(if (value) 0xFF.toByte() else 0))

        /** Flag 1 shl n sets named bit n; unused trailing bits are counted in the first octet. */
        fun addChildAsBits(tag: Int, flags: Int): Builder {
            val bits = 32 - Integer.numberOfLeadingZeros(flags)
            val value = ByteArray(1 + (bits + 7) / 8)
            value[0] = ((8 - bits % 8) % 8).toByte()
            for (n in 0 until bits) {
                if (flags and (1 shl n) != 0) value[1 + n / 8] = (value[1 + n / 8].toInt() or (0x80 ushr (n % 8))).toByte()
            }
            return addChildAsBytes(tag, value)
        }

        fun build(): Asn1Node = Asn1Node(tag, content.toByteArray())
    }

    internal companion object {
        /** The node starting at [offset] and the offset just past it. */
        fun read(bytes: ByteArray, offset: Int): Pair<Asn1Node, Int> {
            var p = offset
            var tag = bytes[p++].toInt() and 0xFF
            if (tag and 0x1F == 0x1F) {
                do {
                    val b = bytes[p++].toInt() and 0xFF
                    tag = (tag shl 8) or b
                } while (b and 0x80 != 0)
            }
            var length = bytes[p++].toInt() and 0xFF
            if (length > 0x80) {
                val count = length and 0x7F
                length = 0
                repeat(count) { length = (length shl 8) or (bytes[p++].toInt() and 0xFF) }
            }
            if (length < 0 || p + length > bytes.size) throw IllegalArgumentException("TLV ${Integer.toHexString(tag)} runs past the data")
            return Pair(Asn1Node(tag, bytes.copyOfRange(p, p + length)), p + length)
        }
    }
}

/** The identifier octets of a tag: 0xBF27 gives BF 27, 0x5A gives 5A. */
fun Int.toBytes(): ByteArray {
    var size = 1
    while (size < 4 && (this ushr (size * 8)) != 0) size++
    return ByteArray(size) { (this ushr ((size - 1 - it) * 8)).toByte() }
}
