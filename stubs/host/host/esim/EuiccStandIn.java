/*
 * Stand-in for the eUICC inside the watch (GSMA SGP.22 ES10b/ES10c as STORE DATA APDUs): answers
 * every ES10 command the app's EuiccClient sends from its own state (EID, profiles, pending
 * notifications, the download session), ASN.1 (BER-TLV) encoded. Byte in, byte out: transmit(apdu)
 * gives response data followed by SW1 SW2. WatchStandIn puts it behind the SecureChannel far end.
 */
package host.esim;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static host.esim.Tlv.bcd;
import static host.esim.Tlv.integer;
import static host.esim.Tlv.text;
import static host.esim.Tlv.tlv;

/**
 * Answers ES10 STORE DATA commands from its own state: transmit collects the blocks of one command
 * (P1 11 for more, 91 for the last, P2 counting them), handle dispatches the parsed request by
 * tag, and nextChunk hands out the reply with GET RESPONSE. AuthenticateServer, PrepareDownload
 * and the bound profile package share one download session, and each profile change queues a
 * notification under the next sequence number.
 */
public class EuiccStandIn {
    /** Key id of the certificate issuer both this eUICC and SmdpStandIn trust. */
    static final byte[] CI_PKID = Arrays.copyOf(Tlv.sha256("host.esim CI".getBytes()), 20);
    /** Notification events as the app's flags: install, enable, disable, delete. */
    public static final int INSTALL = 1, ENABLE = 2, DISABLE = 4, DELETE = 8;

    public static class Profile {
        public final String iccid;
        public boolean enabled;
        public final String name;
        public final String spn;
        public String nickname;
        final String smdpAddress;

        Profile(String iccid, String name, String spn, String smdpAddress) {
            this.iccid = iccid;
            this.name = name;
            this.spn = spn;
            this.smdpAddress = smdpAddress;
        }
    }

    private static class Notification {
        final int seq;
        final int event;
        final byte[] raw;

        Notification(int seq, int event, byte[] raw) {
            this.seq = seq;
            this.event = event;
            this.raw = raw;
        }
    }

    private final SecureRandom mRandom = new SecureRandom();
    private final byte[] mEid;
    private final String mImei;
    private final List<Profile> mProfiles = new ArrayList<>();
    private final List<Notification> mPending = new ArrayList<>();
    private int mNextSeq = 1;
    // RSP session of a download: AuthenticateServer opens it, PrepareDownload readies it, the BPP ends it
    private byte[] mChallenge;
    private byte[] mTransactionId;
    private String mServerAddress;
    private byte[] mSmdpOid;
    private boolean mPrepared;
    // STORE DATA blocks of the command being received, the reply still to fetch, the BPP being loaded
    private final ByteArrayOutputStream mCommand = new ByteArrayOutputStream();
    private int mBlock;
    private byte[] mOut = new byte[0];
    private int mOutPos;
    private ByteArrayOutputStream mBpp;
    private int mBppSize;

    public EuiccStandIn(String eidHex, String imei) {
        mEid = Tlv.hex(eidHex);
        mImei = imei;
    }

    public String getImei() {
        return mImei;
    }

    /** A profile already on the card, as if downloaded earlier from [smdpAddress]. */
    public synchronized Profile addProfile(String iccid, String name, String spn, boolean enabled, String smdpAddress) {
        Profile p = new Profile(iccid, name, spn, smdpAddress);
        p.enabled = enabled;
        mProfiles.add(p);
        return p;
    }

    public synchronized List<Profile> profiles() {
        return new ArrayList<>(mProfiles);
    }

    /** Events of the notifications not yet removed by the phone, e.g. [ENABLE, DISABLE]. */
    public synchronized List<Integer> pendingEvents() {
        List<Integer> list = new ArrayList<>();
        for (Notification n : mPending) {
            list.add(n.event);
        }
        return list;
    }

    /** One APDU in, response data and status word out. */
    public synchronized byte[] transmit(byte[] apdu) {
        // The CLA byte is never read, and any INS other than STORE DATA (E2) or GET RESPONSE (C0)
        // gets 6D00, unlike a real eUICC, which also checks the class byte and answers commands
        // such as SELECT.
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        if (ins == 0xC0) {
            return nextChunk();
        }
        if (ins != 0xE2 || (p1 != 0x11 && p1 != 0x91)) {
            return new byte[] {0x6D, 0x00};
        }
        if (p2 != mBlock) {
            // a block went missing: drop the command
            mCommand.reset();
            mBlock = 0;
            return new byte[] {0x6A, (byte) 0x86};
        }
        mCommand.write(apdu, 5, apdu.length > 4 ? apdu[4] & 0xFF : 0);
        if (p1 == 0x11) {
            mBlock++;
            return new byte[] {(byte) 0x90, 0x00};
        }
        byte[] command = mCommand.toByteArray();
        mCommand.reset();
        mBlock = 0;
        byte[] reply = mBpp != null || (command.length > 1 && (command[0] & 0xFF) == 0xBF && command[1] == 0x36)
                ? loadPiece(command) : handle(Tlv.parse(command));
        if (reply == null) {
            return new byte[] {0x6A, (byte) 0x88};
        }
        mOut = reply;
        mOutPos = 0;
        return nextChunk();
    }

    /** Up to 256 bytes of the reply; 61xx tells how much is left for GET RESPONSE. */
    private byte[] nextChunk() {
        int n = Math.min(256, mOut.length - mOutPos);
        byte[] r = Arrays.copyOf(Arrays.copyOfRange(mOut, mOutPos, mOutPos + n), n + 2);
        mOutPos += n;
        int left = mOut.length - mOutPos;
        r[n] = (byte) (left > 0 ? 0x61 : 0x90);
        r[n + 1] = (byte) (left > 0 ? Math.min(left, 256) : 0);
        return r;
    }

    private byte[] handle(Tlv req) {
        switch (req.tag) {
            case 0xBF2E:
                mChallenge = random(16);
                return tlv(0xBF2E, tlv(0x80, mChallenge));
            case 0xBF20:
                return tlv(0xBF20, tlv(0x82, new byte[] {2, 2, 0}), tlv(0xA9, tlv(0x04, CI_PKID)), tlv(0xAA, tlv(0x04, CI_PKID)));
            case 0xBF3E:
                return tlv(0xBF3E, tlv(0x5A, mEid));
            case 0xBF2D: {
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                // Every profile is listed with the same fields and profile class operational (2),
                // and the request's search criteria and tag list are ignored, whereas a real eUICC
                // filters and trims by them.
                for (Profile p : mProfiles) {
                    byte[] e3 = tlv(0xE3, tlv(0x5A, bcd(p.iccid)), tlv(0x9F70, new byte[] {(byte) (p.enabled ? 1 : 0)}),
                            text(0x90, p.nickname), text(0x91, p.spn), text(0x92, p.name), tlv(0x95, new byte[] {2}));
                    list.write(e3, 0, e3.length);
                }
                return tlv(0xBF2D, tlv(0xA0, list.toByteArray()));
            }
            case 0xBF31:
                // Only the ICCID choice (5A) is looked up: a profile named by its ISD-P AID comes
                // back as 1 and the refresh flag is ignored, unlike a real eUICC, which accepts
                // either identifier.
                return tlv(0xBF31, integer(0x80, enable(find(req.at(0xA0, 0x5A)))));
            case 0xBF32:
                return tlv(0xBF32, integer(0x80, disable(find(req.at(0xA0, 0x5A)))));
            case 0xBF33:
                return tlv(0xBF33, integer(0x80, delete(find(req.at(0x5A)))));
            case 0xBF29: {
                Profile p = find(req.at(0x5A));
                if (p != null) {
                    p.nickname = req.at(0x90).asString();
                }
                return tlv(0xBF29, integer(0x80, p == null ? 1 : 0));
            }
            case 0xBF28: {
                Tlv filter = req.at(0x81);
                int mask = filter == null ? 0xF : filter.asBits();
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (Notification n : mPending) {
                    if ((n.event & mask) != 0) {
                        byte[] metadata = metadata(Tlv.parse(n.raw));
                        list.write(metadata, 0, metadata.length);
                    }
                }
                return tlv(0xBF28, tlv(0xA0, list.toByteArray()));
            }
            case 0xBF2B: {
                // The request must carry a sequence number under A0; a real eUICC also accepts no
                // criteria, which returns all pending notifications, or an event filter.
                int seq = req.at(0xA0, 0x80).asInt();
                for (Notification n : mPending) {
                    if (n.seq == seq) {
                        return tlv(0xBF2B, tlv(0xA0, n.raw));
                    }
                }
                return tlv(0xBF2B, tlv(0xA0));
            }
            case 0xBF30: {
                int seq = req.at(0x80).asInt();
                boolean removed = mPending.removeIf(n -> n.seq == seq);
                return tlv(0xBF30, integer(0x80, removed ? 0 : 1));
            }
            case 0xBF38:
                return authenticateServer(req);
            case 0xBF21:
                return prepareDownload(req);
            default:
                return null;
        }
    }

    private Profile find(Tlv iccid) {
        for (Profile p : mProfiles) {
            if (iccid != null && Arrays.equals(bcd(p.iccid), iccid.value)) {
                return p;
            }
        }
        return null;
    }

    // Results as SGP.22 gives them: 0 ok, 1 ICCID not found, 2 not in the state the command needs
    private int enable(Profile p) {
        if (p == null) {
            return 1;
        }
        if (p.enabled) {
            return 2;
        }
        for (Profile other : mProfiles) {
            if (other.enabled) {
                disable(other);
            }
        }
        p.enabled = true;
        notify(ENABLE, p);
        return 0;
    }

    private int disable(Profile p) {
        if (p == null) {
            return 1;
        }
        if (!p.enabled) {
            return 2;
        }
        p.enabled = false;
        notify(DISABLE, p);
        return 0;
    }

    private int delete(Profile p) {
        if (p == null) {
            return 1;
        }
        if (p.enabled) {
            return 2;
        }
        mProfiles.remove(p);
        notify(DELETE, p);
        return 0;
    }

    /** An OtherSignedNotification for the profile's SM-DP+. */
    private void notify(int event, Profile p) {
        byte[] metadata = metadata(mNextSeq, event, p.smdpAddress, p.iccid);
        byte[] raw = tlv(0x30, metadata, Tlv.signature(metadata), certificate());
        mPending.add(new Notification(mNextSeq++, event, raw));
    }

    private static byte[] metadata(int seq, int event, String address, String iccid) {
        return tlv(0xBF2F, integer(0x80, seq), Tlv.bit(0x81, Integer.numberOfTrailingZeros(event)),
                text(0x0C, address), tlv(0x5A, bcd(iccid)));
    }

    private static byte[] metadata(Tlv notification) {
        Tlv m = notification.tag == 0xBF37 ? notification.at(0xBF27, 0xBF2F) : notification.at(0xBF2F);
        return m.encode();
    }

    /** The eUICC certificate: what the SM-DP+ reads from it is the EID. */
    private byte[] certificate() {
        return tlv(0x30, tlv(0x5A, mEid));
    }

    private byte[] authenticateServer(Tlv req) {
        Tlv signed1 = req.at(0x30);
        byte[] transactionId = signed1.at(0x80).value;
        int error = 0;
        // Signatures are compared byte for byte with Tlv.signature of the signed part and no
        // certificate chain is checked, where a real eUICC verifies the SM-DP+ certificate up to
        // the CI and checks an ECDSA signature.
        if (!Arrays.equals(Tlv.signature(signed1.encode()), req.at(0x5F37).encode())) {
            error = 2; // invalidSignature
        } else if (!Arrays.equals(CI_PKID, req.at(0x04).value)) {
            error = 7; // ciPKUnknown
        } else if (mChallenge == null || !Arrays.equals(mChallenge, signed1.at(0x81).value)) {
            error = 6; // euiccChallengeMismatch
        } else if (!signed1.at(0x83).asString().equals(req.children().get(3).at(0x0C).asString())) {
            error = 1; // invalidCertificate: issued to another server
        }
        mChallenge = null;
        if (error != 0) {
            return tlv(0xBF38, tlv(0xA1, tlv(0x80, transactionId), integer(0x02, error)));
        }
        mTransactionId = transactionId;
        mServerAddress = signed1.at(0x83).asString();
        mPrepared = false;
        byte[] euiccSigned1 = tlv(0x30, tlv(0x80, transactionId), signed1.at(0x83).encode(), signed1.at(0x84).encode(),
                tlv(0xBF22, tlv(0x81, new byte[] {2, 2, 0})), req.at(0xA0).encode());
        return tlv(0xBF38, tlv(0xA0, euiccSigned1, Tlv.signature(euiccSigned1), certificate(), tlv(0x30, text(0x0C, "EUM"))));
    }

    private byte[] prepareDownload(Tlv req) {
        Tlv signed2 = req.at(0x30);
        byte[] transactionId = signed2.at(0x80).value;
        int error = 0;
        if (mTransactionId == null) {
            error = 4; // noSessionContext
        } else if (!Arrays.equals(mTransactionId, transactionId)) {
            error = 5; // invalidTransactionId
        } else if (!Arrays.equals(Tlv.signature(signed2.encode()), req.at(0x5F37).encode())) {
            error = 2; // invalidSignature
        }
        if (error != 0) {
            return tlv(0xBF21, tlv(0xA1, tlv(0x80, transactionId), integer(0x02, error)));
        }
        mPrepared = true;
        Tlv smdpCertificate = req.children().get(req.children().size() - 1);
        mSmdpOid = smdpCertificate.at(0x06).encode();
        Tlv hashCc = req.at(0x04);
        byte[] euiccSigned2 = tlv(0x30, tlv(0x80, transactionId), tlv(0x5F49, random(65)), hashCc == null ? null : hashCc.encode());
        return tlv(0xBF21, tlv(0xA0, euiccSigned2, Tlv.signature(euiccSigned2)));
    }

    /** Collects the pieces of a bound profile package; installs once the whole BF36 is in. */
    private byte[] loadPiece(byte[] piece) {
        // The whole BF36 is gathered, with empty replies, before anything is checked, and its
        // pieces are read without decryption or MAC checks; a real eUICC processes each segment as
        // it arrives and can fail early.
        if (mBpp == null) {
            mBpp = new ByteArrayOutputStream();
            int[] head = Tlv.head(piece, 0);
            mBppSize = head[2] + head[1];
        }
        mBpp.write(piece, 0, piece.length);
        if (mBpp.size() < mBppSize) {
            return new byte[0];
        }
        Tlv bpp = Tlv.parse(mBpp.toByteArray());
        mBpp = null;
        return install(bpp);
    }

    private byte[] install(Tlv bpp) {
        byte[] transactionId = bpp.at(0xBF23, 0x80).value;
        ByteArrayOutputStream metadata = new ByteArrayOutputStream();
        for (Tlv piece : bpp.at(0xA1).all(0x88)) {
            metadata.write(piece.value, 0, piece.value.length);
        }
        ByteArrayOutputStream elements = new ByteArrayOutputStream();
        for (Tlv piece : bpp.at(0xA3).all(0x86)) {
            elements.write(piece.value, 0, piece.value.length);
        }
        Tlv meta = Tlv.parse(metadata.toByteArray());
        String iccid = Tlv.digits(meta.at(0x5A).value);
        Tlv header = Tlv.parse(elements.toByteArray());
        int command = -1, reason = 0;
        if (!mPrepared || !Arrays.equals(mTransactionId, transactionId)) {
            command = 0; // initialiseSecureChannel
            reason = 3; // invalidTransactionId
        } else if (find(meta.at(0x5A)) != null) {
            command = 2; // storeMetadata
            reason = 9; // installFailedDueToIccidAlreadyExistsOnEuicc
        } else if (header.tag != 0xA0 || !Arrays.equals(header.at(0x83).value, meta.at(0x5A).value)) {
            command = 4; // loadProfileElements
            reason = 13; // installFailedDueToDataMismatch
        }
        byte[] result = command < 0 ? tlv(0xA0, tlv(0x4F, random(16)), tlv(0x04, new byte[] {0x30, 0x00}))
                : tlv(0xA1, integer(0x80, command), integer(0x81, reason));
        if (command < 0) {
            Profile p = new Profile(iccid, meta.at(0x92).asString(), meta.at(0x91).asString(), mServerAddress);
            mProfiles.add(p);
        }
        byte[] data = tlv(0xBF27, tlv(0x80, transactionId), metadata(mNextSeq, INSTALL, mServerAddress, iccid), mSmdpOid, tlv(0xA2, result));
        byte[] raw = tlv(0xBF37, data, Tlv.signature(data));
        mPending.add(new Notification(mNextSeq++, INSTALL, raw));
        mTransactionId = null;
        mPrepared = false;
        return raw;
    }

    private byte[] random(int n) {
        byte[] b = new byte[n];
        mRandom.nextBytes(b);
        return b;
    }
}
