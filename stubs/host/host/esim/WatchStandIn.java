/*
 * Stand-in for the watch's end of the app's SecureChannel (the firmware between Bluetooth and the
 * eUICC). Byte in, byte out: syncWrite(frame) takes what the phone sends and gives the watch's answer,
 * so it is the app's DataTransmitter in LPA tests and the far end a Bluetooth peer stand-in feeds.
 * Session set-up, AES-128/CBC (zero IV) and HMAC-MD5 as SecureChannel frames them; inner commands:
 * 00 open the ISD-R channel, 01 close it, 02 an APDU for the eUICC, 03 the device id (IMEI).
 */
package host.esim;

import com.bravonor.lpa.DataTransmitter;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WatchStandIn implements DataTransmitter {
    private static final byte[] ISD_R = Tlv.hex("A0000005591010FFFFFFFF8900000100");
    private final SecureRandom mRandom = new SecureRandom();
    private final EuiccStandIn mEuicc;
    private byte mSession;
    private int mSessions;
    private byte[] mClientKey;
    private byte[] mServerKey;
    private boolean mChannelOpen;

    public WatchStandIn(EuiccStandIn euicc) {
        mEuicc = euicc;
    }

    /** As after a reboot: the session keys and the open channel are gone. */
    public synchronized void dropSession() {
        mSession = 0;
        mChannelOpen = false;
    }

    @Override
    public synchronized byte[] syncWrite(byte[] frame) {
        try {
            // the phone's last 4 bytes are random padding; the answer carries 4 of its own
            byte[] in = Arrays.copyOf(frame, frame.length - 4);
            byte[] out;
            if (in[0] == 0) {
                out = openSession(in);
            } else if (in[0] != mSession || mSession == 0) {
                out = new byte[] {0}; // not this session: the phone sets up a new one
            } else {
                out = secured(in);
            }
            return concat(out, random(4));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] openSession(byte[] in) throws GeneralSecurityException {
        byte[] r = Arrays.copyOfRange(in, 1, 17);
        if (!MessageDigest.isEqual(mac(r, r), Arrays.copyOfRange(in, 17, 33))) {
            return new byte[] {0};
        }
        byte[] s = random(16);
        mSession = (byte) (mSessions++ % 255 + 1);
        mClientKey = concat(Arrays.copyOf(r, 8), Arrays.copyOfRange(s, 8, 16));
        mServerKey = concat(Arrays.copyOf(s, 8), Arrays.copyOfRange(r, 8, 16));
        byte[] encrypted = aes(Cipher.ENCRYPT_MODE, r, s);
        return concat(new byte[] {mSession}, encrypted, mac(r, encrypted));
    }

    private byte[] secured(byte[] in) throws GeneralSecurityException {
        byte[] c = Arrays.copyOfRange(in, 1, in.length - 16);
        if (!MessageDigest.isEqual(mac(mClientKey, c), Arrays.copyOfRange(in, in.length - 16, in.length))) {
            return new byte[] {0};
        }
        byte[] reply = command(aes(Cipher.DECRYPT_MODE, mClientKey, c));
        byte[] encrypted = aes(Cipher.ENCRYPT_MODE, mServerKey, reply);
        return concat(new byte[] {mSession}, encrypted, mac(mServerKey, encrypted));
    }

    private byte[] command(byte[] inner) {
        byte[] rest = Arrays.copyOfRange(inner, 1, inner.length);
        switch (inner[0]) {
            case 0x00:
                if (!Arrays.equals(ISD_R, rest)) {
                    return new byte[] {0x00, 0x0A}; // no such applet
                }
                if (mChannelOpen) {
                    return new byte[] {0x00, 0x07};
                }
                mChannelOpen = true;
                return new byte[] {0x00, 0x00};
            case 0x01:
                mChannelOpen = false;
                return new byte[] {0x01};
            case 0x02:
                // 6881: logical channel not open
                return concat(new byte[] {0x02}, mChannelOpen ? mEuicc.transmit(rest) : new byte[] {0x68, (byte) 0x81});
            case 0x03:
                return concat(new byte[] {0x03}, Tlv.bcd(mEuicc.getImei()));
            default:
                return new byte[] {inner[0], 0x6D, 0x00};
        }
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    private static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    private byte[] random(int n) {
        byte[] b = new byte[n];
        mRandom.nextBytes(b);
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] p : parts) {
            int at = out.length;
            out = Arrays.copyOf(out, at + p.length);
            System.arraycopy(p, 0, out, at, p.length);
        }
        return out;
    }
}
