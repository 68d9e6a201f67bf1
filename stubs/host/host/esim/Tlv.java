/*
 * Part of the eSIM stand-ins (the watch's eUICC and the SM-DP+): their own small BER-TLV codec, so
 * that they do not lean on the app's com.bravonor.asn1 they are there to check.
 */
package host.esim;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One BER-TLV node: a tag (multi-byte tags as one int, e.g. 0xBF2F) and its value. */
final class Tlv {
    final int tag;
    final byte[] value;
    /** Where the node ends in the bytes it was read from. */
    private int mEnd;

    Tlv(int tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    static Tlv parse(byte[] bytes) {
        return read(bytes, 0);
    }

    static Tlv read(byte[] b, int p) {
        int[] head = head(b, p);
        Tlv tlv = new Tlv(head[0], Arrays.copyOfRange(b, head[2], head[2] + head[1]));
        tlv.mEnd = head[2] + head[1];
        return tlv;
    }

    /** Tag, length and where the value starts, for the node at [p]. */
    static int[] head(byte[] b, int p) {
        int tag = b[p++] & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            int next;
            do {
                next = b[p++] & 0xFF;
                tag = (tag << 8) | next;
            } while ((next & 0x80) != 0);
        }
        int length = b[p++] & 0xFF;
        if (length > 0x80) {
            int count = length & 0x7F;
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (b[p++] & 0xFF);
            }
        }
        return new int[] {tag, length, p};
    }

    List<Tlv> children() {
        List<Tlv> list = new ArrayList<>();
        for (int p = 0; p < value.length; ) {
            Tlv child = read(value, p);
            list.add(child);
            p = child.mEnd;
        }
        return list;
    }

    /** The node at the end of the path, or null. */
    Tlv at(int... path) {
        Tlv node = this;
        for (int t : path) {
            Tlv found = null;
            for (Tlv c : node.children()) {
                if (c.tag == t) {
                    found = c;
                    break;
                }
            }
            if (found == null) {
                return null;
            }
            node = found;
        }
        return node;
    }

    List<Tlv> all(int tag) {
        List<Tlv> list = new ArrayList<>();
        for (Tlv c : children()) {
            if (c.tag == tag) {
                list.add(c);
            }
        }
        return list;
    }

    int asInt() {
        int v = value.length > 0 && value[0] < 0 ? -1 : 0;
        for (byte x : value) {
            v = (v << 8) | (x & 0xFF);
        }
        return v;
    }

    String asString() {
        return new String(value, java.nio.charset.StandardCharsets.UTF_8);
    }

    byte[] encode() {
        return tlv(tag, value);
    }

    /** A node from its tag and the concatenation of [parts] (null parts are left out). */
    static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            if (part != null) {
                content.write(part, 0, part.length);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8) {
            if ((tag >>> shift) != 0 || shift == 0) {
                out.write(tag >>> shift);
            }
        }
        int n = content.size();
        if (n >= 0x100) {
            out.write(0x82);
            out.write(n >> 8);
        } else if (n >= 0x80) {
            out.write(0x81);
        }
        out.write(n);
        out.write(content.toByteArray(), 0, n);
        return out.toByteArray();
    }

    static byte[] integer(int tag, int v) {
        return v >= -128 && v < 128 ? tlv(tag, new byte[] {(byte) v}) : tlv(tag, new byte[] {(byte) (v >> 8), (byte) v});
    }

    static byte[] text(int tag, String s) {
        return s == null ? null : tlv(tag, s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** BIT STRING with named bit n set: what 1 shl n stands for in the app's flags. */
    static byte[] bit(int tag, int n) {
        return tlv(tag, new byte[] {(byte) (7 - n % 8), (byte) (0x80 >>> (n % 8))});
    }

    /** The named bits of a BIT STRING as flags (bit n gives 1 << n). */
    int asBits() {
        int flags = 0;
        for (int n = 0; n < (value.length - 1) * 8; n++) {
            if ((value[1 + n / 8] & (0x80 >>> (n % 8))) != 0) {
                flags |= 1 << n;
            }
        }
        return flags;
    }

    /**
     * The placeholder signature both stand-ins use: a 5F37 node holding SHA-256 of the signed data.
     * No keys are stood in for (the app forwards signatures and checks none); this still catches data
     * changed on the way.
     */
    static byte[] signature(byte[] signed) {
        return tlv(0x5F37, sha256(signed));
    }

    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) {
                md.update(p);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    /** Digits as the card keeps ICCIDs and IMEIs: F-padded to even length, the two digits of each byte swapped. */
    static byte[] bcd(String digits) {
        String s = digits.length() % 2 == 0 ? digits : digits + "F";
        byte[] b = hex(s);
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (((b[i] & 0x0F) << 4) | ((b[i] & 0xF0) >>> 4));
        }
        return b;
    }

    static String digits(byte[] bcd) {
        return hex(bcd(hex(bcd))).replace("F", "");
    }
}
